/*
 * Keeps one cache file's entries in an access-ordered LinkedHashMap that enforces its size cap on
 * every insert, and moves the map to and from a tab-separated UTF-8 text file. Reads and setters
 * synchronize on the map. For an unknown uri, setters first insert a blank CacheItem, so any
 * setter can evict the least recently used entry. Status changes go to statusListener outside the
 * lock, and the files of evicted entries are deleted through FileDeleteTask, which reports to
 * deleteCallback.
 */
package com.calvidor.worshipsong;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: uri to CacheItem, least recently used first out. The file of
 * a dropped entry is deleted and the result goes to deleteCallback. The map is stored as plain
 * text, one entry a line: uri, status, saved, progress and path, separated by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * Capacity 0 and no callback; getDirectory and generatePath read no entry state, so this
     * instance serves callers that only need the download folder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    /**
     * Kept in access order: get and put move an entry to the end, so iteration runs from the least
     * to the most recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        // Passing true selects access order; with insertion order, eviction would drop the oldest
        // insert rather than the least recently used entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // LinkedHashMap calls this after each put. With capacity 2, putting a third uri
                // gives size 3, so the eldest entry is removed and its file is deleted.
                boolean full = size() > capacity;
                if (full)
                {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return full;
            }
        };
    }

    private void deleteFile(final String uri, final String path)
    {
        // Empty paths and files already gone are skipped, so no delete task starts for an entry
        // that never got a file.
        if ((path.length() > 0) && new File(path).exists())
        {
            new FileDeleteTask(new FileDeleteTask.Callback()
            {
                public final void onResult(boolean success)
                {
                    // The volatile field is read once into a local, so a callback cleared between
                    // the check and the call cannot cause a null dereference.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                    {
                        callback.onDeleteResult(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Unlike getItem, this inserts a blank entry for an unknown uri, and that insert can evict the
     * eldest entry; callers already hold the lock.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * Returns the stored CacheItem itself, so later setters show through it; the get also marks
     * the entry as recently used. An unknown uri gets CacheItem.empty(), and nothing is inserted.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Saved and done: downloaded, or back at rest.
     */
    public synchronized boolean isReady(String uri)
    {
        CacheItem item = getItem(uri);
        return item.saved && ((item.status == CacheItem.Status.DOWNLOADED) || (item.status == CacheItem.Status.READY));
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    public synchronized String getPath(String uri)
    {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    public synchronized void setSaved(String uri, boolean saved)
    {
        item(uri).saved = saved;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        boolean changed;
        // Only the compare-and-set is locked. The listener is called after the lock is released,
        // so setting the same status twice notifies only once.
        synchronized (this)
        {
            CacheItem item = item(uri);
            changed = (item.status != status);
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null))
        {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int value)
    {
        item(uri).progress = value;
    }

    public void setProgress(String uri, int value, CacheItem.Status status)
    {
        // Progress and status each take the lock separately, so another thread can see the new
        // progress together with the old status.
        setProgress(uri, value);
        setStatus(uri, status);
    }

    /**
     * The folder downloads go to, in the device's shared music storage.
     */
    public String getDirectory()
    {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "worshipsong").getAbsolutePath();
    }

    /**
     * A path in the download folder named after the uri's last segment.
     */
    public String generatePath(String uri)
    {
        // A uri whose path ends in songs/a.mp3 gives the name a.mp3 inside the download folder; a
        // uri with no path segment falls back to its hash code as the name.
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), (name != null) ? name : String.valueOf(uri.hashCode())).getAbsolutePath();
    }

    public String getName(String uri)
    {
        return new File(getPath(uri)).getName();
    }

    /**
     * Takes in the entries of other; where both hold a uri, other's entry wins.
     */
    public void merge(AudioCacheMap other)
    {
        // Other's entries are copied under other's lock and then put under this map's lock, so the
        // two locks are never held together.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other)
        {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                // The CacheItem objects are shared with other, not copied; the puts follow other's
                // access order and can evict entries here, deleting their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void write(File file) throws IOException
    {
        // Synchronized so that no setter changes the map during the write; the file is
        // overwritten, and try-with-resources closes the writer even on failure.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            // Entries are written least recently used first, and read puts them back in file
            // order, so a write followed by a read keeps the eviction order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.saved + "\t" + item.progress + "\t" + item.path + "\n");
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException on a line that is
     * not an entry.
     */
    public static AudioCacheMap read(File file, int capacity) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // The -1 limit keeps trailing empty fields, so a line ending in an empty path
                // still splits into five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                {
                    throw new IOException("Not a cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                try
                {
                    // valueOf rejects an unknown status name, and parseInt throws
                    // NumberFormatException, a subclass of IllegalArgumentException, so both
                    // failures become IOException.
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[3]);
                }
                catch (IllegalArgumentException e)
                {
                    throw new IOException("Not a cache entry: " + line, e);
                }
                // parseBoolean never fails: any text other than true, in any letter case, reads as
                // false.
                item.saved = Boolean.parseBoolean(fields[2]);
                item.path = fields[4];
                // Each put goes through removeEldestEntry, so a file with more lines than capacity
                // keeps only the last lines read.
                map.items.put(fields[0], item);
            }
        }
        return map;
    }
}
