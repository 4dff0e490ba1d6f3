package com.belvomex.capture;

import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.json.JsonObject;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * That class represents an event that happened in Capture Service.
 * User can get one of six types
 * <ul>
 *     <li>NONE</li>
 *     <li>BYTE</li>
 *     <li>LONG</li>
 *     <li>STRING</li>
 *     <li>DECODED DATA</li>
 *     <li>DEVICE</li>
 * </ul>
 *
 * @see Device
 * @see DecodedData
 */
public final class Event implements JsonObject {

    /**
     * Wire values for the payload kind, matched by valueOf and toJsonObject. 3 is not a type, so
     * valueOf rejects it.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_STRING = 4;
    public static final int TYPE_DECODED_DATA = 5;
    public static final int TYPE_DEVICE = 6;

    /**
     * Event ids are independent of the payload type; id is stored as given and never checked
     * against these values.
     */
    public static final int NOT_INITIALIZED = 0;
    public static final int DEVICE_ARRIVAL = 1;
    public static final int DEVICE_REMOVAL = 2;
    public static final int TERMINATE = 3;
    public static final int ERROR = 4;
    public static final int DATA_DECODED = 5;
    public static final int POWER_STATE = 6;
    public static final int BUTTON = 7;
    public static final int BATTERY_LEVEL_CHANGE = 8;
    public static final int LISTENER_START = 9;
    public static final int DEVICE_OWNERSHIP = 10;

    public final int id;
    public final int type;

    /**
     * Only the payload field that matches type can be non-null; the factories below keep the two
     * in step.
     */
    public final Byte byte_;
    public final Integer int_;
    public final String string;
    public final DecodedData decodedData;
    public final Device device;

    /**
     * Private so that only the create factories pair a type with its payload field.
     */
    private Event(
            final int id,
            final int type,
            @Nullable final Byte byte_,
            @Nullable final Integer int_,
            @Nullable final String string,
            @Nullable final DecodedData decodedData,
            @Nullable final Device device) {
        this.id = id;
        this.type = type;
        this.byte_ = byte_;
        this.int_ = int_;
        this.string = string;
        this.decodedData = decodedData;
        this.device = device;
    }

    /**
     * Creates an instance of {@link Event} with type NONE. No data is available for this type of event.
     * @param id an event identifier
     * @return an instance of {@link Event}
     */
    public static Event create(final int id) {
        return new Event(id, TYPE_NONE, null, null, null, null, null);
    }

    /**
     * Creates an instance of {@link Event} with a byte_ data
     * @param id an event identifier
     * @param byte_ an instance of Byte
     * @return an instance of {@link Event}
     */
    public static Event create(final int id, final Byte byte_) {
        return new Event(id, TYPE_BYTE, byte_, null, null, null, null);
    }

    /**
     * Creates an instance of {@link Event} with an int_ data
     * @param id an event identifier
     * @param int_ an instance of Integer
     * @return an instance of {@link Event}
     */
    public static Event create(final int id, final Integer int_) {
        return new Event(id, TYPE_LONG, null, int_, null, null, null);
    }

    /**
     * Creates an instance of {@link Event} with a String data
     * @param id an event identifier
     * @param string an instance of String
     * @return an instance of {@link Event}
     */
    public static Event create(final int id, final String string) {
        return new Event(id, TYPE_STRING, null, null, string, null, null);
    }

    /**
     * Creates an instance of {@link Event} with a {@link DecodedData} data
     * @param id an event identifier
     * @param decodedData an instance of {@link DecodedData}
     * @return an instance of {@link Event}
     */
    public static Event create(final int id, final DecodedData decodedData) {
        return new Event(id, TYPE_DECODED_DATA, null, null, null, decodedData, null);
    }

    /**
     * Creates an instance of {@link Event} with a {@link Device} data
     * @param id an event identifier
     * @param device an instance of {@link Device}
     * @return an instance of {@link Event}
     */
    public static Event create(final int id, final Device device) {
        return new Event(id, TYPE_DEVICE, null, null, null, null, device);
    }

    /**
     * Reads {"id", "type", "value"}; "value" is read for every type except TYPE_NONE. A missing
     * key or wrong JSON type throws the org.json JSONException.
     */
    public static Event valueOf(final JSONObject jsonObject) {
        final int id = jsonObject.getInt("id");
        final int type = jsonObject.getInt("type");

        final Event event;
        switch (type) {
            case TYPE_NONE:
                event = create(id);
                break;
            case TYPE_BYTE:
                // The cast selects the Byte overload; without it the int boxes to Integer and the
                // event becomes TYPE_LONG. Only the low 8 bits survive, so 200 becomes -56.
                event = create(id, (byte) jsonObject.getInt("value"));
                break;
            case TYPE_LONG:
                // Despite the TYPE_LONG name, the value is read and kept as an int.
                event = create(id, jsonObject.getInt("value"));
                break;
            case TYPE_STRING:
                event = create(id, jsonObject.getString("value"));
                break;
            case TYPE_DECODED_DATA:
                event = create(id, DecodedData.valueOf(jsonObject.getJSONObject("value")));
                break;
            case TYPE_DEVICE:
                event = create(id, Device.valueOf(jsonObject.getJSONObject("value")));
                break;
            default:
                // Type 3 or any value outside 0 to 6 ends here.
                throw new IllegalArgumentException(
                        "Event contained a value with an unknown type. Expected value to be "
                                + "a string, a long, a byte, decoded data or a device");
        }
        return event;
    }

    /**
     * Covers every field used by equals, so equal events always hash alike.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + type;
        result = 31 * result + (byte_ != null ? byte_.hashCode() : 0);
        result = 31 * result + (int_ != null ? int_.hashCode() : 0);
        result = 31 * result + (string != null ? string.hashCode() : 0);
        result = 31 * result + (decodedData != null ? decodedData.hashCode() : 0);
        result = 31 * result + (device != null ? device.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        return id == event.id
                && type == event.type
                && (byte_ != null ? byte_.equals(event.byte_) : event.byte_ == null)
                && (int_ != null ? int_.equals(event.int_) : event.int_ == null)
                && (string != null ? string.equals(event.string) : event.string == null)
                && (decodedData != null ? decodedData.equals(event.decodedData) : event.decodedData == null)
                && (device != null ? device.equals(event.device) : event.device == null);

    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("type", type);

        // TYPE_NONE writes no "value" key, matching valueOf, which never reads one for that type.
        switch (type) {
            case TYPE_NONE:
                break;
            case TYPE_BYTE:
                // Written as a number; valueOf reads it back with getInt and a byte cast, so
                // negative bytes round-trip unchanged.
                object.put("value", byte_);
                break;
            case TYPE_LONG:
                object.put("value", int_);
                break;
            case TYPE_STRING:
                object.put("value", string);
                break;
            case TYPE_DECODED_DATA:
                object.put("value", decodedData.toJsonObject());
                break;
            case TYPE_DEVICE:
                object.put("value", device.toJsonObject());
                break;
        }
        return object;
    }

    /**
     * id of the event
     * @return an integer representing the id of the event
     */
    public int getId() {
        return id;
    }

    /**
     * type of the event
     * @return an integer corresponding to the type of the event
     */
    public int getType() {
        return type;
    }

    /**
     * byte_ value for the event. It is only set if the type of event is TYPE_BYTE.
     * @return a byte representing the byte_ value for this event
     */
    public byte getByte() {
        // Returns 0 when there is no byte payload, so a real 0 cannot be told apart from absence;
        // check getType first.
        return byte_ != null ? byte_ : 0;
    }

    /**
     * decoded data for the event. It is only set if the type of the event is TYPE_DECODED_DATA.
     * @return an instance of {@link DecodedData}
     */
    public DecodedData getDecodedData() {
        return decodedData;
    }

    /**
     * device for the event. It is only set if the type of the event is TYPE_DEVICE.
     * @return an instance of {@link Device}
     */
    public Device getDevice() {
        return device;
    }

    /**
     * int_ value for this event. It is only set if the type of the event is TYPE_LONG.
     * @return an integer representing the int_ value for this event
     */
    public int getInt() {
        // Returns 0 when the event is not TYPE_LONG; check getType before trusting the value.
        return int_ != null ? int_ : 0;
    }

    /**
     * string value for this event. It is only set if the type of the event is
     * TYPE_STRING.
     * @return a string
     */
    public String getString() {
        // Null unless type is TYPE_STRING, or when a null string was passed to create.
        return string;
    }
}
