/*
 * Tests the RihlatAudioLibrary bridge end to end: downloading surahs, single ayahs and ayah lists
 * into the app's files folder, counting and deleting them, and serving them back to the WebView
 * with byte ranges. Before the class runs, a Python http.server process serves a temporary folder
 * on a free local port, and rihlat.audio.host is pointed at it. After the class, the server is
 * stopped and the property cleared. Downloads report through evaluated JavaScript, which
 * finalEvent() polls.
 */
package com.brinoria.rihlatalhadid;

import static com.brinoria.rihlatalhadid.AppHarness.call;
import static com.brinoria.rihlatalhadid.AppHarness.fetch;
import static com.brinoria.rihlatalhadid.AppHarness.lastEvent;
import static org.junit.Assert.*;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloaded recitations, against the recitation host's stand-in, Python's http.server over a folder. */
@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {
    static final String READER = "Alafasy_128kbps";
    static Process host;

    /**
     * Each ayah gets its own length, 1100 + surah * 10 + ayah (2201 for 110:1), and its own bytes
     * after index 3, so a file saved under the wrong name fails the comparison. The first three
     * bytes keep the ID3 signature.
     */
    static byte[] ayah(int surah, int ayah) {
        byte[] data = AudioFileCacheTest.mp3(1100 + surah * 10 + ayah, 'I', 'D');
        for (int i = 3; i < data.length; i++) data[i] = (byte) (i * surah + ayah);
        return data;
    }

    /** Serves data/<folder>/<SSSAAA>.mp3 for some ayahs (not 103002) and points the app at it. */
    @BeforeClass
    public static void startHost() throws Exception {
        // The server root is two levels above this folder, so URLs take the form
        // /data/<folder>/<SSSAAA>.mp3.
        File folder = Files.createTempDirectory("recitations").resolve("data/" + READER).toFile();
        folder.mkdirs();
        // Each name is surah * 1000 + ayah. 103002 is absent, so a download of surah 103 fails at
        // its second ayah.
        for (int name : new int[] {110001, 110002, 110003, 103001, 103003, 108001}) {
            Files.write(new File(folder, name + ".mp3").toPath(), ayah(name / 1000, name % 1000));
        }
        int port;
        // Binding port 0 lets the system choose a free port, which is released again for the
        // server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1", "--directory",
                folder.getParentFile().getParent()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectErrorStream(true).start();
        // Polls for about ten seconds, 100 ms apart, until the server accepts connections.
        for (int tries = 0; !reachable(port); tries++) {
            if (tries > 100) throw new AssertionError("no stand-in");
            Thread.sleep(100);
        }
        // AudioCatalog.audioHost() reads this property on each call, so every download in these
        // tests goes to the local server.
        System.setProperty("rihlat.audio.host", "http://127.0.0.1:" + port);
    }

    static boolean reachable(int port) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    @AfterClass
    public static void stopHost() {
        host.destroy();
        System.clearProperty("rihlat.audio.host");
    }

    /** Waits for the rihlat-audio-download event that ends the download of a surah (0: a list). */
    static String finalEvent(Activity activity, int surah) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            String event = lastEvent(activity);
            // A final event names this surah followed by a comma and no longer says downloading.
            // The comma keeps a search for surah 1 from matching surah 110.
            if (event != null && event.contains("\"surah\":" + surah + ",") && !event.contains("downloading")) return event;
            Thread.sleep(50);
        }
        throw new AssertionError("no final event");
    }

    static File local(Activity activity, int surah, int ayah) {
        // This matches the app's layout under filesDir,
        // downloaded-audio/<folder>/<SSS>/<SSSAAA>.mp3 with three-digit padding, for example
        // 110/110001.mp3.
        return new File(activity.getFilesDir(), String.format("downloaded-audio/%s/%03d/%03d%03d.mp3",
                READER, surah, surah, ayah));
    }

    Activity activity;

    @Before
    public void launch() {
        activity = AppHarness.launch().get();
    }

    Object library(String method, Object... args) throws Exception {
        return call(activity, "RihlatAudioLibrary", method, args);
    }

    @Test
    public void downloadsCountsAndDeletesRecitations() throws Exception {
        // downloadSurah answers at once. The files arrive later, so the test waits for the
        // complete event before reading them.
        assertEquals("started", library("downloadSurah", READER, 110, 3));
        assertTrue(finalEvent(activity, 110).contains("{\"reciter\":\"" + READER
                + "\",\"surah\":110,\"completed\":3,\"total\":3,\"status\":\"complete\",\"error\":\"\"}"));
        for (int ayah = 1; ayah <= 3; ayah++) {
            assertArrayEquals(ayah(110, ayah), Files.readAllBytes(local(activity, 110, ayah).toPath()));
        }
        assertEquals("3:3", library("status", READER, 110, 3));

        // The host lacks 103002: the download stops there and reports what it did before.
        library("downloadSurah", READER, 103, 3);
        assertTrue(finalEvent(activity, 103).contains("\"completed\":1,\"total\":3,\"status\":\"error\",\"error\":\"IOException\""));
        assertEquals("1:3", library("status", READER, 103, 3));
        // 110:1 and 103:1 are saved but 103:2 is not, giving 2 of 3.
        assertEquals("2:3", library("statusAyahs", READER, "110:1,103:1,103:2"));

        // An ayah already saved answers complete without downloading. One not yet saved answers
        // started and is polled for with AudioFileCache.ready.
        assertEquals("complete", library("downloadAyah", READER, 103, 1));
        assertEquals("started", library("downloadAyah", READER, 108, 1));
        for (int tries = 0; tries < 200 && !AudioFileCache.ready(local(activity, 108, 1)); tries++) Thread.sleep(50);
        assertArrayEquals(ayah(108, 1), Files.readAllBytes(local(activity, 108, 1).toPath()));
        assertEquals("started", library("downloadAyahs", READER, "103:3,110:1"));
        assertTrue(finalEvent(activity, 0).contains("\"surah\":0,\"completed\":2,\"total\":2,\"status\":\"complete\""));
        // Both ayahs are saved by now, so the list answers complete at once.
        assertEquals("complete", library("downloadAyahs", READER, "103:3,108:1"));

        assertEquals("ok", library("deleteSurah", READER, 110));
        // Deleting a surah removes its whole SSS folder, not just the files in it.
        assertFalse(local(activity, 110, 1).getParentFile().exists());
        assertEquals("0:3", library("status", READER, 110, 3));
        // These are refused before any download: an unknown folder, surah 0, and a folder name
        // containing a parent-path step.
        assertEquals("error:invalid", library("downloadSurah", "Nobody", 110, 3));
        assertEquals("error:invalid", library("downloadSurah", READER, 0, 3));
        assertEquals("error:invalid", library("deleteSurah", "../x", 1));
    }

    @Test
    public void servesDownloadedAudioWithRanges() throws Exception {
        byte[] data = ayah(110, 1);
        File folder = local(activity, 110, 1).getParentFile();
        folder.mkdirs();
        Files.write(new File(folder, "110001.mp3").toPath(), data);
        String url = "https://app.local/downloaded-audio/" + READER + "/110/110001.mp3";
        WebResourceResponse whole = fetch(activity, url, Collections.emptyMap());
        assertEquals("200 audio/mpeg null", whole.getStatusCode() + " " + whole.getMimeType() + " " + whole.getEncoding());
        assertArrayEquals(data, whole.getData().readAllBytes());

        // The range header is honoured in lowercase here and capitalised below.
        WebResourceResponse part = fetch(activity, url, Map.of("range", "bytes=100-199"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 100-199/" + data.length, part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), part.getData().readAllBytes());
        WebResourceResponse beyond = fetch(activity, url, Map.of("Range", "bytes=5000-"));
        assertEquals(416, beyond.getStatusCode());
        assertEquals("bytes */" + data.length, beyond.getResponseHeaders().get("Content-Range"));

        // 110002 is too short and 110003 has no MP3 signature, so both get 404 like the absent
        // 110004, rather than being served.
        Files.write(new File(folder, "110002.mp3").toPath(), Arrays.copyOf(data, 1000));
        Files.write(new File(folder, "110003.mp3").toPath(), new byte[2000]);
        for (String name : new String[] {"110002.mp3", "110003.mp3", "110004.mp3"}) {
            assertEquals(404, fetch(activity, url.replace("110001.mp3", name), Collections.emptyMap()).getStatusCode());
        }
    }
}
