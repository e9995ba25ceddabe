/*
 * Holds one process-wide list of poster templates. The list is restored from a JSON string stored
 * under ARCHIVE_KEY in a ResourceCache, or built from bundled asset configs when nothing usable
 * was restored. Construction restores the archive, checks the order, loads defaults if the list is
 * null or empty, and re-archives if anything changed. Each accepted addition writes a snapshot
 * copy back to the cache on a background ArchiveTask; a static single-permit semaphore keeps those
 * writes one at a time. Lookups scan the list linearly, either by resId or by how many photo masks
 * a template has.
 */
package com.velritia.collage.poster.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.poster.model.TPhotoMaskInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;
import com.velritia.photoselector.image.BaseAsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class PosterInfoManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly constructed instance.
     */
    private static volatile PosterInfoManager instance;

    public static final String ARCHIVE_KEY = "poster_archive";
    /**
     * One permit: only one ArchiveTask at a time may be inside store.put, even when several saves
     * are queued in quick succession.
     */
    private static Semaphore archiveLock = new Semaphore(1);
    private final String tag = "PosterInfoManager";

    /**
     * addPoster, addPosterToFront and findPosterById use this list as their own lock.
     * restoreArchive may replace it with the parsed list or with null.
     */
    private ArrayList<TPhotoComposeInfo> posterList = new ArrayList<TPhotoComposeInfo>();
    private ResourceCache store;

    public static PosterInfoManager getInstance() {

        if (instance == null) {
            synchronized (PosterInfoManager.class) {
                if (instance == null)
                    instance = new PosterInfoManager();
            }
        }
        return instance;
    }

    /**
     * Every new instance reads and possibly rewrites the cache again; getInstance builds only the
     * first one.
     */
    public PosterInfoManager() {
        initData();
    }

    private void initData() {

        // The store must exist before restoreArchive, which reads from it.
        store = new ResourceCache(App.getInstance().getApplicationContext(), tag);
        restoreArchive();
        boolean needarchived = false;
        needarchived = sortAndTrim();
        // The list can be null here: for an empty archive string Gson returns null, and the later
        // size() call fails into the outer catch, which leaves posterList null.
        if (posterList == null || posterList.size() == 0) {
            loadDefaultPosters();
            needarchived = true;
        }
        if (needarchived == true) {
            // Passing a copy means the background task serializes this exact snapshot, not a list
            // that later additions may change.
            saveArchive(new ArrayList<TPhotoComposeInfo>(posterList));
        }
    }

    private void loadDefaultPosters() {
        if (posterList == null) {
            posterList = new ArrayList<TPhotoComposeInfo>();
        }
        //处理一张大图
        for (int i = 1; i < 11; ++i) {
            // Single-image templates 1-1 to 1-10 get resIds 1001 to 1010.
            String res = String.format(Locale.US, "posters/1-%d/config.json", i);
            String content = AssetUtils.readAssetText(App.getAppContext(), res);

            TPhotoComposeInfo p = PosterConfigParser.parseComposeInfo(content, 1000 + i);
            // Configs for which the parser returns null are skipped, so the list can end up with
            // fewer than the possible 10 + 8*4 = 42 entries.
            if (p != null) {
                posterList.add(p);
            }
        }
        //处理两张大图以上
        for (int k = 2; k < 10; ++k) {
            for (int i = 1; i < 5; ++i) {
                String res = String.format(Locale.US, "posters/%d-%d/config.json", k, i);
                String content = AssetUtils.readAssetText(App.getAppContext(), res);

                // Multi-image folder k-i gets resId 1000*k+i. For example, posters/3-2 becomes
                // 3002.
                TPhotoComposeInfo p = PosterConfigParser.parseComposeInfo(content, 1000 * k + i);
                if (p != null) {
                    posterList.add(p);
                }
            }
        }
    }

    /**
     * Returns true whenever the list holds more than 42 entries. Entries are never removed; the
     * order is only reversed when the first resId is 1001. For example, 43 entries starting with
     * 1001 end with 1001 last.
     */
    private boolean sortAndTrim() {
        boolean ret = false;
        try {
            if (posterList != null && posterList.size() > 42) {
                ret = true;
                if (posterList.get(0).resId == 1001) {
                    Collections.reverse(posterList);
                }
                ret = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    private void restoreArchive() {
        // Returns null when nothing is stored under the key; the list then keeps its initial empty
        // value.
        Object obj = store.get(ARCHIVE_KEY, new StringArchiveCodec());
        if (obj != null) {
            try {
                String jsonStr = (String) obj;
                Gson gson = new Gson();
                try {
                    posterList = gson.fromJson(jsonStr, new TypeToken<List<TPhotoComposeInfo>>() {
                    }.getType());
                    // 移除没有图标的模板
                    List<BaseResInfo> needRemoveList = new ArrayList<BaseResInfo>();
                    // Entries without an icon are collected first and removed afterwards, so
                    // indices stay valid while the loop walks the list.
                    int len = posterList.size();
                    for (int i = 0; i < len; ++i) {
                        BaseResInfo baseResInfo = posterList.get(i);
                        String filterIcon = baseResInfo.icon;
                        if (filterIcon == null || filterIcon.length() == 0) {
                            needRemoveList.add(baseResInfo);
                        }
                    }
                    if (needRemoveList.size() > 0) {
                        int lenRem = needRemoveList.size();
                        for (int i = 0; i < lenRem; ++i) {
                            posterList.remove(needRemoveList.get(i));
                        }
                    }
                } catch (JsonSyntaxException e) {
                    // A corrupt archive is deleted so that the next start falls back to the
                    // default posters.
                    store.remove(ARCHIVE_KEY);
                }
            } catch (Exception ex) {
                store.remove(ARCHIVE_KEY);
            }
        }
    }

    public void addPoster(TPhotoComposeInfo newPoster) {
        if (newPoster == null)
            return;

        // Duplicates are judged by resId only. The check runs outside the list lock.
        boolean contain = containsPoster(newPoster.resId);
        if (contain) {
            return;
        }

        synchronized (posterList) {
            posterList.add(newPoster);
            saveArchive(new ArrayList<TPhotoComposeInfo>(posterList));
        }
    }

    public void addPosterToFront(TPhotoComposeInfo newPoster) {
        if (newPoster == null)
            return;

        boolean contain = containsPoster(newPoster.resId);
        if (contain) {
            return;
        }

        synchronized (posterList) {
            // Front insertion makes this template the first one getPosters returns.
            posterList.add(0, newPoster);
            saveArchive(new ArrayList<>(posterList));
        }
    }

    private class ArchiveTask extends BaseAsyncTask<Void, Void, Void> {
        private List<TPhotoComposeInfo> posters = null;

        public ArchiveTask(List<TPhotoComposeInfo> posters) {
            this.posters = posters;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An empty or null snapshot writes nothing, so an emptied list is never archived this
            // way; clearArchive handles that case.
            if (posters != null && posters.size() > 0) {
                DebugLog2.logTaggedText(tag, " AsyncArchiveTask archive begin size:" + posters.size());
                Gson gson = new Gson();
                // Serialization happens before the semaphore is taken, keeping the locked section
                // short.
                String jsonStr = gson.toJson(posters);

                try {
                    archiveLock.acquire();
                    try {
                        store.put(ARCHIVE_KEY, jsonStr, new StringArchiveCodec());
                    } catch (Exception ex) {
                        // A failed put is reported to Crashlytics, and execution still reaches the
                        // release below.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    archiveLock.release();

                } catch (InterruptedException e) {
                    // If interrupted while waiting for the permit, the task skips the write and
                    // never releases a permit it does not hold.
                    e.printStackTrace();
                }

            }
            DebugLog2.logTaggedText(tag, "AsyncArchiveTask  archive end");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    public void saveArchive(List<TPhotoComposeInfo> posters) {
        // The class lock covers only creating and starting the task, not the write itself.
        synchronized (ArchiveTask.class) {
            (new ArchiveTask(posters)).execute();
        }
    }

    /**
     * Writes an empty string directly on the calling thread, without the semaphore. On the next
     * construction that string restores to null and the defaults are reloaded.
     */
    public void clearArchive() {
        if (posterList != null) {
            posterList.clear();
            String jsonStr = "";
            store.put(ARCHIVE_KEY, jsonStr, new StringArchiveCodec());
        }
    }

    public List<TPhotoComposeInfo> getPosters() {
        return posterList;
    }

    /**
     * Returns null when the file is missing or decoding throws. The stream is closed in every case
     * once it has been opened.
     */
    public Bitmap decodeBitmapFile(String path) {
        Bitmap ret = null;
        BufferedInputStream in = null;
        File file = new File(path);
        try {
            if (!file.exists()) {
                return null;
            }
            in = new BufferedInputStream(new FileInputStream(file));
            ret = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    public ResourceCache getStore() {
        return store;
    }

    /**
     * 根据 resId 查找模板
     */
    public TPhotoComposeInfo findPosterById(int posterId) {
        TPhotoComposeInfo ret = null;
        synchronized (posterList) {
            // Returns the first entry whose resId matches, or null if none does.
            if (posterList.size() > 0) {
                int len = posterList.size();
                for (int i = 0; i < len; ++i) {
                    TPhotoComposeInfo posterInfo = posterList.get(i);
                    if (posterInfo.resId == posterId) {
                        ret = posterInfo;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 根据模板里的图片坑位数 过滤模板列表
     */
    public ArrayList<TPhotoComposeInfo> filterByMaskCount(int maskCount) {
        ArrayList<TPhotoComposeInfo> ret = new ArrayList<TPhotoComposeInfo>();
        if (posterList != null) {
            int len = posterList.size();
            for (int i = 0; i < len; ++i) {
                TPhotoComposeInfo posterInfo = posterList.get(i);
                List<TPhotoMaskInfo> maskList = posterInfo.photoMaskInfoArray;
                // Templates whose mask list is null never match, even when maskCount is 0.
                if (maskList != null && maskList.size() == maskCount) {
                    ret.add(posterInfo);
                }
            }
        }
        return ret;
    }

    /**
     * 根据模版里的图片坑位数 随机选出一个模板
     */
    public TPhotoComposeInfo pickRandomByMaskCount(int maskCount) {
        TPhotoComposeInfo ret = null;
        ArrayList<TPhotoComposeInfo> plist = filterByMaskCount(maskCount);
        int colNum = plist.size();
        if (colNum > 0) {
            // Math.random lies in [0,1), so idx ranges from 0 to colNum-1. For example, colNum 4
            // and 0.9 give index 3.
            int idx = (int) (Math.random() * colNum);
            ret = plist.get(idx);
        }
        return ret;
    }

    /**
     * Linear scan without the list lock. Returns false when the list is null or empty.
     */
    public boolean containsPoster(int resId) {
        boolean ret = false;
        if (posterList != null) {
            int len = posterList.size();
            for (int i = 0; i < len; ++i) {
                BaseResInfo posterInfo = posterList.get(i);
                if (posterInfo.resId == resId) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
}
