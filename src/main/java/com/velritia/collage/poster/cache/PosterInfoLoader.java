/*
 * Resolves a list of poster compose descriptions into fully parsed poster infos, taking each from
 * PosterInfoManager's cache when present and otherwise downloading and parsing its zip from
 * storage. load fans every entry through fetchInfo, which turns any failure into a blank info so
 * one bad item cannot end the batch. Results arrive on the main thread, where shared counters
 * drive per-item progress and decide whether the whole batch succeeded. download can also be
 * called alone, and it caches each parsed poster before reporting it.
 */
package com.velritia.collage.poster.cache;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velritia.collage.model.EResType;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;

import com.velritia.collage.analytics.Analytics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

public class PosterInfoLoader {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile PosterInfoLoader instance;
    /**
     * These counters live on the singleton and are reset at the start of each load, so two
     * overlapping loads would share them.
     */
    private int localCount = 0;
    private int remoteCount = 0;
    private int totalCount = 1;

    public static PosterInfoLoader getInstance() {
        if (instance == null) {
            synchronized (PosterInfoLoader.class) {
                if (instance == null) {
                    instance = new PosterInfoLoader();
                }
            }
        }

        return instance;
    }

    /**
     * Each subscription first checks the cache and only then downloads. The error branch is
     * replaced by a fresh TPhotoComposeInfo, so callers receive one item in every case.
     */
    private Observable<TPhotoComposeInfo> fetchInfo(final TPhotoComposeInfo composeInfo) {
        return Observable.create(new ObservableOnSubscribe<TPhotoComposeInfo>() {
            @Override
            public void subscribe(ObservableEmitter<TPhotoComposeInfo> emitter) throws Exception {
                TPhotoComposeInfo info = PosterInfoManager.getInstance().findPosterById(composeInfo.resId);
                if (info != null) {
                    emitter.onNext(info);
                    emitter.onComplete();
                } else {
                    download(composeInfo, new DownloadCallback() {
                        @Override
                        public void onDownloadFailed(TPhotoComposeInfo downloadInfo) {
                            emitter.onError(new Throwable("download failed"));
                        }

                        @Override
                        public void onDownloadSucceeded(TPhotoComposeInfo downloadInfo) {
                            // A parsed result counts as a download only if it has a positive resId
                            // and is of NETWORK type; anything else becomes a parse error.
                            if (downloadInfo != null && downloadInfo.resId > 0 && downloadInfo.getResType() == EResType.NETWORK) {
                                emitter.onNext(downloadInfo);
                                emitter.onComplete();
                            } else {
                                emitter.onError(new Throwable("download parse failed"));
                            }
                        }
                    });
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorReturn(new Function<Throwable, TPhotoComposeInfo>() {
            @Override
            public TPhotoComposeInfo apply(Throwable throwable) throws Exception {
                // Swallowing the error here keeps flatMap in load from failing the whole batch
                // when one poster cannot be fetched.
                return new TPhotoComposeInfo();
            }
        });
    }

    /**
     * Reports exactly one callback per call: failure for a null info or empty zipUrl, and
     * otherwise success or failure once the byte fetch finishes.
     */
    public void download(final TPhotoComposeInfo composeInfo, final DownloadCallback callback) {
        if (composeInfo == null || TextUtils.isEmpty(composeInfo.zipUrl)) {
            if (callback != null) {
                callback.onDownloadFailed(composeInfo);
            }
            ((Analytics) null).logEvent("PosterDownloadError", "rid", composeInfo == null ? "null" : String.valueOf(composeInfo.resId));
            return;
        }
        // The fetch is capped at 5 * 1024 * 1024 = 5,242,880 bytes, and anything larger goes to
        // the failure listener.
        RemoteConfigManager.getInstance().getStorage().getReference().child(composeInfo.zipUrl)
                .getBytes(5 * 1024 * 1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    // A successful parse is put at the front of the cache before the callback, so
                    // a later fetchInfo for the same resId finds it without downloading.
                    TPhotoComposeInfo info = PosterConfigParser.parse(bytes, composeInfo.resId);
                    if (info != null) {
                        PosterInfoManager.getInstance().addPosterToFront(info);
                        if (callback != null) {
                            callback.onDownloadSucceeded(info);
                        }
                    } else {
                        if (callback != null) {
                            callback.onDownloadFailed(composeInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onDownloadFailed(composeInfo);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (callback != null) {
                    callback.onDownloadFailed(composeInfo);
                }
            }
        });
    }

    /**
     * An empty or null list fails at once with a null list. Otherwise onLoadFailed or
     * onLoadCompleted fires once, after every entry has produced a result.
     */
    public void load(final List<TPhotoComposeInfo> infoList, final ComposeLoadCallback callback) {
        if (infoList == null || infoList.size() == 0) {
            if (callback != null) {
                callback.onLoadFailed(null);
            }
            return;
        }
        // The counters must be reset before subscribing because doOnNext updates them for every
        // emitted item.
        totalCount = infoList.size();
        localCount = 0;
        remoteCount = 0;
        // flatMap merges the inner streams as they finish, so items may arrive in a different
        // order from infoList.
        Observable.fromIterable(infoList).flatMap(new Function<TPhotoComposeInfo, ObservableSource<TPhotoComposeInfo>>() {
            @Override
            public ObservableSource<TPhotoComposeInfo> apply(TPhotoComposeInfo composeInfo) throws Exception {
                return fetchInfo(composeInfo);
            }
        }).onErrorReturn(new Function<Throwable, TPhotoComposeInfo>() {
            @Override
            public TPhotoComposeInfo apply(Throwable throwable) throws Exception {
                return new TPhotoComposeInfo();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<TPhotoComposeInfo>() {
            @Override
            public void accept(TPhotoComposeInfo info) throws Exception {
                DebugLog2.logMessage("doOnNext rid = " + info.resId);
                // Only items with a positive resId whose isLocal() is true count as local. Every
                // other item, including blank error placeholders, counts as remote.
                if (info.resId > 0 && info.isLocal()) {
                    localCount++;
                } else {
                    remoteCount++;
                }
                if (totalCount == 0) {
                    totalCount = 10;
                }
                if (callback != null) {
                    // Progress reflects only local items, for example with 4 entries of which 3
                    // are local so far, 3 * 1.0f / 4 gives 0.75.
                    callback.onItemLoaded(info, localCount * 1.0f / totalCount);
                }
            }
        }).toList().subscribe(new Consumer<List<TPhotoComposeInfo>>() {
            @Override
            public void accept(List<TPhotoComposeInfo> downloadList) throws Exception {
                DebugLog2.logMessage("downloadList size = " + downloadList.size() + " infoListSize = " + infoList.size());
                // The batch counts as complete only when every input resolved to a local item, and
                // one remote or failed entry reports the original infoList as failed.
                if (localCount == infoList.size()) {
                    if (callback != null) {
                        callback.onLoadCompleted(downloadList);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadFailed(infoList);
                    }
                }
            }
        });

    }

    /**
     * onItemLoaded fires per item on the main thread before one of the two terminal callbacks.
     */
    public interface ComposeLoadCallback {
        void onLoadFailed(List<TPhotoComposeInfo> list);

        void onItemLoaded(TPhotoComposeInfo composeInfo, float progress);

        void onLoadCompleted(List<TPhotoComposeInfo> downloadList);
    }

    /**
     * Receives the parsed info on success, but on failure it gets back the info that was passed
     * in, which may be null.
     */
    public interface DownloadCallback {
        void onDownloadFailed(TPhotoComposeInfo downloadInfo);

        void onDownloadSucceeded(TPhotoComposeInfo downloadInfo);
    }

}
