/*
 * Checks the capture value types by writing them to JSON, reading them back and comparing the
 * result with the original, and pins the readers' rules: bytes keep their low eight bits, unknown
 * or unsupported types throw, data source names come from the id, and AppKey lower-cases its
 * developer id. The helpers wire and assertJson compare values as a receiver would parse them,
 * without regard to key order.
 */
package com.belvomex.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.capture.types.Version;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The value types' JSON both ways, and the rules their readers keep.
 */
public class ValueTypesTest {
    static final Device DEVICE = new Device(Device.TYPE_D750, "0f1e2d3c", "S1");
    static final Version VERSION = Version.create(1, 2, 3, 4, 2026, 12, 17, 9, 5);

    /** The object as the other side of the wire reads it. */
    static JSONObject wire(JSONObject json) {
        // Reparsing the text makes numbers and arrays arrive as a parser yields them rather than
        // as the objects that were put in.
        return new JSONObject(json.toString());
    }

    static void assertJson(String expected, JSONObject actual) {
        // similar compares content, not key order; the failure message shows the actual JSON.
        assertTrue(actual.toString(), new JSONObject(expected).similar(actual));
    }

    @Test
    public void eventsRoundTripEveryPayloadType() {
        DecodedData data = DecodedData.create(DataSource.ID_QR_CODE, new byte[] {104, -1});
        for (Event event : new Event[] {Event.create(Event.LISTENER_START), Event.create(Event.BUTTON, (byte) -56),
                Event.create(Event.BATTERY_LEVEL_CHANGE, 40), Event.create(Event.DEVICE_OWNERSHIP, "owner"),
                Event.create(Event.DATA_DECODED, data), Event.create(Event.DEVICE_ARRIVAL, DEVICE)}) {
            assertEquals(event, Event.valueOf(wire(event.toJsonObject())));
        }
        // An event without a payload writes no value key.
        assertFalse(Event.create(Event.LISTENER_START).toJsonObject().has("value"));
        // A notification nests the event under event beside its handle.
        assertJson("{\"handle\":2,\"event\":{\"id\":8,\"type\":2,\"value\":40}}",
                Notification.create(2, Event.create(Event.BATTERY_LEVEL_CHANGE, 40)).toJsonObject());
    }

    @Test
    public void eventOfUnknownTypeIsRejected() {
        // Type 3 is not an event payload type, so valueOf throws.
        assertThrows(IllegalArgumentException.class, () -> Event.valueOf(new JSONObject("{\"id\":1,\"type\":3}")));
    }

    @Test
    public void bytesKeepTheirLowEightBits() {
        // 200 does not fit a signed byte: its low eight bits give 200 - 256 = -56, and in the data
        // array 256 keeps only zero bits, giving 0.
        assertEquals(-56, Event.valueOf(new JSONObject("{\"id\":7,\"type\":1,\"value\":200}")).getByte());
        assertEquals(-56, Property.valueOf(new JSONObject("{\"id\":1,\"type\":2,\"value\":200}")).getByte());
        assertArrayEquals(new byte[] {-56, 0}, DecodedData.valueOf(new JSONObject("{\"id\":15,\"data\":[200,256]}")).getData());
        // getArray widens each byte back with its sign, so 0xFF reads as -1.
        assertEquals(java.util.Arrays.asList(1, -1), Property.create(Property.DEVICE_SPECIFIC, new byte[] {1, (byte) 0xFF}).getArray());
    }

    @Test
    public void propertiesRoundTripEveryValueType() {
        int id = Property.DEVICE_FRIENDLY_NAME;
        for (Property property : new Property[] {Property.create(id), Property.create(id, (byte) -1),
                Property.create(id, 40), Property.create(id, "S1"), Property.create(id, DataSource.create(15, 2)),
                Property.create(id, VERSION), Property.create(id, new byte[] {1, 2})}) {
            assertEquals(property, Property.valueOf(wire(property.toJsonObject())));
        }
        // A type 1 property with no value key reads as null rather than throwing.
        assertNull(Property.valueOf(new JSONObject("{\"id\":1,\"type\":1}")));
    }

    @Test
    public void enumAndObjectPropertiesAreUnsupported() {
        for (int type : new int[] {Property.TYPE_ENUM, Property.TYPE_OBJECT}) {
            // Enum and object types throw even when a value is present.
            assertThrows(UnsupportedOperationException.class,
                    () -> Property.valueOf(new JSONObject("{\"id\":1,\"value\":0,\"type\":" + type + "}")));
        }
    }

    @Test
    public void dataSourceNamesFollowTheirIds() {
        assertEquals("None Specified", DataSource.create(0).getName());
        assertEquals("Aztec", DataSource.create(DataSource.ID_AZTEC).getName());
        assertEquals("Han Xin", DataSource.create(DataSource.ID_HAN_XIN).getName());
        // Ids without a name, here 48 and -1, fall back to Unknown.
        assertEquals("Unknown", DataSource.create(48).getName());
        assertEquals("Unknown", DataSource.create(-1).getName());
    }

    @Test
    public void dataSourceReadsItsStatusAndNoName() {
        assertJson("{\"id\":15,\"name\":\"Code 128\",\"status\":2}",
                DataSource.create(15, DataSource.STATUS_DISABLED).toJsonObject());
        // The reader ignores the given name and takes it from the id, and a missing status reads
        // as 0; since the result differs from DataSource.create(15), create sets some other
        // status.
        DataSource parsed = DataSource.valueOf(new JSONObject("{\"id\":15,\"name\":\"Other\"}"));
        assertEquals("Code 128", parsed.getName());
        assertEquals(0, parsed.getStatus());
        assertNotEquals(DataSource.create(15), parsed);
        // Decoded data read with only an id still equals one created from that id.
        assertEquals(DecodedData.create(15, new byte[] {1}), DecodedData.valueOf(new JSONObject("{\"id\":15,\"data\":[1]}")));
    }

    @Test
    public void deviceVersionKeyAndResultJson() {
        assertEquals(DEVICE, Device.valueOf(wire(DEVICE.toJsonObject())));
        assertEquals(VERSION, Version.valueOf(wire(VERSION.toJsonObject())));
        // Version text pads hour and minute to two digits, so 9 and 5 become 09:05.
        assertEquals("1.2.3.4 2026-12-17 09:05", VERSION.toString());

        JSONObject key = new AppKey("sig", "android:com.example.app", "ACME-I").toJsonObject();
        assertEquals("sig", key.getString("appkey"));
        assertEquals("android:com.example.app", key.getString("appId"));
        // The developer id is stored in lower case, so AppKey equality ignores its case; an empty
        // appId makes the key incomplete.
        assertEquals("acme-i", key.getString("developerId"));
        assertEquals(new AppKey("sig", "a", "ACME"), new AppKey("sig", "a", "acme"));
        assertTrue(new AppKey("sig", "", "acme").isIncomplete());
        assertFalse(new AppKey("sig", "a", "acme").isIncomplete());

        // A result without a property writes only the handle.
        assertJson("{\"handle\":3}", new CaptureResult(3, null).toJsonObject());
        assertEquals(40, new CaptureResult(3, Property.create(1, 40)).toJsonObject().getJSONObject("property").getInt("value"));
    }
}
