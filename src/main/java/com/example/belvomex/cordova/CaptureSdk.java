/*
 * Bridges a barcode-capture client to Cordova JavaScript. pluginInitialize builds the client from
 * the app package name and two manifest meta-data values, and execute handles the "connect" and
 * "disconnect" actions. A "connect" call stores its callback context in listener. Each client
 * callback (data, device state, error, connection state) becomes a JSON update through sendUpdate,
 * which drops updates while listener is null. Activity resume and pause reconnect and disconnect
 * the client, and each connect first broadcasts a start intent to the companion app.
 */
package com.example.belvomex.cordova;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionCallback;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.client.DeviceStateEvent;

import java.util.List;
import java.util.logging.Level;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin is both the client listener and the connect callback, so every client event arrives
 * here; device is the scanner currently held and listener is the JS context that receives updates.
 */
public class CaptureSdk extends CordovaPlugin implements CaptureClient.Listener, ConnectionCallback {

  public static final String TAG = "CaptureSdk";

  /**
   * Retry count passed to client.connect on every connect, whether from execute or onResume.
   */
  private final int MAX_RETRIES = 10;

  /**
   * Holds only the first device reported available while none is held; it is opened at once and
   * cleared when that device reports gone.
   */
  private DeviceClient device = null;
  private CallbackContext listener = null;
  private CaptureClient client;

  @Override
  protected void pluginInitialize() {
    Log.d(TAG, "pluginInitialize() called");
    Activity activity = cordova.getActivity();
    Context appContext = activity.getApplicationContext();
    ManifestMetadata metadata = new ManifestMetadata(appContext);
    // Identifies the app as "android:" plus its package, e.g. com.example.app gives
    // android:com.example.app.
    String appId = "android:" + activity.getPackageName();
    // Both values fall back to the empty string when the key is absent or the manifest has no
    // meta-data.
    String appDevId = metadata.getString(ManifestMetadata.KEY_DEV_ID, "");
    String appKey = metadata.getString(ManifestMetadata.KEY_APP_KEY, "");

    // Enable logging on CaptureClient
    Configuration configuration = new Configuration()
            .appKey(new AppKey(appKey, appId, appDevId))
            .enableLogging(Level.FINEST);

    // connect and disconnect use client without a null check, so they rely on this having run
    // first.
    client = new CaptureClient(configuration);
    client.setListener(this);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
    throws JSONException {
    Log.d(TAG,
          "execute() called with: action = [" + action + "], args = [" + args + "], callbackContext = [" + callbackContext + "]");
    // A later "connect" replaces listener, so updates go only to the newest callback context.
    if ("connect".equals(action)) {
      connect();
      listener = callbackContext; // holds context to be used in onData,onError events

      // inform the context from plugin that we DONT send plugin results right away
      PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
      // this keeps the callback valid after returning from current js function call
      pluginResult.setKeepCallback(true);
      listener.sendPluginResult(pluginResult);
      return true;
    } else if ("disconnect".equals(action)) {
      disconnect();
      // Sent with keep false, so this empty "connection" update is the last result the stored JS
      // callback receives; clearing listener afterwards makes sendUpdate drop later events.
      sendUpdate("connection", new JSONObject(), false);
      listener = null;
      // The disconnect call's own context gets a plain success, separate from the stored listener.
      callbackContext.success();
      return true;
    }
    // Returning false tells Cordova the action is not handled here.
    return false;
  }

  @Override
  public void onResume(boolean multitasking) {
    Log.d(TAG, "onResume() called with: multitasking = [" + multitasking + "]");
    super.onResume(multitasking);
    // Reconnects on every resume; events reach JS only if an earlier "connect" left listener set.
    connect();
  }

  @Override
  public void onPause(boolean multitasking) {
    Log.d(TAG, "onPause() called with: multitasking = [" + multitasking + "]");
    super.onPause(multitasking);
    // listener stays set, so events after the next resume still reach the same callback.
    disconnect();
  }

  @Override
  public void onData(DataEvent event) {
    JSONObject jsonPayload = new JSONObject();
    // After sendUpdate wraps it, the result looks like
    // {"eventType":"barcode","payload":{"barcodeData":…,"barcodeType":…}}, with the type being the
    // data source's name.
    jsonPayload.put("barcodeData", event.getData().getString());
    jsonPayload.put("barcodeType", event.getData().getDataSource().name);
    sendUpdate("barcode", jsonPayload, true);
  }

  @Override
  public synchronized void onDeviceStateEvent(DeviceStateEvent event) {
    JSONObject jsonPayload = new JSONObject();
    int eventState = event.getState().intValue();
    // While a device is held, availability events from other devices are ignored.
    if (device == null &&  eventState == 2) { // DEVICE_AVAILABLE
      Log.d(TAG, "Device status: AVAILABLE");
      jsonPayload.put("status", "AVAILABLE");
      device = event.getDevice();
      device.open();
    }
    // Also reached right after the open above, because the event then comes from the stored
    // device. A state matching none of the branches leaves the payload empty, and it is still sent
    // below.
    if (device != null && event.isFrom(device)) {
      // disconnected
      if (eventState == 0) { // DEVICE_GONE
        Log.d(TAG, "Device status: GONE");
        jsonPayload.put("status", "GONE");
        // Clearing device lets the next available device be picked up and opened.
        device = null;
      } else if (eventState == 4) { // DEVICE_OPEN
        Log.d(TAG, "Device status: OPEN");
        jsonPayload.put("status", "OPEN");
      } else if (eventState == 8) { // DEVICE_READY
        Log.d(TAG, "Device status: READY");
        jsonPayload.put("status", "READY");
      }
    }
    sendUpdate("device", jsonPayload, true);
  }

  @Override
  public void onError(CaptureError error) {
    JSONObject jsonPayload = new JSONObject();
    Log.e("Capture Error", Integer.toString(error.getCode()));
    // The code is sent as a decimal string, not a JSON number.
    jsonPayload.put("code", Integer.toString(error.getCode()));
    sendUpdate("error", jsonPayload, true);
  }

  @Override
  public void onConnectionStateChanged(ConnectionState connectionState) {
    JSONObject jsonPayload = new JSONObject();
    if (connectionState.isConnecting()) {
      Log.d(TAG, "Connection status: CONNECTING");
      jsonPayload.put("status", "CONNECTING");
    } else if (connectionState.isConnected() || connectionState.isReady()) {
      Log.d(TAG, "Connection status: CONNECTED");
      jsonPayload.put("status", "CONNECTED");
    } else if (connectionState.isDisconnecting()) {
      Log.d(TAG, "Connection status: DISCONNECTING");
      jsonPayload.put("status", "DISCONNECTING");
    } else if (connectionState.isDisconnected()) {
      if (connectionState.hasError()) {
        CaptureError error = connectionState.getError();
        // For an error code outside the four checked below, the payload has status ERROR and no
        // error field.
        jsonPayload.put("status", "ERROR");
        if (error.getCode() == CaptureError.BLUETOOTH_NOT_ENABLED) {
          Log.d(TAG, "Connection error: BLUETOOTH_NOT_ENABLED");
          jsonPayload.put("error", "BLUETOOTH_NOT_ENABLED");
        } else if (error.getCode() == CaptureError.COMPANION_NOT_INSTALLED) {
          Log.d(TAG, "Connection error: COMPANION_NOT_INSTALLED");
          jsonPayload.put("error", "COMPANION_NOT_INSTALLED");
        } else if (error.getCode() == CaptureError.SERVICE_NOT_RUNNING) {
          Log.d(TAG, "Connection error: SERVICE_NOT_RUNNING");
          jsonPayload.put("error", "SERVICE_NOT_RUNNING");
        } else if (error.getCode() == CaptureError.UNABLE_TO_PARSE_RESPONSE) {
          Log.d(TAG, "Connection error: UNABLE_TO_PARSE_RESPONSE");
          jsonPayload.put("error", "UNABLE_TO_PARSE_RESPONSE");
        }
      } else {
        Log.d(TAG, "Connection status: DISCONNECTED");
        jsonPayload.put("status", "DISCONNECTED");
      }
    } else {
      // This case sets only an error key carrying the raw state value, e.g. "UNKNOWN (7)", and no
      // status.
      Log.e(TAG, "Connection status: UNKNOWN (" + connectionState.intValue() + ")");
      jsonPayload.put("error", "UNKNOWN (" + connectionState.intValue() + ")");
    }

    sendUpdate("connection", jsonPayload, true);
  }

  private void connect() {
    // The start broadcast goes out before connecting so the companion service can be woken to
    // answer the client.
    CaptureService.start(cordova.getActivity().getApplicationContext());
    client.connect(MAX_RETRIES, this);
  }

  private void disconnect() {
    client.disconnect();
  }

  // Sends an update back to the JS.
  private void sendUpdate(String eventType, JSONObject eventPayload, boolean keep) {
    // Without a listener the update is silently discarded. keep true leaves the JS callback open
    // for further results, while false ends it.
    if (listener != null) {
      JSONObject jsonResult = new JSONObject();
      jsonResult.put("eventType", eventType);
      jsonResult.put("payload", eventPayload);
      PluginResult result = new PluginResult(PluginResult.Status.OK, jsonResult);
      result.setKeepCallback(keep);
      listener.sendPluginResult(result);
    }
  }

  /**
   * Provides metadata access to the AndroidManifest.xml file.
   */
  private static final class ManifestMetadata {

    static final String KEY_DEV_ID = "com.belvomex.capture.DEVELOPER_ID";
    static final String KEY_APP_KEY = "com.belvomex.capture.APP_KEY";

    private final String packageName;
    private final Bundle metadata;

    ManifestMetadata(Context context) {
      context = context.getApplicationContext();
      packageName = context.getPackageName();
      try {
        ApplicationInfo app =
                context.getPackageManager().getApplicationInfo(
                        packageName,
                        PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares no meta-data; getString then returns the
        // default.
        metadata = app.metaData;
      } catch (PackageManager.NameNotFoundException e) {
        // Wraps the checked lookup failure in an unchecked exception, so construction fails
        // outright and callers need no throws clause.
        throw new RuntimeException(e);
      }
    }

    String getPackageName() {
      return packageName;
    }

    String getString(String key, String defaultValue) {
      return metadata != null ? metadata.getString(key, defaultValue) : defaultValue;
    }
  }

  /**
   * Provides helper methods to ensure that the Capture companion app is installed and running.
   */
  private static final class CaptureService {
    // package name of the companion app
    private static final String SERVICE_APP_ID = "com.belvomex.companion";
    // base package name of the Capture SDK
    private static final String BASE_PACKAGE = "com.belvomex.capture";
    // the action of the intent that wake up the StartService in the capture app
    private static final String ACTION = "com.belvomex.capture.START_SERVICE";
    // the class name of the receiver in charge of dealing wake up intent in the capture service
    private static final String BROADCAST_RECEIVER = BASE_PACKAGE + ".StartService";

    private CaptureService() {
      // prevent instantiation of utility class
      throw new UnsupportedOperationException(getClass().getName()
              + " is a utility class. Do not instantiate.");
    }

    /**
     * Returns an intent to take the user to Google Play to install the service on the device.
     */
    @SuppressLint("InlinedApi")
    static Intent getInstallIntent(Context context) {
      // Prefers the market: scheme and falls back to the https store page when no activity
      // resolves the market intent.
      Uri servicePlayStoreURI = Uri.parse("market://details?id=" + SERVICE_APP_ID);
      Uri servicePlayStoreFallbackURI = Uri.parse(
              "https://play.google.com/store/apps/details?id=" + SERVICE_APP_ID);
      Intent serviceIntent = new Intent(Intent.ACTION_VIEW, servicePlayStoreURI);
      boolean canUseMarketScheme = systemCanHandleIntent(context, serviceIntent,
              PackageManager.MATCH_DEFAULT_ONLY);
      if (!canUseMarketScheme) {
        serviceIntent = new Intent(Intent.ACTION_VIEW, servicePlayStoreFallbackURI);
      }

      return serviceIntent;
    }

    /**
     * Returns an intent to start the service on the device
     */
    static Intent getStartIntent() {
      // The explicit component names the companion package and its StartService receiver, so the
      // broadcast targets only that receiver.
      return new Intent(ACTION).setComponent(
              new ComponentName(SERVICE_APP_ID, BROADCAST_RECEIVER));
    }

    /**
     * Returns whether the service is installed on the device.
     */
    static boolean isInstalled(Context context) {
      // Installed means some receiver resolves the explicit start intent; flags 0 adds no extra
      // match filter.
      return systemCanHandleBroadcast(context, getStartIntent(), 0);
    }

    /**
     * Takes the user to Google Play to install the service on the device.
     *
     * @throws android.content.ActivityNotFoundException if there are no apps that can handle the
     *                                                   intent.
     */
    static void install(Context context) {
      context.startActivity(getInstallIntent(context));
    }

    /**
     * Sends the broadcast that starts the Capture service.
     */
    static void start(Context context) {
      // Nothing here confirms that a receiver exists; isInstalled can check that first.
      context.sendBroadcast(getStartIntent());
    }

    private static boolean systemCanHandleIntent(Context context, Intent intent, int flags) {
      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> activities = pm.queryIntentActivities(intent, flags);

      // True when at least one activity matches. The caller's MATCH_DEFAULT_ONLY limits matches to
      // activities that accept the default category.
      return activities.size() > 0;
    }

    private static boolean systemCanHandleBroadcast(Context context, Intent intent, int flags) {
      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> activities = pm.queryBroadcastReceivers(intent, flags);

      // True when at least one broadcast receiver matches the intent.
      return activities.size() > 0;
    }
  }
}
