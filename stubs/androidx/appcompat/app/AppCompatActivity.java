/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which Cordova's
 * CordovaInterface.getActivity() returns. androidx is served only as aars that need the Android
 * Gradle toolchain, so this one class takes its place here: a plain android.app.Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
