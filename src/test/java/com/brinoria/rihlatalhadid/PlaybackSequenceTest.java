package com.brinoria.rihlatalhadid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaybackSequenceTest {
    /** Advances to the end and lists each step as index/iteration. */
    private static String steps(PlaybackSequence sequence, int limit) {
        StringBuilder out = new StringBuilder(sequence.index + "/" + sequence.iteration);
        while (limit-- > 0 && sequence.advance()) out.append(' ').append(sequence.index).append('/').append(sequence.iteration);
        return out.toString();
    }

    @Test
    public void perAyahRepeatsEachAyahBeforeTheNext() {
        PlaybackSequence sequence = new PlaybackSequence(3, 2, true);
        assertEquals("0/1 0/2 1/1 1/2 2/1 2/2", steps(sequence, 100));
        assertTrue(sequence.finished);
        assertFalse(sequence.advance());
    }

    @Test
    public void perRangeRepeatsTheWholeList() {
        PlaybackSequence sequence = new PlaybackSequence(3, 2, false);
        assertEquals("0/1 1/1 2/1 0/2 1/2 2/2", steps(sequence, 100));
        assertTrue(sequence.finished);
    }

    @Test
    public void zeroRepeatsNeverEnds() {
        assertEquals("0/1 0/2 0/3 0/4", steps(new PlaybackSequence(2, 0, true), 3));
        assertEquals("0/1 1/1 0/2 1/2", steps(new PlaybackSequence(2, 0, false), 3));
    }

    @Test
    public void skipClampsResetsTheAyahCountAndReopens() {
        PlaybackSequence sequence = new PlaybackSequence(2, 1, true);
        sequence.skip(-1);
        assertEquals(0, sequence.index);
        sequence.skip(1);
        sequence.skip(1);
        assertEquals(1, sequence.index);
        assertFalse(sequence.advance());
        assertTrue(sequence.finished);
        sequence.skip(-1);
        assertFalse(sequence.finished);
        assertEquals(0, sequence.index);

        PlaybackSequence repeating = new PlaybackSequence(2, 3, true);
        repeating.advance();
        assertEquals(2, repeating.iteration);
        repeating.skip(1);
        assertEquals(1, repeating.iteration);
        PlaybackSequence range = new PlaybackSequence(2, 3, false);
        range.advance();
        range.advance();
        assertEquals(2, range.iteration);
        range.skip(1);
        assertEquals(2, range.iteration);
    }

    @Test
    public void invalidSizesAndRepeatCountsThrow() {
        int[][] cases = {{0, 1}, {6237, 1}, {1, -1}, {1, 10001}};
        for (int[] values : cases) {
            try {
                new PlaybackSequence(values[0], values[1], true);
                throw new AssertionError(values[0] + "," + values[1]);
            } catch (IllegalArgumentException expected) {
                assertEquals("invalid-sequence", expected.getMessage());
            }
        }
        new PlaybackSequence(6236, 10000, false);
    }
}
