/*
 * Runs the app's main screen on the JVM. main drives JUnit over this class's single test and turns
 * the result into an exit code, while start builds MainActivity from a launch or view intent, runs
 * the main looper and prints the WebView's last loaded URL.
 */
package vn.renrinia.kiengom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: Robolectric stands in for the phone. It says which WebView the device has,
 * opens MainActivity with the launcher's intent, or with an ACTION_VIEW intent for the URL in -Dlink,
 * and prints the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner build the Android environment;
        // calling start directly would run without one.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 0 only when the test passed, otherwise 1, after every failure's stack trace
        // has gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's WebView, which Capacitor's Bridge checks. */
    static void deviceHasWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // MainActivityTest calls this before each test too, so every activity there finds the same
        // WebView package and version.
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void start() {
        deviceHasWebView();
        // Without -Dlink the property is empty and the app's launch intent is used instead.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("vn.renrinia.kiengom")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the posted tasks, so the bridge has loaded its start URL before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
