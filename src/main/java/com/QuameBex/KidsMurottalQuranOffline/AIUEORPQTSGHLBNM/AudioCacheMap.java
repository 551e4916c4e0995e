/*
 * Holds per-URI cache records (status, cached flag, file path, progress, position) in a concurrent
 * map and persists them as a UTF-8, tab-separated text index. Setters create a record on first
 * use, while getters never insert and fall back to CacheItem.empty(). read() and write() are the
 * file round trip used by the loader, saver and updater services. merge() folds one map into
 * another and deletes downloaded files that an incoming record no longer points to.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by audio URI. The index file written by AudioCacheSaver holds one line per
 * entry: uri, status, cached, path, progress and position, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * Shared instance built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public MediaLoader.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creating accessor used by every setter. A URI seen for the first time gets a
     * CacheItem.empty() stored under it, so later setters change that same stored object.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        // A null URI is never looked up, since ConcurrentHashMap rejects null keys. An unknown URI
        // gets an empty item that is not put into the map.
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public void setPath(String uri, String path) {
        CacheItem item = item(uri);
        // A null path is stored as the empty string. filename is the path's last segment:
        // "/files/audio_cache/5e_a.mp3" gives "5e_a.mp3", and "" gives "".
        item.path = (path != null) ? path : "";
        item.filename = new File(item.path).getName();
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        // The listener hears every call, even when the status is unchanged.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /** The directory the cached audio files are downloaded to. */
    public String getDirectory() {
        return new File(ConnectivityHelper.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** The file a URI is downloaded to: its own name, prefixed with the URI's hash so that equal names from different places do not meet. */
    public String makePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes over the entries of another map; they replace this map's entries for the same URI, except
     * that an uncached entry does not replace a cached one. A cached file that a replacing entry moves
     * to another path is deleted, and deleteListener hears of it.
     */
    public void merge(AudioCacheMap other) {
        // Merging from null or into itself does nothing.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem old = items.get(entry.getKey());
            CacheItem item = entry.getValue();
            // A downloaded record is never replaced by an incoming one that is not downloaded.
            // Every other incoming record replaces the existing one whole, as the same object that
            // the other map holds.
            if (old != null && old.cached && !item.cached) {
                continue;
            }
            items.put(entry.getKey(), item);
            // The old file is deleted only when it was downloaded, had a path, and the new record
            // points elsewhere. Equal paths keep the file, because the new record still uses it.
            if (old != null && old.cached && old.path.length() > 0 && !old.path.equals(item.path)) {
                File file = new File(old.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), old.path, deleted);
                    }
                }
            }
        }
    }

    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a record with an empty path still
                // splits into six fields. A shorter line aborts the whole read with an
                // IOException, so the caller never gets a partial map.
                String[] fields = line.split("\t", -1);
                if (fields.length < 6) {
                    throw new IOException("Bad cache index line: " + line);
                }
                // valueOf and parseInt signal bad text with IllegalArgumentException or its
                // subclass NumberFormatException. Both are rethrown as IOException, so callers
                // handle a single exception type.
                try {
                    CacheItem item = map.item(fields[0]);
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.cached = Boolean.parseBoolean(fields[2]);
                    // Goes through setPath rather than the field, so that filename is derived too.
                    map.setPath(fields[0], fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                    item.position = Integer.parseInt(fields[5]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache index line: " + line, e);
                }
            }
        }
        return map;
    }

    public void write(File file) throws IOException {
        // Writes a ".tmp" sibling first and renames it over the target, so a write that throws
        // leaves the previous index untouched. A failed rename is reported as an IOException.
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The format assumes no field contains a tab or a newline, because read() splits
                // lines and fields on exactly these characters.
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.cached + "\t" + item.path
                        + "\t" + item.progress + "\t" + item.position + "\n");
            }
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
