package com.brinoria.rihlatalhadid;

import static com.brinoria.rihlatalhadid.AppHarness.call;
import static com.brinoria.rihlatalhadid.AppHarness.context;
import static com.brinoria.rihlatalhadid.AppHarness.fetch;
import static com.brinoria.rihlatalhadid.AppHarness.lastEvent;
import static com.brinoria.rihlatalhadid.AppHarness.launch;
import static com.brinoria.rihlatalhadid.AppHarness.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] BRIDGES = {"RihlatAudio", "RihlatAudioLibrary",
            "RihlatStateBackup", "RihlatBackupFile", "RihlatPlayback", "RihlatAppearance"};
    private static final int DAY = Color.rgb(255, 253, 247);
    private static final int NIGHT = Color.rgb(20, 28, 27);

    @Test
    public void launchLoadsThePageWithItsBridgesAndRecreationRestoresInstead() {
        Intent intent = context().getPackageManager()
                .getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = launch();
        WebView view = webView(controller.get());
        assertTrue(view.getParent() instanceof FrameLayout);
        assertEquals("https://app.local/index.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(DAY, shadowOf(view).getBackgroundColor());
        for (String name : BRIDGES) assertNotNull(name, shadowOf(view).getJavascriptInterface(name));

        controller.recreate();
        WebView restored = webView(controller.get());
        assertTrue(restored != view);
        assertNull(shadowOf(restored).getLastLoadedUrl());
        for (String name : BRIDGES) assertNotNull(name, shadowOf(restored).getJavascriptInterface(name));
    }

    @Test
    public void servesBundledPageAndRejectsMissingOrEscapingPaths() throws Exception {
        Activity activity = launch().get();
        byte[] page;
        try (InputStream input = activity.getAssets().open("index.html")) {
            page = input.readAllBytes();
        }
        for (String url : new String[] {"https://app.local/", "https://app.local/index.html"}) {
            WebResourceResponse response = fetch(activity, url, Collections.emptyMap());
            assertEquals(200, response.getStatusCode());
            assertEquals("text/html", response.getMimeType());
            assertEquals("UTF-8", response.getEncoding());
            assertEquals("same-origin", response.getResponseHeaders().get("Cross-Origin-Opener-Policy"));
            assertEquals("require-corp", response.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
            assertEquals("same-origin", response.getResponseHeaders().get("Cross-Origin-Resource-Policy"));
            assertArrayEquals(page, response.getData().readAllBytes());
        }
        for (String url : new String[] {"https://app.local/missing.js",
                "https://app.local/a/../index.html", "https://app.local/%2e%2e/index.html"}) {
            assertEquals(url, 404, fetch(activity, url, Collections.emptyMap()).getStatusCode());
        }
        assertNull(fetch(activity, "https://elsewhere.test/index.html", Collections.emptyMap()));
    }

    @Test
    public void linksStayOpenExternallyOrAreBlocked() {
        Activity activity = launch().get();
        WebView view = webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                AppHarness.request("https://app.local/other.html", null)));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                AppHarness.request("https://example.org/page", null)));
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/page"), opened.getData());
        for (String url : new String[] {"javascript:alert(1)", "intent://x#Intent;end"}) {
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                    AppHarness.request(url, null)));
            assertNull(shadow.getNextStartedActivity());
        }
    }

    /** A page's getUserMedia request, as the browser engine hands it to the chrome client. */
    private static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {this.resources = resources;}
        public Uri getOrigin() {return Uri.parse("https://app.local/");}
        public String[] getResources() {return resources;}
        public void grant(String[] grantedResources) {granted = grantedResources;}
        public void deny() {denied = true;}
    }

    /** The system's answer to the permission prompt, delivered as Android delivers it. */
    private static void answer(Activity activity, int requestCode, int result) {
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void microphoneRequestsAreGrantedAskedForOrDenied() throws Exception {
        MainActivity activity = launch().get();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        PageRequest both = new PageRequest(audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        chrome.onPermissionRequest(both);
        assertTrue(camera.denied && both.denied);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Not held: asked for, then the answer grants or denies the held request.
        assertEquals(false, call(activity, "RihlatAudio", "hasPermission"));
        PageRequest asked = new PageRequest(audio);
        chrome.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, prompt.requestedPermissions);
        answer(activity, prompt.requestCode, PackageManager.PERMISSION_DENIED);
        assertTrue(asked.denied);
        assertTrue(lastEvent(activity).contains("'rihlat-native-microphone',{detail:{granted:false}}"));

        PageRequest cancelled = new PageRequest(audio);
        chrome.onPermissionRequest(cancelled);
        chrome.onPermissionRequestCanceled(cancelled);
        answer(activity, prompt.requestCode, PackageManager.PERMISSION_GRANTED);
        assertNull(cancelled.granted);
        assertFalse(cancelled.denied);
        assertTrue(lastEvent(activity).contains("{granted:true}"));

        call(activity, "RihlatAudio", "requestPermission");
        assertEquals(prompt.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Held: granted at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, call(activity, "RihlatAudio", "hasPermission"));
        PageRequest held = new PageRequest(audio);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[] {audio}, held.granted);
    }

    @Test
    public void savedStateComesBackAfterRecreationAndEmptyOrOverlongIsRefused() throws Exception {
        ActivityController<MainActivity> controller = launch();
        assertEquals("", call(controller.get(), "RihlatStateBackup", "loadState"));
        assertEquals(true, call(controller.get(), "RihlatStateBackup", "saveState", "{\"page\":7}"));
        assertEquals("{\"page\":7}", call(controller.get(), "RihlatStateBackup", "loadState"));
        controller.recreate();
        assertEquals("{\"page\":7}", call(controller.get(), "RihlatStateBackup", "loadState"));
        assertEquals(false, call(controller.get(), "RihlatStateBackup", "saveState", ""));
        assertEquals(false, call(controller.get(), "RihlatStateBackup", "saveState",
                "x".repeat(2 * 1024 * 1024 + 1)));
        assertEquals("{\"page\":7}", call(controller.get(), "RihlatStateBackup", "loadState"));
    }

    @Test
    public void backupFileIsExportedToAndImportedFromThePickedDocument() throws Exception {
        MainActivity activity = launch().get();
        File document = new File(activity.getCacheDir(), "picked.rqb");
        Intent picked = new Intent().setData(Uri.fromFile(document));

        assertEquals("started", call(activity, "RihlatBackupFile", "exportFile", "{\"أ\":1}", "mine.rqb"));
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("mine.rqb", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, picked);
        assertTrue(lastEvent(activity).contains("\"status\":\"export-complete\""));
        assertEquals("{\"أ\":1}", new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));

        call(activity, "RihlatBackupFile", "importFile");
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, picked);
        assertTrue(lastEvent(activity).contains("\"status\":\"import-complete\",\"data\":\"{\\\"أ\\\":1}\""));

        call(activity, "RihlatBackupFile", "exportFile", "x", "");
        create = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertTrue(lastEvent(activity).contains("\"status\":\"export-cancelled\""));
        call(activity, "RihlatBackupFile", "importFile");
        open = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertTrue(lastEvent(activity).contains("\"status\":\"import-cancelled\""));

        try (FileOutputStream output = new FileOutputStream(document)) {
            output.write(new byte[8 * 1024 * 1024 + 1]);
        }
        call(activity, "RihlatBackupFile", "importFile");
        open = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, picked);
        assertTrue(lastEvent(activity).contains("\"status\":\"import-error\",\"data\":\"\",\"error\":\"IOException\""));
    }

    @Test
    public void appearanceBridgeHidesBarsKeepsScreenOnAndRemembersNight() throws Exception {
        MainActivity activity = launch().get();
        WebView view = webView(activity);
        call(activity, "RihlatAppearance", "setImmersive", true);
        AppHarness.idleMain();
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        assertFalse(insets.isVisible(WindowInsets.Type.statusBars()));
        call(activity, "RihlatAppearance", "setImmersive", false);
        AppHarness.idleMain();
        insets = activity.getWindow().getDecorView().getRootWindowInsets();
        assertTrue(insets.isVisible(WindowInsets.Type.statusBars()));

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        call(activity, "RihlatAppearance", "setKeepScreenOn", true);
        AppHarness.idleMain();
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        call(activity, "RihlatAppearance", "setKeepScreenOn", false);
        AppHarness.idleMain();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        call(activity, "RihlatAppearance", "setNightMode", true);
        AppHarness.idleMain();
        assertEquals(NIGHT, shadowOf(view).getBackgroundColor());
        assertEquals(NIGHT, activity.getWindow().getStatusBarColor());
        MainActivity next = launch().get();
        assertEquals(NIGHT, shadowOf(webView(next)).getBackgroundColor());
        ViewGroup frame = (ViewGroup) webView(next).getParent();
        assertEquals(NIGHT, ((android.graphics.drawable.ColorDrawable) frame.getBackground()).getColor());
    }

    @Test
    public void backIsOfferedToThePageFirst() {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        assertTrue(lastEvent(activity).contains("window.rq3HandleBack"));
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertTrue(activity.isFinishing());
    }
}
