/*
 * Drives CaptureClient end to end over HTTP in two ways: tests that call connectToCompanion and
 * then script the companion with commands such as add, remove and error, and tests that queue raw
 * MockWebServer answers with answerWith to force refused connections, error replies, bad bodies
 * and failed polls. A recorder passed as the connection callback collects connection states,
 * device state events and errors in arrival order; tests take the next item of a given type from
 * it, or call assertQuiet to check that nothing arrives for a time.
 */
package com.belvomex.capture.client;

import static com.belvomex.capture.client.ConnectionState.CONNECTED;
import static com.belvomex.capture.client.ConnectionState.CONNECTING;
import static com.belvomex.capture.client.ConnectionState.DISCONNECTED;
import static com.belvomex.capture.client.ConnectionState.DISCONNECTING;
import static com.belvomex.capture.client.ConnectionState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.capture.rpc.http.HttpRpcTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

/**
 * CaptureClient against the companion stand-in, and against answers the stand-in never gives.
 */
public class CaptureClientTest extends CompanionFixture {
    @Test
    public void connectsAndDisconnects() throws Exception {
        connectToCompanion();
        assertTrue(client.getDevices().isEmpty());

        client.disconnect();
        // A requested disconnect passes through DISCONNECTING and ends disconnected with no error
        // attached.
        assertEquals(DISCONNECTING, recorder.nextState());
        ConnectionState last = recorder.next(ConnectionState.class);
        assertTrue(last.isDisconnected());
        assertFalse(last.hasError());
        client = null;
    }

    @Test
    public void retriesWithGrowingDelayUntilTheServiceAnswers() throws Exception {
        // Two refused attempts come before the open answer, and two retries are allowed, so the
        // third attempt succeeds.
        answerWith(refusedConnection(), refusedConnection(), openAnswer("\"result\":{\"handle\":7}"));
        client = newClient(KEY);
        long start = System.nanoTime();
        client.connect(2, recorder);

        assertEquals(CONNECTING, recorder.nextState());
        assertEquals(CONNECTED, recorder.nextState());
        // The waits before the retries double, 100 ms then 200 ms, so at least 300 ms pass.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 100 + 200);
        assertTrue(client.isConnected());
    }

    @Test
    public void givesUpWhenRetriesRunOut() throws Exception {
        // connect(1) makes one attempt plus one retry, so only two of the three queued refusals
        // are used and the error reported is SERVICE_NOT_RUNNING.
        answerWith(refusedConnection(), refusedConnection(), refusedConnection());
        client = newClient(KEY);
        client.connect(1, recorder);

        assertEquals(CONNECTING, recorder.nextState());
        ConnectionState last = recorder.next(ConnectionState.class);
        assertEquals(DISCONNECTED, last.intValue());
        assertEquals(CaptureError.SERVICE_NOT_RUNNING, last.getError().getCode());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void refusedOpenClientEndsDisconnectedWithItsError() throws Exception {
        answerWith(openAnswer("\"error\":{\"code\":5,\"message\":\"refused\"}"));
        client = newClient(KEY);
        client.connect(3, recorder);

        assertEquals(CONNECTING, recorder.nextState());
        ConnectionState last = recorder.next(ConnectionState.class);
        assertEquals(DISCONNECTED, last.intValue());
        assertEquals(5, last.getError().getCode());
        // An error reply from the service is final: no retry follows although three were allowed,
        // so the server sees one request and no further state arrives.
        recorder.assertQuiet(500);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void answersThatAreNoRepliesReachTheCallerAsErrors() throws Exception {
        // With no retries the 500 reply ends the connection, and the HTML answer is left for the
        // getDeviceProperty call below; a body that is not JSON-RPC reaches its callback as
        // SERVICE_NOT_RUNNING.
        answerWith(new MockResponse().setResponseCode(500), new MockResponse().setBody("<html>busy</html>"));
        client = newClient(KEY);
        client.connect(0, recorder);
        assertEquals(CONNECTING, recorder.nextState());
        ConnectionState last = recorder.next(ConnectionState.class);
        assertEquals(DISCONNECTED, last.intValue());
        assertEquals(CaptureError.SERVICE_NOT_RUNNING, last.getError().getCode());

        new HttpRpcClient.Builder().build().getDeviceProperty(1, Property.create(Property.DEVICE_NOTIFICATIONS),
                new PropertyCallbackAdapter(recorder));
        assertEquals(CaptureError.SERVICE_NOT_RUNNING, recorder.next(CaptureError.class).getCode());
    }

    @Test
    public void failedLongPollGivesBackItsConnection() throws Exception {
        answerWith(new MockResponse().setResponseCode(500).setBody("busy"));
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        RpcTransport transport = new HttpRpcTransport.Builder().build();
        transport.subscribe("{}", new RpcTransport.Listener() {
            @Override public void transportReceivedNotification(String notificationBody) {
                heard.add(notificationBody);
            }

            @Override public void transportConnectionFailure() {
                heard.add("failure");
            }
        });
        // A 500 on the long poll is reported as a transport failure, and polling goes on until
        // unsubscribe.
        assertEquals("failure", heard.poll(10, TimeUnit.SECONDS));
        heard.poll(10, TimeUnit.SECONDS);
        transport.unsubscribe();

        server.takeRequest();
        // MockWebServer numbers requests per connection from 0, so sequence number 1 shows that
        // the second poll reused the first poll's connection after the failed answer.
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void reconnectingLeavesNoPollThreadBehind() throws Exception {
        // Counts scheduled-executor threads before two connect and disconnect cycles, then allows
        // up to 100 × 20 ms = 2 s for any extra ones to end.
        long before = pollThreads();
        connectToCompanion();
        client.disconnect();
        recorder.awaitDisconnected();
        client.connect(recorder);
        // Skips the intermediate states until the second connection reports READY.
        while (recorder.nextState() != READY) {
            // until the second connection is ready
        }
        client.disconnect();
        recorder.awaitDisconnected();
        client = null;

        for (int i = 0; i < 100 && pollThreads() > before; i++) {
            Thread.sleep(20);
        }
        assertTrue(pollThreads() <= before);
    }

    /** Live threads of scheduled executors, such as the long poll's. */
    static long pollThreads() {
        // startsWith also matches nested classes such as the executor's work queue, so a thread
        // parked waiting for a task is counted.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor")))
                .count();
    }

    @Test
    public void badCredentialsThrowFromTheAnswer() throws Exception {
        BlockingQueue<Throwable> thrown = new ArrayBlockingQueue<>(1);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The error -93 reply throws IllegalArgumentException on a background thread, so the test
        // catches it through the default handler and restores the previous handler in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            answerWith(openAnswer("\"error\":{\"code\":-93,\"message\":\"bad credentials\"}"));
            client = newClient(KEY);
            client.connect(recorder);

            Throwable e = thrown.poll(10, TimeUnit.SECONDS);
            assertTrue(e instanceof IllegalArgumentException);
            assertEquals("bad credentials", e.getMessage());
            // The throw leaves the state at CONNECTING with nothing further reported.
            assertEquals(CONNECTING, recorder.nextState());
            recorder.assertQuiet(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void incompleteAppKeyIsRefusedBeforeAnyRequest() throws Exception {
        answerWith();
        CaptureClient incomplete = newClient(new AppKey("", "android:com.example.app", "acme"));

        // An empty appkey is refused synchronously by connect, before the server receives
        // anything.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> incomplete.connect(recorder));
        assertEquals("Missing appkey", e.getMessage());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void longPollOutlastsQuietTime() throws Exception {
        // With waitMillis at 300, the 1500 ms of silence spans several such waits, and the arrival
        // after it must still be delivered.
        waitMillis = 300;
        connectToCompanion();
        recorder.assertQuiet(1500);

        companion.command("add S1");
        assertEquals(2, recorder.nextDeviceState());
    }

    @Test
    public void devicesArriveOpenGetOwnedAndLeave() throws Exception {
        connectToCompanion();
        companion.command("add S1");
        DeviceClient device = recorder.next(DeviceStateEvent.class).getDevice();
        // An arrived device is not listed until it is opened.
        assertTrue(client.getDevices().isEmpty());

        device.open();
        assertEquals(4, recorder.nextDeviceState());
        assertEquals(Collections.singletonList(device), new ArrayList<>(client.getDevices()));
        // After open the same device reports 8, matched by identity through isFrom.
        DeviceStateEvent owned = recorder.next(DeviceStateEvent.class);
        assertEquals(8, owned.getState().intValue());
        assertTrue(owned.isFrom(device));

        companion.command("remove S1");
        assertEquals(0, recorder.nextDeviceState());
        assertTrue(client.getDevices().isEmpty());
    }

    @Test
    public void unopenedDeviceIsNotReportedGone() throws Exception {
        connectToCompanion();
        companion.command("add S1");
        assertEquals(2, recorder.nextDeviceState());

        companion.command("remove S1");
        // Removing a device that was never opened reports no state change.
        recorder.assertQuiet(500);
    }

    @Test
    public void disconnectMarksOpenDevicesGone() throws Exception {
        connectToCompanion();
        companion.command("add S1");
        recorder.next(DeviceStateEvent.class).getDevice().open();
        assertEquals(4, recorder.nextDeviceState());
        assertEquals(8, recorder.nextDeviceState());

        client.disconnect();
        assertEquals(DISCONNECTING, recorder.nextState());
        // Open devices are reported gone (0) between DISCONNECTING and DISCONNECTED.
        assertEquals(0, recorder.nextDeviceState());
        assertEquals(DISCONNECTED, recorder.nextState());
        client = null;
    }

    @Test
    public void serviceErrorsReachTheListenerButBluetoothOffTheState() throws Exception {
        connectToCompanion();
        companion.command("error 5");
        assertEquals(5, recorder.next(CaptureError.class).getCode());

        companion.command("error -47");
        // Error -47 does not reach onError; it arrives as a CONNECTED state carrying
        // BLUETOOTH_NOT_ENABLED.
        ConnectionState state = recorder.next(ConnectionState.class);
        assertEquals(CONNECTED, state.intValue());
        assertEquals(CaptureError.BLUETOOTH_NOT_ENABLED, state.getError().getCode());
    }
}
