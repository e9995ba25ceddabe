/*
 * Loads Drawables from URLs with an in-memory cache of soft references keyed by URL. load returns
 * a cached Drawable at once when it is still reachable. Otherwise it starts a download on a
 * five-thread pool and hands the result to the callback through a Handler bound to the
 * constructing thread's Looper. A download stores its result in the cache before the callback
 * runs, so later load calls for that URL can return it directly.
 */
package com.velritia.collage.util.net;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从网络上下载资源并且使用cache进行缓存
 */
public class DrawableLoader {
    /**
     * 接受下载消息的接口
     */
    public static interface DrawableCallback {
        public void onError(Exception ex);

        public void onSuccess(Drawable d);
    }

    /**
     * A synchronized map, because pool threads write to it while load reads it on the caller's
     * thread.
     */
    public Map<String, SoftReference<Drawable>> drawableCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private final Handler handler = new Handler();

    /**
     * Returns non-null only on a cache hit, and in that case the callback is never called; a null
     * return means the callback will get the result later.
     */
    public Drawable load(final String url, final DrawableCallback callback) {
        // 从缓冲中获取资源
        if (drawableCache.containsKey(url)) {
            SoftReference<Drawable> srd = drawableCache.get(url);
            // The collector can clear a soft reference, so a cleared entry falls through to a
            // fresh download.
            if (srd.get() != null) {
                return srd.get();
            }
        }

        // 缓冲中找不到，则从网络中下载
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Drawable d = downloadDrawable(url);
                    // 做一个缓存
                    SoftReference<Drawable> srd = new SoftReference<Drawable>(
                            d);
                    drawableCache.put(url, srd);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(d);
                        }
                    });
                } catch (Exception ex) {
                    Exception error = new RuntimeException(ex);
                    final Exception finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(finalError);
                        }
                    });
                }
            }
        });

        return null;
    }

    /**
     * 下载图片的方法，默认调用Drawable.createFromStream
     */
    protected Drawable downloadDrawable(String drawableId) {
        InputStream is = null;
        try {
            is = new URL(drawableId).openStream();
            return Drawable.createFromStream(
                    is, "image.png");
        } catch (Exception ex) {
            // load wraps this exception once more, so the original cause reaches onError two
            // levels down.
            throw new RuntimeException(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
