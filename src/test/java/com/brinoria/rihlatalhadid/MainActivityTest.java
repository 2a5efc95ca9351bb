/*
 * Tests MainActivity under Robolectric through AppHarness. The areas covered are page loading and
 * recreation, asset serving and link handling in the WebViewClient, microphone permission and
 * recording, saved state, backup export and import through the document picker, appearance
 * settings, and back handling. Where Android or the browser engine would act, the tests call the
 * client, the bridge or the result method directly, then read what the activity evaluated in the
 * page.
 */
package com.brinoria.rihlatalhadid;

import static com.brinoria.rihlatalhadid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The night colour, checked on the WebView, the status bar and a relaunched activity's
     * container.
     */
    private static final int NIGHT = Color.rgb(20, 28, 27);

    @Test
    public void launchLoadsThePageWithItsBridgesAndRecreationRestoresInstead() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = launch();
        WebView view = webView(controller.get());
        assertTrue(view.getParent() instanceof FrameLayout);
        assertEquals("https://app.local/index.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(Color.rgb(255, 253, 247), shadowOf(view).getBackgroundColor());
        for (String name : new String[] {"RihlatAudio", "RihlatAudioLibrary", "RihlatStateBackup",
                "RihlatBackupFile", "RihlatPlayback", "RihlatAppearance"}) {
            assertNotNull(name, shadowOf(view).getJavascriptInterface(name));
        }
        // After recreation, a new WebView exists that loaded no URL, so the page is not reloaded
        // from index.html.
        controller.recreate();
        assertNotSame(view, webView(controller.get()));
        assertNull(shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void servesBundledPageAndRejectsMissingOrEscapingPaths() throws Exception {
        Activity activity = launch().get();
        // Both the root and index.html must return the bundled asset byte for byte, with the three
        // cross-origin headers.
        byte[] page = activity.getAssets().open("index.html").readAllBytes();
        for (String url : new String[] {"https://app.local/", "https://app.local/index.html"}) {
            WebResourceResponse response = fetch(activity, url, Collections.emptyMap());
            assertEquals(200, response.getStatusCode());
            assertEquals("text/html UTF-8", response.getMimeType() + " " + response.getEncoding());
            Map<String, String> headers = response.getResponseHeaders();
            assertEquals("same-origin require-corp same-origin", headers.get("Cross-Origin-Opener-Policy") + " "
                    + headers.get("Cross-Origin-Embedder-Policy") + " " + headers.get("Cross-Origin-Resource-Policy"));
            assertArrayEquals(page, response.getData().readAllBytes());
        }
        // A missing file, a literal .. step and an encoded .. step all get 404, so paths that
        // climb out of the page folder are not served.
        for (String path : new String[] {"missing.js", "a/../index.html", "%2e%2e/index.html"}) {
            assertEquals(path, 404, fetch(activity, "https://app.local/" + path, Collections.emptyMap()).getStatusCode());
        }
    }

    @Test
    public void linksStayOpenExternallyOrAreBlocked() {
        Activity activity = launch().get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning false lets the WebView load app.local pages itself. Other web pages go to an
        // ACTION_VIEW intent and return true. javascript: and intent: URLs return true with no
        // intent started.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://app.local/other.html", null)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/page", null)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/page"), opened.getData());
        for (String url : new String[] {"javascript:alert(1)", "intent://x#Intent;end"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(url, null)));
            assertNull(shadowOf(activity).getNextStartedActivity());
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
        // These extras are what the permission dialog's result carries, so dispatching them
        // reaches onRequestPermissionsResult as a real answer would.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private static Object audio(Activity activity, String method) throws Exception {
        return call(activity, "RihlatAudio", method);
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
        // Any request that includes video is denied without asking for a permission, even when
        // audio is also requested.
        assertTrue(camera.denied && both.denied);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Not held: asked for, then the answer grants or denies the held request.
        assertEquals(false, audio(activity, "hasPermission"));
        PageRequest asked = new PageRequest(audio);
        chrome.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, prompt.requestedPermissions);
        PageRequest again = new PageRequest(audio);
        chrome.onPermissionRequest(again);
        // One denial answers both pending audio requests, and the page is told through the
        // rihlat-native-microphone event.
        answer(activity, prompt.requestCode, PackageManager.PERMISSION_DENIED);
        assertTrue(asked.denied && again.denied);
        assertTrue(lastEvent(activity).contains("'rihlat-native-microphone',{detail:{granted:false}}"));

        PageRequest cancelled = new PageRequest(audio);
        chrome.onPermissionRequest(cancelled);
        // A request cancelled before the answer arrives is dropped, so the later grant neither
        // grants nor denies it.
        chrome.onPermissionRequestCanceled(cancelled);
        answer(activity, prompt.requestCode, PackageManager.PERMISSION_GRANTED);
        assertTrue(cancelled.granted == null && !cancelled.denied);
        assertTrue(lastEvent(activity).contains("{granted:true}"));

        audio(activity, "requestPermission");
        // requestPermission from the page uses the same request code as the chrome client's
        // prompt.
        assertEquals(prompt.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Held: granted at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, audio(activity, "hasPermission"));
        PageRequest held = new PageRequest(audio);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[] {audio}, held.granted);
    }

    @Test
    public void recordsSixteenKilohertzMonoWave() throws Exception {
        MainActivity activity = launch().get();
        // The microphone: 400 bytes of a known ramp every 50 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < 400; i++) buffer[offset + i] = (byte) i;
                LockSupport.parkNanos(50_000_000);
                return 400;
            }
        });
        // startRecording is refused while RECORD_AUDIO is not held. Stopping with nothing recorded
        // gives error:no-audio.
        assertEquals("error:permission", audio(activity, "startRecording"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("error:no-audio", audio(activity, "stopRecording"));
        assertEquals("ok", audio(activity, "startRecording"));
        assertEquals("error:already-recording", audio(activity, "startRecording"));
        assertEquals("recording", audio(activity, "getRecordingState"));
        Thread.sleep(500);
        ByteBuffer wave = ByteBuffer.wrap(Base64.getDecoder().decode(
                (String) audio(activity, "stopRecording"))).order(ByteOrder.LITTLE_ENDIAN);
        // This checks the 44-byte WAV header, read little-endian: channels at offset 22, sample
        // rate at 24 and bits per sample at 34. The data size is at 40.
        assertEquals("RIFF 1 16000 16", new String(wave.array(), 0, 4, StandardCharsets.US_ASCII) + " " + wave.getShort(22) + " " + wave.getInt(24) + " " + wave.getShort(34));
        int size = wave.getInt(40);
        // The data is a whole number of 400-byte reads, at least four of them (1600 bytes), and
        // fills the buffer after the header.
        assertTrue(size >= 1600 && size % 400 == 0 && size == wave.capacity() - 44);
        // Every byte equals (byte) (i % 400), so no read was dropped, repeated or reordered.
        for (int i = 0; i < size; i++) assertEquals((byte) (i % 400), wave.get(44 + i));
        assertEquals("stopped", audio(activity, "getRecordingState"));

        audio(activity, "startRecording");
        // Stopped before the first 50 ms read returns, the recording holds no audio.
        assertEquals("error:no-audio", audio(activity, "stopRecording"));
        audio(activity, "startRecording");
        audio(activity, "cancelRecording");
        assertEquals("stopped", audio(activity, "getRecordingState"));
        assertEquals("ok", audio(activity, "startRecording"));
        audio(activity, "cancelRecording");
    }

    @Test
    public void savedStateComesBackAfterRecreationAndEmptyIsRefused() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // saveState keeps the JSON text through recreation. An empty string is refused and leaves
        // the saved value as it was.
        assertEquals(true, call(controller.get(), "RihlatStateBackup", "saveState", "{\"page\":7}"));
        controller.recreate();
        assertEquals(false, call(controller.get(), "RihlatStateBackup", "saveState", ""));
        assertEquals("{\"page\":7}", call(controller.get(), "RihlatStateBackup", "loadState"));
    }

    /** The document picker's answer to the activity's last request. */
    private static Intent pick(Activity activity, int result, Intent data) {
        // Answers the last activity started for a result, as the document picker would.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, result, data);
        return asked;
    }

    @Test
    public void backupFileIsExportedToAndImportedFromThePickedDocument() throws Exception {
        MainActivity activity = launch().get();
        File document = new File(activity.getCacheDir(), "picked.rqb");
        Intent picked = new Intent().setData(Uri.fromFile(document));
        // exportFile opens a create-document picker titled with the given name, then writes the
        // text as UTF-8 to the picked document.
        assertEquals("started", call(activity, "RihlatBackupFile", "exportFile", "{\"أ\":1}", "mine.rqb"));
        Intent create = pick(activity, Activity.RESULT_OK, picked);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT + " mine.rqb", create.getAction() + " " + create.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(lastEvent(activity).contains("\"status\":\"export-complete\""));
        assertEquals("{\"أ\":1}", new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));

        call(activity, "RihlatBackupFile", "importFile");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(activity, Activity.RESULT_OK, picked).getAction());
        // Import reads the document back and sends its text as the event's data string.
        assertTrue(lastEvent(activity).contains("\"status\":\"import-complete\",\"data\":\"{\\\"أ\\\":1}\""));

        call(activity, "RihlatBackupFile", "exportFile", "x", "");
        // Cancelling the picker produces export-cancelled or import-cancelled.
        pick(activity, Activity.RESULT_CANCELED, null);
        assertTrue(lastEvent(activity).contains("\"status\":\"export-cancelled\""));
        call(activity, "RihlatBackupFile", "importFile");
        pick(activity, Activity.RESULT_CANCELED, null);
        assertTrue(lastEvent(activity).contains("\"status\":\"import-cancelled\""));

        // One byte over 8 MiB makes the import fail with IOException and empty data.
        Files.write(document.toPath(), new byte[8 * 1024 * 1024 + 1]);
        call(activity, "RihlatBackupFile", "importFile");
        pick(activity, Activity.RESULT_OK, picked);
        assertTrue(lastEvent(activity).contains("\"status\":\"import-error\",\"data\":\"\",\"error\":\"IOException\""));
    }

    @Test
    public void appearanceBridgeHidesBarsKeepsScreenOnAndRemembersNight() throws Exception {
        MainActivity activity = launch().get();
        View decor = activity.getWindow().getDecorView();
        call(activity, "RihlatAppearance", "setImmersive", true);
        // Bar visibility is read from the decor view's root window insets.
        assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        call(activity, "RihlatAppearance", "setImmersive", false);
        assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        call(activity, "RihlatAppearance", "setKeepScreenOn", true);
        // Only the keep-screen-on bit is compared, so other window flags do not affect the check.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        call(activity, "RihlatAppearance", "setKeepScreenOn", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        call(activity, "RihlatAppearance", "setNightMode", true);
        assertEquals(NIGHT, shadowOf(webView(activity)).getBackgroundColor());
        assertEquals(NIGHT, activity.getWindow().getStatusBarColor());
        // A fresh launch comes up in the night colour on both the WebView and its container, so
        // the setting outlives the activity that set it.
        WebView next = webView(launch().get());
        assertEquals(NIGHT, shadowOf(next).getBackgroundColor());
        assertEquals(NIGHT, ((ColorDrawable) ((View) next.getParent()).getBackground()).getColor());
    }

    @Test
    public void backIsOfferedToThePageFirst() {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        // Back first asks the page through window.rq3HandleBack. A result of true keeps the
        // activity open. The quoted JSON string "true" is not treated as true, so the activity
        // finishes.
        assertTrue(lastEvent(activity).contains("window.rq3HandleBack"));
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertTrue(activity.isFinishing());
    }
}
