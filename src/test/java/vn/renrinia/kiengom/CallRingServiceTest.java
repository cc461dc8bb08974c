/*
 * Tests the incoming-call path under Robolectric. CallMessagingService turns a data push whose
 * kind is "call" into a start of CallRingService, which then runs in the foreground with a
 * call-style notification and a looping tone until it stops itself or receives ACTION_STOP. The
 * static helpers ring, notificationOf and answerIntent start a ringing service and take its
 * notification and answer intent apart. MainActivityTest reuses them, so their signatures are
 * shared by both classes.
 */
package vn.renrinia.kiengom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallRingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** CallRingService started for an incoming call, as CallMessagingService starts it. */
    static ServiceController<CallRingService> ring(String callId, String name, String body, String tenantId) {
        // Registers media info for the tone's resource URI so the shadow player can prepare it: a
        // 600,000 ms length and a preparation delay of 0. That is far longer than the 45 s ring
        // window checked below, so the tone never ends by itself within a test.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://vn.renrinia.kiengom/" + R.raw.notification),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // The extras use the names CallMessagingService copies from the push; a null argument
        // leaves that extra null, which some tests rely on for name, body or tenant.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallRingService.class)
                .setAction(CallRingService.ACTION_INCOMING)
                .putExtra("call_id", callId).putExtra("name", name).putExtra("body", body)
                .putExtra("tenant_id", tenantId);
        // create followed by startCommand (flags 0, startId 1) mirrors the system starting the
        // service; later tests send further commands to the same controller with startId 2.
        return Robolectric.buildService(CallRingService.class, intent).create().startCommand(0, 1);
    }

    static Notification notificationOf(ServiceController<CallRingService> ringing) {
        return shadowOf(ringing.get()).getLastForegroundNotification();
    }

    static Intent answerIntent(Notification n) {
        // Unwraps the answer action's PendingIntent to the Intent it would send, which carries
        // call_id, tenant_id, answered and the answer_token that MainActivity and CallAnswerPlugin
        // check.
        return shadowOf(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getSavedIntent();
    }

    @Test
    public void callPushStartsRingingWithItsFields() {
        // The push carries every field as data, and each must reach the started service as an
        // extra of the same name.
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(new RemoteMessage.Builder("to")
                .addData("kind", "call").addData("call_id", "c1").addData("name", "Lan")
                .addData("body", "Gọi thoại").addData("tenant_id", "t1").build());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRingService.class.getName(), started.getComponent().getClassName());
        assertEquals(CallRingService.ACTION_INCOMING, started.getAction());
        assertEquals("c1", started.getStringExtra("call_id"));
        assertEquals("Lan", started.getStringExtra("name"));
        assertEquals("Gọi thoại", started.getStringExtra("body"));
        assertEquals("t1", started.getStringExtra("tenant_id"));
    }

    @Test
    public void otherPushGoesToThePushPlugin() {
        // With staticBridge null the plugin keeps the message in lastMessage, and assertSame then
        // proves the very same RemoteMessage object was handed on.
        PushNotificationsPlugin.staticBridge = null; // the app is not open
        RemoteMessage chat = new RemoteMessage.Builder("to").addData("kind", "chat").build();
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(chat);
        // No service start means a push of any other kind never rings.
        assertNull(shadowOf(app).getNextStartedService());
        assertSame(chat, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void ringingShowsCallNotificationAndLoopsTheTone() {
        ServiceController<CallRingService> ringing = ring("c3", "Lan", "Gọi thoại", "t3");
        CallRingService service = ringing.get();
        Notification n = notificationOf(ringing);
        assertEquals(4711, shadowOf(service).getLastForegroundNotificationId());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(CallRingService.CHANNEL_ID);
        assertEquals(CallRingService.CHANNEL_ID, n.getChannelId());
        // The channel is high importance but has no sound of its own, so the only audible tone is
        // the service's MediaPlayer.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertNull(channel.getSound());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Lan", n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName());
        assertEquals("Gọi thoại", n.extras.getCharSequence(Notification.EXTRA_TEXT));

        Intent answer = answerIntent(n);
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra("answered", false));
        assertEquals("c3", answer.getStringExtra("call_id"));
        assertEquals("t3", answer.getStringExtra("tenant_id"));
        Intent decline = shadowOf(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class))
                .getSavedIntent();
        assertEquals(CallActionReceiver.class.getName(), decline.getComponent().getClassName());
        assertEquals(CallActionReceiver.ACTION_DECLINE, decline.getAction());
        // The full-screen intent opens the same activity but with answered false and no
        // answer_token, so showing it over the lock screen never counts as answering.
        Intent fullScreen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertFalse(fullScreen.getBooleanExtra("answered", true));
        assertNull(fullScreen.getStringExtra("answer_token"));

        // player is read from the service's private field by reflection; it must be sourced from
        // R.raw.notification, looping and already started.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(R.raw.notification, shadowOf(player).getSourceResId());
        assertEquals("notification", app.getResources().getResourceEntryName(R.raw.notification));
        assertTrue(player.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Advancing the main looper by 44 s and then by 1 s pins the ring timeout at exactly 45 s:
        // the service has not stopped itself at 44 s but has at 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondCallReleasesTheFirstRing() {
        ServiceController<CallRingService> ringing = ring("c7", "Lan", null, null);
        MediaPlayer first = ReflectionHelpers.getField(ringing.get(), "player");
        // A second ACTION_INCOMING arrives at the same running instance with only a call_id, as a
        // new call would.
        ringing.withIntent(new Intent(app, CallRingService.class).setAction(CallRingService.ACTION_INCOMING)
                .putExtra("call_id", "c8")).startCommand(0, 2);
        // The first player reaches END before the second one starts, so two tones never play at
        // once.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = ReflectionHelpers.getField(ringing.get(), "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
    }

    @Test
    public void emptyNameAndBodyGiveDefaults() {
        // Empty strings, not only missing extras, fall back to the default title and text.
        Notification n = notificationOf(ring("c4", "", "", null));
        assertEquals("Cuộc gọi đến", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Cuộc gọi WhatsApp đến", n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopEndsTheServiceWithItsPlayerAndToken() {
        ServiceController<CallRingService> ringing = ring("c5", "Lan", null, null);
        // The token is captured before stopping, so the test can later show that the stop revoked
        // it.
        Intent answer = answerIntent(notificationOf(ringing));
        MediaPlayer player = ReflectionHelpers.getField(ringing.get(), "player");
        ringing.withIntent(new Intent(app, CallRingService.class).setAction(CallRingService.ACTION_STOP))
                .startCommand(0, 2);
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        // destroy is driven separately because stopSelf under Robolectric only marks the shadow;
        // the player is released once onDestroy has run.
        ringing.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(CallAnswerPlugin.redeem("c5", answer.getStringExtra("answer_token")));
        // Duration.ZERO means no task is left on the main looper, so the 45 s timeout was
        // cancelled along with the ring.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void declineStopsRingingAndRemovesTheNotification() {
        ring("c6", "Lan", null, null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        // The receiver itself both sends ACTION_STOP and removes the notification: the count falls
        // to 0 even though the recorded service start is never run.
        new CallActionReceiver().onReceive(app, new Intent(CallActionReceiver.ACTION_DECLINE));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRingService.class.getName(), started.getComponent().getClassName());
        assertEquals(CallRingService.ACTION_STOP, started.getAction());
        assertEquals(0, shadowOf(nm).size());
    }
}
