/*
 * Keeps per-uri download state (cached flag, file name, state, progress, position) and saves it as
 * one JSON object. Setters create an item on first use through item(), while getters return
 * CacheItem.empty() and never add one, so reading an unknown uri leaves the map unchanged.
 * setStatus reports only real state changes to statusListener. setFilename starts an asynchronous
 * FileDeleteTask for the previous file, and its outcome goes to deleteListener.
 */
package com.obtano.bts;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: a CacheItem for each track uri. AudioCacheLoader reads it from its cache
 * file and AudioCacheSaver writes it there, on their worker threads, so the items are held in a
 * concurrent map. Every change of an item's state is told to statusListener; the map deletes a
 * track's old file when the track gets a new one, and tells deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Stands for "no map"; never written into.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheBinding.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Keyed by track uri. ConcurrentHashMap rejects null keys, so the setters, which go through
     * item(), throw for a null uri, while contains and getItem guard against it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder of the cached files, in the app's own files folder.
     */
    public static String getDirectory() {
        // Needs ConnectivityChecker.context to be set. The folder itself is not created here.
        return new File(ConnectivityChecker.context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Reads a map that write wrote.
     */
    public static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is buffered and decoded as UTF-8 only once read in full, so a multibyte
        // character split across two 8192-byte reads stays intact.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        // Each top-level key is a uri. A missing field or wrong type throws JSONException, and an
        // unknown state name makes valueOf throw IllegalArgumentException; either way no map is
        // returned.
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.position = entry.getInt("position");
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Writes the items as one JSON object keyed by uri.
     */
    public void write(File file) throws IOException, JSONException {
        // Iterating a ConcurrentHashMap never throws ConcurrentModificationException, but items
        // changed during the write may or may not appear in the file.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // The field names and the enum's name() match what read expects, so a written map
            // reads back with the same values.
            json.put(e.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("position", item.position));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Returns the stored item, creating and storing a new one on first use, so every setter
     * changes the map's own item.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The item of the uri, or an empty one when the map has none; never null.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // The empty item is not put in the map, so changes to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        // Setting the current state again does nothing, so statusListener hears of each change
        // once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.setStatus(uri, status);
            }
        }
    }

    /**
     * @param percent Download progress
     */
    public void setProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    /**
     * @param position Playback position in ms
     */
    public void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    /**
     * The path of the uri's file in the cache folder; "" while it has none.
     */
    public String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * A new file name for the uri: its last path segment made safe, a random part that keeps it
     * unique, and its extension.
     */
    public String generateFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (name == null) {
            name = "";
        }
        int dot = name.lastIndexOf('.');
        // For "Show Ep 1.mp3", ".mp3" passes the test of 1 to 5 letters or digits and is split
        // off. In "file.backup2", the 7 characters after the dot fail it, so they stay in the
        // name.
        if (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // Anything other than letters, digits, underscore and hyphen becomes "_", so "Show Ep 1"
        // gives "Show_Ep_1". No dot or slash reaches the base.
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        // For the example this gives "Show_Ep_1_", a 36-character random UUID and ".mp3". Two
        // calls for the same uri therefore get different names.
        return name + "_" + UUID.randomUUID() + extension;
    }

    /**
     * Gives the uri a new file, which is not complete yet; the old file, if there is one, is
     * deleted.
     */
    public void setFilename(final String uri, String fileName) {
        CacheItem item = item(uri);
        if (fileName.equals(item.fileName)) {
            return;
        }
        // The old path must be taken before fileName changes, because getPath reads the item's
        // current name.
        final String oldPath = getPath(uri);
        item.fileName = fileName;
        item.cached = false;
        // The old file is deleted only if it exists, and asynchronously. deleteListener is read
        // when the task finishes, not now.
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onDone(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Copies in the other map's items; they replace this map's items of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share those CacheItem objects. No listener
        // is told about the merged states.
        items.putAll(other.items);
    }
}
