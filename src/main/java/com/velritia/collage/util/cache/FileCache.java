/*
 * Stores each cache entry as one file, named by its key, in a per-name directory; the caller's
 * Serializer turns objects into bytes and back. The directory is chosen once, in the constructor,
 * through the overridable createCacheDir. get, put and remove are synchronized on the instance, so
 * operations on one cache do not interleave. IOException failures are reported to Crashlytics and
 * end in a null result or a no-op.
 */
package com.velritia.collage.util.cache;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件缓冲技术
 */
public class FileCache extends Cache {
    protected String path;

    public FileCache(Context context, String name) {
        // createCacheDir runs from this constructor, so a subclass override executes before the
        // subclass's own fields are initialised.
        this.path = createCacheDir(context, name);
    }

    @Override
    public synchronized Object get(String key,
                                   com.velritia.collage.util.cache.serializer.Serializer serializer) {
        // The key is used directly as a file name under path, so keys must be valid file names.
        File getFile = new File(path + "/" + key);
        BufferedInputStream in = null;
        try {
            // A missing file is a plain miss: it returns null without reporting anything.
            if (!getFile.exists()) {
                return null;
            }
            in = new BufferedInputStream(new FileInputStream(getFile));
            Object value = serializer.deserialize(in);
            return value;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            //在finally中处理流关闭
            if (in != null)              //判断流是否已打开
            {
                try {
                    in.close();
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // Reached only after a caught I/O failure, since a successful read returns inside the try.
        return null;
    }

    @Override
    public synchronized void put(String key, Object value,
                                 com.velritia.collage.util.cache.serializer.Serializer serializer) {
        File getFile = new File(path + "/" + key);
        BufferedOutputStream out = null;
        try {
            // createNewFile does nothing when the file already exists, and the FileOutputStream
            // then truncates it, so put overwrites the previous value.
            getFile.createNewFile();
            out = new BufferedOutputStream(new FileOutputStream(getFile));
            serializer.serialize(out, value);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Closing the BufferedOutputStream flushes its buffer, so the last serialized bytes
            // reach the file only here.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public synchronized void remove(String key) {
        File getFile = new File(path + "/" + key);
        if (getFile.exists()) {
            // The result of delete is not checked, so remove gives no sign of whether the file
            // went away.
            getFile.delete();
        }
    }

    /**
     * Builds <cacheDir>/opens/<name> and creates it along with any missing parents; for example,
     * name "thumbs" gives <cacheDir>/opens/thumbs.
     */
    protected String createCacheDir(Context context, String cacheName) {
        String path = context.getApplicationContext().getCacheDir()
                .getAbsolutePath()
                + "/opens/" + cacheName;
        new File(path).mkdirs();
        return path;
    }

}
