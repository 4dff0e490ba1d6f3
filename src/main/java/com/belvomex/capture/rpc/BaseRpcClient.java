/*
 * Turns client operations into JSON-RPC request strings through the formatter, sends them over the
 * transport and reports results to the client listener. connect opens the client with the app key
 * and stores the returned handle. It then subscribes the transport to a repeated wait request,
 * whose replies come back through transportReceivedNotification as notifications or errors. Device
 * and property calls take ids from a shared counter and route replies through wrap, which turns
 * transport failures into error responses. isConnected reads only clientHandle, which a successful
 * open sets and onTransportClosed clears.
 */
package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.utils.StringUtils;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRpcClient implements RpcClient, RpcTransport.Listener {
  private static final Logger log = Logger.getLogger(BaseRpcClient.class.getName());

  /**
   * Fixed ids for the three transport-level requests, so the open reply can be matched by its id;
   * device and property calls use numeric ids from the counter instead.
   */
  private static final String REQID_WAIT = "transport-wait";
  private static final String REQID_OPEN = "transport-open";
  private static final String REQID_CLOSE = "transport-close";

  private final RpcClient.Listener listener;
  private final RpcTransport transport;
  private final RpcFormatter formatter;
  /**
   * Set from the open reply and cleared by onTransportClosed; isConnected and the client-level
   * property calls read it, while the wait and close requests read handle.
   */
  private int clientHandle;
  /**
   * Counts up from zero on this instance and is not synchronized, so calls from several threads
   * may share an id.
   */
  private int requestCounter;
  private int handle;

  /**
   * Pre-increments, so the first numbered request gets id 1 and each later call gets the next
   * integer.
   */
  private int getNextRequestId() {
    return ++requestCounter;
  }

  protected BaseRpcClient(RpcTransport transport, RpcFormatter formatter, RpcClient.Listener listener) {
    this.listener = listener;
    this.transport = transport;
    this.formatter = formatter;
  }

  @Override public void connect(AppKey appKey) {
    log.fine("connect() called with: appKey = [" + appKey + "]");

    // An incomplete key fails at once with IllegalArgumentException after the log banner, and no
    // request is sent.
    if (appKey.isIncomplete()) {
      log.severe("\uFFFD\uFFFD\uFFFD\uFFFD" + "\n" + "****************************************************************************" + "\n" +
          "******************       __  ____             __    __    ******************" + "\n" +
          "******************      / / / / /_     ____  / /_  / /    ******************" + "\n" +
          "******************     / / / / __ \\   / __ \\/ __ \\/ /     ******************" + "\n" +
          "******************    / /_/ / / / /  / /_/ / / / /_/      ******************" + "\n" +
          "******************    \\____/_/ /_/   \\____/_/ /_(_)       ******************" + "\n" +
          "****************************************************************************" + "\n" +
          "*                                                                          *" + "\n" +
          "* Action required!                                                         *" + "\n" +
          "*                                                                          *" + "\n" +
          "* The Capture client needs a valid appkey to connect to the service.       *" + "\n" +
          "* Please visit https://www.scanvendor.example/appkey to generate an appkey *" + "\n" +
          "* for your app.                                                            *" + "\n" +
          "*                                                                          *" + "\n" +
          "*                              End of message                              *" + "\n" +
          "****************************************************************************");
      throw new IllegalArgumentException("Missing appkey");
    }

    String openRequest = formatter.renderRpcRequest(new RpcRequest.Builder()
        .setMethod("openclient")
        .setId(REQID_OPEN)
        .setParams(appKey)
        .build());

    transport.send(openRequest, new RpcTransport.Callback() {
      @Override public void onResponse(@Nonnull String responseBody) {
        RpcResponse rpcResponse = formatter.parseRpcResponse(responseBody);
        // A reply that does not parse, or that carries another id, is dropped without telling the
        // listener.
        if (rpcResponse != null && REQID_OPEN.equals(rpcResponse.getId())) {
          log.fine(String.format("Received %s response", REQID_OPEN.toUpperCase()));
          if (rpcResponse.getResult() != null) {
            JSONObject result = rpcResponse.getResult();
            // optInt yields 0 when the result has no numeric handle, and 0 is the value
            // isConnected treats as not connected.
            handle = result.optInt("handle");
            clientHandle = handle;
            // The listener hears onConnected before the wait subscription is set up.
            listener.onConnected();
            // The wait request carries the new handle, so handle 7 gives params {"handle":7}; the
            // transport keeps re-sending it and calls this object back as its listener.
            String request = formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(REQID_WAIT)
                .setMethod("waitforcaptureevent")
                .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
                .build());
            transport.subscribe(request, BaseRpcClient.this);
          } else {
            RpcError error = rpcResponse.getError();
            log.severe(StringUtils.format("Unable to open Capture client. Caused by error %d: %s",
                error.getCode(), error.getMessage()));
            if (error.getCode() == -93) {  // This error code indicates bad credentials
              log.severe(
                  "\uFFFD\uFFFD\uFFFD\uFFFD" + "\n" +
                      "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::" + "\n" +
                      ":::::::::::::::::::::::::::::::              :::::::::::::::::::::::::::::::" + "\n" +
                      ":::::::::::::::::::::::::::::::  Attention!  :::::::::::::::::::::::::::::::" + "\n" +
                      "::::::::::::::::::::::::::::::: ^^^^^^^^^^^^ :::::::::::::::::::::::::::::::" + "\n" +
                      "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::" + "\n");
              log.severe("Please make sure the following matches your appkey from the developer portal:");
              log.severe(StringUtils.format("%s", appKey.toJsonObject().toString(2)));
              // An appId without a colon gets an extra hint about the expected two-part form.
              if (!appKey.getAppId().contains(":")) {
                log.severe("Is your appId missing its platform prefix? The value should match the\n" +
                    "pattern \"<platform>:<applicationId>\"");
              }
              // This code ends in an exception thrown from inside the transport callback rather
              // than a call to onConnectionFailure; every other error code goes to the listener.
              throw new IllegalArgumentException(error.getMessage());
            } else {
              connectionFailure(error);
            }
          }
        }
      }
      // A transport failure while sending the open request is reported as the service not running.
      @Override public void onError() {
        connectionFailure(new RpcError(CaptureError.SERVICE_NOT_RUNNING));
      }
    });
  }

  @Override public void disconnect() {
    log.fine("disconnect() called");
    // The poll stops first, so that no wait goes out with a handle that the service has closed.
    transport.unsubscribe();
    // Only a connected client sends close; otherwise the listener is told of the disconnection at
    // once.
    if (isConnected()) {
      String closeRequest = formatter.renderRpcRequest(new RpcRequest.Builder()
          .setMethod("close")
          .setId(REQID_CLOSE)
          .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
          .build());

      // Both a reply and a transport error end in onTransportClosed, so the listener hears
      // onDisconnected whatever the service answers.
      transport.send(closeRequest, new RpcTransport.Callback() {
        @Override public void onResponse(@Nonnull String responseBody) {
          onTransportClosed();
        }
        @Override public void onError() {
          onTransportClosed();
        }
      });
    } else {
      onTransportClosed();
    }
  }

  private void onTransportClosed() {
    log.fine("onTransportClosed() called");
    // Clearing clientHandle makes isConnected false; the handle field keeps its old value.
    clientHandle = 0;
    listener.onDisconnected();
  }

  @Override public void getProperty(Property property, RpcRequest.Callback callback) {
    log.fine("getProperty() called with: property = [" + property + "], callback = [" + callback + "]");
    // Client-level property calls reuse the device variants with clientHandle, so before connect
    // they send handle 0.
    getDeviceProperty(clientHandle, property, callback);
  }

  @Override public void setProperty(Property property, RpcRequest.Callback callback) {
    log.fine("setProperty() called with: property = [" + property + "], callback = [" + callback + "]");
    setDeviceProperty(clientHandle, property, callback);
  }

  @Override public void openDevice(String guid, RpcRequest.Callback callback) {
    log.fine("openDevice() called with: guid = [" + guid + "], callback = [" + callback + "]");
    JSONObject params = new JSONObject();
    // The keys are literals and the values an int and a String, so neither put can fail.
    try {
      params.put("handle", clientHandle);
      params.put("guid", guid);
    } catch (JSONException ignore) {} // Won't happen
    String request = formatter.renderRpcRequest(new RpcRequest.Builder()
        .setId(getNextRequestId())
        .setMethod("opendevice")
        .setParams(new JsonObjectWrapper(params))
        .build());
    transport.send(request, wrap(callback));
  }

  /**
   * The handle parameter shadows the field, so this closes the given device handle, not the
   * client.
   */
  @Override public void closeDevice(int handle, RpcRequest.Callback callback) {
    log.fine("closeDevice() called with: handle = [" + handle + "], callback = [" + callback + "]");
    JSONObject params = new JSONObject();
    try {
      params.put("handle", handle);
    } catch (JSONException ignore) {} // Won't happen
    String request = formatter.renderRpcRequest(new RpcRequest.Builder()
        .setId(getNextRequestId())
        .setMethod("close")
        .setParams(new JsonObjectWrapper(params))
        .build());
    transport.send(request, wrap(callback));
  }

  @Override public void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
    log.fine("getDeviceProperty() called with: handle = [" + handle + "], property = [" + property + "], callback = [" + callback + "]");
    String request = createPropertyRequest("getproperty", getNextRequestId(), handle, property);
    transport.send(request, wrap(callback));
  }

  @Override public void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
    log.fine("setDeviceProperty() called with: handle = [" + handle + "], property = [" + property + "], callback = [" + callback + "]");
    String request = createPropertyRequest("setproperty", getNextRequestId(), handle, property);
    transport.send(request, wrap(callback));
  }

  @Override public boolean isConnected() {
    return clientHandle != 0;
  }

  // transport listener callback
  @Override public void transportReceivedNotification(String notificationBody) {
    log.finest("transportReceivedNotification() called with: notificationBody = [" + notificationBody + "]");
    // A notification that does not parse is ignored, and one that carries an error is never also
    // read for a result.
    RpcResponse response = formatter.parseRpcResponse(notificationBody);
    if (response != null) {
      RpcError rpcError = response.getError();
      JSONObject result = response.getResult();
      if (rpcError != null) {
        if (rpcError.getCode() != 1) {
          // error code 1 is not reported to the listener
          log.severe("\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD ERR: " + rpcError);
          listener.onError(rpcError);
        }
      } else if (result != null) {
        log.fine("Notification received from transport");
        // getInt and getJSONObject throw JSONException when the result lacks a handle or an event,
        // and that exception leaves this callback.
        int handle = result.getInt("handle");
        JSONObject event = result.getJSONObject("event");
        // The event object goes through Event.valueOf and is paired with the handle from the same
        // result.
        Notification notification = Notification.create(handle, Event.valueOf(event));
        listener.onNotification(notification);
      }
    }
  }

  // transport listener callback
  @Override public void transportConnectionFailure() {
    // The HTTP transport raises this for each failed wait poll while subscribed, so a stopped
    // service can report repeated failures.
    log.fine("transportConnectionFailure() called");
    connectionFailure(new RpcError(CaptureError.SERVICE_NOT_RUNNING));
  }

  /**
   * Single path to onConnectionFailure for open errors, failed open sends and failed polls.
   */
  private void connectionFailure(RpcError error) {
    listener.onConnectionFailure(error);
  }

  /**
   * Builds params such as {"handle":3,"property":{...}}, using the property's own JSON form.
   */
  private String createPropertyRequest(String methodName, int id, int handle, Property property) {
    JSONObject params = new JSONObject();
    try {
      params.put("handle", handle);
      params.put("property", property.toJsonObject());
    } catch (JSONException ignore) {
    } // Won't happen
    return formatter.renderRpcRequest(new RpcRequest.Builder()
        .setId(id)
        .setMethod(methodName)
        .setParams(new JsonObjectWrapper(params))
        .build());
  }

  /**
   * Adapts a transport callback to a request callback, so the caller always receives an
   * RpcResponse, either parsed or built to carry an error.
   */
  private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
    return new RpcTransport.Callback() {
      @Override public void onResponse(String responseBody) {
        RpcResponse response = formatter.parseRpcResponse(responseBody);
        // A body that is no JSON-RPC reply is answered as a transport error.
        if (response == null) {
          onError();
          return;
        }
        log.finer(response.toJsonString());
        callback.onResponse(response);
      }

      // Every transport failure, including a body that did not parse, becomes a
      // SERVICE_NOT_RUNNING error response.
      @Override public void onError() {
        RpcError error = new RpcError(CaptureError.SERVICE_NOT_RUNNING);
        callback.onResponse(new RpcResponse.Builder().setError(error).build());
      }
    };
  }

}
