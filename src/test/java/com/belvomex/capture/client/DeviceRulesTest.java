/*
 * Checks three pieces directly, with no server behind them: DeviceClient.ButtonListener,
 * MultiSetCallback and PropertyCallbackAdapter. Each test feeds one of them inputs by hand and
 * reads what reaches the shared Recorder, in order.
 */
package com.belvomex.capture.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules that device calls and events rest on, with no service behind them.
 */
public class DeviceRulesTest {
    final Recorder recorder = new Recorder();

    @Test
    public void buttonListenerTellsTriggerFromPowerAndPrefersTrigger() {
        List<String> events = new ArrayList<>();
        DeviceClient.ButtonListener listener = new DeviceClient.ButtonListener() {
            @Override protected void onButtonEvent(DeviceClient.ButtonEvent buttonEvent) {
                events.add(buttonEvent.toString());
            }
        };
        // State 8 reports POWER, while 9 has both 8 and 1 set and reports TRIGGER. Each 0 reports
        // UP for the button whose DOWN came just before it.
        for (int state : new int[] {8, 0, 9, 0}) {
            listener.onButton(state);
        }
        assertEquals(Arrays.asList("ButtonEvent{button=POWER, direction=DOWN}", "ButtonEvent{button=POWER, direction=UP}",
                "ButtonEvent{button=TRIGGER, direction=DOWN}", "ButtonEvent{button=TRIGGER, direction=UP}"), events);
    }

    @Test
    public void multiSetCallbackAnswersOnceWithTheFirstErrorOrTheLastProperty() throws Exception {
        Property first = Property.create(Property.DEVICE_TRIGGER, (byte) 1);
        Property last = Property.create(Property.DEVICE_TRIGGER, (byte) 2);
        CaptureError error = new CaptureError(5, "failed");
        // With a count of 3, the first error answers at once. The later error is not passed on: if
        // it had been, assertQuiet in the second case would fail.
        MultiSetCallback callback = new MultiSetCallback(3, recorder);
        callback.onComplete(null, first);
        callback.onComplete(error, null);
        callback.onComplete(new CaptureError(6, "later"), null);
        assertSame(error, recorder.next(CaptureError.class));

        // With a count of 2 and no errors, nothing is answered until the second completion, and
        // then the last property is passed on.
        callback = new MultiSetCallback(2, recorder);
        callback.onComplete(null, first);
        recorder.assertQuiet(100);
        callback.onComplete(null, last);
        assertSame(last, recorder.next(Property.class));
    }

    @Test
    public void answerWithoutPropertyIsAParseError() throws Exception {
        // A result with no property member becomes UNABLE_TO_PARSE_RESPONSE.
        new PropertyCallbackAdapter(recorder).onResponse(new RpcResponse.Builder().setResult(new JSONObject()).build());
        assertEquals(CaptureError.UNABLE_TO_PARSE_RESPONSE, recorder.next(CaptureError.class).getCode());

        // An RPC error keeps its code as the CaptureError code.
        new PropertyCallbackAdapter(recorder).onResponse(new RpcResponse.Builder().setError(new RpcError(-4)).build());
        assertEquals(-4, recorder.next(CaptureError.class).getCode());
    }
}
