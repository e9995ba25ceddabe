/*
 * A FileCache whose files live under the app's private resCache directory instead of its cache
 * directory. getPath exposes the chosen directory.
 */
package com.velritia.collage.util.cache;

import android.content.Context;

import java.io.File;

/**
 * ResourceCache热点资源缓存 <br>
 * 存放在应用私有目录resCache下，而不是缓存目录
 */
public class ResourceCache extends FileCache {

    public ResourceCache(Context context, String cacheTag) {
        super(context, cacheTag);
    }

    @Override
    protected String createCacheDir(Context context, String cacheTag) {
        String path = context.getApplicationContext()
                .getDir("resCache", Context.MODE_PRIVATE).getAbsolutePath()
                + "/" + cacheTag;
        File dir = new File(path);
        dir.mkdirs();
        return path;
    }

    public String getPath() {
        return path;
    }
}
