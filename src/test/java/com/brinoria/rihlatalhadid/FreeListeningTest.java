/*
 * Drives FreeListeningService through the page's RihlatPlayback bridge. command() calls the
 * bridge, then hands any service intent the activity started to a ServiceController that is
 * created on first use and destroyed in stop(). ShadowMediaPlayer reports every source as 1000 ms
 * long with 100 ms to prepare and records each source. status(millis) advances the main looper
 * clock by that much and reads the service's JSON state. Ayah 1:1 is saved to the download folder
 * first, so it plays from the file.
 */
package com.brinoria.rihlatalhadid;

import static com.brinoria.rihlatalhadid.AppHarness.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Free listening through the page's RihlatPlayback bridge, with Robolectric playing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class FreeListeningTest {
    /**
     * Used only to compare against the source URLs the service builds.
     */
    static final String HOST = "http://127.0.0.1:8931";
    Activity activity;
    File cached;
    ServiceController<FreeListeningService> service;
    /**
     * Every source the player was asked to prepare, in order. Its size counts how many ayah plays
     * began.
     */
    final List<DataSource> sources = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        System.setProperty("rihlat.audio.host", HOST);
        // The decoder: every ayah lasts 1 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 100);
        });
        activity = AppHarness.launch().get();
        cached = new File(activity.getFilesDir(), "downloaded-audio/Alafasy_128kbps/001/001001.mp3");
        cached.getParentFile().mkdirs();
        // Only 1:1 is saved locally, so 1:2 must come from the host.
        Files.write(cached.toPath(), AudioLibraryTest.ayah(1, 1));
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        System.clearProperty("rihlat.audio.host");
    }

    /** The page's command, then Android's part: the intent it sent is handed to the service. */
    String command(String name, String payload) throws Exception {
        String answer = (String) call(activity, "RihlatPlayback", "command", name, payload);
        // getNextStartedService consumes the intent, so each command delivers only what it started
        // itself. A command that starts no service delivers nothing.
        Intent sent = shadowOf(activity.getApplication()).getNextStartedService();
        if (sent != null) deliver(sent);
        return answer;
    }

    void deliver(Intent intent) {
        // The first intent creates the service, and later intents reuse the same instance.
        if (service == null) service = Robolectric.buildService(FreeListeningService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    JSONObject status(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return new JSONObject((String) call(activity, "RihlatPlayback", "status"));
    }

    String state(long millis) throws Exception {
        return status(millis).getString("state");
    }

    /**
     * references is a comma list of surah:ayah. repeatMode, repeatCount and sleepMinutes choose
     * how the list repeats and when playback ends.
     */
    static String play(String references, String mode, int repeats, int sleepMinutes) {
        return "{\"directory\":\"Alafasy_128kbps\",\"references\":\"" + references + "\",\"repeatMode\":\"" + mode
                + "\",\"repeatCount\":" + repeats + ",\"sleepMinutes\":" + sleepMinutes
                + ",\"reciterName\":\"مشاري\",\"label\":\"الفاتحة\"}";
    }

    @Test
    public void playsTheListFromCacheAndHostAsTheModeSaysThenEnds() throws Exception {
        assertEquals("started", command("play", play("1:1,1:2", "range", 2, 0)));
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(notice.extras.containsKey(Notification.EXTRA_MEDIA_SESSION));
        // Right after play, the first source is still preparing. At 100 ms it is playing from the
        // cached file.
        assertEquals("loading", state(0));
        JSONObject playing = status(100);
        assertEquals("playing الفاتحة — الآية 1 true", playing.getString("state") + " "
                + playing.getString("title") + " " + playing.getBoolean("local"));
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), sources.get(0));
        // At 1100 ms, 1:1 has ended and 1:2 has started from the host URL.
        JSONObject second = status(1000);
        assertEquals("1 false", second.getInt("index") + " " + second.getBoolean("local"));
        assertEquals(DataSource.toDataSource(HOST + "/data/Alafasy_128kbps/001002.mp3"), sources.get(1));
        // In range mode with a count of 2, the list starts over at index 0 as iteration 2 after
        // 1:2 ends.
        assertEquals("0 2", status(1100).getInt("index") + " " + status(0).getInt("iteration"));
        JSONObject done = status(5000);
        assertEquals("completed اكتمل عدد التكرار المحدد", done.getString("state") + " " + done.getString("message"));
        // Two ayahs times two passes gives four prepared sources, after which the service stops
        // itself.
        assertEquals(4, sources.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // With a one-minute sleep, playback is still going at 59 s and has been stopped 2 s later.
        command("play", play("1:1", "ayah", 0, 1));
        assertEquals("playing", state(59_000));
        JSONObject slept = status(2000);
        assertEquals("stopped انتهى مؤقت الاستماع", slept.getString("state") + " " + slept.getString("message"));

        // Each bad payload must fail before any source is prepared, which the unchanged source
        // count checks. The bad payloads are an unknown folder, ayah 1:8 that surah 1 lacks, surah
        // mode, and a 1441-minute sleep.
        for (String bad : new String[] {play("1:1", "range", 1, 0).replace("Alafasy", "Nobody"),
                play("1:8", "range", 1, 0), play("1:1", "surah", 1, 0), play("1:1", "range", 1, 1441)}) {
            int created = sources.size();
            command("play", bad);
            JSONObject failed = status(100);
            assertEquals(bad, "error تعذر بدء الاستماع. راجع الآيات والقارئ.",
                    failed.getString("state") + " " + failed.getString("message"));
            assertEquals(created, sources.size());
        }
    }

    /** A media controller's command, as the system hands it to the service's media session. */
    void transport(String method) throws Exception {
        // Reaches the media session's binder stub through the private fields session and mCbStub,
        // then calls the callback method by name as a controller would. The test depends on those
        // field names.
        Object stub = service.get();
        for (String name : new String[] {"session", "mCbStub"}) {
            Field field = stub.getClass().getDeclaredField(name);
            field.setAccessible(true);
            stub = field.get(stub);
        }
        stub.getClass().getMethod(method, String.class, int.class, int.class).invoke(stub, "controller", 1, 1);
    }

    @Test
    public void controlsFromPageNotificationSessionFocusAndHeadphones() throws Exception {
        assertEquals("idle", command("pause", ""));
        assertEquals("error:action", command("dance", ""));
        command("play", play("1:1,1:2,1:3", "ayah", 1, 0));
        assertEquals("playing", state(100));
        command("pause", "");
        assertEquals("paused", state(0));
        command("seek", "400");
        // Seeking while paused sets the position to 400, and it stays there through 750 ms because
        // paused playback does not advance.
        assertEquals(400, status(750).getInt("position"));
        command("resume", "");
        assertEquals("playing", state(0));
        command("next", "");
        // Moving to the next ayah starts its source over, so the state is loading until it
        // prepares.
        assertEquals("1 loading", status(0).getInt("index") + " " + state(0));
        command("previous", "");
        assertEquals(0, status(100).getInt("index"));

        // The notification posted under id 3501 carries four actions, in the order previous,
        // pause, next and stop.
        Notification notice = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(3501);
        String[] actions = {"previous", "pause", "next", "stop"};
        for (int i = 0; i < 4; i++) {
            assertEquals(actions[i], shadowOf(notice.actions[i].actionIntent).getSavedIntent().getAction());
        }
        // Delivering the next action's saved intent acts as a tap on that button.
        deliver(shadowOf(notice.actions[2].actionIntent).getSavedIntent());
        assertEquals(1, status(100).getInt("index"));

        transport("onPause");
        assertEquals("paused", state(0));
        transport("onPlay");
        assertEquals("playing", state(0));
        transport("onNext");
        assertEquals(2, status(100).getInt("index"));

        AudioManager.OnAudioFocusChangeListener focus = service.get();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", state(0));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("playing", state(0));
        // After a permanent loss of focus, regaining focus does not resume playback, unlike after
        // the transient loss above. Only an explicit resume does.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("paused", state(0));
        command("resume", "");
        assertEquals("playing", state(0));
        // The becoming-noisy broadcast, which Android sends when audio output is about to switch
        // to the speaker, pauses playback.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("paused", state(0));

        command("stop", "");
        assertEquals("stopped", state(0));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.destroy();
        service = null;
        // With the service destroyed, there is nothing to resume, so the answer is idle.
        assertEquals("idle", command("resume", ""));
    }

    @Test
    public void notificationTapOpensFreeListeningOncePerIntent() throws Exception {
        command("play", play("1:1", "range", 1, 0));
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        String event = "window.dispatchEvent(new Event('rq-open-free-listening'));";
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, new Intent(tap)).setup();
        WebView view = AppHarness.webView(opened.get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Round 0 delivers the tap through a fresh activity's first page load, and round 1 through
        // onNewIntent. In both rounds the page gets the event once, and the next page load does
        // not send it again.
        for (int round = 0; round < 2; round++) {
            if (round == 0) client.onPageFinished(view, "https://app.local/index.html");
            else opened.newIntent(new Intent(tap));
            assertEquals(event, shadowOf(view).getLastEvaluatedJavascript());
            view.evaluateJavascript("other", null);
            client.onPageFinished(view, "https://app.local/index.html");
            assertEquals("other", shadowOf(view).getLastEvaluatedJavascript());
        }
    }
}
