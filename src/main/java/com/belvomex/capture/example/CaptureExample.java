/*
 * Builds a CaptureClient from the three command-line values, installs one listener for data,
 * errors and device state changes, then starts the connection with a callback that prints each
 * connection state. Device state drives the scanner setup: an available device is opened, and once
 * it reports open a PrintingListener is subscribed to it, so decoded data can be printed by both
 * the client listener and the per-device listener. The process ends only through System.exit,
 * either on bad arguments or when the connection reaches a disconnected state.
 */
package com.belvomex.capture.example;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.client.DeviceStateEvent;
import com.belvomex.capture.types.DecodedData;

/**
 * The library's example: connects a {@link CaptureClient} with the AppKey given on the command
 * line, opens each scanner that arrives, subscribes an {@link DeviceClient.OmniListener} to it
 * and prints connection states, device states, decoded data and listener calls. It runs until
 * stopped, or until the connection ends.
 */
public final class CaptureExample {
    /**
     * Indexed by the connection state's intValue(), so the order must match those values; a value
     * outside 0 to 4 would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] CONNECTION_STATES =
            {"DISCONNECTED", "DISCONNECTING", "CONNECTING", "CONNECTED", "READY"};

    private CaptureExample() {
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: CaptureExample APP_KEY APP_ID DEVELOPER_ID");
            System.exit(2);
        }
        CaptureClient client = new CaptureClient(new AppKey(args[0], args[1], args[2]));
        client.setListener(new CaptureClient.Listener() {
            @Override
            public void onData(DataEvent dataEvent) {
                System.out.println("data from " + dataEvent.getDevice().getDeviceGuid() + ": "
                        + describe(dataEvent.getData()));
            }

            @Override
            public void onError(CaptureError captureError) {
                System.out.println("error " + captureError.getCode() + ": " + captureError.getMessage());
            }

            @Override
            public void onDeviceStateEvent(DeviceStateEvent event) {
                DeviceClient device = event.getDevice();
                int state = event.getState().intValue();
                System.out.println("device " + device.getDeviceGuid() + " state " + state);
                // Per DeviceState, 2 is available and 4 is open; states 0 and 8 are only printed.
                if (state == 2) {
                    device.open();
                } else if (state == 4) {
                    device.subscribe(new PrintingListener());
                }
            }
        });
        // The first argument is the retry count: the tests show connect(1, ...) making two
        // attempts.
        client.connect(5, state -> {
            CaptureError error = state.getError();
            System.out.println("connection " + CONNECTION_STATES[state.intValue()]
                    + (error != null ? " error " + error.getCode() : ""));
            if (state.isDisconnected()) {
                // Exit status is 1 when the disconnect carried an error and 0 after a clean one.
                System.exit(error != null ? 1 : 0);
            }
        });
    }

    private static String describe(DecodedData data) {
        return data.getDataSource().getName() + " \"" + data.getString() + "\"";
    }

    private static final class PrintingListener extends DeviceClient.OmniListener {
        @Override
        public void onData(DecodedData data) {
            System.out.println("listener data: " + describe(data));
        }

        @Override
        public void onBatteryLevelChanged(int batteryLevel) {
            System.out.println("listener battery level: " + batteryLevel);
        }

        @Override
        public void onPowerStateChanged(int powerState) {
            System.out.println("listener power state: " + powerState);
        }

        @Override
        protected void onButtonEvent(DeviceClient.ButtonEvent buttonEvent) {
            System.out.println("listener button: " + buttonEvent);
        }
    }
}
