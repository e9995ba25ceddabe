/*
 * Keeps the ordered list of picture-in-picture resources, built-in assets plus downloaded ones,
 * and persists it as Gson JSON in a ResourceCache entry. Construction loads the archive: valid
 * entries are kept, those flagged shouldFirst go to the front, and a one-time preference flag
 * replaces asset entries with the current built-ins. When no archive exists, the built-ins are
 * added and written out. addDownloaded and removeDownloaded change the in-memory list and then
 * call archive, which serializes a snapshot on a background task serialized by a semaphore.
 * findByResId, indexOf and containsResId scan the list linearly.
 */
package com.velritia.collage.pip;

import android.graphics.Rect;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.PrefsUtils;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.photoselector.image.BaseAsyncTask;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.velritia.collage.analytics.Analytics;

public class PipResourceManager {
    private final String cacheName = "PipResourceManager";
    /**
     * Static, with one permit, so archive writes from overlapping ArchiveTasks reach storage one
     * at a time.
     */
    private static Semaphore archiveLock = new Semaphore(1);
    /**
     * List order is the order callers see through getInfos and getInfoAt; index 0 is first.
     */
    private List<PIPResInfo> pipInfos = new ArrayList<>();
    private ResourceCache storage;


    private static PipResourceManager instance;

    public PipResourceManager() {
        // The archive is read and parsed on the calling thread, so the first getInstance call does
        // this work before returning.
        storage = new ResourceCache(App.getInstance().getApplicationContext(), cacheName);
        loadArchive();
    }

    public static PipResourceManager getInstance() {
        if (instance == null) {
            synchronized (PipResourceManager.class) {
                if (instance == null) {
                    instance = new PipResourceManager();
                }
            }
        }

        return instance;
    }


    private static final String ARCHIVE_KEY = "PIPResInfoArchivement";

    private boolean isValid(PIPResInfo pipResInfo) {
        // check masks
        boolean result = pipResInfo.maskFrame != null && pipResInfo.resId > 0;

        if (!result){
            // 统计
            Analytics.logEvent("PIPError", "name", pipResInfo.name);
            Analytics.logEvent("PIPError", "res_id", String.valueOf(pipResInfo.resId));

            DebugLog2.logMessage("PIPResInfo is not validate. " + pipResInfo.resId);
        }
        return result;
    }

    private void repairLegacyData() {
        // The flag defaults to true, so the first load of an existing archive runs this block
        // once; the flag is cleared before the work starts.
        if (PrefsUtils.getDefaultBooleanOr("needRepaire1125", true)) {
            PrefsUtils.putDefaultBoolean("needRepaire1125", false);

            // clear old asset related pips
            List<PIPResInfo> toRemove = new ArrayList<>();
            for (PIPResInfo info : pipInfos) {
                if (info.getResType() == EResType.ASSET){
                    toRemove.add(info);
                }
            }
            if (toRemove.size() > 0){
                pipInfos.removeAll(toRemove);
            }

            // Built-ins are appended after the remaining entries. For example, [network 900, asset
            // 809] becomes [900, 809, 663, 5205, ...].
            addBuiltInAssets();
            archive();
        }
    }

    private void loadArchive() {

        // Returns null when nothing is stored, which leads to the else branch below.
        Object data = storage.get(ARCHIVE_KEY, new StringArchiveCodec());
        if (data != null) {
            Gson gson = new Gson();
            String json = (String) data;
            Type listType = new TypeToken<List<PIPResInfo>>() {
            }.getType();
            List<PIPResInfo> archived = gson.fromJson(json, listType);

            List<PIPResInfo> normals = new ArrayList<>();
            List<PIPResInfo> shouldFirsts = new ArrayList<>();
            if (archived != null) {
                for (int index = 0; index < archived.size(); index++) {
                    PIPResInfo info = archived.get(index);

                    // shouldFirst is checked before validity; those entries are validated in the
                    // second loop instead.
                    if (info.isShouldFirst()) {
                        shouldFirsts.add(info);
                    } else if (isValid(info)){
                        normals.add(info);
                    }
                }

                // Each entry is inserted at index 0, which reverses their archived order:
                // shouldFirsts [A, B] end up as [B, A, normals...].
                if (shouldFirsts.size() > 0) {
                    for (int i = 0; i < shouldFirsts.size(); i++) {
                        PIPResInfo info = shouldFirsts.get(i);
                        if (isValid(info)) {
                            normals.add(0, info);
                        }
                    }
                }
            }

            pipInfos = new ArrayList<>();
            pipInfos.addAll(normals);


            // Runs after the list is rebuilt, so the repair works on the filtered and reordered
            // entries.
            repairLegacyData();
        } else {
            // With no archive, the flag is cleared so the repair never runs on a later load; the
            // built-ins are added and written immediately.
            PrefsUtils.putDefaultBoolean("needRepaire1125", false);
            addBuiltInAssets();
            archive();
        }
    }


    /**
     * 在列表头部添加新下载的资源
     */
    public void addDownloaded(PIPResInfo resInfo) {
        if (resInfo == null) {
            return;
        }

        // A duplicate resId is ignored entirely, with no reordering and no archive write.
        if (containsResId(resInfo.resId)) {
            return;
        }

        // Marking it NETWORK lets removeDownloaded delete it later and keeps it out of the asset
        // cleanup in repairLegacyData.
        resInfo.setResType(EResType.NETWORK);
        insertFront(resInfo);

        archive();
    }


    protected void addInfo(PIPResInfo sceneInfo) {
        pipInfos.add(sceneInfo);
    }

    private class ArchiveTask extends BaseAsyncTask<Void, Void, Void> {

        /**
         * Shadows the outer list and holds the copy handed over by archive.
         */
        private List<PIPResInfo> pipInfos = null;

        public ArchiveTask(List<PIPResInfo> pipInfos) {
            this.pipInfos = pipInfos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty snapshot is never written, so the stored archive keeps its previous
            // contents.
            if (pipInfos != null && pipInfos.size() > 0) {
                DebugLog2.logMessage(" AsyncArchiveTask archive begin size:" + pipInfos.size());
                Gson gson = new Gson();
                String json = gson.toJson(pipInfos);
                try {
                    // Blocks until any earlier write finishes. A failing put is caught, so the
                    // release below is still reached; an interrupt while waiting skips the write.
                    archiveLock.acquire();

                    try {
                        storage.put(ARCHIVE_KEY, json, new StringArchiveCodec());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    archiveLock.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugLog2.logMessage("AsyncArchiveTask  archive end");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    public void archive() {
        if (pipInfos != null && pipInfos.size() > 0) {
            synchronized (ArchiveTask.class) {
                // A copy is passed so background serialization does not see later changes to
                // pipInfos; the class lock only covers creating and starting the task.
                new ArchiveTask(new ArrayList<>(pipInfos)).execute();
            }
        }
    }


    /**
     * 清除PIPResInfo归档文件
     */
    public void clearArchive() {
        if (pipInfos != null) {
            pipInfos.clear();
            // Empties the list and deletes the stored entry; archive writes nothing while the list
            // stays empty.
            storage.remove(ARCHIVE_KEY);
        }
    }


    public void removeDownloaded(PIPResInfo resInfo) {
        for (int index = 0; index < pipInfos.size(); index++) {
            PIPResInfo info = pipInfos.get(index);
            // Only NETWORK entries match, so an asset with the same resId stays. The first match
            // is removed and the loop ends at the return below.
            if (info.getResType() == EResType.NETWORK && resInfo.resId == info.resId) {
                pipInfos.remove(info);

                // The folder comes from the argument's folderName, not from the removed list
                // entry, and is resolved under the cache's path.
                if (!TextUtils.isEmpty(resInfo.folderName)) {
                    String folder = getStorage().getPath() + "/" + resInfo.folderName;
                    File folderFile = new File(folder);
                    if (folderFile.exists()) {
                        AssetUtils.deleteDirectory(folder, true);
                    }
                }
                archive();
                return;
            }
        }
    }

    public List<PIPResInfo> getInfos() {
        // Returns the live list, so changes made by callers are stored on the next archive call.
        return pipInfos;
    }

    public ResourceCache getStorage() {
        return storage;
    }

    public PIPResInfo getFirstAvailable() {
        for (PIPResInfo info : pipInfos) {
            // Skips entries of any other resource type; returns null when none match.
            if (info.getResType() == EResType.ASSET || info.getResType() == EResType.NETWORK) {
                return info;
            }
        }
        return null;
    }

    public int indexOf(PIPResInfo resInfo) {
        if (pipInfos == null) return -1;

        boolean found = false;
        int index = -1;
        for (PIPResInfo item : pipInfos) {
            // The counter is incremented before the comparison, so a match on the first item gives
            // 0 and a match on the third gives 2.
            index += 1;
            if (resInfo.resId == item.resId) {
                found = true;
                break;
            }

        }
        if (!found) {
            return -1;
        }
        return index;
    }

    public PIPResInfo findByResId(int resId) {
        for (PIPResInfo info : pipInfos) {
            if (info.resId == resId) {
                return info;
            }
        }
        return null;
    }

    public PIPResInfo getInfoAt(int pos) {
        // Positions outside 0 to size minus 1 give null instead of throwing.
        if (pos >= 0 && pipInfos != null && pos < pipInfos.size()) {
            return pipInfos.get(pos);
        }
        return null;
    }

    /**
     * 添加预定义的PIP资源数据
     */
    protected void addBuiltInAssets() {

        PIPResInfo m809 = PIPResInfo.buildAssetPIPResInfo(809, "809", "pipres/809_icon.jpg", "pipres/809_mask_fg.png", "pipres/809_mask.png", new Rect(62, 30, 335, 605));
        m809.isVip = false;
        addInfo(m809);

        PIPResInfo m663 = PIPResInfo.buildAssetPIPResInfo(663, "663", "pipres/663_icon.jpg", "pipres/663_mask_fg.png", "pipres/663_mask.png", new Rect(74, 124, 516, 502));
        m663.isVip = false;
        addInfo(m663);

        addInfo(PIPResInfo.buildAssetPIPResInfo(5205, "5205", "pipres/5205_icon.jpg", "pipres/5205_mask_fg.png", "pipres/5205_mask.png", new Rect(143, 145, 551, 527)));

        PIPResInfo m5209 = PIPResInfo.buildAssetPIPResInfo(5209, "5209", "pipres/5209_icon.jpg", "pipres/5209_mask_fg.png", "pipres/5209_mask.png", new Rect(85, 174, 519, 481));
        m5209.isVip = true;
        addInfo(m5209);

        PIPResInfo m5215 = PIPResInfo.buildAssetPIPResInfo(5215, "5215", "pipres/5215_icon.jpg", "pipres/5215_mask_fg.png", "pipres/5215_mask.png", new Rect(121, 173, 513, 389));
        m5215.isVip = true;
        addInfo(m5215);

        PIPResInfo m5218 = PIPResInfo.buildAssetPIPResInfo(5218, "5218", "pipres/5218_icon.jpg", "pipres/5218_mask_fg.png", "pipres/5218_mask.png", new Rect(151, 116, 594, 553));
        m5218.isVip = true;
        addInfo(m5218);

        PIPResInfo m5213 = PIPResInfo.buildAssetPIPResInfo(5213, "5213", "pipres/5213_icon.jpg", "pipres/5213_mask_fg.png", "pipres/5213_mask.png", new Rect(70, 147, 543, 469));
        m5213.isVip = true;
        addInfo(m5213);

        PIPResInfo m601 = PIPResInfo.buildAssetPIPResInfo(601, "601", "pipres/601_icon.jpg", "pipres/601_mask_fg.png", "pipres/601_mask.png", new Rect(203, 85, 522, 582));
        m601.isVip = true;
        addInfo(m601);

        PIPResInfo m3 = PIPResInfo.buildAssetPIPResInfo(3, "3", "pipres/3_icon.jpg", "pipres/3_mask_fg.png", "pipres/3_mask.png", new Rect(129, 205, 463, 599));
        m3.isVip = true;
        addInfo(m3);

        PIPResInfo m5202 = PIPResInfo.buildAssetPIPResInfo(5202, "5202", "pipres/5202_icon.jpg", "pipres/5202_mask_fg.png", "pipres/5202_mask.png", new Rect(162, 133, 521, 581));
        m5202.isVip = true;
        addInfo(m5202);

        PIPResInfo m5211 = PIPResInfo.buildAssetPIPResInfo(5211, "5211", "pipres/5211_icon.jpg", "pipres/5211_mask_fg.png", "pipres/5211_mask.png", new Rect(112, 161, 508, 555));
        m5211.isVip = true;
        addInfo(m5211);

        PIPResInfo m5212 = PIPResInfo.buildAssetPIPResInfo(5212, "5212", "pipres/5212_icon.jpg", "pipres/5212_mask_fg.png", "pipres/5212_mask.png", new Rect(80, 170, 366, 431));
        m5212.isVip = true;
        addInfo(m5212);

    }


    /**
     * 插入到列表头部
     */
    public void insertFront(PIPResInfo resInfo) {
        // contains compares with equals, separately from the resId check that addDownloaded
        // performs first.
        if (pipInfos != null && !pipInfos.contains(resInfo)) {
            pipInfos.add(0, resInfo);
        }
    }

    public boolean containsResId(int resId) {

        // A null or empty list reports false.
        if (pipInfos != null && pipInfos.size() > 0) {
            for (int index = 0; index < pipInfos.size(); index++) {

                if (pipInfos.get(index).resId == resId) {
                    return true;
                }
            }
        }
        return false;
    }


}
