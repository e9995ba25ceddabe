/*
 * Downloads a pattern group's zip from Firebase Storage, turns it into a usable group through
 * PatternGroupParser and registers the result with BackgroundGridsManager. While the download
 * runs, an RxJava timer gives the listener estimated progress. The real result sets progress to 1
 * and reports success or failure. The timer's disposable sits in a one-element array shared by the
 * timer observer and the download callbacks, and whichever path ends the work disposes it.
 */
package com.velritia.collage.artstyle;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PatternDownloader {
    private ExecutorService executor;
    private static volatile PatternDownloader instance;

    public PatternDownloader() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Double-checked locking: the volatile field lets the first, unsynchronized check see only a
     * fully constructed instance.
     */
    public static PatternDownloader getInstance() {
        if ( instance == null ) {
            synchronized ( PatternDownloader.class ) {
                if ( instance == null ) {
                    instance = new PatternDownloader();
                }
            }
        }

        return instance;
    }

    /**
     * onProgress receives a fraction between 0 and 1. onFailure3 receives the argument that was
     * passed to downloadGroup, which may be null.
     */
    public interface PatternDownloadListener {
        void onSuccess3(PatternGroupInfo info);
        void onFailure3(PatternGroupInfo info);
        void onProgress(float i);
    }

    public void downloadGroup(PatternGroupInfo info, PatternDownloadListener listener) {
        if ( info != null
                && !TextUtils.isEmpty(info.getZipUrl())
        ) {

            // A one-element array lets the anonymous observer and the task listeners share and
            // clear the same disposable, since captured locals must be effectively final.
            final io.reactivex.disposables.Disposable[] timerDisposable = new io.reactivex.disposables.Disposable[1];
            // Emits 1..5 at 0, 1, 2, 3 and 4 seconds, so progress reads 1/6, 2/6 … 5/6 (about
            // 0.83) and never reaches 1 on its own. A download that takes longer than about four
            // seconds leaves progress at 5/6 until the result arrives.
            Observable.intervalRange(1l, 5l, 0, 1, TimeUnit.SECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) {
                            timerDisposable[0] = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            DebugLog2.logMessage("timer onNext long = " + aLong);
                            if ( listener != null ) {
                                listener.onProgress(aLong / 6.0f);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog2.logMessage("timer onError e = " + e.toString());
                            if ( timerDisposable[0] != null ) {
                                timerDisposable[0].dispose();
                                timerDisposable[0] = null;
                            }
                        }

                        @Override
                        public void onComplete() {
                            DebugLog2.logMessage("timer onComplete");
                            if ( timerDisposable[0] != null ) {
                                timerDisposable[0].dispose();
                                timerDisposable[0] = null;
                            }
                        }
                    });

            // Reads the object at the zip path into memory with a 5 MiB cap (5 × 1024 × 1024 =
            // 5,242,880 bytes); the task fails if the object is larger.
            RemoteConfigManager.getInstance().getStorage()
                    .getReference()
                    .child(info.getZipUrl())
                    .getBytes(5l * 1024l * 1024l)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            try {
                                // A null return is reported as failure. A non-null group is added
                                // to the manager before the listener hears of it, so success
                                // handlers can already find it there.
                                PatternGroupInfo groupInfo = PatternGroupParser.prepareGroup(bytes, info);
                                if ( groupInfo != null ) {
                                    BackgroundGridsManager.getInstance().addGroup(groupInfo);
                                    if ( listener != null ) {
                                        listener.onProgress(1f);
                                        listener.onSuccess3(groupInfo);
                                    }
                                } else {
                                    if ( listener != null ) {
                                        listener.onFailure3(info);
                                    }
                                }
                            } catch ( Exception e ) {
                                // Errors from parsing or registering are logged and sent to
                                // Crashlytics, then reported as failure instead of being
                                // propagated.
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);

                                if ( listener != null ) {
                                    listener.onFailure3(info);
                                }
                            }
                            // Stops the timer so that no estimated progress arrives after the
                            // final result.
                            if ( timerDisposable[0] != null ) {
                                timerDisposable[0].dispose();
                                timerDisposable[0] = null;
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);

                            if ( listener != null ) {
                                listener.onFailure3(info);
                            }
                            if ( timerDisposable[0] != null ) {
                                timerDisposable[0].dispose();
                                timerDisposable[0] = null;
                            }
                        }
                    });
        } else {
            // A null group or an empty zip URL fails at once, before any timer or download starts.
            if ( listener != null ) {
                listener.onFailure3(info);
            }
        }
    }
}
