/*
 * Downloads the whole body of a URL into a byte array. downloadBytes does this on the calling
 * thread; loadBytesAsync does it on a five-thread pool and posts the outcome back through the
 * Handler. That Handler binds to the Looper of the thread that constructs the object, so callbacks
 * run on that thread, and construction needs a thread with a Looper.
 */
package com.velritia.collage.util.net;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载指定URL的内容(byte[])
 */
public class ByteDownloader {
    /**
     * 接受下载消息的接口
     */
    public static interface BytesCallback {
        public void onError(Exception ex);

        public void onSuccess(byte[] d);
    }

    public Map<String, String> cache = new HashMap<String, String>();
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private final Handler handler = new Handler();

    public byte[] loadBytesAsync(final String url,
                                 final BytesCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, including the RuntimeException thrown by downloadBytes, is
                    // wrapped in another RuntimeException before it reaches onError, so the
                    // original cause sits two levels down.
                    final byte[] bytes = downloadBytes(url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(bytes);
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
        // The result arrives only through the callback; the return value is always null.
        return null;
    }

    public byte[] downloadBytes(String url) {
        InputStream is = null;
        try {
            is = new URL(url).openStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1; for example, a 10000-byte body
            // takes reads of up to 4096, 4096 and 1808 bytes.
            byte[] buff = new byte[4096];
            int len = 0;
            while ((len = is.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            byte[] outbytes = bos.toByteArray();
            bos.close();
            is.close();
            return outbytes;
        } catch (Exception ex) {
            // Every failure, a malformed URL included, leaves as an unchecked RuntimeException
            // wrapping the cause.
            throw new RuntimeException(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
