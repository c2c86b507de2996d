package com.obvelor.mangaz.control.activity.core.loader;

import android.content.Context;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * Stores downloaded images on disk, keyed by the MD5 of the image link.
 */
public class ImageDiskCache {
    private final String cacheDirName = "image_disk_cache";
    private final int appVersion = 1;
    private final int valueCount = 1;
    /**
     * 75 MiB, which is 78,643,200 bytes.
     */
    private final long maxSize = 75L * 1024L * 1024L;
    private DiskLruCache diskLruCache;
    private Context context;

    public ImageDiskCache(Context context) {
        this.context = context;
        try {
            // Lives under the external cache directory. If opening fails, diskLruCache stays null.
            diskLruCache = DiskLruCache.open(
                    new File(context.getExternalCacheDir(), cacheDirName),
                    appVersion,
                    valueCount,
                    maxSize
            );
        } catch (IOException e) {
            e.printStackTrace();
            diskLruCache = null;
        }
    }

    public boolean contains(final String key) {
        boolean flag = false;
        try {
            // Keys are hashed here, so callers pass the raw link. A cache that failed to open
            // holds nothing.
            if (diskLruCache != null && diskLruCache.get(Md5Util.md5(key)) != null) {
                flag = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public boolean remove(final String key) {
        boolean flag = false;
        // Names beginning with "journal" are skipped so the cache's own bookkeeping files are
        // never targeted.
        if (!key.equals("journal") && !key.startsWith("journal.")) {
            if (diskLruCache != null) {
                try {
                    // Unlike the other methods, the key is not hashed. A file name such as
                    // "<md5>.0" is expected, and its extension is cut off.
                    flag = diskLruCache.remove(key.substring(0, key.lastIndexOf(".")));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("devlog", "diskLruCache: null");
            }
        }
        return flag;
    }

    public void put(String key, Response response) throws Exception {
        String cacheKey = Md5Util.md5(key);
        DiskLruCache.Editor editor = null;
        try {
            editor = diskLruCache.edit(cacheKey);
            // The sink is closed even when the read or the write fails.
            try (BufferedSink sink = Okio.buffer(Okio.sink(editor.newOutputStream(0)))) {
                sink.writeAll(response.body().source());
            }
            diskLruCache.flush();
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("devlog", "Unable to edit key");
            // Write failures surface with this message, which ChapterLoader maps to status 5.
            throw new Exception("No source or fetching interrupted");
        } finally {
            // The body is closed on every path, including failures.
            if (response.body() != null) {
                response.body().close();
            }
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }
    }

    public File getFile(final String key) {
        // The ".0" suffix matches the name that ChapterLoader.preload strips before eviction. The
        // folder is the one the constructor opens, so this works even when opening failed.
        String filename = Md5Util.md5(key) + ".0";
        return new File(new File(context.getExternalCacheDir(), cacheDirName), filename);
    }
}
