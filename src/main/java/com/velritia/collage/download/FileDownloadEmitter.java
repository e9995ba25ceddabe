/*
 * Provides the work behind one image's stream, which emits the sticker's resource id once the
 * image is saved locally. If StickerManager already holds the sticker, it emits right away.
 * Otherwise it starts a timeout timer and fetches the bytes from Firebase Storage. The success,
 * failure and timeout paths share the pending flag under this object's monitor. They also share a
 * one-slot Disposable array, which the finishing path uses to cancel the timer.
 */
package com.velritia.collage.download;

import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

class FileDownloadEmitter implements ObservableOnSubscribe<Integer>{
    final StickerDownloadManager manager;
    final int resId;
    final String path;
    final String name;
    /**
     * Whichever path settles the download clears this flag. The timeout and failure paths report
     * an error only while it is still true.
     */
    volatile boolean pending;

    FileDownloadEmitter(StickerDownloadManager manager1, final int rid, final String src, final String filename) {
        manager = manager1;
        resId = rid;
        path = src;
        name = filename;
        pending = true;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
        if (StickerManager.getInstance().containsSticker(resId)) {
            // already downloaded, no need to download again
            emitter.onNext(resId);
            emitter.onComplete();
        } else {
            // for download timeout
            final Disposable[] timerDispose = new Disposable[1];
            // report a timeout after 30 seconds
            Observable.timer(30, TimeUnit.SECONDS)
                    .subscribe(new DownloadTimeoutObserver(this, timerDispose, emitter));

            RemoteConfigManager.getInstance().getStorage()
                    .getReference()
                    .child(path)
                    .getBytes(1024 * 1024 * 5) // bytes
                    .addOnSuccessListener(bytes -> {
                        DebugLog2.logMessage("dev--- firebase download file onSuccess src = " + path);
                        synchronized (this) {
                            pending = false;
                        }
                        // The result of saveImage decides between emitting the id and failing with
                        // "download failed".
                        if (StickerParser.saveImage(bytes, resId, name)) {

                            emitter.onNext(resId);
                            emitter.onComplete();

                        } else {
                            emitter.tryOnError(new Error("download failed"));
                        }
                        if (timerDispose[0] != null) {
                            timerDispose[0].dispose();
                            timerDispose[0] = null;
                        }
                    })
                    .addOnFailureListener(e -> onDownloadFailure(resId, emitter, timerDispose, e));
        }
    }

    /**
     * Fails the stream only if the timeout has not already done so, then cancels the timer whether
     * or not it reported.
     */
    private void onDownloadFailure(int resId, ObservableEmitter emitter, Disposable[] timerDispose, Exception e) {
        DebugLog2.logMessage("dev--- firebase download file onFailure id = " + resId);
        boolean report;
        synchronized (this) {
            report = pending;
            pending = false;
        }
        if (report) {
            emitter.tryOnError(new Error("download failed"));
        }
        if (timerDispose[0] != null) {
            timerDispose[0].dispose();
            timerDispose[0] = null;
        }
    }
}
