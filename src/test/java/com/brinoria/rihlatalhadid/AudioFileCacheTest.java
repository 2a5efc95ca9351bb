package com.brinoria.rihlatalhadid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioFileCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static byte[] mp3(int length, int first, int second) {
        byte[] data = new byte[length];
        data[0] = (byte) first;
        data[1] = (byte) second;
        data[2] = '3';
        return data;
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void readyNeedsAFullSizedFileWithAnMp3Signature() throws Exception {
        assertTrue(AudioFileCache.ready(write("id3.mp3", mp3(1024, 'I', 'D'))));
        assertTrue(AudioFileCache.ready(write("sync.mp3", mp3(1024, 0xff, 0xfb))));
        assertFalse(AudioFileCache.ready(write("short.mp3", mp3(1023, 'I', 'D'))));
        assertFalse(AudioFileCache.ready(write("text.mp3", mp3(2048, '<', 'h'))));
        assertFalse(AudioFileCache.ready(write("halfsync.mp3", mp3(2048, 0xff, 0xc0))));
        assertFalse(AudioFileCache.ready(new File(folder.getRoot(), "absent.mp3")));
        assertFalse(AudioFileCache.ready(null));
    }

    @Test
    public void ensureWritesOnceThroughAPartFile() throws Exception {
        File target = new File(folder.getRoot(), "001/001001.mp3");
        byte[] data = mp3(1500, 'I', 'D');
        int[] writes = {0};
        AudioFileCache.Transfer transfer = partial -> {
            assertEquals("001001.mp3.part", partial.getName());
            writes[0]++;
            Files.write(partial.toPath(), data);
        };
        assertTrue(AudioFileCache.ensure(target, transfer));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(AudioFileCache.ensure(target, transfer));
        assertEquals(1, writes[0]);
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void ensureRejectsATransferThatIsNotAudio() throws Exception {
        File target = new File(folder.getRoot(), "001001.mp3");
        try {
            AudioFileCache.ensure(target, partial -> Files.write(partial.toPath(), new byte[4096]));
            throw new AssertionError("accepted");
        } catch (IOException expected) {
            assertEquals("invalid-audio", expected.getMessage());
        }
        assertFalse(target.exists());
        assertFalse(new File(folder.getRoot(), "001001.mp3.part").exists());
    }
}
