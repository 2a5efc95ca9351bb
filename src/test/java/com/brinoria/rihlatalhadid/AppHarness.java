/*
 * Helpers that drive MainActivity under Robolectric the way outside parties would. They launch it
 * from the launch intent, find its WebView, call its JavaScript bridges by reflection, read the
 * last script it evaluated and pass requests through its WebViewClient. The main looper is idled
 * after a bridge call and before reading an event, so work the activity posted has run before a
 * test asserts.
 */
package com.brinoria.rihlatalhadid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the launcher's, the page's and the browser engine's parts around MainActivity. */
final class AppHarness {
    private AppHarness() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity the way the launcher does, from the package's launch intent. */
    static ActivityController<MainActivity> launch() {
        Intent intent = context().getPackageManager()
                .getLaunchIntentForPackage(context().getPackageName());
        // setup() carries the activity through create, start and resume, so the WebView and its
        // bridges exist when the controller is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This relies on the layout MainActivity builds, where a container is the content view's
        // first child and the WebView is that container's first child. Any other layout makes this
        // cast or lookup throw.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Calls a method of the bridge installed under a JavaScript name, as the page would, then lets
     * the UI thread run what the call posted.
     */
    static Object call(Activity activity, String bridge, String method, Object... args)
            throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        // Methods are matched by name and argument count only, so the first public method found
        // with that count is the one invoked.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method)
                    && candidate.getParameterCount() == args.length) {
                // Needed when the bridge's class is not public, because invoking even a public
                // method of an inaccessible class fails without it.
                candidate.setAccessible(true);
                Object answer = candidate.invoke(target, args);
                idleMain();
                return answer;
            }
        }
        throw new NoSuchMethodException(method);
    }

    static String lastEvent(Activity activity) {
        idleMain();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceResponse fetch(Activity activity, String url, Map<String, String> headers) {
        WebView view = webView(activity);
        // The request goes straight to the client's shouldInterceptRequest with no network
        // involved. A null answer means the client did not intercept the request.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, headers));
    }

    /** The browser engine's request for a URL. */
    static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() {return Uri.parse(url);}
            public boolean isForMainFrame() {return true;}
            public boolean isRedirect() {return false;}
            public boolean hasGesture() {return true;}
            public String getMethod() {return "GET";}
            public Map<String, String> getRequestHeaders() {return headers;}
        };
    }
}
