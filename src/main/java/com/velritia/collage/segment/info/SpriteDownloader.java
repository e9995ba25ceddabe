/*
 * Downloads a sprite archive from Firebase Storage, installs it and registers it with
 * SpriteInfoManager, then reports the outcome through DownloadCallback. Each download races a
 * countdown timer against the storage task. The shared timer[0] slot holds the timer's Disposable
 * while the download is pending, and the first handler to finish disposes it and clears the slot.
 * A successful download that arrives after the slot is cleared is dropped, so a late archive is
 * not installed once the timer has ended.
 */
package com.velritia.collage.segment.info;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SpriteDownloader {

    /**
     * onLoaded receives the SpriteInfo returned by installation, which can differ from the
     * requested one, while onFailed always receives the original request.
     */
    public interface DownloadCallback {
        void onLoaded(SpriteInfo si);
        void onFailed(SpriteInfo si);
    }

    private static volatile SpriteDownloader downloader;
    /**
     * Lazily creates the shared instance with double-checked locking. The volatile field makes the
     * fully built object visible to threads that skip the lock.
     */
    public static SpriteDownloader getInstance() {
        if(downloader==null) {
            synchronized(SpriteDownloader.class) {
                if(downloader==null) {
                    downloader = new SpriteDownloader();
                }
            }
        }
        return downloader;
    }

    private ExecutorService executor = Executors.newCachedThreadPool();

    public void download(SpriteInfo sprite, DownloadCallback callback) {
        // Without a sprite or a storage path nothing is started and the callback is not called at
        // all.
        if(sprite==null || TextUtils.isEmpty(sprite.zipUrl)) {
            return;
        }

        // 30秒超时计时器，结束时视为下载失败
        final Disposable[] timer = new Disposable[1];
        // intervalRange emits 1 to 30 with no initial delay and one-second spacing, so the last
        // tick comes 29 seconds after subscription and onComplete follows it; the ticks are only
        // logged. Observing on the main thread puts these handlers on the same thread as the Task
        // listeners below, which default to the main thread, so timer[0] is read and cleared
        // without locking.
        Observable.intervalRange(1, 30, 0, 1, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onError(Throwable e) {
                DebugLog2.logMessage("timer onError e = " + e.toString());
                if(null != timer[0]) {
                    timer[0].dispose();
                    timer[0] = null;
                }
                if(null != callback) {
                    callback.onFailed(sprite);
                }
            }
            @Override
            public void onSubscribe(Disposable d) {
                // Storing the Disposable arms the pending flag that onSuccess checks. It is set
                // during subscribe, before the storage request below is started.
                timer[0] = d;
            }

            @Override
            public void onNext(Long aLong) {
                DebugLog2.logMessage("timer onNext long = " + aLong);
            }
            @Override
            public void onComplete() {
                DebugLog2.logMessage("timer onComplete");
                if(null != timer[0]) {
                    timer[0].dispose();
                    timer[0] = null;
                }
                if(null != callback) {
                    callback.onFailed(sprite);
                }
            }
        });

        // getBytes caps the download at 5 * 1024 * 1024 = 5,242,880 bytes. A larger object makes
        // the task fail and routes it to the failure listener.
        Task<byte[]> task = RemoteConfigManager.getInstance().getStorage().getReference().child(sprite.zipUrl).getBytes(5 * 1024 * 1024);

        task.addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // A null slot means the timer already ended and reported failure, so the bytes are
                // discarded.
                if(null == timer[0]) {
                    return;
                }
                try  {
                    // A null result from installation counts as a failure. Only a non-null
                    // SpriteInfo is added to the manager and reported as loaded.
                    SpriteInfo si = SpriteFiles.installSprite(bytes, sprite);
                    if(null != si) {
                        SpriteInfoManager.getInstance().addSprite(si);
                        if(null != callback) {
                            callback.onLoaded(si);
                        }
                    } else {
                        if(null != callback) {
                            callback.onFailed(sprite);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if(null != callback) {
                        callback.onFailed(sprite);
                    }
                } finally {
                    // Runs on every path, including exceptions, so the timer cannot later report a
                    // failure for a download that has already been reported.
                    if(null != timer[0]) {
                        timer[0].dispose();
                        timer[0] = null;
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if(null != timer[0]) {
                    timer[0].dispose();
                    timer[0] = null;
                }
                if(null != callback) {
                    callback.onFailed(sprite);
                }
            }
        });
    }
}
