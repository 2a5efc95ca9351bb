/*
 * Fills a cache file only when no usable MP3 is already there, serializing work per canonical path
 * and having the caller's Transfer write a .part sibling that is checked and then renamed over the
 * target. ready accepts files of at least 1024 bytes that begin with an ID3 tag or an MPEG frame
 * sync.
 */
package com.brinoria.rihlatalhadid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/** Safely materializes complete, signature-checked MP3s exactly once. */
public final class AudioFileCache {
    public interface Transfer { void write(File target) throws IOException; }
    /**
     * Lock objects are shared between threads by canonical path, so concurrent ensure calls for
     * one file wait instead of writing twice.
     */
    private static final ConcurrentHashMap<String, Object> locks =
            new ConcurrentHashMap<>();

    public static boolean ready(File file) {
        if (file == null || !file.isFile() || file.length() < 1024) return false;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] header = new byte[3];
            if (input.read(header) != 3) return false;
            return header[0] == 'I' && header[1] == 'D' && header[2] == '3'
                    || (header[0] & 0xff) == 0xff && (header[1] & 0xe0) == 0xe0;
        } catch (IOException error) {
            return false;
        }
    }

    /** Returns true only when it writes and atomically publishes the file. */
    public static boolean ensure(File target, Transfer transfer)
            throws IOException {
        String key = target.getCanonicalPath();
        Object fresh = new Object();
        // putIfAbsent makes every thread with the same key use one lock object, even when several
        // try to insert at once.
        Object lock = locks.putIfAbsent(key, fresh);
        if (lock == null) lock = fresh;
        synchronized (lock) {
            if (ready(target)) return false;
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("cache-directory");
            File partial = new File(parent, target.getName() + ".part");
            try {
                transfer.write(partial);
                if (!ready(partial)) throw new IOException("invalid-audio");
                if (target.exists() && !target.delete())
                    throw new IOException("replace-invalid-audio");
                if (!partial.renameTo(target))
                    throw new IOException("replace-audio");
                return true;
            } finally {
                // A failed or rejected transfer leaves no .part file behind; after a successful
                // rename the partial path no longer exists.
                if (partial.exists()) partial.delete();
            }
        }
    }
}
