package com.brinoria.rihlatalhadid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see the README), not part of the test run: does the launcher's part under
 * Robolectric, then the browser engine's part for the URL that MainActivity loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = AppHarness.context().getPackageManager()
                .getLaunchIntentForPackage(AppHarness.context().getPackageName());
        System.out.println("launch intent: " + launch.getComponent().flattenToShortString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView view = AppHarness.webView(activity);
        String url = shadowOf(view).getLastLoadedUrl();
        WebResourceResponse page = AppHarness.fetch(activity, url, Collections.emptyMap());
        System.out.println("loaded: " + url);
        System.out.println("status: " + page.getStatusCode() + " " + page.getReasonPhrase());
        System.out.println("type: " + page.getMimeType() + "; charset=" + page.getEncoding());
        System.out.println(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        Field bridges = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        bridges.setAccessible(true);
        Map<?, ?> installed = (Map<?, ?>) bridges.get(shadowOf(view));
        System.out.println("bridges: " + new TreeSet<>((Set<?>) installed.keySet()).toString());
    }
}
