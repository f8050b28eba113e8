/*
 * Tracks per-uri cache state in a concurrent map. The setters create an entry on first write,
 * while reads on unknown uris return defaults and add nothing. Setters change the stored CacheItem
 * in place, so anyone holding that item sees later changes. setPath and merge pass a superseded
 * file to FileDeleteTask, whose callback reaches deleteListener on the main thread. write and read
 * convert the map to and from one JSON object keyed by uri, going through AtomicFile so a failed
 * write leaves the previous file intact.
 */
package com.calvanix.budidaya;

import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache items by uri. A ConcurrentHashMap lets a saver's background thread read the items while
 * the service changes them. A file that an item stops pointing to is deleted in the background,
 * and the outcome goes to deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener, so any write made to it is seen by every holder
     * of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile DeleteListener deleteListener;
    volatile AudioCacheListener.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the existing item or inserts a new one; because the insert uses putIfAbsent followed
     * by a second get, two threads racing on a new uri both end up with whichever item was stored.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item==null) {
            items.putIfAbsent(uri, new CacheItem());
            item = items.get(uri);
        }
        return item;
    }

    public final boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public final boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item!=null && item.cached;
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        // Copied into a local first, since another thread may clear the field between the null
        // check and the call; the listener runs on the calling thread.
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener!=null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public final void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public final void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * Keeps the old path before overwriting it, so deleteReplaced can remove the file the item no
     * longer points to; for example, going from a/x to a/y deletes a/x if it exists.
     */
    public final void setPath(String uri, String path) {
        CacheItem item = item(uri);
        String old = item.path;
        item.path = path;
        deleteReplaced(uri, old, path);
    }

    /**
     * An unknown uri gives an empty string, which is the same value a fresh CacheItem holds.
     */
    public final String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item!=null ? item.path : "";
    }

    /**
     * For an unknown uri this returns a new detached CacheItem, so changes made to it never reach
     * the map.
     */
    public final CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item!=null ? item : CacheItem.empty();
    }

    public final String getCacheFolder() {
        return new File(AudioCacheApplication.context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Each call yields a new random name under the audio folder, so repeated calls for one uri
     * give distinct paths; the folder itself is not created here.
     */
    public final String createPath(String uri) {
        return new File(getCacheFolder(), UUID.randomUUID().toString()).getAbsolutePath();
    }

    /**
     * The other map's entries win.
     */
    public final void merge(AudioCacheMap other) {
        // Each incoming CacheItem object is stored as is, not copied, so both maps then share it;
        // when an entry is replaced, its old file is deleted if the paths differ.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem old = items.put(entry.getKey(), entry.getValue());
            if (old!=null) {
                deleteReplaced(entry.getKey(), old.path, entry.getValue().path);
            }
        }
    }

    /**
     * Deletes only when both paths are non-empty, they differ, and the old file exists; an empty
     * new path therefore keeps the old file, and both paths must be non-null.
     */
    private void deleteReplaced(final String uri, final String oldPath, String newPath) {
        if (oldPath.length()>0 && newPath.length()>0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                    // The uri is what goes in as DeleteListener's fileName argument; this callback
                    // runs on the main thread once the background delete is done.
                    DeleteListener listener = deleteListener;
                    if (listener!=null) {
                        listener.onDeleted(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Stores each item under its uri, with the status written by enum name; since
     * ConcurrentHashMap iteration is weakly consistent, entries added during the loop may or may
     * not be included.
     */
    final void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("cached", item.cached)
                    .put("path", item.path)
                    .put("progress", item.progress));
        }
        // AtomicFile writes to a new file and only replaces the target on finishWrite, while
        // failWrite throws the partial file away.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reverses write. Every key must hold an object with all four fields, or a JSONException is
     * thrown. An unknown status name makes valueOf throw IllegalArgumentException, and a missing
     * file surfaces as FileNotFoundException from readFully.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
        // Built without a delete listener; each entry comes from item() with defaults, and its
        // fields are then overwritten from the JSON.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject object = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            item.path = object.getString("path");
            item.progress = object.getInt("progress");
        }
        return map;
    }
}
