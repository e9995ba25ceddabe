/*
 * Coordinates sticker downloads. Each sticker needs two images, icon.png and src.png, each fetched
 * through downloadImage, which turns any error into the id 0. Zip pairs the two ids and builds a
 * StickerInfo from the first. downloadSticker runs this for one sticker and reports to a
 * DownloadListener on the main thread. CategoryDownloader flattens zipObservable over a category's
 * items, counts successes and failures on the main thread, and gives the collected stickers to
 * StickerManager once every item is counted.
 */
package com.velritia.collage.download;

import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.util.DebugLog2;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class StickerDownloadManager {
    private static final String TAG = "StickerDownloadManager";
    private static StickerDownloadManager instance;

    /**
     * Lazily creates the shared instance; the inner check stops two threads that both saw null
     * from each creating one.
     */
    public static StickerDownloadManager getInstance() {
        if (instance == null) {
            synchronized (StickerDownloadManager.class) {
                if (instance == null) {
                    instance = new StickerDownloadManager();
                }
            }
        }
        return instance;
    }

    // for individual sticker download
    public void downloadSticker(StickerInfo info, DownloadListener listener) {
        if (info == null) {
            DebugLog2.logMessage("info selected is null");
            return;
        }

        if (listener != null) listener.onStart(info);
        // Zip waits for both images. Because downloadImage turns errors into 0, one failed image
        // does not fail the zip, and the combiner builds from the icon's id only. For example,
        // icon saved (rid1 = 42) and src failed (rid2 = 0) still calls buildSticker(42).
        Observable.zip(downloadImage(info.icon, "icon.png", info.resId),
                downloadImage(info.src, "src.png", info.resId),
                (rid1, rid2) -> StickerParser.buildSticker(rid1))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(new Observer<StickerInfo>() {

                    Disposable disposable;
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(StickerInfo info) {
                        DebugLog2.logMessage("onNext info = " + info.resId);
                        if (listener != null) listener.onSuccess(info);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog2.logMessage("onError " + e.getMessage());
                        if (disposable != null) disposable.dispose();
                        // Here info is the sticker passed to downloadSticker, since only onNext's
                        // parameter shadows it.
                        if (listener != null) listener.onError(info);
                    }

                    @Override
                    public void onComplete() {
                        DebugLog2.logMessage("onComplete");
                        if (disposable != null) disposable.dispose();
                    }
                });
    }

    /**
     * observable to download image from firebase
     *
     * @param src      storage path of the image
     * @param filename file name to save the image as
     * @param resId    resource id of the sticker
     * @return observable emitting the resource id, or 0 on failure
     */
    private Observable<Integer> downloadImage(final String src, final String filename, final int resId) {
        // Timeout, failed fetch and failed save all become the value 0 here instead of an error,
        // so a zip over two of these streams still gets one value from each.
        return Observable.create(new FileDownloadEmitter(this, resId, src, filename))
                .onErrorReturn(new io.reactivex.functions.Function<Throwable, Integer>() {

                    @Override
                    public Integer apply(Throwable throwable) throws Exception {
                        DebugLog2.logMessage("zip apply2 throwable = " + (throwable == null ? "no throwable" : throwable.toString()));
                        return 0;
                    }
                });
    }

    // for group
    // observable to download icon and src simultaneously
    public Observable<StickerInfo> zipObservable(StickerInfo info) {
        return Observable.zip(
                downloadImage(info.icon, "icon.png", info.resId),
                downloadImage(info.src, "src.png", info.resId),
                (rid1, rid2) ->{
                    // Equal positive ids mean both images saved. Otherwise only the log differs,
                    // and buildSticker still receives rid1, which may be 0.
                    if (rid1.intValue() == rid2.intValue() && rid1.intValue() > 0) {
                        DebugLog2.logMessage("zip function rid > 0");
                    } else {
                        DebugLog2.logMessage("zip function rid == 0");
                    }
                    return StickerParser.buildSticker(rid1);
                })
                .onErrorReturn(error -> {
                    DebugLog2.logMessage("getDownloadZipObservable onErrorReturn");
                    return new StickerInfo();
                });
    }

    public void release() {
    }

    public interface DownloadListener {
        void onProgress(StickerInfo info, float percentage);

        void onSuccess(StickerInfo info);

        void onStart(StickerInfo info);

        void onError(StickerInfo info);
    }

    /**
     * Handles one category at a time. Its progress lives in fields that downloadCategory sets and
     * onDownloadFinish resets after the last item is counted.
     */
    public static class CategoryDownloader {
        private static CategoryDownloader instance;
        public static CategoryDownloader getInstance() {
            if (instance == null) {
                synchronized (CategoryDownloader.class) {
                    if (instance == null) {
                        instance = new CategoryDownloader();
                    }
                }
            }
            return instance;
        }

        private StickerCategoryInfo category;
        private List<StickerInfo> items;
        private boolean downloading = false;
        private int successCount = 0;
        private int failCount = 0;
        /**
         * Starting at 1 keeps the progress division from dividing by zero; downloadCategory
         * replaces it with the item count.
         */
        private int totalCount = 1;

        private void onDownloadFinish(ArrayList list, ProgressListener listener, StickerInfo info) throws Exception {
            DebugLog2.logMessage("download finish accept id = " + (info == null ? 0 : info.resId) + " type = " + (info == null ? "null" : info.getResType().name())+ " total = " + totalCount);
            // Only a positive id with type NETWORK or ASSET counts as a success; null and empty
            // results count as failures.
            if (info != null && info.resId > 0 && (info.getResType() == EResType.NETWORK || info.getResType() == EResType.ASSET)) {
                list.add(info);
                successCount++;
            } else {
                failCount++;
            }
            // Failures do not raise the fraction. For example, 10 items with 3 saved reports 0.3,
            // even if the other 7 have already failed.
            if (listener != null) listener.onProgress(info, successCount * 1.0f / totalCount);

            // Once successes plus failures reach the item count, the collected stickers are
            // registered and the state is reset so another category can start.
            if (successCount + failCount >= totalCount) {
                StickerManager.getInstance().addStickers(list);
                StickerManager.getInstance().addRecentStickers(list);
                // category is read here before it is nulled below, and success means not a single
                // item failed.
                if (listener != null) listener.onFinish(failCount == 0, category.groupId);
                downloading = false;
                category = null;
                items = null;
                downloading = false;
                totalCount = 1;
            }
        }

        public void downloadCategory(StickerCategoryInfo dst, ProgressListener listener) {
            // A call made while a category is in progress is dropped without telling the listener,
            // as is a null or empty category.
            if (downloading) return;
            if (dst == null || dst.items == null || dst.items.size() == 0) return;
            items = dst.items;
            category = dst;
            downloading = true;
            if (listener != null) listener.onStart(category.groupId);

            totalCount = items.size();
            failCount = 0;
            successCount = 0;
            // collect items
            ArrayList<StickerInfo> list = new ArrayList<>();

            Observable.fromIterable(items)
                    .subscribeOn(Schedulers.io())
                    .flatMap(info -> {
                        DebugLog2.logMessage("flatMap apply thread name = " + Thread.currentThread().getName());
                        return StickerDownloadManager.getInstance().zipObservable(info);
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(info -> onDownloadFinish(list, listener, info));
        }

        public static interface ProgressListener {

            // percentage counts the successfully downloaded items
            void onProgress(StickerInfo info, float percentage);

            void onStart(int groupId);
            // success is true when no item failed
            void onFinish(boolean success, int groupId);
        }
    }
}
