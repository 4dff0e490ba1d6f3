/*
 * Immutable value that pairs a property id with at most one typed value: a byte, an Integer, a
 * string, a list of ints, a DataSource or a Version. Each create overload fixes the type code from
 * the argument it takes and fills only the matching field. toJsonObject writes "id", "type" and,
 * for value-carrying types, "value". valueOf reads that same shape back by switching on "type", so
 * the two form a JSON round trip for every type except the enum and object codes.
 */
package com.belvomex.capture;

import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.Version;
import com.belvomex.json.JsonObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Property implements JsonObject {
    /**
     * Property ids passed to create; the number is carried unchanged in the JSON "id" field.
     */
    public static final int DEVICE_POWER_OFF = 0x00100105;
    public static final int DEVICE_FACTORY_RESET = 0x00100104;
    public static final int DEVICE_APPLY_CONFIG = 0x00100006;
    public static final int CONFIGURATION = 0x80550003;
    public static final int MONITOR_MODE = 0x80240006;
    public static final int DATA_CONFIRMATION_MODE = 0x80020004;
    public static final int DATA_CONFIRMATION_ACTION = 0x80030005;
    public static final int CAPTURE_VERSION = 0x80010001;
    public static final int INTERFACE_VERSION = 0x80010002;
    public static final int DEVICE_NOTIFICATIONS = 0x00030113;
    public static final int DEVICE_SOUND_CONFIG = 0x00240107;
    public static final int DEVICE_RUMBLE_CONFIG = 0x0024010F;
    public static final int DEVICE_FIRMWARE_VERSION = 0x00010000;
    public static final int DEVICE_TYPE = 0x00010002;
    public static final int DEVICE_BATTERY_LEVEL = 0x0001010B;
    public static final int DEVICE_STATS_COUNTERS = 0x0001010E;
    public static final int DEVICE_POWER_STATE = 0x00010115;
    public static final int DEVICE_STAND_MODE = 0x0003011A;
    public static final int DEVICE_DATA_FORMAT = 0x0002000B;
    public static final int DEVICE_PREAMBLE = 0x00050007;
    public static final int DEVICE_POSTAMBLE = 0x00050008;
    public static final int DEVICE_LOCAL_DECODE_ACTION = 0x0002010C;
    public static final int DEVICE_LOCAL_ACKNOWLEDGEMENT = 0x00020109;
    public static final int DEVICE_SECURITY_MODE = 0x00020101;
    public static final int DEVICE_DATA_CONFIRMATION = 0x0013010A;
    public static final int DEVICE_PROFILE_CONFIG = 0x00040110;
    public static final int DEVICE_TIMERS = 0x00040108;
    public static final int DEVICE_APP_MODE_STARTUP_ROLE = 0x00020116;
    public static final int DEVICE_CONNECTION_BEEP = 0x00020117;
    public static final int DEVICE_DATA_SOURCE = 0x00770004;
    public static final int DEVICE_CHANGE_ID = 0x0001000A;
    public static final int DEVICE_FRIENDLY_NAME = 0x00050100;
    public static final int DEVICE_TRIGGER = 0x00120005;
    public static final int DEVICE_BUTTON_STATUS = 0x00010106;
    public static final int DEVICE_CAPABILITIES = 0x00210009;
    public static final int DEVICE_BLUETOOTH_ADDRESS = 0x0001010D;
    public static final int DEVICE_CONNECT_REASON = 0x00010114;
    public static final int DEVICE_SPECIFIC = 0x00440003;
    public static final int DEVICE_DELETE_BOND = 0x00120103;
    public static final int DEVICE_PIN_CODE = 0x00150102;
    public static final int DEVICE_DISCONNECT = 0x00120111;
    public static final int DEVICE_DATA_STORE = 0x00440112;

    /**
     * Builds a property with TYPE_NONE and no value; toJsonObject writes only "id" and "type" for
     * it.
     */
    public static Property create(@PropertyId int id) {
        return new Property(id, TYPE_NONE, null, null, null, null, null, null);
    }

    /**
     * A null list is replaced by an empty list in the constructor, so the result is still
     * TYPE_ARRAY with an empty array rather than a null one.
     */
    public static Property create(@PropertyId int id, @Nullable List<Integer> value) {
        return new Property(id, TYPE_ARRAY, value, null, null, null, null, null);
    }

    /**
     * Each byte is widened with its sign, so a byte of 0x7F becomes 127 and a byte of 0xFF becomes
     * -1. The array must not be null, because value.length is read first.
     */
    public static Property create(@PropertyId int id, byte[] value) {
        final List<Integer> modifiedArray = new ArrayList<Integer>(value.length);

        for (int byteIndex = 0; byteIndex < value.length; byteIndex++) {
            modifiedArray.add((int) value[byteIndex]);
        }

        return new Property(id, TYPE_ARRAY, modifiedArray, null, null, null, null, null);
    }

    /**
     * getByte reports 0 when the Byte is null, so check getType to tell an absent value from a
     * stored 0.
     */
    public static Property create(@PropertyId int id, @Nullable Byte value) {
        return new Property(id, TYPE_BYTE, null, value, null, null, null, null);
    }

    /**
     * TYPE_LONG is the type code used for Integer values; getInt returns 0 when the value is null.
     */
    public static Property create(@PropertyId int id, @Nullable Integer value) {
        return new Property(id, TYPE_LONG, null, null, value, null, null, null);
    }

    /**
     * A null string is kept as null and is returned as such by getString.
     */
    public static Property create(@PropertyId int id, @Nullable String value) {
        return new Property(id, TYPE_STRING, null, null, null, value, null, null);
    }

    /**
     * Stores the DataSource as given; toJsonObject nests its own JSON form under "value".
     */
    public static Property create(@PropertyId int id, @Nullable DataSource value) {
        return new Property(id, TYPE_DATA_SOURCE, null, null, null, null, value, null);
    }

    /**
     * Stores the Version as given; toJsonObject nests its own JSON form under "value".
     */
    public static Property create(@PropertyId int id, @Nullable Version value) {
        return new Property(id, TYPE_VERSION, null, null, null, null, null, value);
    }

    /**
     * Type codes are written to the JSON "type" field and pick the branch in both toJsonObject and
     * valueOf.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NOT_APPLICABLE = 1;
    public static final int TYPE_BYTE = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_ARRAY = 4;
    public static final int TYPE_STRING = 5;
    public static final int TYPE_VERSION = 6;
    public static final int TYPE_DATA_SOURCE = 7;
    public static final int TYPE_ENUM = 8;
    public static final int TYPE_OBJECT = 9;

    /**
     * Never null: the constructor substitutes an empty list, so every non-array property exposes
     * an empty, unmodifiable array.
     */
    public final List<Integer> array;

    @Nullable
    public final Integer int_;

    @Nullable
    public final Byte byte_;

    @Nullable
    public final String string;

    @Nullable
    public final DataSource dataSource;

    @Nullable
    public final Version version;

    public final int id;

    @PropertyType
    public final int type;

    /**
     * Only the field that matches type is meant to be non-null; each factory passes exactly one
     * value argument and nulls for the rest.
     */
    private Property(@PropertyId int id,
                     @PropertyType int type,
                     @Nullable List<Integer> array,
                     @Nullable Byte byteValue,
                     @Nullable Integer intValue,
                     @Nullable String string,
                     @Nullable DataSource dataSource,
                     @Nullable Version version) {

        if (null == array) {
            array = Collections.emptyList();
        }

        this.id = id;
        this.type = type;
        // Copying before wrapping means later changes to the caller's list don't show through, and
        // getArray callers get UnsupportedOperationException if they try to modify it.
        this.array = Collections.unmodifiableList(new ArrayList<>(array));
        this.byte_ = byteValue;
        this.int_ = intValue;
        this.string = string;
        this.dataSource = dataSource;
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public List<Integer> getArray() {
        return array;
    }

    public byte getByte() {
        // Unboxes with a default of 0; for example, a TYPE_NONE property returns 0 here.
        return null != byte_ ? byte_ : 0;
    }

    public int getInt() {
        return null != int_ ? int_ : 0;
    }

    @Nullable
    public String getString() {
        return string;
    }

    @Nullable
    public DataSource getDataSource() {
        return dataSource;
    }

    @Nullable
    public Version getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // Combines every field with the usual 31 multiplier in the same order equals compares
        // them, so equal properties hash equally.
        int result = id;
        result = 31 * result + type;
        result = 31 * result + (array != null ? array.hashCode() : 0);
        result = 31 * result + (byte_ != null ? byte_.hashCode() : 0);
        result = 31 * result + (int_ != null ? int_.hashCode() : 0);
        result = 31 * result + (string != null ? string.hashCode() : 0);
        result = 31 * result + (dataSource != null ? dataSource.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Property property = (Property) o;
        if (id != property.id) return false;
        if (type != property.type) return false;

        // After id and type match, each value field must also match; two TYPE_LONG properties with
        // the same id but values 1 and 2 are unequal.
        if (array != null ? !array.equals(property.array) : property.array != null) return false;
        if (byte_ != null ? !byte_.equals(property.byte_) : property.byte_ != null) return false;
        if (int_ != null ? !int_.equals(property.int_) : property.int_ != null) return false;
        if (string != null ? !string.equals(property.string) : property.string != null) return false;
        if (dataSource != null ? !dataSource.equals(property.dataSource) : property.dataSource != null) return false;

        return version != null ? version.equals(property.version) : property.version == null;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        result.put("id", id);
        result.put("type", type);

        // Type codes not matched below add nothing beyond "id" and "type".
        switch (type) {
            case TYPE_BYTE:
                result.put("value", byte_);
                break;

            case TYPE_LONG:
                result.put("value", int_);
                break;

            case TYPE_STRING:
                result.put("value", string);
                break;

            case TYPE_VERSION:
                result.put("value", version.toJsonObject());
                break;

            case TYPE_DATA_SOURCE:
                result.put("value", dataSource.toJsonObject());
                break;

            case TYPE_ARRAY:
                // The int list becomes a JSON array of numbers, which intListFromJsonArray reads
                // back element by element.
                result.put("value", new JSONArray(array));
                break;

            case TYPE_ENUM:
            case TYPE_OBJECT:
                // Enum and object types have no JSON mapping here, so serialising one fails
                // instead of producing a partial object.
                throw new UnsupportedOperationException("Not supported in Capture");

            // These types carry no value, so no "value" key is written.
            case TYPE_NONE:
            case TYPE_NOT_APPLICABLE:
                // Do nothing.
                break;
        }

        return result;
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Nullable
    public static Property valueOf(final JSONObject object) {
        // org.json getInt throws JSONException when "id" or "type" is missing or isn't numeric, so
        // malformed input fails before the switch.
        final int id = object.getInt("id");
        final int type = object.getInt("type");
        Property result = null;

        // TYPE_NOT_APPLICABLE and unknown type codes match no case and leave result null, which is
        // why this method is nullable.
        switch (type) {
            case TYPE_BYTE:
                // JSON has no byte type, so the stored int is narrowed back to a byte here.
                result = Property.create(id, Companion.byteFromInt(object.getInt("value")));
                break;

            case TYPE_LONG:
                // Boxing to Integer selects the TYPE_LONG factory.
                result = Property.create(id, Integer.valueOf(object.getInt("value")));
                break;

            case TYPE_STRING:
                result = Property.create(id, object.getString("value"));
                break;

            case TYPE_VERSION:
                result = Property.create(id, Version.valueOf(object.getJSONObject("value")));
                break;

            case TYPE_DATA_SOURCE:
                result = Property.create(id, DataSource.valueOf(object.getJSONObject("value")));
                break;

            case TYPE_ARRAY:
                // Converts the JSON array element by element into a List of ints.
                result = Property.create(id, Companion.intListFromJsonArray(object.getJSONArray("value")));
                break;

            case TYPE_NONE:
                // No "value" is read for TYPE_NONE, matching what toJsonObject writes.
                result = Property.create(id);
                break;

            case TYPE_ENUM:
            case TYPE_OBJECT:
                throw new UnsupportedOperationException("Not supported in Capture");
        }

        return result;
    }

    /**
     * Holder for static parsing helpers; its constructor throws so it can't be instantiated, even
     * by reflection.
     */
    private static final class Companion {
        private Companion() {
            throw new UnsupportedOperationException(getClass().getSimpleName() + " is a companion class. Do not instantiate.");
        }

        private static Byte byteFromInt(int in) {
            // Keeps the low 8 bits and reinterprets them as signed: 200 becomes -56 and 256
            // becomes 0.
            return (byte) (in & 0xFF);
        }

        private static List<Integer> intListFromJsonArray(JSONArray in) {
            // Each element goes through getInt, so a non-numeric entry throws JSONException.
            List<Integer> out = new ArrayList<>(in.length());

            for (int i = 0; i < in.length(); i++) {
                out.add(in.getInt(i));
            }

            return out;
        }
    }

    /**
     * These are the possible IDs that can be used in the property.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PropertyId {
    }

    /**
     * The property type describes what type of value is stored in the property.
     * <p>
     * Some of the types are not usable in Capture; reading or writing them throws an
     * {@link UnsupportedOperationException} (see {@link #TYPE_ENUM} and {@link #TYPE_OBJECT}).
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PropertyType {
    }
}
