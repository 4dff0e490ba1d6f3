package com.example.belvomex.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/**
 * The app's part around the plugin, run under Robolectric: the activity with its two meta-data
 * values, and Cordova's PluginManager with the entry config.xml gives a real app. The web view
 * hands each PluginResult on as the JS side gets it.
 */
final class CordovaHost {
  static final String APP_KEY = "com.belvomex.capture.APP_KEY";
  static final String DEVELOPER_ID = "com.belvomex.capture.DEVELOPER_ID";

  final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
  final BlockingQueue<Result> results = new LinkedBlockingQueue<>();
  final PluginManager pluginManager;

  /** Values that are null are left out of the meta-data. */
  CordovaHost(String appKey, String developerId, boolean print) {
    Bundle metaData = new Bundle();
    if (appKey != null) {
      metaData.putString(APP_KEY, appKey);
    }
    if (developerId != null) {
      metaData.putString(DEVELOPER_ID, developerId);
    }
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
        .applicationInfo.metaData = metaData;
    CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
      @Override public void sendPluginResult(PluginResult pluginResult, String callbackId) {
        Result result = new Result(callbackId, pluginResult);
        if (print) {
          System.out.println(result);
        }
        results.add(result);
      }
    };
    pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), Collections.singletonList(
        new PluginEntry("CaptureSdk", "com.example.belvomex.cordova.CaptureSdk", false)));
  }

  void exec(String action, String callbackId) {
    pluginManager.exec("CaptureSdk", action, callbackId, "[]");
  }

  /** The next result, or null after ten seconds without one. */
  Result next() throws InterruptedException {
    return results.poll(10, TimeUnit.SECONDS);
  }

  /** One PluginResult as the JS side gets it. */
  static final class Result {
    final String callbackId;
    final String status;
    final String message;
    final boolean keepCallback;

    Result(String callbackId, PluginResult result) {
      this.callbackId = callbackId;
      this.status = PluginResult.Status.values()[result.getStatus()].name();
      this.message = result.getMessage();
      this.keepCallback = result.getKeepCallback();
    }

    @Override public String toString() {
      return "callback " + callbackId + " " + status + " keepCallback=" + keepCallback + " " + message;
    }
  }
}
