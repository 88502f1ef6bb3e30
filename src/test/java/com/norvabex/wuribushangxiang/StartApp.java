/*
 * Launches MainActivity under Robolectric and prints the page the WebView last loaded, read back
 * from the app's assets. It then prints the class of the bridge registered under BRIDGE_NAME,
 * followed by the sorted names of its @JavascriptInterface methods.
 */
package com.norvabex.wuribushangxiang;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动入口（README 的启动命令，不在测试里跑）：在 Robolectric 中启动 MainActivity，
 * 打印 WebView 加载的页面和挂上的桥。不做断言。
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebView wv = TestApp.webView(a);
        String url = shadowOf(wv).getLastLoadedUrl();
        System.out.println("page loaded: " + url);
        try (InputStream in = a.getAssets().open(url.substring("file:///android_asset/".length()))) {
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Object bridge = shadowOf(wv).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        StringBuilder methods = new StringBuilder();
        // getMethods also returns inherited public methods and gives no fixed order, so the
        // annotation filter keeps only the methods exposed to the page and the sort keeps the
        // output stable.
        Method[] ms = bridge.getClass().getMethods();
        Arrays.sort(ms, (x, y) -> x.getName().compareTo(y.getName()));
        for (Method m : ms) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) methods.append(' ').append(m.getName());
        }
        System.out.println("bridge \"" + MainActivity.BRIDGE_NAME + "\": " + bridge.getClass().getName());
        System.out.println("bridge methods:" + methods);
    }
}
