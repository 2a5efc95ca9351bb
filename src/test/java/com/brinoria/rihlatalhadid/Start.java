/*
 * Prints what happens at app start, with no assertions: the launcher's component, the page
 * returned for MainActivity's first URL, and the names of the JavaScript bridges registered on its
 * WebView.
 */
package com.brinoria.rihlatalhadid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see the README), not part of the test run: the launcher's part under
 * Robolectric, then the browser engine's part for the URL that MainActivity loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = AppHarness.context().getPackageManager()
                .getLaunchIntentForPackage(AppHarness.context().getPackageName());
        System.out.println("launch intent: " + launch.getComponent().flattenToShortString());
        WebView view = AppHarness.webView(AppHarness.launch().get());
        String url = shadowOf(view).getLastLoadedUrl();
        // The client's interception is called directly with no headers, so the output shows the
        // response the app itself builds for that URL.
        WebResourceResponse page = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, AppHarness.request(url, Collections.emptyMap()));
        System.out.println("loaded: " + url + "\nstatus: " + page.getStatusCode() + " " + page.getReasonPhrase()
                + "\ntype: " + page.getMimeType() + "; charset=" + page.getEncoding());
        // The body is decoded with the encoding the response declares.
        System.out.println(new String(page.getData().readAllBytes(), page.getEncoding()));
        // ShadowWebView keeps the registered interfaces in a private field, so reflection is
        // needed to read them.
        Field bridges = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        bridges.setAccessible(true);
        // TreeSet prints the bridge names in sorted order.
        System.out.println("bridges: " + new TreeSet<>(((Map<?, ?>) bridges.get(shadowOf(view))).keySet()));
    }
}
