/*
 * Checks AudioCatalog's bounds on surah and ayah numbers, and that its tables cover all 114
 * surahs.
 */
package com.brinoria.rihlatalhadid;

import static org.junit.Assert.*;

import org.junit.Test;

public class AudioCatalogTest {
    @Test
    public void validAcceptsOnlyAyahsThatTheSurahHas() {
        // These cover the edges of the first, second and last surahs, and surah numbers just
        // outside 1 to 114.
        assertTrue(AudioCatalog.valid(1, 1));
        assertTrue(AudioCatalog.valid(1, 7));
        assertFalse(AudioCatalog.valid(1, 8));
        assertFalse(AudioCatalog.valid(1, 0));
        assertTrue(AudioCatalog.valid(2, 286));
        assertFalse(AudioCatalog.valid(2, 287));
        assertTrue(AudioCatalog.valid(114, 6));
        assertFalse(AudioCatalog.valid(114, 7));
        assertFalse(AudioCatalog.valid(0, 1));
        assertFalse(AudioCatalog.valid(115, 1));
    }

    @Test
    public void namesAndCountsCoverAllSurahs() {
        assertEquals(114, AudioCatalog.NAMES.length);
        assertEquals("الفاتحة", AudioCatalog.NAMES[0]);
        assertEquals("الناس", AudioCatalog.NAMES[113]);
        int total = 0;
        for (int surah = 1; surah <= 114; surah++) {
            // Each surah's ayahs are counted only through valid(), stepping until it turns false.
            // The 6236 total therefore checks the AYAHS table without reading it.
            int ayah = 1;
            while (AudioCatalog.valid(surah, ayah)) ayah++;
            total += ayah - 1;
        }
        assertEquals(6236, total);
    }
}
