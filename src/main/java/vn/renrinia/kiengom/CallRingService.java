package vn.renrinia.kiengom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Hiện notification cuộc gọi heads-up + chuông.
 * CallStyle (Android 12+) với hành động Từ chối/Nhận. Bấm "Nhận" mở app vào inbox.
 */
public class CallRingService extends Service {
    public static final String ACTION_INCOMING = "vn.renrinia.kiengom.INCOMING";
    public static final String ACTION_STOP = "vn.renrinia.kiengom.STOP";
    public static final String CHANNEL_ID = "calls_native";
    /**
     * CallActionReceiver cancels the call notification by this id.
     */
    static final int NOTIF_ID = 4711;

    private MediaPlayer player;
    private final Handler autoStop = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Cleanup of the timer, the token and the player happens in onDestroy, not here.
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each incoming call restarts the 45-second window instead of stacking timers.
        autoStop.removeCallbacksAndMessages(null);
        autoStop.postDelayed(this::stopSelf, 45_000); // tự dừng để chuông không kêu mãi

        String callId = intent != null ? intent.getStringExtra("call_id") : "";
        String name = intent != null ? intent.getStringExtra("name") : null;
        String body = intent != null ? intent.getStringExtra("body") : null;
        // tenant_id từ payload → deep-link đúng workspace của cuộc gọi.
        String tenantId = intent != null ? intent.getStringExtra("tenant_id") : null;

        // Null extras are replaced here: callId by an empty string and name by the default title.
        Notification n = buildNotification(callId != null ? callId : "",
                tenantId,
                name != null && !name.isEmpty() ? name : "Cuộc gọi đến",
                body);
        // Android 14 requires a foreground service type here, and the short-service type limits
        // how long the service may stay in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(NOTIF_ID, n);
        }
        startRingtone();
        return START_NOT_STICKY;
    }

    private void startRingtone() {
        try {
            if (player != null) player.release(); // a second call's ring replaces the first
            // MediaPlayer.create returns null when the resource can't be prepared. In that case
            // only the silent notification remains. The attributes go in before create prepares
            // the player, as set after that they have no effect.
            player = MediaPlayer.create(this, R.raw.notification, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId()); // âm báo đã bundle sẵn
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        } catch (Exception ignored) {
            /* không phát được âm: vẫn còn notification heads-up */
        }
    }

    private Notification buildNotification(String callId, String tenantId, String name, String body) {
        ensureChannel();

        // Distinct request codes 1, 2 and 3 keep the three PendingIntents from collapsing into
        // one. FLAG_UPDATE_CURRENT makes a later call's extras, including its token, replace
        // earlier ones.
        PendingIntent answer = activityPI(callId, tenantId, true, 1);
        PendingIntent decline = action(CallActionReceiver.ACTION_DECLINE, callId, 2);
        PendingIntent fullscreen = activityPI(callId, tenantId, false, 3); // mở app khi màn khoá (không trả lời)

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(name)
         .setContentText(body != null && !body.isEmpty() ? body : "Cuộc gọi WhatsApp đến")
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_CALL)
         .setFullScreenIntent(fullscreen, true);

        // Before Android 8 there are no channels, so priority is what drives the heads-up display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MAX);

        // CallStyle exists from API 31. Older versions get two plain actions in the same
        // decline-then-answer order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setStyle(Notification.CallStyle.forIncomingCall(
                    new Person.Builder().setName(name).build(), decline, answer));
        } else {
            b.addAction(new Notification.Action.Builder(null, "Từ chối", decline).build());
            b.addAction(new Notification.Action.Builder(null, "Nhận", answer).build());
        }
        return b.build();
    }

    private PendingIntent action(String act, String callId, int code) {
        Intent i = new Intent(this, CallActionReceiver.class).setAction(act).putExtra("call_id", callId);
        return PendingIntent.getBroadcast(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * @param answered true = "Nhận" → kèm token một-lần do CallAnswerPlugin phát hành. false = fullscreen lúc
     *     màn khoá, không kèm token.
     */
    private PendingIntent activityPI(String callId, String tenantId, boolean answered, int code) {
        Intent i = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("call_id", callId)
                .putExtra("tenant_id", tenantId)
                .putExtra("answered", answered);
        // Every notification build issues a fresh token, which invalidates the previous one.
        if (answered) i.putExtra("answer_token", CallAnswerPlugin.issue(callId));
        return PendingIntent.getActivity(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channel settings can't be changed after creation, so edits below only reach devices
        // without this CHANNEL_ID yet.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Cuộc gọi đến",
                NotificationManager.IMPORTANCE_HIGH);
        // The channel is silent so the looping MediaPlayer is the only sound.
        ch.setSound(null, null); // âm do MediaPlayer phát ở trên
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        autoStop.removeCallbacksAndMessages(null);
        // Every stop path (decline, answer or the 45-second timeout) ends here, so an unused token
        // dies with its notification.
        CallAnswerPlugin.revoke(); // token mà notification này phát ra không sống qua service của nó
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
