/*
 * Turns an HTTP Range header into a start offset, byte count and status for a resource of known
 * total size, then opens a file stream limited to that window. parse comes first; open reads its
 * start and length, so a 200 result streams the whole file and a 416 result, with length 0,
 * streams nothing.
 */
package com.brinoria.rihlatalhadid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Single byte-range parser. */
public final class AudioByteRange {
    public final long start;
    public final long length;
    public final long total;
    public final int status; // 200, 206 or 416

    private AudioByteRange(long start, long length, long total, int status) {
        this.start = start;
        this.length = length;
        this.total = total;
        this.status = status;
    }

    /**
     * Only the single forms bytes=first-last, bytes=first- and bytes=-suffix are honoured; any
     * other header, or a number too large for a long, falls back to the full 200 response.
     */
    public static AudioByteRange parse(String header, long total) {
        AudioByteRange full = new AudioByteRange(0, total, total, 200);
        if (header == null || !header.matches("bytes=\\d*-\\d*")) return full;
        String[] values = header.substring(6).split("-", -1);
        try {
            long start;
            long end;
            if (values[0].isEmpty() && values[1].isEmpty()) return full;
            if (values[0].isEmpty()) {
                long suffix = Long.parseLong(values[1]);
                if (suffix == 0 || total == 0) return new AudioByteRange(0, 0, total, 416);
                // Suffix example: total 1000 and bytes=-300 give start 700, end 999 and length
                // 300, while a suffix larger than the file is clamped to start 0.
                start = Math.max(0, total - suffix);
                end = total - 1;
            } else {
                start = Long.parseLong(values[0]);
                // An end beyond the file is clamped to the last byte, so bytes=900-5000 on 1000
                // bytes yields 100 bytes.
                end = values[1].isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(values[1]));
                if (start >= total || end < start) return new AudioByteRange(0, 0, total, 416);
            }
            return new AudioByteRange(start, end - start + 1, total, 206);
        } catch (NumberFormatException error) {
            return full;
        }
    }

    public InputStream open(File file) throws IOException {
        final FileInputStream raw = new FileInputStream(file);
        // Moving the channel position moves the stream's read point; if that fails the stream is
        // closed before rethrowing so no handle stays open.
        try {
            raw.getChannel().position(start);
        } catch (IOException error) {
            raw.close();
            throw error;
        }
        return new FilterInputStream(raw) {
            // remaining caps each read, skip and available call so the caller sees only the length
            // bytes that begin at start.
            long remaining = length;
            public int read() throws IOException {
                if (remaining == 0) return -1;
                int value = super.read();
                if (value != -1) remaining--;
                return value;
            }
            public int read(byte[] buffer, int offset, int count)
                    throws IOException {
                if (count == 0) return 0;
                if (remaining == 0) return -1;
                int read = super.read(buffer, offset,
                        (int) Math.min(count, remaining));
                if (read > 0) remaining -= read;
                return read;
            }
            public long skip(long count) throws IOException {
                long skipped = super.skip(Math.min(Math.max(0, count), remaining));
                remaining -= skipped;
                return skipped;
            }
            public int available() throws IOException {
                return (int) Math.min(super.available(), remaining);
            }
        };
    }
}
