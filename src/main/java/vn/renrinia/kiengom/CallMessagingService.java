package vn.renrinia.kiengom;

import android.content.Intent;
import android.os.Build;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Kế thừa service của plugin push. Chỉ tin kind:'call' được chuyển sang chuông native kèm call_id + tenant_id;
 * còn lại ủy quyền cho plugin.
 */
public class CallMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The return below means call messages never reach the plugin. A missing field becomes a
        // null extra.
        if (data != null && "call".equals(data.get("kind"))) {
            Intent svc = new Intent(this, CallRingService.class);
            svc.setAction(CallRingService.ACTION_INCOMING);
            svc.putExtra("call_id", data.get("call_id"));
            svc.putExtra("name", data.get("name"));
            svc.putExtra("body", data.get("body"));
            svc.putExtra("tenant_id", data.get("tenant_id")); // deep-link đúng workspace khi bấm notification
            // From Android 8 a background app must use a foreground-service start, which obliges
            // CallRingService to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
            return;
        }
        super.onMessageReceived(message);
    }
}
