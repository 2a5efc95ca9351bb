package com.brinoria.rihlatalhadid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioByteRangeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static void assertRange(String header, long total, int status, long start, long length) {
        AudioByteRange range = AudioByteRange.parse(header, total);
        assertEquals(header, status, range.status);
        assertEquals(header, start, range.start);
        assertEquals(header, length, range.length);
        assertEquals(header, total, range.total);
    }

    @Test
    public void parsesOneRangeAndFallsBackToTheWholeFile() {
        assertRange("bytes=-100", 1000, 206, 900, 100);
        assertRange("bytes=-5000", 1000, 206, 0, 1000);
        assertRange("bytes=100-", 1000, 206, 100, 900);
        assertRange("bytes=100-199", 1000, 206, 100, 100);
        assertRange("bytes=500-9999", 1000, 206, 500, 500);
        for (String whole : new String[] {null, "bytes=0-1,5-9", "bytes=a-b", "items=0-1", "bytes=-"}) {
            assertRange(whole, 1000, 200, 0, 1000);
        }
        assertRange("bytes=99999999999999999999-", 1000, 200, 0, 1000);
    }

    @Test
    public void unsatisfiableRangesGive416() {
        assertRange("bytes=-0", 1000, 416, 0, 0);
        assertRange("bytes=-10", 0, 416, 0, 0);
        assertRange("bytes=1000-", 1000, 416, 0, 0);
        assertRange("bytes=200-100", 1000, 416, 0, 0);
    }

    @Test
    public void openReadsExactlyTheRange() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File file = folder.newFile("a.mp3");
        Files.write(file.toPath(), data);
        try (InputStream input = AudioByteRange.parse("bytes=100-199", 1000).open(file)) {
            assertArrayEquals(Arrays.copyOfRange(data, 100, 200), input.readAllBytes());
        }
        try (InputStream input = AudioByteRange.parse("bytes=-3", 1000).open(file)) {
            assertEquals(data[997] & 0xff, input.read());
            assertEquals(1, input.skip(1));
            assertEquals(1, input.available());
            assertEquals(data[999] & 0xff, input.read());
            assertEquals(-1, input.read());
        }
    }
}
