/*
 * Tests AudioFileCache. ready() decides whether a file on disk is a complete MP3, and ensure()
 * fills a target file through a Transfer that writes a .part file. mp3() builds test data whose
 * first two bytes choose the signature.
 */
package com.brinoria.rihlatalhadid;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioFileCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Byte 2 is always '3', so 'I', 'D' makes the data begin with an ID3 tag header. The remaining
     * bytes stay zero.
     */
    static byte[] mp3(int length, int first, int second) {
        byte[] data = new byte[length];
        data[0] = (byte) first;
        data[1] = (byte) second;
        data[2] = '3';
        return data;
    }

    private boolean ready(byte[] data) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return AudioFileCache.ready(file);
    }

    @Test
    public void readyNeedsAFullSizedFileWithAnMp3Signature() throws Exception {
        // From these cases, ready() needs 1024 bytes or more and a start of ID3 or 0xFF 0xFB. It
        // refuses 0xFF 0xC0, a start like HTML, and a missing file.
        assertTrue(ready(mp3(1024, 'I', 'D')));
        assertTrue(ready(mp3(1024, 0xff, 0xfb)));
        assertFalse(ready(mp3(1023, 'I', 'D')));
        assertFalse(ready(mp3(2048, '<', 'h')));
        assertFalse(ready(mp3(2048, 0xff, 0xc0)));
        assertFalse(AudioFileCache.ready(new File(folder.getRoot(), "absent.mp3")));
    }

    @Test
    public void ensureWritesOnceThroughAPartFileAndRejectsWhatIsNotAudio() throws Exception {
        File target = new File(folder.getRoot(), "001/001001.mp3");
        byte[] data = mp3(1500, 'I', 'D');
        int[] writes = {0};
        AudioFileCache.Transfer transfer = partial -> {
            assertEquals("001001.mp3.part", partial.getName());
            writes[0]++;
            Files.write(partial.toPath(), data);
        };
        // The first call writes the file and returns true. The second finds the target ready and
        // returns false without calling the transfer, which the write counter confirms.
        assertTrue(AudioFileCache.ensure(target, transfer));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(AudioFileCache.ensure(target, transfer));
        assertEquals(1, writes[0]);

        File other = new File(folder.getRoot(), "001/001002.mp3");
        try {
            AudioFileCache.ensure(other, partial -> Files.write(partial.toPath(), new byte[4096]));
            fail("accepted");
        } catch (IOException expected) {
            assertEquals("invalid-audio", expected.getMessage());
        }
        // After the 4096 zero bytes are rejected, neither 001002.mp3 nor its .part file is left in
        // the folder.
        assertArrayEquals(new String[] {"001001.mp3"}, target.getParentFile().list());
    }
}
