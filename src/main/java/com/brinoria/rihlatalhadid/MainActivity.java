/*
 * Hosts a web app in a full-screen WebView and answers its local origin from the APK assets and
 * from downloaded audio through a request interceptor. It also exposes native features to the page
 * as JavaScript interface objects. onCreate builds the view tree, configures the WebView and
 * registers the bridges. Bridge methods run on a WebView background thread and use runOnUiThread
 * for window, permission and activity-launch work. Results that arrive later, such as microphone
 * permission, backup file picks and audio download progress, go back to the page as window
 * CustomEvents sent with evaluateJavascript. The fields pendingWebPermission and
 * pendingBackupExport carry state from a bridge call or browser callback to the matching result
 * callback.
 */
package com.brinoria.rihlatalhadid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The page is never fetched from the network, because LocalAssetClient intercepts every https
     * request to this host and answers it from assets or downloaded audio.
     */
    private static final String APP_URL = "https://app.local/index.html";
    /**
     * Used both by the browser-originated prompt and by NativeAudioBridge.requestPermission, and
     * onRequestPermissionsResult handles both in the same way.
     */
    private static final int MICROPHONE_REQUEST = 7003;
    /**
     * These request codes route onActivityResult to its export branch or its import branch.
     */
    private static final int BACKUP_EXPORT_REQUEST = 7004;
    private static final int BACKUP_IMPORT_REQUEST = 7005;
    /**
     * 8 MiB, or 8,388,608. For export it is compared with the string's char count, and for import
     * with the number of bytes read.
     */
    private static final int MAX_BACKUP_BYTES = 8 * 1024 * 1024;

    private WebView webView;
    private FrameLayout readingFrame;
    /**
     * The page's microphone request while it waits on the system prompt. At most one is held, and
     * it is cleared when the prompt is answered or the page cancels.
     */
    private PermissionRequest pendingWebPermission;
    private NativeAudioBridge nativeAudioBridge;
    private AudioLibraryBridge audioLibraryBridge;
    /**
     * Written on a bridge thread and read in onActivityResult on the UI thread, hence volatile. It
     * is cleared only when an export destination has been picked.
     */
    private volatile String pendingBackupExport;
    private boolean immersiveReading;
    /**
     * Checked and written on the bridge thread, then read again inside the UI-thread runnable, so
     * it is volatile.
     */
    private volatile boolean keepScreenOn;
    private boolean nightMode;

    /**
     * Hides or shows the system bars. On API 30+ it uses WindowInsetsController with bars that
     * peek back on a swipe. Older releases add or remove only the three deprecated immersive flags
     * and leave the other visibility bits unchanged.
     */
    private void applyImmersiveReading(boolean enabled) {
        immersiveReading = enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller =
                    getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (enabled) controller.hide(WindowInsets.Type.systemBars());
                else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(enabled
                    ? flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    : flags & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN));
        }
        // Asks for a fresh inset pass so the frame's listener recomputes its padding after the
        // bars hide or show. Without it the content would keep padding for bars that are gone.
        if (readingFrame != null) readingFrame.requestApplyInsets();
    }

    /**
     * Sets the bar, WebView and frame background color. Night mode clears the light-bar flags so
     * the bar icons draw light on the dark color. Day mode sets them so the icons draw dark on the
     * light color.
     */
    private void applyNightAppearance(boolean enabled) {
        nightMode = enabled;
        int color = enabled ? Color.rgb(20, 28, 27) : Color.rgb(255, 253, 247);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        getWindow().getDecorView().setSystemUiVisibility(enabled
                ? flags & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Both views are still null on the first call from onCreate, which is why onCreate colors
        // them itself right after creating them.
        if (webView != null) webView.setBackgroundColor(color);
        if (readingFrame != null) readingFrame.setBackgroundColor(color);
    }

    /**
     * Builds the frame and WebView, wires up the bridges and clients, and then either restores the
     * WebView's saved state or loads APP_URL fresh.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"AddJavascriptInterface", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the saved night flag before any view exists, so the bars get the right color from
        // the start. The views created next are colored from nightMode.
        applyNightAppearance(getSharedPreferences("reading_appearance", MODE_PRIVATE)
                .getBoolean("night", false));
        webView = new WebView(this);
        webView.setBackgroundColor(nightMode ? Color.rgb(20, 28, 27)
                : Color.rgb(255, 253, 247));
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        readingFrame = new FrameLayout(this);
        readingFrame.setBackgroundColor(nightMode ? Color.rgb(20, 28, 27)
                : Color.rgb(255, 253, 247));
        readingFrame.addView(webView);
        // Pad the content so it stays clear of system bars and display cutouts.
        readingFrame.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30+ both the system bars and display cutouts are padded and the insets
                // are consumed. Older releases pad only the system window insets.
                Insets unsafe = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                view.setPadding(unsafe.left, unsafe.top,
                        unsafe.right, unsafe.bottom);
                return WindowInsets.CONSUMED;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(readingFrame);
        // Requests a first inset pass once the frame is attached, so the padding is in place
        // before the page draws.
        readingFrame.requestApplyInsets();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File and content URL access are off, and all local content arrives through
        // shouldInterceptRequest instead.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        // Lets the page start audio without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page is served over https, so plain-http subresources are refused rather than mixed
        // in.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends a token to the default user agent, and the page and the servers it contacts can
        // see it.
        settings.setUserAgentString(settings.getUserAgentString()
                + " QuranHayaatAndroid/4.1.0");

        // nativeAudioBridge is kept in a field so onDestroy can cancel a recording in progress.
        nativeAudioBridge = new NativeAudioBridge();
        audioLibraryBridge = new AudioLibraryBridge();
        // Each object becomes a global with this name in the page. Only its methods marked
        // @JavascriptInterface can be called from script.
        webView.addJavascriptInterface(nativeAudioBridge, "RihlatAudio");
        webView.addJavascriptInterface(audioLibraryBridge, "RihlatAudioLibrary");
        webView.addJavascriptInterface(new StateBackupBridge(), "RihlatStateBackup");
        webView.addJavascriptInterface(new BackupFileBridge(), "RihlatBackupFile");
        webView.addJavascriptInterface(new PlaybackBridge(), "RihlatPlayback");
        webView.addJavascriptInterface(new AppearanceBridge(), "RihlatAppearance");
        webView.setWebViewClient(new LocalAssetClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread, where requestPermissions is called and
                // pendingWebPermission is also read in the result callback.
                runOnUiThread(() -> {
                    // Refused outright if it asks for anything else, or for the microphone
                    // together with another resource.
                    if (!asksOnlyForMicrophone(request)) {
                        request.deny();
                        return;
                    }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The app already holds RECORD_AUDIO, so the web request is granted at
                        // once without a prompt.
                        request.grant(request.getResources());
                    } else if (pendingWebPermission != null) {
                        // Only one is held at a time. A second request while the prompt is open
                        // is denied, so the held one still gets the prompt's answer.
                        request.deny();
                    } else {
                        // The request is held until onRequestPermissionsResult.
                        pendingWebPermission = request;
                        requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                MICROPHONE_REQUEST);
                    }
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Drops the held request if the page withdraws it, so a later prompt answer is not
                // applied to a cancelled request.
                if (pendingWebPermission == request) pendingWebPermission = null;
            }
        });

        if (savedInstanceState != null) {
            // restoreState brings back the WebView's saved history and current page. A fresh start
            // loads the start page instead.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(APP_URL);
        }
    }

    private boolean asksOnlyForMicrophone(PermissionRequest request) {
        // Returns true only for a one-element list equal to audio capture. A null list, an empty
        // list or a longer list gives false.
        String[] resources = request.getResources();
        return resources != null && resources.length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE
                .equals(resources[0]);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent, which openListeningFromNotification
        // then checks for the extra.
        setIntent(intent);
        openListeningFromNotification();
    }

    private void openListeningFromNotification() {
        // Runs from onNewIntent and from onPageFinished. On a cold start the launch intent's extra
        // is handled once the page has finished loading. The extra is removed after dispatch, so a
        // later page load does not fire the event again.
        if (webView == null || !getIntent()
                .getBooleanExtra("free_listen", false)) return;
        webView.evaluateJavascript("window.dispatchEvent(new Event("
                + "'rq-open-free-listening'));", null);
        getIntent().removeExtra("free_listen");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
        if (requestCode != MICROPHONE_REQUEST) return;
        // An empty grantResults array, which Android returns when the prompt is interrupted,
        // counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Set only for a browser-originated prompt. A prompt started by
        // NativeAudioBridge.requestPermission leaves it null, so only the event below is sent.
        if (pendingWebPermission != null) {
            if (granted) {
                pendingWebPermission.grant(pendingWebPermission.getResources());
            } else {
                pendingWebPermission.deny();
            }
            pendingWebPermission = null;
        }
        // The page is told the outcome in both cases through a rihlat-native-microphone event.
        emitMicrophonePermission(granted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != BACKUP_EXPORT_REQUEST
                && requestCode != BACKUP_IMPORT_REQUEST) return;
        // A cancelled picker gives either RESULT_CANCELED or no data URI, and both are reported as
        // the matching cancelled event.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            emitBackupFile(requestCode == BACKUP_EXPORT_REQUEST
                    ? "export-cancelled" : "import-cancelled", "", "");
            return;
        }
        if (requestCode == BACKUP_EXPORT_REQUEST) {
            // Taken and cleared before writing, so the export string is not kept once a
            // destination has been chosen.
            String value = pendingBackupExport;
            pendingBackupExport = null;
            if (value == null || value.length() == 0) {
                emitBackupFile("export-error", "", "empty");
                return;
            }
            try {
                // Mode "w" opens the picked document for writing, and the string is written as
                // UTF-8 bytes.
                OutputStream output = getContentResolver().openOutputStream(uri, "w");
                if (output == null) throw new IOException("open-output");
                try {
                    output.write(value.getBytes("UTF-8"));
                    output.flush();
                } finally {
                    output.close();
                }
                emitBackupFile("export-complete", "", "");
            } catch (Exception error) {
                // Only the exception's simple class name reaches the page as the error code.
                emitBackupFile("export-error", "", error.getClass().getSimpleName());
            }
            return;
        }
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) throw new IOException("open-input");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            try {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each append, so reading stops as soon as the total would
                    // exceed the cap. For example, 8,380,000 bytes buffered plus a 16,384-byte
                    // chunk makes 8,396,384, which is over 8,388,608, so the import fails.
                    if (output.size() + read > MAX_BACKUP_BYTES) {
                        throw new IOException("backup-too-large");
                    }
                    output.write(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            // The whole file is decoded as UTF-8 and passed to the page in the event detail's data
            // field.
            emitBackupFile("import-complete",
                    new String(output.toByteArray(), "UTF-8"), "");
        } catch (Exception error) {
            emitBackupFile("import-error", "", error.getClass().getSimpleName());
        }
    }

    private void emitMicrophonePermission(boolean granted) {
        if (webView == null) return;
        // runOnUiThread runs the script at once when already on the UI thread and posts it
        // otherwise. evaluateJavascript must run on that thread.
        runOnUiThread(() -> webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('rihlat-native-microphone',"
                        + "{detail:{granted:" + granted + "}}));", null));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the WebView state into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // Asks the page first. Only a JSON result of exactly true counts as handled. false, null
        // or a missing rq3HandleBack function all fall through to the default back action.
        webView.evaluateJavascript(
                "window.rq3HandleBack ? window.rq3HandleBack() : false",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // MainActivity.super reaches Activity's own onBackPressed from inside the
                        // anonymous callback.
                        if (!"true".equals(value)) MainActivity.super.onBackPressed();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Stops and releases any active recording first, so the recorder thread and AudioRecord do
        // not outlive the activity.
        if (nativeAudioBridge != null) nativeAudioBridge.cancelRecording();
        if (webView != null) {
            webView.removeJavascriptInterface("RihlatAudio");
            webView.removeJavascriptInterface("RihlatAudioLibrary");
            webView.removeJavascriptInterface("RihlatStateBackup");
            webView.removeJavascriptInterface("RihlatBackupFile");
            webView.stopLoading();
            webView.destroy();
            // Once this is null, the emit helpers and openListeningFromNotification skip their
            // evaluateJavascript calls because they check webView for null.
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Passes playback status and commands straight to FreeListeningService with the application
     * context. Whatever string it returns goes back to the page unchanged.
     */
    public class PlaybackBridge {
        @JavascriptInterface
        public String status() {
            return FreeListeningService.status();
        }

        @JavascriptInterface
        public String command(String name, String encoded) {
            return FreeListeningService.dispatch(
                    getApplicationContext(), name, encoded);
        }
    }

    public class StateBackupBridge {
        /**
         * Holds one JSON string for the page under state_json in private preferences. loadState
         * returns an empty string when nothing has been saved.
         */
        private SharedPreferences preferences() {
            return getSharedPreferences("rihlat_backup", MODE_PRIVATE);
        }

        @JavascriptInterface
        public String loadState() {
            return preferences().getString("state_json", "");
        }

        @JavascriptInterface
        public boolean saveState(String value) {
            // Rejects null, empty or over 2 Mi chars with false. commit writes synchronously and
            // returns whether the write succeeded, so the page gets a real result.
            if (value == null || value.length() == 0
                    || value.length() > 2 * 1024 * 1024) return false;
            return preferences().edit()
                    .putString("state_json", value)
                    .commit();
        }
    }

    public class BackupFileBridge {
        @JavascriptInterface
        public String exportFile(String value, String fileName) {
            // Returns "started" or "error:size" at once. The actual outcome arrives later as a
            // rihlat-backup-file event from onActivityResult.
            if (value == null || value.length() == 0
                    || value.length() > MAX_BACKUP_BYTES) return "error:size";
            // Stored before the picker opens, and onActivityResult writes it into the document the
            // user creates.
            pendingBackupExport = value;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // A generic binary type. The default file name below is used when the page
                    // passes null or an empty name.
                    intent.setType("application/octet-stream");
                    intent.putExtra(Intent.EXTRA_TITLE,
                            fileName == null || fileName.length() == 0
                                    ? "rihlat-quran-backup.rqb" : fileName);
                    startActivityForResult(intent, BACKUP_EXPORT_REQUEST);
                }
            });
            return "started";
        }

        @JavascriptInterface
        public String importFile() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any file type can be picked. onActivityResult applies the size cap and UTF-8
                    // decoding to whatever is chosen.
                    intent.setType("*/*");
                    startActivityForResult(intent, BACKUP_IMPORT_REQUEST);
                }
            });
            return "started";
        }
    }

    private final class AppearanceBridge {
        @JavascriptInterface
        public void setImmersive(boolean enabled) {
            // Compared and applied on the UI thread, where immersiveReading is kept, so repeated
            // calls with the same value change nothing.
            runOnUiThread(() -> {
                if (immersiveReading != enabled) applyImmersiveReading(enabled);
            });
        }

        @JavascriptInterface
        public void setKeepScreenOn(boolean enabled) {
            // Calls that repeat the current value are skipped on the bridge thread. The runnable
            // reads the flag again, so after racing calls the window flag matches the last value
            // written.
            if (keepScreenOn == enabled) return;
            keepScreenOn = enabled;
            runOnUiThread(() -> {
                if (keepScreenOn) {
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @JavascriptInterface
        public void setNightMode(boolean enabled) {
            // Saved asynchronously with apply and then shown. onCreate reads the saved value on
            // the next launch.
            runOnUiThread(() -> {
                if (nightMode == enabled) return;
                getSharedPreferences("reading_appearance", MODE_PRIVATE)
                        .edit().putBoolean("night", enabled).apply();
                applyNightAppearance(enabled);
            });
        }
    }

    /**
     * Records 16 kHz mono 16-bit PCM into memory on a worker thread. On stop it returns the audio
     * to the page as a Base64 WAV string. lock guards audioRecord, pcmOutput and recordingThread
     * between the bridge thread and the worker. recording is volatile so the worker's loop sees it
     * switch off.
     */
    public class NativeAudioBridge {
        private static final int SAMPLE_RATE = 16000;

        private final Object lock = new Object();
        private volatile boolean recording;
        private AudioRecord audioRecord;
        private ByteArrayOutputStream pcmOutput;
        private Thread recordingThread;

        @JavascriptInterface
        public boolean hasPermission() {
            return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void requestPermission() {
            runOnUiThread(() -> requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MICROPHONE_REQUEST));
        }

        @JavascriptInterface
        public String getRecordingState() {
            // Reads the volatile flag without taking the lock.
            return recording ? "recording" : "stopped";
        }

        @JavascriptInterface
        @SuppressLint("MissingPermission")
        public String startRecording() {
            // The whole setup runs under lock, so two overlapping starts cannot both pass the
            // recording check.
            synchronized (lock) {
                if (recording) return "error:already-recording";
                if (!hasPermission()) return "error:permission";
                int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code when the format is unsupported,
                // and that is reported as an init failure.
                if (minimum <= 0) return "error:audio-init";
                // Uses twice the minimum, but at least 4096 bytes. For example, a 1280-byte
                // minimum gives max(2560, 4096) = 4096.
                int bufferSize = Math.max(minimum * 2, 4096);
                try {
                    audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
                    // A recorder that was constructed but not initialized is released here instead
                    // of being started.
                    if (audioRecord.getState()
                            != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                        return "error:audio-init";
                    }
                    pcmOutput = new ByteArrayOutputStream();
                    audioRecord.startRecording();
                    // Set before the worker starts, so its while loop does not exit on the first
                    // check.
                    recording = true;
                    // Collects raw PCM until recording is switched off.
                    recordingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] buffer = new byte[bufferSize];
                            while (recording) {
                                int read;
                                try {
                                    // The read blocks outside the lock, so stopRecording can take
                                    // the lock while it waits. Any exception here simply ends the
                                    // loop.
                                    read = audioRecord.read(buffer, 0, buffer.length);
                                } catch (Exception error) {
                                    break;
                                }
                                if (read > 0) {
                                    // Appends under lock and skips the write once releaseRecorder
                                    // has nulled pcmOutput, so reads that finish after a cancel
                                    // are discarded.
                                    synchronized (lock) {
                                        if (pcmOutput != null) {
                                            pcmOutput.write(buffer, 0, read);
                                        }
                                    }
                                }
                            }
                        }
                    }, "rihlat-native-recorder");
                    recordingThread.start();
                    return "ok";
                } catch (Exception error) {
                    // Releases whatever was created before the failure.
                    releaseRecorder();
                    return "error:audio-start";
                }
            }
        }

        @JavascriptInterface
        public String stopRecording() {
            // Works in three phases. First it switches the flag off and stops the recorder under
            // lock. Then it waits for the worker outside the lock, because the worker needs the
            // lock to append. Finally it takes the bytes and releases everything under lock.
            Thread thread;
            synchronized (lock) {
                if (!recording || audioRecord == null) return "error:no-audio";
                recording = false;
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
                thread = recordingThread;
            }
            if (thread != null) {
                try {
                    // Waits at most 1.5 s. If the worker is still running, the bytes gathered so
                    // far are used.
                    thread.join(1500);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (lock) {
                byte[] pcm = pcmOutput == null
                        ? new byte[0] : pcmOutput.toByteArray();
                releaseRecorder();
                // Under 1600 bytes is treated as no audio. At 16000 samples/s times 2 bytes that
                // is 0.05 s.
                if (pcm.length < 1600) return "error:no-audio";
                try {
                    // NO_WRAP keeps the Base64 text on a single line with no newlines.
                    return Base64.encodeToString(waveFile(pcm), Base64.NO_WRAP);
                } catch (IOException error) {
                    return "error:storage";
                }
            }
        }

        @JavascriptInterface
        public void cancelRecording() {
            // Can be called when nothing is recording, in which case it only clears the fields.
            // Any buffered audio is dropped without being returned.
            synchronized (lock) {
                recording = false;
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                    } catch (Exception ignored) {
                    }
                }
                releaseRecorder();
            }
        }

        private void releaseRecorder() {
            // Every caller holds lock. Release errors are ignored, and all three fields are
            // cleared regardless.
            if (audioRecord != null) {
                try {
                    audioRecord.release();
                } catch (Exception ignored) {
                }
            }
            audioRecord = null;
            recordingThread = null;
            pcmOutput = null;
        }

        // Wraps 16-bit mono PCM in a 44-byte WAV header.
        private byte[] waveFile(byte[] pcm) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(pcm.length + 44);
            writeAscii(output, "RIFF");
            // The RIFF size counts everything after this field: the 36 remaining header bytes plus
            // the data. For example, 32000 PCM bytes give 32036.
            writeIntLe(output, 36 + pcm.length);
            writeAscii(output, "WAVE");
            writeAscii(output, "fmt ");
            // fmt chunk of 16 bytes, format 1 (PCM), and 1 channel.
            writeIntLe(output, 16);
            writeShortLe(output, 1);
            writeShortLe(output, 1);
            writeIntLe(output, SAMPLE_RATE);
            // The byte rate is 16000 times 2 bytes per mono 16-bit sample, or 32000. It is
            // followed by a block align of 2 and 16 bits per sample.
            writeIntLe(output, SAMPLE_RATE * 2);
            writeShortLe(output, 2);
            writeShortLe(output, 16);
            writeAscii(output, "data");
            // The data chunk size is the raw PCM length. Together with the fields above the header
            // is exactly 44 bytes.
            writeIntLe(output, pcm.length);
            output.write(pcm);
            return output.toByteArray();
        }

        private void writeAscii(ByteArrayOutputStream output, String value)
                throws IOException {
            output.write(value.getBytes("US-ASCII"));
        }

        private void writeIntLe(ByteArrayOutputStream output, int value) {
            // Low byte first, as WAV requires. For example, 32036 (0x7D24) is written as 24 7D 00
            // 00.
            output.write(value & 0xff);
            output.write((value >> 8) & 0xff);
            output.write((value >> 16) & 0xff);
            output.write((value >> 24) & 0xff);
        }

        private void writeShortLe(ByteArrayOutputStream output, int value) {
            // Two-byte little-endian form of the same encoding, used for the format, channel and
            // bit fields.
            output.write(value & 0xff);
            output.write((value >> 8) & 0xff);
        }
    }

    public class AudioLibraryBridge {
        /**
         * The fixed reciter names, extended at construction. Every public method rejects names
         * outside this set before using one as a path segment.
         */
        private final Set<String> allowedReciters = new HashSet<>(Arrays.asList(
                "Husary_128kbps", "Ibrahim_Akhdar_32kbps",
                "Saood_ash-Shuraym_128kbps",
                "Minshawy_Murattal_128kbps", "MaherAlMuaiqly128kbps",
                "Alafasy_128kbps", "Yasser_Ad-Dussary_128kbps",
                "Abdullaah_3awwaad_Al-Juhaynee_128kbps",
                "Abdul_Basit_Murattal_192kbps", "Ghamadi_40kbps"));

        /**
         * A concurrent set of keys for running jobs. add returns false when a key is already
         * present, and that is how a duplicate start is refused.
         */
        private final Set<String> downloads = Collections.newSetFromMap(
                new ConcurrentHashMap<String, Boolean>());

        public AudioLibraryBridge() {
            allowedReciters.addAll(AudioCatalog.READERS);
        }

        @JavascriptInterface
        public String status(String reciter, int surah, int total) {
            // Invalid input reports zero ready out of max(0, total). For example, total -3 gives
            // "0:0".
            if (!valid(reciter, surah, total)) return "0:" + Math.max(0, total);
            int ready = 0;
            File folder = surahFolder(reciter, surah);
            if (folder != null && folder.isDirectory()) {
                // Counts ready files for ayahs 1..total and answers "ready:total", for example
                // "7:10". Files are named with both numbers padded to three digits, so surah 2,
                // ayah 5 is 002005.mp3.
                for (int ayah = 1; ayah <= total; ayah++) {
                    if (AudioFileCache.ready(new File(folder,
                            pad3(surah) + pad3(ayah) + ".mp3"))) {
                        ready++;
                    }
                }
            }
            return ready + ":" + total;
        }

        @JavascriptInterface
        public String downloadSurah(String reciter, int surah, int total) {
            if (!valid(reciter, surah, total)) return "error:invalid";
            // The key is reciter:surah. A second call for the same key while its thread runs
            // returns already-running.
            String key = reciter + ":" + surah;
            if (!downloads.add(key)) return "already-running";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File folder = surahFolder(reciter, surah);
                    // && binds tighter than ||, so this fails when no folder was resolved, or when
                    // the folder is missing and mkdirs fails.
                    if (folder == null || !folder.exists() && !folder.mkdirs()) {
                        emitAudioDownload(reciter, surah, 0, total, "error", "storage");
                        downloads.remove(key);
                        return;
                    }
                    int completed = 0;
                    String error = "";
                    for (int ayah = 1; ayah <= total; ayah++) {
                        File target = new File(folder,
                                pad3(surah) + pad3(ayah) + ".mp3");
                        // Files that are already ready count as completed without a download, so a
                        // rerun picks up where the last failure stopped.
                        if (!AudioFileCache.ready(target)) {
                            try {
                                downloadAyahFile(reciter, surah, ayah, target);
                            } catch (Exception failure) {
                                error = failure.getClass().getSimpleName();
                                // Stops at the first failure. The final event then reports error
                                // with the exception's class name and how far it got.
                                break;
                            }
                        }
                        completed++;
                        emitAudioDownload(reciter, surah, completed, total,
                                "downloading", "");
                    }
                    // The final event says complete only when every ayah from 1 to total has been
                    // counted.
                    emitAudioDownload(reciter, surah, completed, total,
                            completed == total ? "complete" : "error",
                            completed == total ? "" : error);
                    // Freeing the key lets a later call start this surah again.
                    downloads.remove(key);
                }
            }, "rihlat-audio-" + key).start();
            return "started";
        }

        @JavascriptInterface
        public String downloadAyah(String reciter, int surah, int ayah) {
            // Checks its own ranges because valid() takes a total, not an ayah number.
            if (!allowedReciters.contains(reciter) || surah < 1
                    || surah > 114 || ayah < 1 || ayah > 286) {
                return "error:invalid";
            }
            File folder = surahFolder(reciter, surah);
            if (folder == null || !folder.exists() && !folder.mkdirs()) {
                return "error:storage";
            }
            File target = new File(folder, pad3(surah) + pad3(ayah) + ".mp3");
            // Answers complete synchronously when the file is already present. The background
            // download below sends no event, and its failures are discarded.
            if (AudioFileCache.ready(target)) return "complete";
            String key = reciter + ":" + surah + ":" + ayah;
            if (!downloads.add(key)) return "already-running";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadAyahFile(reciter, surah, ayah, target);
                    } catch (Exception ignored) {
                    } finally {
                        downloads.remove(key);
                    }
                }
            }, "rihlat-audio-ayah").start();
            return "started";
        }

        @JavascriptInterface
        public String statusAyahs(String reciter, String references) {
            // An unknown reciter reports "0:0". A malformed list parses as empty and also gives
            // "0:0".
            if (!allowedReciters.contains(reciter)) return "0:0";
            List<int[]> ayahs = parseAyahReferences(references);
            int ready = 0;
            for (int[] ref : ayahs) {
                File folder = surahFolder(reciter, ref[0]);
                // AudioFileCache.ready receives null when the folder cannot be resolved.
                if (AudioFileCache.ready(folder == null ? null : new File(folder,
                        pad3(ref[0]) + pad3(ref[1]) + ".mp3"))) ready++;
            }
            return ready + ":" + ayahs.size();
        }

        @JavascriptInterface
        public String downloadAyahs(String reciter, final String references) {
            if (!allowedReciters.contains(reciter)) return "error:invalid";
            final List<int[]> ayahs = parseAyahReferences(references);
            // Rejects an empty list, which includes any malformed input, and any list of more than
            // 6236 entries.
            if (ayahs.isEmpty() || ayahs.size() > 6236) {
                return "error:invalid";
            }
            boolean complete = true;
            // Checks every file first, and when all are ready it answers complete without starting
            // a thread.
            for (int[] ref : ayahs) {
                File folder = surahFolder(reciter, ref[0]);
                if (folder == null || !AudioFileCache.ready(new File(folder,
                        pad3(ref[0]) + pad3(ref[1]) + ".mp3"))) {
                    complete = false;
                    break;
                }
            }
            if (complete) return "complete";
            // The key uses the hashCode of the reference string. The same string twice is
            // deduplicated, but the same ayahs in another order get a different key.
            final String key = reciter + ":portion:" + references.hashCode();
            if (!downloads.add(key)) return "already-running";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int completed = 0;
                    String error = "";
                    for (int[] reference : ayahs) {
                        File folder = surahFolder(reciter, reference[0]);
                        if (folder == null || !folder.exists() && !folder.mkdirs()) {
                            error = "storage";
                            break;
                        }
                        File target = new File(folder, pad3(reference[0])
                                + pad3(reference[1]) + ".mp3");
                        if (!AudioFileCache.ready(target)) {
                            try {
                                downloadAyahFile(reciter, reference[0],
                                        reference[1], target);
                            } catch (Exception failure) {
                                error = failure.getClass().getSimpleName();
                                break;
                            }
                        }
                        completed++;
                        // Portion progress is reported with surah 0, and total counts the entries
                        // in the list.
                        emitAudioDownload(reciter, 0, completed,
                                ayahs.size(), "downloading", "");
                    }
                    emitAudioDownload(reciter, 0, completed, ayahs.size(),
                            completed == ayahs.size() ? "complete" : "error",
                            completed == ayahs.size() ? "" : error);
                    downloads.remove(key);
                }
            }, "rihlat-audio-portion").start();
            return "started";
        }

        // Parses "surah:ayah,surah:ayah"; any malformed entry yields an empty list.
        private List<int[]> parseAyahReferences(String value) {
            List<int[]> result = new ArrayList<>();
            // Over 60000 chars returns an empty list. An empty string splits into one empty item,
            // which then fails the two-part check.
            if (value == null || value.length() > 60000) return result;
            for (String item : value.split(",")) {
                String[] parts = item.split(":");
                // For example, "2:5,3:1" gives [[2,5],[3,1]], while "2:5,x" or "2:5:1" gives an
                // empty list. A trailing comma is dropped by split, so "2:5," is accepted.
                if (parts.length != 2) return new ArrayList<>();
                try {
                    int surah = Integer.parseInt(parts[0]);
                    int ayah = Integer.parseInt(parts[1]);
                    if (surah < 1 || surah > 114 || ayah < 1 || ayah > 286) {
                        return new ArrayList<>();
                    }
                    result.add(new int[]{surah, ayah});
                } catch (NumberFormatException error) {
                    return new ArrayList<>();
                }
            }
            return result;
        }

        @JavascriptInterface
        public String deleteSurah(String reciter, int surah) {
            if (!allowedReciters.contains(reciter) || surah < 1 || surah > 114) {
                return "error:invalid";
            }
            File folder = surahFolder(reciter, surah);
            // A folder that does not exist counts as success.
            if (folder == null || !folder.exists()) return "ok";
            File[] files = folder.listFiles();
            if (files != null) {
                // Only plain files are deleted. folder.delete() removes the folder only if it is
                // then empty, and the answer is ok either way.
                for (File file : files) if (file.isFile()) file.delete();
            }
            folder.delete();
            return "ok";
        }

        private boolean valid(String reciter, int surah, int total) {
            // Applies to the whole-surah calls, where total is the number of ayahs to count or
            // fetch.
            return allowedReciters.contains(reciter)
                    && surah >= 1 && surah <= 114
                    && total >= 1 && total <= 286;
        }

        // Returns null when the resolved folder would escape the audio root.
        private File surahFolder(String reciter, int surah) {
            try {
                // Canonical paths resolve ".." and links. For example, reciter "../x" resolves to
                // filesDir/x/002, which fails the prefix test and gives null.
                File root = new File(getFilesDir(), "downloaded-audio")
                        .getCanonicalFile();
                File candidate = new File(new File(root, reciter),
                        pad3(surah)).getCanonicalFile();
                // The appended separator stops a sibling folder such as downloaded-audio2 from
                // matching the root prefix.
                if (candidate.getPath().startsWith(
                        root.getPath() + File.separator)) return candidate;
            } catch (IOException ignored) {
            }
            return null;
        }

        private void downloadAyahFile(String reciter, int surah, int ayah,
                File target) throws IOException {
            // Hands the HTTP transfer to AudioFileCache.ensure as a callback that writes into
            // whatever File it is given.
            AudioFileCache.ensure(target, new AudioFileCache.Transfer() {
                @Override
                public void write(File partial) throws IOException {
                    transferAyahFile(reciter, surah, ayah, partial);
                }
            });
        }

        private void transferAyahFile(String reciter, int surah, int ayah,
                File target) throws IOException {
            String file = pad3(surah) + pad3(ayah) + ".mp3";
            // Fetches AudioCatalog.audioHost() + /data/<reciter>/<surah><ayah>.mp3, using the same
            // three-digit file name as the cache.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    AudioCatalog.audioHost() + "/data/" + reciter + "/" + file)
                    .openConnection();
            // Allows 20 s to connect and 45 s for each read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(45000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent",
                    "RihlatQuranAndroid/3.6.0");
            try {
                int status = connection.getResponseCode();
                // Any status outside 200-299, checked after redirects, becomes an IOException
                // carrying the code.
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status);
                }
                // Returns -1 when the server sends no length, which skips the length check below.
                long expectedLength = connection.getContentLengthLong();
                try (InputStream input = new BufferedInputStream(
                        connection.getInputStream());
                        FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[32768];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
                // With a known length, a shorter or longer body is an error rather than a silently
                // wrong file.
                if (expectedLength > 0
                        && target.length() != expectedLength) {
                    throw new IOException("incomplete-audio");
                }
            } finally {
                connection.disconnect();
            }
        }

        private void emitAudioDownload(String reciter, int surah, int completed,
                int total, String status, String errorCode) {
            // JSONObject.toString yields a quoted, escaped JSON literal, which is placed into the
            // script as the event detail.
            final JSONObject data = new JSONObject();
            try {
                data.put("reciter", reciter);
                data.put("surah", surah);
                data.put("completed", completed);
                data.put("total", total);
                data.put("status", status);
                data.put("error", errorCode);
            } catch (Exception ignored) {
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped after onDestroy has nulled webView, so a download thread that
                    // finishes late sends nothing.
                    if (webView != null) {
                        webView.evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent("
                                        + "'rihlat-audio-download',{detail:"
                                        + data.toString() + "}));", null);
                    }
                }
            });
        }

        private String pad3(int number) {
            // For example, 7 becomes 007. Locale.US keeps the digits ASCII whatever the device
            // locale.
            return String.format(Locale.US, "%03d", number);
        }
    }

    private void emitBackupFile(final String status, final String data,
            final String errorCode) {
        // Uses the same pattern as emitAudioDownload for the rihlat-backup-file event. On import,
        // data holds the whole file text, up to the 8 MiB cap.
        final JSONObject detail = new JSONObject();
        try {
            detail.put("status", status);
            detail.put("data", data);
            detail.put("error", errorCode);
        } catch (Exception ignored) {
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent("
                                    + "'rihlat-backup-file',{detail:"
                                    + detail.toString() + "}));", null);
                }
            }
        });
    }

    /**
     * Answers https requests to app.local locally and sends other http or https navigations to an
     * external app.
     */
    private class LocalAssetClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load and delivers a free_listen extra that arrived before the
            // page was ready.
            openListeningFromNotification();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Only https on app.local is intercepted. Every other request goes through the default
            // loading path.
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && "app.local".equalsIgnoreCase(uri.getHost())) {
                String range = null;
                // Header names are matched case-insensitively, and the last Range header wins.
                for (Map.Entry<String, String> header
                        : request.getRequestHeaders().entrySet()) {
                    if ("Range".equalsIgnoreCase(header.getKey())) {
                        range = header.getValue();
                    }
                }
                return localResponse(uri, range);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Navigation within app.local stays inside the WebView.
            if ("app.local".equalsIgnoreCase(uri.getHost())) return false;
            if ("http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme())) {
                try {
                    // Opens the link in whatever app handles ACTION_VIEW. A failure, such as no
                    // handler, is ignored, and the WebView still does not navigate.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                }
                return true;
            }
            // Any other scheme is blocked without further action.
            return true;
        }

        // Serves bundled assets, plus downloaded audio with HTTP range support.
        private WebResourceResponse localResponse(Uri uri, String range) {
            try {
                // The path is decoded first, so an encoded "%2e%2e" is caught by the ".." check
                // below.
                String path = URLDecoder.decode(uri.getEncodedPath(), "UTF-8");
                while (path.startsWith("/")) path = path.substring(1);
                // Leading slashes are stripped, so "/" becomes "" and then index.html.
                if (path.length() == 0) path = "index.html";
                // Any ".." anywhere in the path rejects it, even one inside a file name.
                if (path.contains("..")) {
                    return notFound();
                }
                if (path.startsWith("downloaded-audio/")) {
                    File root = new File(getFilesDir(), "downloaded-audio")
                            .getCanonicalFile();
                    // Resolved from filesDir and checked against the canonical audio root in the
                    // same way as surahFolder. The file must also be ready according to
                    // AudioFileCache.
                    File cached = new File(getFilesDir(), path)
                            .getCanonicalFile();
                    if (!cached.getPath().startsWith(
                            root.getPath() + File.separator)
                            || !AudioFileCache.ready(cached)) {
                        return notFound();
                    }
                    // AudioByteRange turns the Range header and the file size into a status of
                    // 200, 206 or 416, plus start, length and total.
                    AudioByteRange info = AudioByteRange.parse(range,
                            cached.length());
                    // A 416 sends an empty body, and any other status takes its body from
                    // info.open.
                    InputStream body = info.status == 416
                            ? new ByteArrayInputStream(new byte[0])
                            : info.open(cached);
                    WebResourceResponse response = responseFor(path, body);
                    Map<String, String> headers = response.getResponseHeaders();
                    headers.put("Accept-Ranges", "bytes");
                    headers.put("Content-Length", Long.toString(info.length));
                    if (info.status == 206) {
                        // With start 100, length 100 and total 1000 this gives "bytes
                        // 100-199/1000".
                        headers.put("Content-Range", "bytes " + info.start
                                + "-" + (info.start + info.length - 1)
                                + "/" + info.total);
                    }
                    if (info.status == 416) {
                        headers.put("Content-Range",
                                "bytes */" + info.total);
                    }
                    // The edited header map is set back on the response.
                    response.setResponseHeaders(headers);
                    // A 200 keeps the "OK" reason that responseFor set.
                    if (info.status != 200) {
                        response.setStatusCodeAndReasonPhrase(info.status,
                                info.status == 206
                                        ? "Partial Content"
                                        : "Range Not Satisfiable");
                    }
                    return response;
                }
                // Everything else comes from the APK assets. A missing asset throws and becomes a
                // 404.
                return responseFor(path, getAssets().open(path));
            } catch (Exception error) {
                return notFound();
            }
        }

        private WebResourceResponse responseFor(String path, InputStream stream) {
            Map<String, String> headers = new HashMap<>();
            // Every local response carries these headers. COOP same-origin together with COEP
            // require-corp makes the page cross-origin isolated.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cross-Origin-Opener-Policy", "same-origin");
            headers.put("Cross-Origin-Embedder-Policy", "require-corp");
            headers.put("Cross-Origin-Resource-Policy", "same-origin");
            // .ttf fonts may be cached for a year (31,536,000 s) as immutable. Everything else is
            // sent as no-cache, so it is revalidated.
            headers.put("Cache-Control", path.endsWith(".ttf")
                    ? "public, max-age=31536000, immutable" : "no-cache");
            // Binary types get no charset, and text types are declared as UTF-8.
            return new WebResourceResponse(mimeType(path),
                    binary(path) ? null : "UTF-8", 200, "OK", headers, stream);
        }

        private WebResourceResponse notFound() {
            // The empty 404 used for rejected paths, missing files and any exception in
            // localResponse.
            return new WebResourceResponse("text/plain", "UTF-8", 404,
                    "Not Found", Collections.<String, String>emptyMap(),
                    new ByteArrayInputStream(new byte[0]));
        }

        private boolean binary(String path) {
            // Lists the extensions whose responses carry no charset. Matching is case-insensitive.
            String value = path.toLowerCase(Locale.US);
            return value.endsWith(".png") || value.endsWith(".jpg")
                    || value.endsWith(".jpeg") || value.endsWith(".mp3")
                    || value.endsWith(".wav") || value.endsWith(".ttf")
                    || value.endsWith(".woff2");
        }

        private String mimeType(String path) {
            // Maps the lowercase extension to a MIME type. Anything unlisted, such as .xml, falls
            // back to text/plain.
            String value = path.toLowerCase(Locale.US);
            if (value.endsWith(".html")) return "text/html";
            if (value.endsWith(".css")) return "text/css";
            if (value.endsWith(".js") || value.endsWith(".mjs")) {
                return "text/javascript";
            }
            if (value.endsWith(".json") || value.endsWith(".webmanifest")) {
                return "application/json";
            }
            if (value.endsWith(".mp3")) return "audio/mpeg";
            if (value.endsWith(".wav")) return "audio/wav";
            if (value.endsWith(".png")) return "image/png";
            if (value.endsWith(".jpg") || value.endsWith(".jpeg")) {
                return "image/jpeg";
            }
            if (value.endsWith(".svg")) return "image/svg+xml";
            if (value.endsWith(".ttf")) return "font/ttf";
            if (value.endsWith(".woff2")) return "font/woff2";
            return "text/plain";
        }
    }
}
