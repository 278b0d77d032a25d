/*
 * Keeps per-uri download state in an insertion-ordered LinkedHashMap and saves it with write and
 * read in a DataOutput format. Every setter creates the item on demand through obtain and calls
 * statusListener only when a value really changes, so listeners get one call per real change.
 * Paths are rebuilt each time from the external storage folder and the stored file name. The size
 * limit is kept by removeEldestEntry, which deletes the dropped item's file and its temp file.
 */
package com.mivorio.dev546104.app960961;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev546104.app960961.CacheItem.CacheState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache index file, by uri. It holds at most maxSize items: adding one more
 * drops the oldest and deletes its file. The methods are synchronized because the loader, saver
 * and updater use a map on their worker threads while the service changes it on the main thread.
 */
public class AudioCacheMap {
    // Stands for "no cache"; the service never keeps it as its current cache.
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called once for each file that eviction tried to delete; delete is the result of File.delete
     * for that path.
     */
    public interface ItemDeleteCallback {
        void onItemDeleted(String uri, String path, boolean delete);
    }

    /**
     * Given each uri whose item changed, with its new state; when null, changes are not reported.
     */
    StatusListener statusListener;
    ItemDeleteCallback deleteCallback;
    private final int maxSize;
    /**
     * Uses insertion order, not access order: a get does not refresh an item, and a new value for
     * an existing uri does not move it. The eldest item is therefore the one added first.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with maxSize 3, adding a fourth uri makes size 4, which is more than 3, so
            // the first uri is removed and its files are deleted. With maxSize 0, as in EMPTY,
            // every added item is dropped at once.
            if (size() > maxSize) {
                deleteFiles(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    AudioCacheMap(int maxSize, ItemDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Deletes the file of a dropped item, or its partial download, and reports each try.
     */
    private void deleteFiles(String uri, CacheItem item) {
        // An empty fileName means no path was ever set, so there is nothing on disk to look for.
        if (item.fileName.length() > 0) {
            final File file = new File(getDirectory(), item.fileName);
            // Both the finished file and DownloadHelper's temp file are checked, because an item
            // can be dropped while it is still downloading.
            for (File dropped : new File[] {file, DownloadHelper.getTempFile(file)}) {
                if (dropped.exists()) {
                    final boolean delete = dropped.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onItemDeleted(uri, dropped.getPath(), delete);
                    }
                }
            }
        }
    }

    /**
     * The item under uri, added in state NONE if there is none.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // A new item keeps CacheItem's defaults; the caller then sets the field it came for.
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        if (statusListener != null) {
            // The state is read after the change, so the listener sees the new value. The
            // synchronized setters call this while holding the map's lock, so a listener runs
            // inside that lock.
            statusListener.onStatusChanged(uri, items.get(uri).state);
        }
    }

    /**
     * The cache folder on the external storage; {@link NetworkPolicy} tells whether it can be used.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Mivorio/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for the file at uri. The name starts with the uri's hash, so
     * files of the same name from different addresses don't meet.
     */
    String makePath(String uri) {
        // Integer.toHexString prints a negative hash as eight hex digits with no sign, so the
        // prefix is always made of hex digits only.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * Path in the cache folder of the file kept for uri. A key that is no item's uri is taken as
     * the name of a file in that folder: the screens pass an item's fileName.
     */
    synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        final String name = item != null ? item.fileName : key;
        // An empty name, from an item with no file or from an empty key, gives an empty string,
        // not the folder path.
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Only the name is kept: the folder is the cache folder, wherever the storage is mounted.
     */
    synchronized void setPath(String uri, String path) {
        final String name = new File(path).getName();
        final CacheItem item = items.get(uri);
        if (item == null || !name.equals(item.fileName)) {
            obtain(uri).fileName = name;
            changed(uri);
        }
    }

    /**
     * Path of the file that {@link DownloadHelper} writes while it downloads uri.
     */
    synchronized String getTempPath(String uri) {
        final String path = getPath(uri);
        // An empty path gives an empty temp path, not the temp file of the cache folder.
        return path.length() > 0 ? DownloadHelper.getTempFile(new File(path)).getPath() : "";
    }

    synchronized CacheState getState(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    synchronized void setState(String uri, CacheState state) {
        final CacheItem item = items.get(uri);
        // The same pattern holds in every setter: an absent uri or a different value creates or
        // updates the item and notifies; an equal value does nothing. Setting NONE on an absent
        // uri still adds an item.
        if (item == null || item.state != state) {
            obtain(uri).state = state;
            changed(uri);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        final CacheItem item = items.get(uri);
        if (item == null || item.progress != progress) {
            obtain(uri).progress = progress;
            changed(uri);
        }
    }

    synchronized void setProgressAndState(String uri, int progress, CacheState state) {
        final CacheItem item = items.get(uri);
        // Sends one notification for both fields, where setProgress followed by setState would
        // send two.
        if (item == null || item.progress != progress || item.state != state) {
            final CacheItem changedItem = obtain(uri);
            changedItem.progress = progress;
            changedItem.state = state;
            changed(uri);
        }
    }

    synchronized void setDownloaded(String uri, boolean flag) {
        final CacheItem item = items.get(uri);
        if (item == null || item.cached != flag) {
            obtain(uri).cached = flag;
            changed(uri);
        }
    }

    synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // Never returns null: an unknown uri gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes in the items of another map; where both hold a uri, the other map's item wins.
     */
    void merge(AudioCacheMap other) {
        final Map<String, CacheItem> merged;
        // Copies the other map's items under its lock, then adds them under this map's lock. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so each new uri can drop this map's eldest item and delete
            // its files. A uri already present keeps its position but takes the other map's
            // CacheItem object, which both maps then share.
            items.putAll(merged);
        }
    }

    /**
     * The index format: the item count, then per item its uri, file name, state, flag and progress.
     */
    synchronized void write(DataOutput out) throws IOException {
        // The count comes first so read knows how many records follow. A string over 65535 encoded
        // bytes makes writeUTF throw UTFDataFormatException.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // The state is stored by its enum name, so renaming a CacheState constant makes older
            // index files fail in valueOf.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInput in) throws IOException {
        // Records are added to whatever the map already holds, through obtain. A count of zero or
        // less reads nothing. A uri repeated in the file keeps its first position and gets the
        // last record's values.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = obtain(in.readUTF());
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is not a CacheState.
            item.state = CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.progress = in.readInt();
        }
    }
}
