package com.example.belvomex.cordova;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin in its host, for a person to watch (see README): connects, keeps running while the
 * companion is driven, pauses and resumes the app, then disconnects, printing each result the JS
 * side gets. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureSdkHostRun {

  @Test public void run() throws InterruptedException {
    CordovaHost host = new CordovaHost(System.getProperty("APP_KEY"), System.getProperty("DEVELOPER_ID"), true);
    host.exec("connect", "CaptureSdk1");
    Thread.sleep(Long.getLong("runSeconds", 30) * 1000);
    System.out.println("app paused");
    host.pluginManager.onPause(false);
    Thread.sleep(1000);
    System.out.println("app resumed");
    try {
      host.pluginManager.onResume(false);
    } catch (RuntimeException e) {
      // What the app's activity would die of; shown, then the run goes on.
      System.out.println("app resume threw " + e);
    }
    // Long enough for the connect retries to end when no service answers.
    Thread.sleep(7000);
    host.exec("disconnect", "CaptureSdk2");
    Thread.sleep(1000);
  }
}
