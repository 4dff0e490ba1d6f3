/*
 * Drives the CaptureSdk Cordova plugin through CordovaHost under Robolectric, against
 * CompanionService or a MockWebServer on CompanionService.PORT. Each test execs plugin actions and
 * reads the PluginResults in the order the host's web view got them. connect first gives a kept
 * NO_RESULT, then sends each event on that same callback as {eventType, payload}. stop()
 * disconnects the host and shuts down whichever server the test started, so the port is free for
 * the next test.
 */
package com.example.belvomex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvomex.companion.CompanionService;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin in its Cordova host, against the companion stand-in, or a MockWebServer for answers
 * the stand-in never gives.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureSdkTest {
  CordovaHost host;
  CompanionService companion;
  MockWebServer server;
  /** The openclient bodies the MockWebServer got. */
  final BlockingQueue<String> opened = new LinkedBlockingQueue<>();
  /**
   * The error code the MockWebServer gives openclient. It is read at each dispatch, so a test may
   * change it between connects.
   */
  int openError;

  @After public void stop() throws Exception {
    if (host != null) {
      host.exec("disconnect", "end");
      // Gives the plugin's disconnect 200 ms before the servers below are stopped.
      Thread.sleep(200);
    }
    if (companion != null) {
      companion.stop();
    }
    if (server != null) {
      server.shutdown();
    }
  }

  void connectToCompanion() throws Exception {
    companion = new CompanionService(2000);
    companion.start();
    host = new CordovaHost("key", "Acme", false);
    host.exec("connect", "cb1");
    // The connect callback is kept open with NO_RESULT, and the events that follow are all sent on
    // it.
    CordovaHost.Result kept = host.next();
    assertEquals("NO_RESULT", kept.status);
    assertTrue(kept.keepCallback);
    // CONNECTED comes twice on connect, and both must be consumed before a test reads later
    // events.
    expect("connection", "{\"status\":\"CONNECTED\"}");
    expect("connection", "{\"status\":\"CONNECTED\"}");
  }

  /** Answers openclient with error openError and any other request with "no event". */
  void answerOpenWithError() throws Exception {
    server = new MockWebServer();
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        boolean open = body.contains("openclient");
        if (open) {
          opened.add(body);
        }
        // Every answer carries an error: openError for openclient, and 1 for any other request,
        // the same "no event" code CompanionService uses, so waits and close find nothing.
        return new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"error\":{\"code\":"
            + (open ? openError : 1) + "}}");
      }
    });
    server.start(CompanionService.PORT);
  }

  void expect(String eventType, String payload) throws InterruptedException {
    CordovaHost.Result result = host.next();
    assertEquals("cb1", result.callbackId);
    assertEquals("OK", result.status);
    assertTrue(result.keepCallback);
    // The message is compared as an exact string, so the order of its members matters.
    assertEquals("{\"eventType\":\"" + eventType + "\",\"payload\":" + payload + "}", result.message);
  }

  void expectScannerReady() throws InterruptedException {
    // Adding S1 gives AVAILABLE; the plugin then opens the scanner, which gives OPEN and then
    // READY.
    companion.command("add S1");
    expect("device", "{\"status\":\"AVAILABLE\"}");
    expect("device", "{\"status\":\"OPEN\"}");
    expect("device", "{\"status\":\"READY\"}");
  }

  @Test public void loadReadsTheAppKeyFromMetaData() throws Exception {
    // A nonzero open error ends the connect without a client; only the request body matters here.
    openError = 5;
    answerOpenWithError();
    host = new CordovaHost("key", "Acme", false);
    host.exec("connect", "cb1");

    JSONObject params = new JSONObject(opened.poll(10, TimeUnit.SECONDS)).getJSONObject("params");
    assertEquals("key", params.getString("appkey"));
    assertEquals("android:" + host.activity.getPackageName(), params.getString("appId"));
    // The meta-data value "Acme" reaches the service lowercased, and appId is "android:" followed
    // by the package name.
    assertEquals("acme", params.getString("developerId"));
  }

  @Test public void connectWakesTheCompanionAndKeepsTheCallback() throws Exception {
    connectToCompanion();
    List<Intent> broadcasts = shadowOf(host.activity.getApplication()).getBroadcastIntents();
    // Exactly one broadcast per connect, addressed to an explicit component.
    assertEquals(1, broadcasts.size());
    assertEquals("com.belvomex.capture.START_SERVICE", broadcasts.get(0).getAction());
    assertEquals("com.belvomex.companion/com.belvomex.capture.StartService",
        broadcasts.get(0).getComponent().flattenToString());
  }

  @Test public void disconnectClosesTheCallbackAndDropsIt() throws Exception {
    connectToCompanion();
    host.exec("disconnect", "cb2");
    expect("connection", "{\"status\":\"DISCONNECTING\"}");
    // The last connection event has an empty payload and keepCallback false, which releases cb1;
    // then cb2 gets OK.
    CordovaHost.Result last = host.next();
    assertEquals("{\"eventType\":\"connection\",\"payload\":{}}", last.message);
    assertFalse(last.keepCallback);
    CordovaHost.Result done = host.next();
    assertEquals("cb2", done.callbackId);
    assertEquals("OK", done.status);

    // After an explicit disconnect, a resume sends nothing within a second.
    host.pluginManager.onResume(false);
    assertNull(host.results.poll(1, TimeUnit.SECONDS));
  }

  @Test public void unknownActionIsNotHandled() throws Exception {
    host = new CordovaHost("key", "Acme", false);
    host.exec("frobnicate", "cb1");
    assertEquals("INVALID_ACTION", host.next().status);
  }

  @Test public void pauseDisconnectsAndResumeReconnectsToTheSameCallback() throws Exception {
    connectToCompanion();
    host.pluginManager.onPause(false);
    expect("connection", "{\"status\":\"DISCONNECTING\"}");
    expect("connection", "{\"status\":\"DISCONNECTED\"}");
    host.pluginManager.onResume(false);
    expect("connection", "{\"status\":\"CONNECTING\"}");
    expect("connection", "{\"status\":\"CONNECTED\"}");
    expect("connection", "{\"status\":\"CONNECTED\"}");
    // The reconnect on resume sends a second broadcast.
    assertEquals(2, shadowOf(host.activity.getApplication()).getBroadcastIntents().size());
  }

  @Test public void firstAvailableScannerIsOpenedAndFollowed() throws Exception {
    connectToCompanion();
    expectScannerReady();
    companion.command("add S2");
    // A second scanner gives a device event with an empty payload, and the plugin keeps following
    // S1.
    expect("device", "{}");

    // Removing the followed scanner gives GONE.
    companion.command("remove S1");
    expect("device", "{\"status\":\"GONE\"}");
  }

  @Test public void barcodesCarryTheirTextAndSymbology() throws Exception {
    connectToCompanion();
    expectScannerReady();
    companion.command("scan 15 hello world");
    // Source 15 is named "Code 128" in the payload.
    expect("barcode", "{\"barcodeData\":\"hello world\",\"barcodeType\":\"Code 128\"}");
  }

  @Test public void serviceErrorsCarryTheirCode() throws Exception {
    connectToCompanion();
    // "error 5" queues the error for every client, and the plugin passes the code on as the string
    // "5".
    companion.command("error 5");
    expect("error", "{\"code\":\"5\"}");
  }

  @Test public void refusedConnectionsNameTheirError() throws Exception {
    answerOpenWithError();
    // Codes -47, -587 and 123 map to the named errors. Code 9 gives ERROR with no error member.
    // Each round builds a new host, and the dispatcher reads openError when that host's openclient
    // arrives.
    String[][] errors = {{"-47", ",\"error\":\"BLUETOOTH_NOT_ENABLED\""},
        {"-587", ",\"error\":\"COMPANION_NOT_INSTALLED\""}, {"123", ",\"error\":\"UNABLE_TO_PARSE_RESPONSE\""}, {"9", ""}};
    for (String[] error : errors) {
      openError = Integer.parseInt(error[0]);
      host = new CordovaHost("key", "Acme", false);
      host.exec("connect", "cb1");
      assertEquals("NO_RESULT", host.next().status);
      expect("connection", "{\"status\":\"ERROR\"" + error[1] + "}");
    }
  }

  @Test public void noServiceEndsInServiceNotRunningAfterTheRetries() throws Exception {
    host = new CordovaHost("key", "Acme", false);
    long start = System.nanoTime();
    host.exec("connect", "cb1");
    assertEquals("NO_RESULT", host.next().status);
    expect("connection", "{\"status\":\"ERROR\",\"error\":\"SERVICE_NOT_RUNNING\"}");
    // No server is listening, and at least 5500 ms pass before SERVICE_NOT_RUNNING is reported.
    assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 5500);
  }

  @Test public void missingAppKeyFailsTheConnectCall() throws Exception {
    // A null app key is left out of the meta-data, so connect fails at once with ERROR, and its
    // message is a JSON string.
    host = new CordovaHost(null, "Acme", false);
    host.exec("connect", "cb1");
    CordovaHost.Result result = host.next();
    assertEquals("ERROR", result.status);
    assertEquals("\"Missing appkey\"", result.message);
  }
}
