package com.belvomex.capture.client;

import static com.belvomex.capture.client.ConnectionState.CONNECTED;
import static com.belvomex.capture.client.ConnectionState.CONNECTING;
import static com.belvomex.capture.client.ConnectionState.READY;
import static org.junit.Assert.assertEquals;

import com.belvomex.capture.AppKey;
import com.belvomex.companion.CompanionService;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;

/**
 * A client's peer on the service's port: the companion stand-in, or a MockWebServer for answers
 * the stand-in never gives. Whatever a test started is stopped after it.
 */
abstract class CompanionFixture {
    static final AppKey KEY = new AppKey("signature", "android:com.example.app", "Acme");

    final Recorder recorder = new Recorder();
    CompanionService companion;
    MockWebServer server;
    CaptureClient client;

    @After
    public void stop() throws Exception {
        if (client != null) {
            client.disconnect();
            recorder.awaitDisconnected();
        }
        if (companion != null) {
            companion.stop();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /** How long the stand-in holds a wait with no event. */
    long waitMillis = 2000;

    /** Starts the stand-in and connects a client to it. */
    void connectToCompanion() throws Exception {
        companion = new CompanionService(waitMillis);
        companion.start();
        client = newClient(KEY);
        client.connect(recorder);
        assertEquals(CONNECTING, recorder.nextState());
        assertEquals(CONNECTED, recorder.nextState());
        assertEquals(READY, recorder.nextState());
    }

    CaptureClient newClient(AppKey key) {
        CaptureClient captureClient = new CaptureClient(key);
        captureClient.setListener(recorder);
        return captureClient;
    }

    void answerWith(MockResponse... responses) throws IOException {
        server = new MockWebServer();
        QueueDispatcher dispatcher = new QueueDispatcher();
        // Once the given answers are used up, every request (waits, close) gets "no event".
        dispatcher.setFailFast(new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":1}}"));
        server.setDispatcher(dispatcher);
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        server.start(CompanionService.PORT);
    }

    static MockResponse openAnswer(String resultOrError) {
        return new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\"," + resultOrError + "}");
    }

    static MockResponse refusedConnection() {
        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
    }
}
