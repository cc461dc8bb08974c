/*
 * Tests how MainActivity chooses what its Capacitor WebView loads and how it handles call intents.
 * An answer intent from a ringing CallRingService must redeem its token once, send ACTION_STOP,
 * set the lock-screen window flags and open the inbox for that call. The full-screen intent opens
 * the inbox without redeeming, and view links load only over https on the portal host. Rings are
 * built with CallRingServiceTest's helpers, and token state lives in CallAnswerPlugin, where
 * consume reaches it through the JavaScript bridge as the page would.
 */
package vn.renrinia.kiengom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A mixed-case UUID, passed through unchanged into the inbox URL; a tenant that is not a UUID
     * is left out of it, as answerBroughtBackStopsRinging shows.
     */
    private static final String TENANT = "123e4567-E89B-12d3-a456-426614174000";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceHasWebView() {
        Launcher.deviceHasWebView();
    }

    private static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String loaded(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private Intent nextStop() {
        Intent started = shadowOf(app).getNextStartedService();
        // Each call pops just the next recorded service start; it returns that start only if its
        // action is ACTION_STOP, and returns null otherwise or when none is queued.
        return started != null && CallRingService.ACTION_STOP.equals(started.getAction()) ? started : null;
    }

    @Test
    public void startLoadsThePortalWithCallAnswer() {
        ActivityController<MainActivity> main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals("https://portal.example", loaded(main));
        assertNotNull(main.get().getBridge().getPlugin("CallAnswer"));
        // The window flags are checked for the three lock-screen bits only, so unrelated flags do
        // not affect the comparison.
        assertEquals(0, lockScreenFlags(main)); // only a call shows above the lock screen
    }

    private static final int LOCK_SCREEN_FLAGS = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private static int lockScreenFlags(ActivityController<MainActivity> main) {
        return main.get().getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS;
    }

    @Test
    public void answerRedeemsOnceStopsRingingAndOpensTheInbox() {
        Intent answer = CallRingServiceTest.answerIntent(CallRingServiceTest.notificationOf(
                CallRingServiceTest.ring("a b", "Lan", null, TENANT)));
        ActivityController<MainActivity> main = open(answer);
        assertNotNull(nextStop());
        // A call id of "a b" is percent-encoded as a%20b in the query, and the valid tenant
        // follows it.
        assertEquals("https://portal.example/inbox?call=a%20b&tenant=" + TENANT, loaded(main));

        // The second delivery reuses the already redeemed token, so ringing is not stopped again,
        // yet the inbox still opens for the new call_id.
        main.newIntent(new Intent(answer).putExtra("call_id", "x"));
        assertNull(nextStop());
        assertEquals("https://portal.example/inbox?call=x&tenant=" + TENANT, loaded(main));
    }

    @Test
    public void answerBroughtBackStopsRinging() {
        ActivityController<MainActivity> main = open(view("https://portal.example/"));
        Intent answer = CallRingServiceTest.answerIntent(CallRingServiceTest.notificationOf(
                CallRingServiceTest.ring("b1", "Lan", null, "not-a-uuid")));
        // A wrong token neither stops ringing nor sets the flags; the genuine one does both, and
        // since the tenant is not a UUID the URL carries only the call.
        main.newIntent(new Intent(answer).putExtra("answer_token", "wrong"));
        assertNull(nextStop());
        main.newIntent(answer);
        assertNotNull(nextStop());
        assertEquals(LOCK_SCREEN_FLAGS, lockScreenFlags(main));
        assertEquals("https://portal.example/inbox?call=b1", loaded(main));
    }

    @Test
    public void fullScreenOpensTheInboxWithoutRedeeming() {
        Notification n = CallRingServiceTest.notificationOf(CallRingServiceTest.ring("f1", "Lan", null, TENANT));
        ActivityController<MainActivity> main = open(shadowOf(n.fullScreenIntent).getSavedIntent());
        assertNull(nextStop());
        assertEquals("https://portal.example/inbox?call=f1&tenant=" + TENANT, loaded(main));
        // The full-screen launch left the real token unused, so it still redeems afterwards.
        assertTrue(CallAnswerPlugin.redeem("f1", CallRingServiceTest.answerIntent(n).getStringExtra("answer_token")));
    }

    @Test
    public void appLinkLoadsOnlyPortalHttpsLinks() {
        ActivityController<MainActivity> main = open(view("https://portal.example/inbox?x=1"));
        assertEquals("https://portal.example/inbox?x=1", loaded(main));
        main.newIntent(view("https://portal.example/orders"));
        assertEquals("https://portal.example/orders", loaded(main));
        // Plain http, another host and a relaunch from history are all ignored, so the last loaded
        // URL stays /orders.
        main.newIntent(view("http://portal.example/a"));
        main.newIntent(view("https://other.example/b"));
        main.newIntent(view("https://portal.example/c").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("https://portal.example/orders", loaded(main));
    }

    /**
     * Posts a bridge message as the web page would, runs the plugin's thread and then the main
     * thread, and cuts the answered value out of the returned JavaScript. The cut starts 11
     * characters past the start of "answered": and ends at the next }, so a reply of
     * {"answered":true} gives "true".
     */
    private static String consume(ActivityController<MainActivity> main, String options) {
        ShadowWebView webView = shadowOf(main.get().getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\","
                + "\"callbackId\":\"1\",\"pluginId\":\"CallAnswer\",\"methodName\":\"consume\",\"options\":" + options + "}");
        // The plugin runs on the bridge's own thread, which then posts the answer to the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        return js.substring(js.indexOf("\"answered\":") + 11, js.indexOf('}', js.indexOf("\"answered\":")));
    }

    @Test
    public void consumeAnswersTrueOnceWithinSixtySeconds() {
        Intent answer = CallRingServiceTest.answerIntent(CallRingServiceTest.notificationOf(
                CallRingServiceTest.ring("k1", "Lan", null, null)));
        ActivityController<MainActivity> main = open(answer);
        // A call_id that does not match, or no call_id at all, answers false; the matching id
        // answers true once and false after that.
        assertEquals("false", consume(main, "{\"call_id\":\"other\"}"));
        assertEquals("false", consume(main, "{}"));
        assertEquals("true", consume(main, "{\"call_id\":\"k1\"}"));
        assertEquals("false", consume(main, "{\"call_id\":\"k1\"}"));

        main.newIntent(CallRingServiceTest.answerIntent(CallRingServiceTest.notificationOf(
                CallRingServiceTest.ring("k2", "Lan", null, null))));
        // A fresh token for k2 no longer answers true once 61 s have passed, so it has expired by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("false", consume(main, "{\"call_id\":\"k2\"}"));
    }
}
