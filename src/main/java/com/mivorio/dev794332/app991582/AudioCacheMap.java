/*
 * Holds one CacheItem per URL in a ConcurrentHashMap and saves it in a binary layout through write
 * and read, which must stay field-for-field in step. getCacheItem never returns null and falls
 * back to CacheItem.empty(). setStatus and setFileName create missing entries through getOrAdd.
 * setStatus notifies statusListener only on a real change of state. Paths are built under the
 * external storage directory.
 */
package com.mivorio.dev794332.app991582;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by URL. The savers and loaders work on it from
 * background threads, so the table is concurrent.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * A shared instance built with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Told about every change of an entry's state.
     */
    CacheCallbacks.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasEntry(String url) {
        // A null URL counts as absent rather than being passed to the map, since ConcurrentHashMap
        // rejects null keys.
        return url != null && items.containsKey(url);
    }

    /**
     * True when the URL's file was downloaded completely.
     */
    public boolean isInCache(String url) {
        return hasEntry(url) && items.get(url).finished;
    }

    public CacheItem getCacheItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // A missing or null URL gives CacheItem.empty(), so callers can read fields without a null
        // check.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem getOrAdd(String url) {
        // The url must not be null, because ConcurrentHashMap throws NullPointerException on a
        // null key.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = getOrAdd(url);
        // Setting the same state again does nothing, so the listener hears each change only once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    public CacheItem.CacheState getStatus(String url) {
        return getCacheItem(url).state;
    }

    // The flag and the position only change entries that exist.
    public void setFinished(String url, boolean finished) {
        getCacheItem(url).finished = finished;
    }

    public void setProgress(String url, int progress) {
        getCacheItem(url).progress = progress;
    }

    public void setFileName(String url, String fileName) {
        getOrAdd(url).fileName = fileName;
    }

    /**
     * The cache directory: the app's folder on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The entry's own file name if it has one, else a new one: the name the URL suggests, led by
     * the URL's hash so that equal names from different URLs stay apart.
     */
    public String createFileName(String url) {
        String fileName = getCacheItem(url).fileName;
        if (fileName == null || fileName.length() == 0) {
            // If the URL's hashCode is 255 and the guessed name is song.mp3, the result is
            // ff_song.mp3. A null url throws here at url.hashCode().
            fileName = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        }
        return fileName;
    }

    /**
     * Full path of the URL's file in the cache directory. A key with no entry is taken as a file
     * name in that directory.
     */
    public String getFilePath(String url) {
        // The name used must not be null, because new File with a null child throws
        // NullPointerException.
        String fileName = hasEntry(url) ? items.get(url).fileName : url;
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Adds the other map's entries; where both have a URL, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so afterwards both maps hold the same CacheItem objects for
        // the merged URLs.
        items.putAll(other.items);
    }

    void write(DataOutputStream out) throws IOException {
        // A copy, so an entry added meanwhile can't break the count.
        Map<String, CacheItem> copy = new HashMap<>(items);
        // The layout is the count, then for each entry the url, state name, finished, file name
        // and progress, which read consumes in the same order.
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.finished);
            // writeUTF throws NullPointerException on a null string, so every entry written needs
            // a file name.
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The loaded map starts with no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        // Exactly count entries are read, so a count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String url = in.readUTF();
            // The saved name must match a CacheState constant exactly, or valueOf throws
            // IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.finished = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            map.items.put(url, item);
        }
        return map;
    }
}
