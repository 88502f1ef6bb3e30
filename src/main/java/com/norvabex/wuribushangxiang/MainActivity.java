/*
 * Shows the bundled page in a full-screen WebView with JsBridge registered under BRIDGE_NAME, and
 * turns two native events into page calls: the answer to the notification-permission request and
 * the extras of a tapped reminder. Both go through runJs, which parks the script in pendingJs
 * until onPageFinished marks the page loaded and then runs it. Creation also calls
 * WuriWidget.scheduleDailyTick, and destruction shuts down the bridge's speech engine.
 */
package com.norvabex.wuribushangxiang;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * 主界面：整页 WebView，挂上 JsBridge（页面里叫 "Android"），加载内置页面。
 * 通知权限的结果、提醒通知带来的 jingSid/jingSec 都在这里交给页面。
 */
public class MainActivity extends Activity {
    static final String PAGE_URL = "file:///android_asset/index.html";
    static final String BRIDGE_NAME = "Android";

    private WebView webView;
    private JsBridge bridge;
    private boolean pageLoaded = false;
    /**
     * Holds one script only, so a second call made before the page loads replaces the first.
     */
    private String pendingJs = null; // 页面加载完成前收到的回调，加载完再执行

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                if (pendingJs != null) {
                    view.evaluateJavascript(pendingJs, null);
                    pendingJs = null;
                }
            }
        });
        bridge = new JsBridge(this, webView);
        // Registered before loadUrl so the very first page load already exposes the bridge object.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);

        // 新装的 App 没有别处排每日刷新（只有开机与刷新本身会排），这里补上
        WuriWidget.scheduleDailyTick(this);
        // A cold start from a reminder carries its extras here; the script then waits in pendingJs
        // until the page has loaded.
        handleJingIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent rather than the one that first created
        // the activity.
        setIntent(intent);
        handleJingIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // 朗读引擎随界面销毁而关闭
        bridge.shutdownTts();
        super.onDestroy();
    }

    /** 点开提醒通知时带来的 jingSid / jingSec 交给页面。 */
    private void handleJingIntent(Intent intent) {
        if (intent == null) return;
        String sid = intent.getStringExtra("jingSid");
        if (sid == null) return;
        int sec = intent.getIntExtra("jingSec", -1);
        // JSONObject.quote turns sid7 into "sid7" with escaping, and jingSec falls back to -1 when
        // absent; the && guard makes the call a no-op if the page never defined the function.
        runJs("window.__wuriOpenJing&&window.__wuriOpenJing(" + JSONObject.quote(sid) + "," + sec + ")");
    }

    /** JsBridge.requestNotifPermission 用请求码 1001 申请通知权限，结果在这里回给页面。 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1001) return;
        // An empty result array, as when the request is interrupted, counts as not granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        runJs("window.__wuriPermResult&&window.__wuriPermResult(" + granted + ")");
    }

    private void runJs(String js) {
        if (!pageLoaded) { pendingJs = js; return; }
        try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }
}
