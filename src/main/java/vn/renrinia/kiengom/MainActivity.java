package vn.renrinia.kiengom;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String BASE = "https://portal.example";
    /**
     * Matches the canonical 8-4-4-4-12 hex form in either case.
     */
    private static final java.util.regex.Pattern UUID_RE = java.util.regex.Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(CallAnswerPlugin.class);
        super.onCreate(savedInstanceState);
        // This runs on every creation, recreation included. A repeat can't stop the ring twice
        // because redeem succeeds only once, but it does reload the inbox.
        navigateForCall(getIntent());
        // Chỉ xử lý deep-link ở lần tạo đầu, không lặp lại khi activity được tạo lại.
        if (savedInstanceState == null) {
            navigateForAppLink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest launch.
        setIntent(intent);
        navigateForCall(intent);
        navigateForAppLink(intent);
    }

    /** Điều hướng WebView tới deep-link https cùng host với BASE. */
    private void navigateForAppLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return; // mở lại từ recents: bỏ qua
        android.net.Uri data = intent.getData();
        // Call notification intents are ACTION_VIEW without data, so they stop here.
        if (data == null) return;
        if (!"https".equals(data.getScheme())) return;
        if (!android.net.Uri.parse(BASE).getHost().equals(data.getHost())) return;
        loadInWebView(data.toString());
    }

    private void navigateForCall(Intent intent) {
        if (intent == null) return;
        String callId = intent.getStringExtra("call_id");
        if (callId == null || callId.isEmpty()) return;
        // Đánh thức màn, hiện trên màn khoá và giữ màn sáng khi notification fullscreen kích hoạt.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bấm "Nhận": đổi (callId, token) một-lần; nếu hợp lệ thì dừng chuông.
        if (intent.getBooleanExtra("answered", false)) {
            String token = intent.getStringExtra("answer_token");
            if (CallAnswerPlugin.redeem(callId, token)) {
                try {
                    startService(new Intent(this, CallRingService.class)
                            .setAction(CallRingService.ACTION_STOP));
                } catch (Exception ignored) {
                }
            }
        }

        String tenantId = intent.getStringExtra("tenant_id");
        // Chỉ gắn tenant khi đúng dạng UUID.
        String t = (tenantId != null && UUID_RE.matcher(tenantId).matches()) ? ("&tenant=" + tenantId) : "";
        // For example, call_id "a b" becomes call=a%20b.
        loadInWebView(BASE + "/inbox?call=" + android.net.Uri.encode(callId) + t);
    }

    /** Điều hướng WebView, bỏ qua lỗi vì bridge có thể chưa sẵn sàng lúc cold-start. */
    private void loadInWebView(String url) {
        try {
            // post defers the load to the WebView's thread.
            getBridge().getWebView().post(() -> {
                try {
                    getBridge().getWebView().loadUrl(url);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }
}
