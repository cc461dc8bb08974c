/*
 * Handles the decline tap by sending CallRingService its stop action, then cancelling the call
 * notification under the id that service posted it with.
 */
package vn.renrinia.kiengom;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Nút "Từ chối": dừng chuông và gỡ notification cuộc gọi. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The stop action makes the service stop itself, and its teardown releases the ringtone
        // and revokes the pending answer token.
        context.startService(new Intent(context, CallRingService.class)
                .setAction(CallRingService.ACTION_STOP));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(CallRingService.NOTIF_ID);
    }

    public static final String ACTION_DECLINE = "vn.renrinia.kiengom.DECLINE";
}
