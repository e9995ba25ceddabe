package com.velritia.collage.download;

import com.velritia.collage.util.DebugLog2;

import d.a.d0;
import d.a.i0;
import d.a.u0.c_2;

/**
 * Turns the end of the 30-second timer into a timeout error, unless a failure was already
 * reported.
 */
class DownloadTimeoutObserver implements i0<Long> {
    final c_2[] timerDispose;
    final d0 emitter;
    final FileDownloadEmitter fileEmitter;
    DownloadTimeoutObserver(final FileDownloadEmitter manager, final c_2[] timerDispose, final d0 emitter) {
        this.fileEmitter = manager;
        this.timerDispose = timerDispose;
        this.emitter = emitter;
    }

    @Override
    public void b(c_2 d) {
        // Keeps the handle so the download callbacks can cancel the timer, and marks the download
        // as pending.
        timerDispose[0] = d;
        fileEmitter.pending = true;
    }

    @Override
    public void f(Long aLong) {

    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void onComplete() {
        DebugLog2.logMessage("onComplete emitter onError = " + fileEmitter.path);
        // Reports only if no error has been sent yet. Clearing pending stops a later failure from
        // sending a second one.
        if (fileEmitter.pending) {
            emitter.a(new Error("download time out"));
            fileEmitter.pending = false;
        }
        if (timerDispose[0] != null) {
            timerDispose[0].u();
            timerDispose[0] = null;
        }
    }
}
