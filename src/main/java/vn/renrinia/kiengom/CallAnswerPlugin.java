package vn.renrinia.kiengom;

import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

/**
 * Cho WebView biết cuộc gọi đã được bấm "Nhận" trên notification native.
 *
 * Token một-lần do notification native phát hành; MainActivity đổi (callId, token) qua redeem() đúng một lần.
 * Sau đó JS gọi consume(call_id), chỉ trả về true một lần và trong TTL 60s kể từ lúc đổi token.
 */
@CapacitorPlugin(name = "CallAnswer")
public class CallAnswerPlugin extends Plugin {
    private static final long ANSWER_TTL_MS = 60_000L;

    /**
     * These are static and synchronized because the service, MainActivity and the plugin all reach
     * this state without sharing one instance.
     */
    private static String issuedCallId, issuedToken;   // phát hành bởi CallRingService (một lần)
    private static String answeredCallId;              // đã đổi token thành công (một lần)
    private static long answeredAt;

    /** Gọi từ CallRingService khi hiện notification answered=true; trả về token gắn vào PendingIntent. */
    static synchronized String issue(String callId) {
        // A new issue replaces any earlier token, so only the latest notification's "Nhận" can be
        // redeemed.
        issuedCallId = callId;
        issuedToken = UUID.randomUUID().toString();
        return issuedToken;
    }

    /** Thu hồi token đang chờ để token cũ không còn dùng được. */
    static synchronized void revoke() {
        issuedCallId = null;
        issuedToken = null;
    }

    /** Gọi từ MainActivity theo intent answered. Trả về true khi (call_id, token) khớp token đang chờ. */
    static synchronized boolean redeem(String callId, String token) {
        if (callId == null || token == null) return false;
        if (!callId.equals(issuedCallId) || !token.equals(issuedToken)) return false;
        // issuedCallId stays set, but clearing the token alone is enough to block a second redeem.
        issuedToken = null; // token chỉ đổi được một lần
        answeredCallId = callId;
        // elapsedRealtime keeps the TTL unaffected by wall-clock changes.
        answeredAt = SystemClock.elapsedRealtime();
        return true;
    }

    private static synchronized boolean take(String callId) {
        boolean ok = callId != null && callId.equals(answeredCallId)
                && SystemClock.elapsedRealtime() - answeredAt <= ANSWER_TTL_MS;
        if (ok) answeredCallId = null; // dùng một lần
        return ok;
    }

    @PluginMethod
    public void consume(PluginCall call) {
        JSObject ret = new JSObject();
        // A missing call_id gives null, and take answers that with false.
        ret.put("answered", take(call.getString("call_id")));
        call.resolve(ret);
    }
}
