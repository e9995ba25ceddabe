/*
 * Downloads a zipped drip or drip background from Firebase Storage, unpacks it through DripFiles
 * and registers it with DripManager, racing each download against an RxJava timer. Both load
 * methods follow the same path: start the timer, request at most 5 MB of bytes, then either
 * install and register the result or report failure. A one-slot Disposable array, shared by the
 * timer and the Storage listeners, marks whether the load is still pending. Whichever side
 * finishes first disposes the timer and sets the slot to null. The success listener drops late
 * results when it finds the slot empty.
 */
package com.velritia.collage.segment.info;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DripDownloader {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile DripDownloader instance;
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Lazily creates the single shared downloader. The second null check inside the lock stops two
     * threads that both saw null from each creating an instance.
     */
    public static DripDownloader getInstance() {

        if (instance == null) {

            synchronized (DripDownloader.class) {

                if (instance == null) {

                    instance = new DripDownloader();
                }
            }
        }

        return instance;
    }

    /**
     * Results for loadDripBg. onSuccess4 gets the instance returned by DripFiles.installBgDrip,
     * which is the argument updated with its installed path. onFailure4 gets the argument as
     * passed.
     */
    public interface DripBgCallback {

        void onSuccess4(DripBgInfo dripBgInfo);

        void onFailure4(DripBgInfo dripBgInfo);
    }

    /**
     * Starts an asynchronous load and returns at once; outcomes arrive only through the callback,
     * which may be null.
     */
    public void loadDripBg(final DripBgInfo dripBgInfo, final DripBgCallback callback) {

        // Neither callback method runs in this case, so a caller waiting on the callback gets no
        // signal.
        if (dripBgInfo == null || TextUtils.isEmpty(dripBgInfo.zipUrl)) {

            return;
        }

        // 30 second timeout: reports a failure unless the download finishes first
        final Disposable[] timerRef = new Disposable[1];
        // intervalRange emits 1 through 30, the first at once and then one per second, so the 30th
        // value and onComplete arrive about 29 seconds after subscribing. onSubscribe runs during
        // subscribe, so the slot is filled before the download below starts.
        Observable.intervalRange(1, 30, 0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

                timerRef[0] = d;
            }

            @Override
            public void onNext(Long aLong) {

                DebugLog2.logMessage("timer onNext long = " + aLong);
            }

            @Override
            public void onError(Throwable e) {

                // Clearing the slot tells the success listener that this load has already been
                // reported as failed.
                DebugLog2.logMessage("timer onError e = " + e.toString());

                if (timerRef[0] != null) {

                    timerRef[0].dispose();
                    timerRef[0] = null;
                }

                if (callback != null) {

                    callback.onFailure4(dripBgInfo);
                }
            }

            @Override
            public void onComplete() {

                // Reaching completion means no Storage listener disposed the timer in time, so the
                // load counts as failed.
                DebugLog2.logMessage("timer onComplete");

                if (timerRef[0] != null) {

                    timerRef[0].dispose();
                    timerRef[0] = null;
                }

                if (callback != null) {

                    callback.onFailure4(dripBgInfo);
                }
            }
        });

        // zipUrl is resolved as a child path of the storage root, not as a full URL.
        FirebaseStorage storage = RemoteConfigManager.getInstance().getStorage();
        StorageReference storageRef = storage.getReference();
        StorageReference resRef = storageRef.child(dripBgInfo.zipUrl);
        // getBytes fails through the failure listener when the object is larger than 5 * 1024 *
        // 1024 = 5,242,880 bytes. Task listeners added without an executor run on the main thread,
        // the same thread the timer observes on, so they and the timer callbacks do not run at the
        // same time.
        resRef.getBytes(5 * 1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {

            @Override
            public void onSuccess(byte[] bytes) {

                try {

                    // The timer has already reported this load as failed.
                    if (timerRef[0] == null) {

                        return;
                    }

                    // Unpacks into the background store as "drip_bg_<resId>". A null result means
                    // the bytes could not be written or unzipped.
                    DripBgInfo installBgInfo = DripFiles.installBgDrip(bytes, dripBgInfo);
                    if (installBgInfo != null) {

                        // Registered before the callback, so a callback that looks the entry up in
                        // DripManager finds it. DripManager ignores a resId it already holds.
                        DripManager.getInstance().addBgDrip(installBgInfo);
                        if (callback != null) {

                            callback.onSuccess4(installBgInfo);
                        }

                    } else {

                        if (callback != null) {

                            callback.onFailure4(dripBgInfo);
                        }
                    }

                } catch (Exception e) {

                    // Any exception from installing or registering is sent to Crashlytics and
                    // reported as a failure.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (callback != null) {

                        callback.onFailure4(dripBgInfo);
                    }

                } finally {

                    // Runs on every path after the pending check, so the timer can no longer
                    // report a failure for a load that has already been answered.
                    if (timerRef[0] != null) {

                        timerRef[0].dispose();
                        timerRef[0] = null;
                    }
                }
            }

        }).addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception e) {

                // Download errors, including an object over the size limit, are recorded in
                // Crashlytics before the timer is stopped.
                FirebaseCrashlytics.getInstance().recordException(e);
                if (timerRef[0] != null) {

                    timerRef[0].dispose();
                    timerRef[0] = null;
                }

                if (callback != null) {

                    callback.onFailure4(dripBgInfo);
                }
            }
        });
    }

    /**
     * Results for loadDrip. The contract matches DripBgCallback, with onSuccess5 getting the
     * instance returned by DripFiles.installDrip.
     */
    public interface DripCallback {

        void onSuccess5(DripInfo dripInfo);

        void onFailure5(DripInfo dripInfo);
    }

    /**
     * Same flow as loadDripBg, but files go to DripManager's drip store and the result is added
     * with addDrip. A null info or an empty zipUrl returns without any callback.
     */
    public void loadDrip(final DripInfo dripInfo, final DripCallback callback) {

        if (dripInfo == null || TextUtils.isEmpty(dripInfo.zipUrl)) {

            return;
        }

        // 30 second timeout: reports a failure unless the download finishes first
        final Disposable[] timerRef = new Disposable[1];
        // Same timer as in loadDripBg: about 29 seconds until onComplete reports failure.
        Observable.intervalRange(1, 30, 0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

                timerRef[0] = d;
            }

            @Override
            public void onNext(Long aLong) {

                DebugLog2.logMessage("timer onNext long = " + aLong);
            }

            @Override
            public void onError(Throwable e) {

                DebugLog2.logMessage("timer onError e = " + e.toString());

                if (timerRef[0] != null) {

                    timerRef[0].dispose();
                    timerRef[0] = null;
                }

                if (callback != null) {

                    callback.onFailure5(dripInfo);
                }
            }

            @Override
            public void onComplete() {

                DebugLog2.logMessage("timer onComplete");

                if (timerRef[0] != null) {

                    timerRef[0].dispose();
                    timerRef[0] = null;
                }

                if (callback != null) {

                    callback.onFailure5(dripInfo);
                }
            }
        });

        FirebaseStorage storage = RemoteConfigManager.getInstance().getStorage();
        StorageReference storageRef = storage.getReference();
        StorageReference resRef = storageRef.child(dripInfo.zipUrl);
        resRef.getBytes(5 * 1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {

            @Override
            public void onSuccess(byte[] bytes) {

                try {

                    // The timer has already reported this load as failed.
                    if (timerRef[0] == null) {

                        return;
                    }

                    // Unpacks into the drip store as "drip_<resId>". A null result means writing
                    // or unzipping failed.
                    DripInfo installInfo = DripFiles.installDrip(bytes, dripInfo);
                    if (installInfo != null) {

                        DripManager.getInstance().addDrip(installInfo);
                        if (callback != null) {

                            callback.onSuccess5(installInfo);
                        }

                    } else {

                        if (callback != null) {

                            callback.onFailure5(dripInfo);
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (callback != null) {

                        callback.onFailure5(dripInfo);
                    }

                } finally {

                    // Stops the timer once the result is reported, so no second failure report
                    // follows.
                    if (timerRef[0] != null) {

                        timerRef[0].dispose();
                        timerRef[0] = null;
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
                if (timerRef[0] != null) {

                    timerRef[0].dispose();
                    timerRef[0] = null;
                }

                if (callback != null) {

                    callback.onFailure5(dripInfo);
                }
            }
        });
    }
}
