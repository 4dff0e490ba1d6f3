/*
 * Tests DeviceClient against a running CompanionService. The @Before step connects through
 * CompanionFixture, adds scanner S1 by command, takes its DeviceClient from the first
 * DeviceStateEvent, opens it and waits for device states 4 then 8. Each test then calls device
 * methods with the shared Recorder as callback and takes the answers off its queue in arrival
 * order. Writes that give no callback are checked by reading the property back over a separate
 * HttpRpcClient in awaitWritten. Companion commands such as battery, power, button and scan drive
 * events to the listeners the tests subscribe.
 */
package com.belvomex.capture.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * DeviceClient calls on a scanner opened through the companion stand-in, and the rules they rest
 * on.
 */
public class DeviceClientTest extends CompanionFixture {
    /**
     * The DeviceClient opened in openScanner; each test starts from it in the open state.
     */
    DeviceClient device;

    /**
     * The order here matters: the client must be connected before "add S1", because
     * CompanionService queues the scanner's arrival event only for clients it already has.
     */
    @Before
    public void openScanner() throws Exception {
        connectToCompanion();
        // CompanionService queues a device event with id 1 for every client, and the client
        // reports it as a DeviceStateEvent that carries the DeviceClient.
        companion.command("add S1");
        device = recorder.next(DeviceStateEvent.class).getDevice();
        // open() leads to an opendevice request; the companion answers with a new handle and,
        // OWNERSHIP_DELAY_MS later, queues an ownership event for the owning client.
        device.open();
        // Both device states must arrive, 4 first and then 8, before any test body runs.
        assertEquals(4, recorder.nextDeviceState());
        assertEquals(8, recorder.nextDeviceState());
    }

    /** Reads a property of a device handle straight from the stand-in. */
    Object read(int handle, Property property) throws InterruptedException {
        // A fresh Recorder keeps this answer out of the shared recorder's queue, so a test's own
        // next() calls still line up with its own requests.
        Recorder answer = new Recorder();
        RpcClient rpcClient = new HttpRpcClient.Builder().build();
        rpcClient.getDeviceProperty(handle, property, new PropertyCallbackAdapter(answer));
        // The answer is a Property, or a CaptureError when the companion answers with an error
        // (Recorder.onComplete queues whichever is not null), or null after ten seconds.
        return answer.calls.poll(10, TimeUnit.SECONDS);
    }

    /** Waits for a write whose answer nobody reads to land, then returns the stored value. */
    String awaitWritten(int propertyId, String expected) throws InterruptedException {
        // Tries up to 100 times, 20 ms apart, and stops as soon as the stored value equals
        // expected. It returns the last value seen, so a write that never lands fails the caller's
        // assertEquals and shows the value that was there.
        String value = null;
        for (int i = 0; i < 100 && !expected.equals(value); i++) {
            Thread.sleep(20);
            Object answer = read(device.getHandle(), Property.create(propertyId));
            // A property never written makes the companion answer "property never set", which
            // arrives as a CaptureError and gives null here. A stored number such as 21 becomes
            // "21" through String.valueOf.
            value = answer instanceof Property ? String.valueOf(((Property) answer).toJsonObject().opt("value")) : null;
        }
        return value;
    }

    @Test
    public void closeReleasesTheHandle() throws Exception {
        // Saved before close() because the read below goes straight to the companion with this
        // handle.
        int handle = device.getHandle();
        device.close();
        assertEquals(2, recorder.nextDeviceState());

        // The companion looks up the handle before it looks at the property, so any property would
        // do. A released handle has no OpenDevice and gets INVALID_PARAMS, -32602.
        Object answer = read(handle, Property.create(Property.DEVICE_DATA_SOURCE, DataSource.create(15)));
        assertEquals(-32602, ((CaptureError) answer).getCode());
    }

    @Test
    public void dataSourcesAreEnabledUntilDisabled() throws Exception {
        // CompanionService reports any data source that was never set as STATUS_ENABLED, so this
        // first read needs no setup.
        device.getDataSourceStatus(DataSource.ID_CODE_128, recorder);
        DataSource source = recorder.next(Property.class).getDataSource();
        assertEquals(DataSource.ID_CODE_128, source.getId());
        assertEquals(DataSource.STATUS_ENABLED, source.getStatus());

        // The companion stores the new status and echoes the written property, which arrives as
        // the Property answer.
        device.disableDataSource(DataSource.ID_CODE_128, recorder);
        assertEquals(DataSource.STATUS_DISABLED, recorder.next(Property.class).getDataSource().getStatus());
        device.getDataSourceStatus(DataSource.ID_CODE_128, recorder);
        assertEquals(DataSource.STATUS_DISABLED, recorder.next(Property.class).getDataSource().getStatus());

        device.enableDataSource(DataSource.ID_CODE_128, recorder);
        // The enable answer must be taken off the queue; otherwise the next() below would get it
        // instead of the status read.
        recorder.next(Property.class);
        device.getDataSourceStatus(DataSource.ID_CODE_128, recorder);
        assertEquals(DataSource.STATUS_ENABLED, recorder.next(Property.class).getDataSource().getStatus());
    }

    @Test
    public void triggerAndFeedback() throws Exception {
        device.trigger(recorder);
        Property trigger = recorder.next(Property.class);
        assertEquals(Property.DEVICE_TRIGGER, trigger.getId());
        assertEquals(1, trigger.getByte());

        // acceptData, rejectData and triggerFeedback take no callback. Each one overwrites
        // DEVICE_DATA_CONFIRMATION in the companion's property map, so the values are checked one
        // after another: 21, then 42, then 7.
        device.acceptData();
        assertEquals("21", awaitWritten(Property.DEVICE_DATA_CONFIRMATION, "21"));
        device.rejectData();
        assertEquals("42", awaitWritten(Property.DEVICE_DATA_CONFIRMATION, "42"));
        device.triggerFeedback(7);
        assertEquals("7", awaitWritten(Property.DEVICE_DATA_CONFIRMATION, "7"));
    }

    @Test
    public void localAcknowledgmentWritesTwoPropertiesWithOneCallback() throws Exception {
        // Exactly one Property answer arrives, then nothing for 300 ms, although both
        // DEVICE_LOCAL_DECODE_ACTION and DEVICE_LOCAL_ACKNOWLEDGEMENT are written. Both values are
        // then read back.
        device.disableLocalAcknowledgment(recorder);
        recorder.next(Property.class);
        recorder.assertQuiet(300);
        assertEquals("0", awaitWritten(Property.DEVICE_LOCAL_DECODE_ACTION, "0"));
        assertEquals("0", awaitWritten(Property.DEVICE_LOCAL_ACKNOWLEDGEMENT, "0"));

        device.enableLocalAcknowledgment(recorder);
        recorder.next(Property.class);
        recorder.assertQuiet(300);
        assertEquals("7", awaitWritten(Property.DEVICE_LOCAL_DECODE_ACTION, "7"));
        assertEquals("1", awaitWritten(Property.DEVICE_LOCAL_ACKNOWLEDGEMENT, "1"));
    }

    @Test
    public void specificCommandSendsItsBytes() throws Exception {
        // (byte) 0xFF is -1, so the echoed array holds the signed values 1, 2 and -1.
        device.sendSpecificCommand(new byte[] {1, 2, (byte) 0xFF}, recorder);
        Property answer = recorder.next(Property.class);
        assertEquals(Property.DEVICE_SPECIFIC, answer.getId());
        assertEquals(Arrays.asList(1, 2, -1), answer.getArray());
    }

    @Test
    public void subscribedListenerHearsTheScanner() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        device.subscribe(new DeviceClient.OmniListener() {
            @Override public void onData(DecodedData data) {
                heard.add("data " + data.getString());
            }

            @Override public void onBatteryLevelChanged(int batteryLevel) {
                heard.add("battery " + batteryLevel);
            }

            @Override public void onPowerStateChanged(int powerState) {
                heard.add("power " + powerState);
            }

            @Override protected void onButtonEvent(DeviceClient.ButtonEvent buttonEvent) {
                heard.add(buttonEvent.toString());
            }
        });
        // With all four kinds of event wanted, the notification mask is 0x20 | 0x10 | 0x0F = 63.
        // The companion sends battery events only with bit 0x20 set, power events only with 0x10,
        // and button events only with a bit of 0x0F. The mask must land before the commands run,
        // or those events are dropped.
        assertEquals(String.valueOf(0x20 | 0x10 | 0x0F), awaitWritten(Property.DEVICE_NOTIFICATIONS, String.valueOf(0x20 | 0x10 | 0x0F)));

        // These commands name no scanner, so they act on the last added one, S1. "scan 15 hi"
        // sends the UTF-8 bytes of "hi" from source 15, which was never disabled.
        for (String command : new String[] {"battery 40", "power 2", "button 1", "button 0", "button 8", "scan 15 hi"}) {
            companion.command(command);
        }
        // The events come in command order because they share the client's one queue. Button state
        // 1 is TRIGGER DOWN, 0 is TRIGGER UP, and 8 is POWER DOWN.
        for (String expected : new String[] {"battery 40", "power 2",
                "ButtonEvent{button=TRIGGER, direction=DOWN}", "ButtonEvent{button=TRIGGER, direction=UP}",
                "ButtonEvent{button=POWER, direction=DOWN}", "data hi"}) {
            assertEquals(expected, heard.poll(10, TimeUnit.SECONDS));
        }
        // The scan also reaches the CaptureClient listener as a DataEvent for this same device,
        // and source 15 comes back as DataSource.ID_CODE_128.
        DataEvent data = recorder.next(DataEvent.class);
        assertSame(device, data.getDevice());
        assertEquals(DataSource.ID_CODE_128, data.getData().getDataSource().getId());
    }

    @Test
    public void eachListenerHearsOnlyItsOwnEvents() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        device.subscribe((DeviceClient.DataListener) data -> heard.add("data " + data.getString()));
        device.subscribe((DeviceClient.BatteryLevelListener) level -> heard.add("battery " + level));
        // A DataListener adds no notification bit and a BatteryLevelListener adds 0x20, so the
        // mask is 0x20 alone.
        assertEquals(String.valueOf(0x20), awaitWritten(Property.DEVICE_NOTIFICATIONS, String.valueOf(0x20)));

        companion.command("battery 40");
        companion.command("scan 15 hi");
        assertEquals("battery 40", heard.poll(10, TimeUnit.SECONDS));
        assertEquals("data hi", heard.poll(10, TimeUnit.SECONDS));
        // Nothing more within 300 ms: each event reached only the listener of its kind, and only
        // once.
        assertEquals(null, heard.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void laterSubscriptionKeepsEarlierNotifications() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        device.subscribe((DeviceClient.PowerStateListener) state -> heard.add("power " + state));
        // The first subscription sets 0x10 only.
        assertEquals(String.valueOf(0x10), awaitWritten(Property.DEVICE_NOTIFICATIONS, String.valueOf(0x10)));
        device.subscribe((DeviceClient.BatteryLevelListener) level -> heard.add("battery " + level));
        // The second subscription ORs its bit into the mask, 0x10 | 0x20 = 0x30, so the earlier
        // power notifications stay on.
        assertEquals(String.valueOf(0x30), awaitWritten(Property.DEVICE_NOTIFICATIONS, String.valueOf(0x30)));

        companion.command("power 2");
        assertEquals("power 2", heard.poll(10, TimeUnit.SECONDS));
    }
}
