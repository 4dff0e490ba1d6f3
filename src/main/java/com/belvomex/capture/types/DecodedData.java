/*
 * Pairs the raw bytes from one decode with the DataSource of the symbology that produced them, and
 * converts the pair to and from org.json objects. The bytes travel as a JSON array of numbers, and
 * getString decodes them as text on demand. The array is stored and returned by reference, so
 * writes through getData change equals and hashCode results.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class DecodedData implements JsonObject {

    private static final Logger LOG = Logger.getLogger(DecodedData.class.getName());

    public final DataSource dataSource;
    public final byte[] data;

    private DecodedData(DataSource dataSource, byte[] data) {
        this.dataSource = dataSource;
        this.data = data;
    }

    public static DecodedData create(int dataSourceId, byte[] data) {
        return new DecodedData(DataSource.create(dataSourceId), data);
    }

    // Each element is read as an int and narrowed to its low eight bits, so 200 becomes -56 and
    // 256 becomes 0. An element that getInt rejects is logged and left as 0, so the array keeps
    // the JSON length. Only id is read, and the DataSource gets no status.
    public static DecodedData valueOf(JSONObject jsonObject) {
        // -- data
        JSONArray dataJson = jsonObject.getJSONArray("data");
        byte[] data = new byte[dataJson.length()];
        for (int i = 0; i < dataJson.length(); i++) {
            try {
                data[i] = Integer.valueOf(dataJson.getInt(i)).byteValue();
            } catch (JSONException e) {
                LOG.warning("Skipping byte: " + e.getMessage());
            }
        }

        return create(jsonObject.getInt("id"), data);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject out = new JSONObject();
        out.put("id", this.dataSource.id);
        out.put("name", this.dataSource.name);
        // Boxing lets the JSONArray be built from a list. Values come out signed, so 0xC8 is
        // written as -56.
        Byte[] bytes = new Byte[this.data.length];
        for (int i = 0; i < this.data.length; i++) {
            bytes[i] = this.data[i];
        }

        out.put("data", new JSONArray(Arrays.asList(bytes)));
        return out;
    }

    @Override
    public int hashCode() {
        int result = dataSource.hashCode();
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DecodedData that = (DecodedData) o;

        if (!dataSource.equals(that.dataSource)) return false;
        return Arrays.equals(data, that.data);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public byte[] getData() {
        return data;
    }

    public String getString() {
        return getString(Charset.forName("UTF-8"));
    }

    // Malformed sequences become the charset's replacement character instead of throwing.
    public String getString(Charset charset) {
        return new String(data, charset);
    }
}
