/*
 * Watches the 30-second timer that FileDownloadEmitter starts for each image and fails that
 * image's stream when the timer completes, unless the download already settled. It shares two
 * things with the download callbacks. One is the one-slot Disposable array that holds the timer
 * handle. The other is the emitter's pending flag, guarded by the emitter's monitor.
 */
package com.velritia.collage.download;

import com.velritia.collage.util.DebugLog2;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

class DownloadTimeoutObserver implements Observer<Long> {
    final Disposable[] timerDispose;
    final ObservableEmitter emitter;
    final FileDownloadEmitter fileEmitter;
    DownloadTimeoutObserver(final FileDownloadEmitter manager, final Disposable[] timerDispose, final ObservableEmitter emitter) {
        this.fileEmitter = manager;
        this.timerDispose = timerDispose;
        this.emitter = emitter;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // The handle is stored so whichever path finishes first can cancel this timer.
        timerDispose[0] = d;
        fileEmitter.pending = true;
    }

    @Override
    public void onNext(Long aLong) {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {
        DebugLog2.logMessage("onComplete emitter onError = " + fileEmitter.path);
        boolean report;
        // Pending is read and cleared together under the emitter's lock. A timeout is then
        // reported only if no download callback has cleared the flag first.
        synchronized (fileEmitter) {
            report = fileEmitter.pending;
            fileEmitter.pending = false;
        }
        if (report) {
            emitter.tryOnError(new Error("download time out"));
        }
        if (timerDispose[0] != null) {
            timerDispose[0].dispose();
            timerDispose[0] = null;
        }
    }
}
