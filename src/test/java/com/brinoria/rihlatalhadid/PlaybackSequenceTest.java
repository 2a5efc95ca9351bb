/*
 * Checks PlaybackSequence, which steps through an index within a range and a repeat count called
 * iteration. The tests cover the two repeat modes, the endless mode, clamped skips and the
 * constructor's size and repeat limits. The steps helper turns each run into one string of
 * index/iteration pairs, so each assertion compares a whole trace at once.
 */
package com.brinoria.rihlatalhadid;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlaybackSequenceTest {
    /** Advances up to limit times and lists each step as index/iteration. */
    private static String steps(PlaybackSequence sequence, int limit) {
        // The state before any advance is recorded first, so a fresh sequence always starts the
        // trace with 0/1.
        StringBuilder out = new StringBuilder(sequence.index + "/" + sequence.iteration);
        while (limit-- > 0 && sequence.advance()) out.append(' ').append(sequence.index).append('/').append(sequence.iteration);
        return out.toString();
    }

    @Test
    public void repeatsPerAyahPerRangeOrEndlessly() {
        PlaybackSequence ayah = new PlaybackSequence(3, 2, true);
        assertEquals("0/1 0/2 1/1 1/2 2/1 2/2", steps(ayah, 100));
        assertTrue(ayah.finished);
        assertFalse(ayah.advance());
        // With false, the whole range 0..2 plays once and then repeats, instead of repeating each
        // index in turn.
        assertEquals("0/1 1/1 2/1 0/2 1/2 2/2", steps(new PlaybackSequence(3, 2, false), 100));
        // A repeat count of 0 never finishes, so only the limit of 3 stops the trace.
        assertEquals("0/1 0/2 0/3 0/4", steps(new PlaybackSequence(2, 0, true), 3));
        assertEquals("0/1 1/1 0/2 1/2", steps(new PlaybackSequence(2, 0, false), 3));
    }

    @Test
    public void skipClampsResetsTheAyahCountAndReopens() {
        PlaybackSequence sequence = new PlaybackSequence(2, 3, true);
        sequence.skip(-1);
        assertEquals(0, sequence.index);
        sequence.advance();
        sequence.skip(1);
        sequence.skip(1);
        // The second skip is clamped at the last index, and skipping set the repeat count back to
        // 1.
        assertEquals("1/1", steps(sequence, 0));
        steps(sequence, 100);
        assertTrue(sequence.finished);
        sequence.skip(-1);
        assertFalse(sequence.finished);
        PlaybackSequence range = new PlaybackSequence(2, 3, false);
        steps(range, 2);
        range.skip(1);
        // In range mode the skip from 0/2 keeps iteration 2 and moves only the index.
        assertEquals("1/2", steps(range, 0));
    }

    @Test
    public void invalidSizesAndRepeatCountsThrow() {
        // Each pair breaks one bound: a size of 0, a size one past 6236, a negative repeat count,
        // or a repeat count one past 10000.
        for (int[] values : new int[][] {{0, 1}, {6237, 1}, {1, -1}, {1, 10001}}) {
            try {
                new PlaybackSequence(values[0], values[1], true);
                fail(values[0] + "," + values[1]);
            } catch (IllegalArgumentException expected) {
                assertEquals("invalid-sequence", expected.getMessage());
            }
        }
        new PlaybackSequence(6236, 10000, false);
    }
}
