/*
 * Checks how AudioByteRange turns an HTTP Range header and a file length into a status, start and
 * length, and that open() yields exactly the chosen bytes. The range() helper folds each result
 * into "status start+length", so a whole case fits in one string.
 */
package com.brinoria.rihlatalhadid;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioByteRangeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** status start+length of the header's range on a file of total bytes. */
    private static String range(String header, long total) {
        AudioByteRange range = AudioByteRange.parse(header, total);
        assertEquals(total, range.total);
        return range.status + " " + range.start + "+" + range.length;
    }

    @Test
    public void parsesOneRangeAndFallsBackToTheWholeFile() {
        // In the suffix form, bytes=-100 on 1000 bytes starts at 1000 - 100 = 900. A suffix longer
        // than the file is clipped to start at 0.
        assertEquals("206 900+100", range("bytes=-100", 1000));
        assertEquals("206 0+1000", range("bytes=-5000", 1000));
        assertEquals("206 100+900", range("bytes=100-", 1000));
        assertEquals("206 100+100", range("bytes=100-199", 1000));
        assertEquals("206 500+500", range("bytes=500-9999", 1000));
        // Each of these counts as no usable range and yields the whole file with 200: no header,
        // several ranges, non-numbers, another unit, an empty range, or a start too large for a
        // long.
        for (String whole : new String[] {null, "bytes=0-1,5-9", "bytes=a-b", "items=0-1", "bytes=-",
                "bytes=99999999999999999999-"}) {
            assertEquals(whole, "200 0+1000", range(whole, 1000));
        }
        // Each pair is a header and a file length. Each names an empty range or a start at or past
        // the end, so the answer is 416 with no bytes.
        for (String[] none : new String[][] {{"bytes=-0", "1000"}, {"bytes=-10", "0"}, {"bytes=1000-", "1000"},
                {"bytes=200-100", "1000"}}) {
            assertEquals(none[0], "416 0+0", range(none[0], Long.parseLong(none[1])));
        }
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
    }
}
