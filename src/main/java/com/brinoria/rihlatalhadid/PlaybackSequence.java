package com.brinoria.rihlatalhadid;

public final class PlaybackSequence {
    public final int size;
    public final int repeats;
    public final boolean repeatEachAyah;
    public int index;
    public int iteration = 1;
    public boolean finished;

    public PlaybackSequence(int size, int repeats, boolean repeatEachAyah) {
        if (size < 1 || size > 6236 || repeats < 0 || repeats > 10000) {
            throw new IllegalArgumentException("invalid-sequence");
        }
        this.size = size;
        this.repeats = repeats;
        this.repeatEachAyah = repeatEachAyah;
    }

    // A repeat count of 0 means the sequence repeats without end.
    public boolean advance() {
        if (finished) return false;
        if (repeatEachAyah) {
            if (repeats == 0 || iteration < repeats) {
                iteration++;
                return true;
            }
            if (index + 1 < size) {
                index++;
                iteration = 1;
                return true;
            }
        } else {
            if (index + 1 < size) {
                index++;
                return true;
            }
            if (repeats == 0 || iteration < repeats) {
                index = 0;
                iteration++;
                return true;
            }
        }
        finished = true;
        return false;
    }

    public void skip(int direction) {
        index = Math.max(0, Math.min(size - 1, index + (direction < 0 ? -1 : 1)));
        if (repeatEachAyah) iteration = 1;
        finished = false;
    }
}
