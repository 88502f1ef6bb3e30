/*
 * Helpers that reach into a started app the way a user's actions would. webView takes the first
 * child of the content view, loadPage fires onPageFinished on that view's client, and bridge reads
 * the JsBridge registered under BRIDGE_NAME once the page has loaded. deliver passes the app's
 * latest started-service intent to a service controller.
 */
package com.norvabex.wuribushangxiang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 测试用：像用户一样启动 App，取页面上的 WebView 与桥。 */
final class TestApp {
    private TestApp() {}

    static WebView webView(Activity a) {
        // Relies on the WebView being the first child of android.R.id.content; any other layout
        // makes this cast throw.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** 取 WebView 并让它的页面“加载完成”（Robolectric 不真的跑页面）。 */
    static WebView loadPage(Activity a) {
        WebView wv = webView(a);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, MainActivity.PAGE_URL);
        return wv;
    }

    /** 已启动的 MainActivity 挂在 WebView 上的 JsBridge（页面已加载）。 */
    static JsBridge bridge(Activity a) {
        return (JsBridge) shadowOf(loadPage(a)).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** 把 App 最近发出的服务 Intent 交给服务（还没建就先建），如同系统所做。 */
    static <T extends Service> ServiceController<T> deliver(Class<T> cls, ServiceController<T> running) {
        // Reading the next started service takes that intent out of the queue, so each call
        // handles a new one.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Reusing the running controller sends repeated intents to the same service instance; only
        // the first call builds and creates the service.
        ServiceController<T> c = running != null ? running : Robolectric.buildService(cls, i).create();
        return c.withIntent(i).startCommand(0, 1);
    }
}
