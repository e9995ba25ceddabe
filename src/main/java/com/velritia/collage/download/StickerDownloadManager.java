package com.velritia.collage.download;

import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.util.DebugLog2;

import d.a.b0;
import d.a.e1.b_2;
import d.a.i0;
import d.a.u0.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for sticker downloads: single stickers report through DownloadListener, and whole
 * categories go through CategoryDownloader.
 */
public class StickerDownloadManager {
    private static final String TAG = "StickerDownloadManager";
    private static StickerDownloadManager instance;

    /**
     * Creates the shared instance on first use. The lock is taken only while the instance is still
     * null.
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
        // A null sticker is only logged, and the listener gets no callback at all.
        if (info == null) {
            DebugLog2.logMessage("info selected is null");
            return;
        }

        if (listener != null) listener.onStart(info);
        // Both images are fetched together. The sticker is built from the icon's id alone, and a
        // failed image arrives here as 0 rather than as an error.
        b0.W7(downloadImage(info.icon, "icon.png", info.resId),
                downloadImage(info.src, "src.png", info.resId),
                (rid1, rid2) -> StickerParser.buildSticker(rid1))
                .a4(d.a.s0.d.a_2.b())
                .I5(b_2.c())
                .J5(new i0<StickerInfo>() {

                    c_2 disposable;
                    @Override
                    public void b(c_2 d) {
                        disposable = d;
                    }

                    @Override
                    public void f(StickerInfo info) {
                        DebugLog2.logMessage("onNext info = " + info.resId);
                        if (listener != null) listener.onSuccess(info);
                    }

                    @Override
                    public void a(Throwable e) {
                        DebugLog2.logMessage("onError " + e.getMessage());
                        if (disposable != null) disposable.u();
                        // This is the sticker that was passed in, not one built by the download,
                        // so the caller can tell which request failed.
                        if (listener != null) listener.onError(info);
                    }

                    @Override
                    public void onComplete() {
                        DebugLog2.logMessage("onComplete");
                        if (disposable != null) disposable.u();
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
    private b0<Integer> downloadImage(final String src, final String filename, final int resId) {
        // Any error becomes the value 0, so one missing image never ends the combined stream by
        // itself.
        return b0.r1(new FileDownloadEmitter(this, resId, src, filename))
                .g4(new d.a.x0.o<Throwable, Integer>() {

                    @Override
                    public Integer apply(Throwable throwable) throws Exception {
                        DebugLog2.logMessage("zip apply2 throwable = " + (throwable == null ? "no throwable" : throwable.toString()));
                        return 0;
                    }
                });
    }

    // for group
    // observable to download icon and src simultaneously
    public b0 zipObservable(StickerInfo info) {
        // Unlike downloadSticker, any error here becomes an empty StickerInfo, so the category
        // download gets a result for every item.
        return b0.W7(
                downloadImage(info.icon, "icon.png", info.resId),
                downloadImage(info.src, "src.png", info.resId),
                (rid1, rid2) ->{
                    // Both images succeeded only when the two ids match and are positive, since a
                    // 0 means one failed. The sticker is built either way.
                    if (rid1.intValue() == rid2.intValue() && rid1.intValue() > 0) {
                        DebugLog2.logMessage("zip function rid > 0");
                    } else {
                        DebugLog2.logMessage("zip function rid == 0");
                    }
                    return StickerParser.buildSticker(rid1);
                })
                .g4(error -> {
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
        private int totalCount = 1;

        /**
         * Records one finished item. It counts as a success only with a positive resId and a
         * NETWORK or ASSET type; anything else, including null, counts as a failure.
         */
        private void onDownloadFinish(ArrayList list, ProgressListener listener, StickerInfo info) throws Exception {
            DebugLog2.logMessage("download finish accept id = " + (info == null ? 0 : info.resId) + " type = " + (info == null ? "null" : info.getResType().name())+ " total = " + totalCount);
            if (info != null && info.resId > 0 && (info.getResType() == EResType.NETWORK || info.getResType() == EResType.ASSET)) {
                list.add(info);
                successCount++;
            } else {
                failCount++;
            }
            // Progress counts successes only. For example, 3 successes out of 4 items gives 0.75
            // even after the fourth has failed.
            if (listener != null) listener.onProgress(info, successCount * 1.0f / totalCount);

            // Once every item is accounted for, the collected stickers are stored and the state is
            // reset. onFinish must run before category is cleared, because it reads
            // category.groupId.
            if (successCount + failCount >= totalCount) {
                StickerManager.getInstance().addStickers(list);
                StickerManager.getInstance().addRecentStickers(list);
                if (listener != null) listener.onFinish(failCount == 0, category.groupId);
                downloading = false;
                category = null;
                items = null;
                downloading = false;
                // Reset to 1 so the progress ratio never divides by zero between downloads.
                totalCount = 1;
            }
        }

        public void downloadCategory(StickerCategoryInfo dst, ProgressListener listener) {
            // Only one category downloads at a time, and calls made meanwhile are dropped with no
            // callback. Null or empty categories are dropped as well, so totalCount is at least 1.
            if (downloading) return;
            if (dst == null || dst.items == null || dst.items.size() == 0) return;
            items = dst.items;
            category = dst;
            downloading = true;
            if (listener != null) listener.onStart(category.groupId);

            // Counters restart for each category, and each call gets its own result list, so
            // results from different calls never mix.
            totalCount = items.size();
            failCount = 0;
            successCount = 0;
            // collect items
            ArrayList<StickerInfo> list = new ArrayList<>();

            b0.O2(items)
                    .I5(b_2.c())
                    .k2(info -> {
                        DebugLog2.logMessage("flatMap apply thread name = " + Thread.currentThread().getName());
                        return StickerDownloadManager.getInstance().zipObservable(info);
                    })
                    .a4(d.a.s0.d.a_2.b())
                    .D5(info -> onDownloadFinish(list, listener, info));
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
