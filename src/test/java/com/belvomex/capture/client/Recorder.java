package com.belvomex.capture.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Records, in arrival order, what a CaptureClient and its device clients report.
 */
class Recorder implements CaptureClient.Listener, ConnectionCallback, PropertyCallback {
    final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();

    @Override
    public void onConnectionStateChanged(ConnectionState connectionState) {
        calls.add(connectionState);
    }

    @Override
    public void onData(DataEvent dataEvent) {
        calls.add(dataEvent);
    }

    @Override
    public void onError(CaptureError captureError) {
        calls.add(captureError);
    }

    @Override
    public void onDeviceStateEvent(DeviceStateEvent deviceStateEvent) {
        calls.add(deviceStateEvent);
    }

    @Override
    public void onComplete(@Nullable CaptureError error, @Nullable Property property) {
        calls.add(error != null ? error : property);
    }

    /** The next call, which must be of the given type, waiting up to ten seconds for it. */
    <T> T next(Class<T> type) throws InterruptedException {
        Object call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull("no call", call);
        return type.cast(call);
    }

    int nextState() throws InterruptedException {
        return next(ConnectionState.class).intValue();
    }

    int nextDeviceState() throws InterruptedException {
        return next(DeviceStateEvent.class).getState().intValue();
    }

    /** Skips calls until the DISCONNECTED state, so that no request of the client is left. */
    void awaitDisconnected() throws InterruptedException {
        Object call;
        do {
            call = calls.poll(10, TimeUnit.SECONDS);
        } while (call != null && !(call instanceof ConnectionState && ((ConnectionState) call).isDisconnected()));
    }

    void assertQuiet(long millis) throws InterruptedException {
        assertNull(calls.poll(millis, TimeUnit.MILLISECONDS));
    }
}
