/*
 * Keeps the app's sticker catalogue: a persisted list of downloaded stickers, a fixed set of
 * bundled asset stickers, and an ordered list of recently used ids stored as a comma-separated
 * preference string. The singleton constructor loads the JSON archive from a ResourceCache,
 * registers the bundled stickers, then repairs and prunes the loaded entries, and re-archives only
 * if something changed. Each method that changes the downloaded list hands a copy of it to
 * AsyncArchiveTask, which serializes it with Gson on a background thread and writes it under a
 * semaphore. The read methods join recent ids with downloaded and bundled stickers to build the
 * categories and types a picker shows.
 */
package com.velritia.collage.download;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.util.PrefsUtils;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;
import com.velritia.collage.util.common.AssetUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class StickerManager {

        /**
         * Created lazily by getInstance; the check-then-create has no lock, so the first call is
         * expected from a single thread.
         */
        private static StickerManager instance;
        /**
         * Also passed as the ResourceCache name, so it selects the cache area that holds the
         * archive and downloaded sticker files.
         */
        public static String TAG = "StickerInfoManager";
        public static String ARCHIVE_KEY = "sticker_archive";
        /**
         * One permit, so only one AsyncArchiveTask writes ARCHIVE_KEY at a time, even if several
         * tasks end up running at once.
         */
        private static Semaphore archiveLock = new Semaphore(1);
        /**
         * Caps how many ids getRecentIds returns when reading. Writers may store more, but readers
         * never see past the first 100 valid ids.
         */
        public static int maxRecentCount = 100;
        public static String recentKey = "KRecentUseStickers";

        /**
         * Downloaded stickers, loaded from and saved to the archive. The list object is also the
         * lock that containsSticker, addSticker, addStickers and findStickerById hold. Only
         * loadArchive replaces it, and that happens during construction.
         */
        List<StickerInfo> stickers = new ArrayList();
        /**
         * Asset stickers built by initBuiltInStickers. They are never archived, and isValid treats
         * their ids as reserved, so they never appear in stickers after construction.
         */
        List<StickerInfo> builtInStickers = new ArrayList<>();
        /**
         * Built on the first getRecentCategory call and returned unchanged after that.
         */
        StickerCategoryInfo recentCategory = null;

        private ResourceCache storage;

        public static StickerManager getInstance() {
                if (instance == null) {
                        instance = new StickerManager();
                }
                return instance;
        }

        /**
         * Order matters: storage must exist before loadArchive reads it, and built-ins must be
         * registered before repair and prune, because isValid rejects entries whose id matches a
         * built-in. Repair runs before prune, so broken entries get a chance to be reloaded before
         * they are dropped. The list is copied because the archive task serializes it later, on
         * another thread.
         */
        private StickerManager() {
                if (this.storage == null) {
                        this.storage = new ResourceCache(App.getInstance().getApplicationContext(), TAG);
                }

                loadArchive();
                initBuiltInStickers();

                boolean repaired = repairStickers();
                boolean removed = removeInvalidStickers();
                if (repaired || removed) {
                        List<StickerInfo> stickerList = new ArrayList<StickerInfo>(stickers);
                        archiveStickers(stickerList);
                }
        }

        /**
         * Runs synchronously on the caller's thread, since no scheduler is set. distinct drops
         * repeated resIds within the batch, and the filter drops ids already held in either list.
         * toList emits even when nothing survives, so the archive is rewritten with the unchanged
         * list in that case. For example, ids 5, 5, 7 with 7 already present add one sticker, 5.
         */
        public void addStickers(List<StickerInfo> items) {
                if (items == null || items.size() == 0) {
                        return;
                }

                Observable.fromIterable(items).distinct((item) -> item.resId).filter((item) -> isNotAdded(item)).toList()
                        .subscribe(new Consumer<List<StickerInfo>>() {
                                @Override
                                public void accept(List<StickerInfo> stickersAdded) throws Exception {
                                        try {
                                                synchronized (stickers) {
                                                        stickers.addAll(stickersAdded);
                                                }
                                                List<StickerInfo> stickerList = new ArrayList<StickerInfo>(stickers);
                                                archiveStickers(stickerList);
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                }
                        });


        }

        /**
         * Declared with throws Exception so it can be used directly inside the Rx filter lambda.
         */
        private boolean isNotAdded(StickerInfo item) throws Exception {
                return !containsSticker(item.resId);
        }

        /**
         * Checks downloaded stickers first, then built-ins, so an id counts as present if it is in
         * either list.
         */
        public boolean containsSticker(int resId) {
                synchronized (stickers) {
                        for (StickerInfo info : stickers) {
                                if (info.resId == resId) {
                                        return true;
                                }
                        }

                        for (StickerInfo info : builtInStickers) {
                                if (info.resId == resId) {
                                        return true;
                                }
                        }
                        return false;
                }
        }

        /**
         * Walks by index and replaces entries in place, so indexes stay valid during the loop.
         * Each invalid entry, including a null one or one with a built-in id, is replaced by
         * whatever StickerParser loads for that resId from the cache path. If that load fails, the
         * entry is kept and the loop goes on. In the constructor, removeInvalidStickers then drops
         * any replacement that is still invalid.
         */
        public boolean repairStickers() {
                boolean repaired = false;
                try {
                        for (int i = 0; i < stickers.size(); i++) {
                                StickerInfo info = stickers.get(i);
                                try {
                                        if (!isValid(info)) {
                                                StickerInfo newInfo = StickerParser.loadStickerInfo(this.storage.getPath(), info.resId);
                                                stickers.set(i, newInfo);
                                                repaired = true;
                                        }
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return repaired;
        }

        /**
         * Valid means non-null, not sharing an id with a built-in, and having non-empty src and
         * icon paths. For example, a downloaded record with id 10722 is invalid even if both paths
         * are filled, because 10722 is a built-in id.
         */
        public boolean isValid(StickerInfo info) {
                if (info == null) {
                        return false;
                }
                for (int i = 0; i < builtInStickers.size(); i++) {
                        if (info.resId == builtInStickers.get(i).resId) {
                                return false;
                        }
                }
                return info.src != null
                        && info.src.length() > 0
                        && info.icon != null
                        && info.icon.length() > 0;
        }


        /**
         * Null input and ids already known in either list are ignored. The contains check and the
         * add use separate lock sections, and the archive gets a copy taken after the add.
         */
        public void addSticker(StickerInfo sticker) {
                if (sticker == null) {
                        return;
                }

                if (containsSticker(sticker.resId)) {
                        return;
                }

                synchronized (stickers) {
                        stickers.add(sticker);
                }
                List<StickerInfo> stickerList = new ArrayList<StickerInfo>(stickers);
                archiveStickers(stickerList);

        }

        /**
         * New ids come first, in input order, followed by the previous recent ids. Each id is
         * written with a leading comma. Example: stored ",5,7," and input ids 7, 9 give ",9,5,7":
         * 7 is filtered out as already recent. Repeats within the input are not removed. Null
         * stickers are skipped.
         */
        @SuppressLint("CheckResult")
        public void addRecentStickers(List<StickerInfo> stickersToRecent) {
                if (stickersToRecent == null || stickersToRecent.size() == 0) {
                        return;
                }
                try {
                        List<Integer> markRecent = getRecentIds();

                        // concat subscribes to the second source only after the first completes,
                        // which is what puts the new ids ahead of the old ones.
                        Observable.concat(
                                Observable.fromIterable(stickersToRecent)
                                        .filter((s) -> s != null)
                                        .map((th) -> th.resId)
                                        .filter((num) -> markRecent.contains(num) == false),

                                Observable.fromIterable(markRecent)
                        ).collect(() -> {
                                StringBuilder str = new StringBuilder();
                                return str;
                        }, (str, num) -> {
                                str.append(",");
                                str.append((Integer) num);
                        }).subscribe((str) -> {
                                PrefsUtils.putDefaultString(recentKey, str.toString());
                        });
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Moves the id to the front of the recent list, or inserts it there. Example: recent 5, 7,
         * 9 and id 7 give ",7,5,9,". The stored string is not trimmed to maxRecentCount; only
         * reads are capped. recentCategory is not rebuilt here.
         */
        public void markRecentUsed(int recentStickerId) {

                List<Integer> markRecent = getRecentIds();
                if (markRecent.size() > 0 && markRecent.contains(recentStickerId)) {
                        markRecent.remove(Integer.valueOf(recentStickerId));
                }

                if (markRecent.size() > 0) {
                        markRecent.add(0, recentStickerId);
                } else {
                        markRecent.add(recentStickerId);
                }

                StringBuilder str = new StringBuilder();
                str.append(",");
                for (int i = 0; i < markRecent.size(); i++) {
                        str.append(markRecent.get(i));
                        str.append(",");
                }

                PrefsUtils.putDefaultString(recentKey, str.toString());

        }

        // 从持久化存储加载数据,用于冷启动首次加载数据
        private void loadArchive() {
                // A null result means no archive has been stored yet, and the list stays the empty
                // one set at field initialization.
                Object archiveData = this.storage.get(ARCHIVE_KEY, new StringArchiveCodec());
                if (archiveData == null) {
                        return;
                }

                try {
                        String archiveStickerString = (String) archiveData;
                        Gson gson = new Gson();
                        try {
                                // Gson returns null for empty or "null" JSON, so the null check
                                // below keeps stickers a usable list.
                                stickers = gson.fromJson(archiveStickerString, new TypeToken<List<StickerInfo>>() {
                                }.getType());
                                if (stickers == null) {
                                        stickers = new ArrayList<StickerInfo>();
                                }

                                // Entries without an icon are collected first and removed
                                // afterwards, so the index loop is not disturbed by removals.
                                List<StickerInfo> dels = new ArrayList<>();
                                for (int i = 0; i < stickers.size(); i++) {
                                        StickerInfo stickerInfo = stickers.get(i);
                                        if (stickerInfo.icon == null || (stickerInfo.icon != null && stickerInfo.icon.length() == 0)) {
                                                dels.add(stickerInfo);
                                        }
                                }

                                if (dels.size() > 0) {
                                        for (int i = 0; i < dels.size(); i++) {
                                                stickers.remove(dels.get(i));
                                        }
                                }

                        } catch (JsonSyntaxException e) {
                                this.storage.remove(ARCHIVE_KEY);
                        }
                } catch (Exception e) {
                        this.storage.remove(ARCHIVE_KEY);
                }
        }

        public void saveArchive() {
                // getStickers returns the live list, so the copy fixes its contents before the
                // background task serializes it.
                List<StickerInfo> stickerList = getStickers();
                // An empty list is written too. The snapshot is queued behind earlier archive
                // tasks, so an older pending snapshot cannot overwrite it.
                if (stickerList != null) {
                        archiveStickers(new ArrayList<StickerInfo>(stickerList));
                }
        }

        /**
         * Callers must pass a list they no longer change, because serialization happens later on a
         * background thread. Locking on the task class keeps construct-and-execute atomic across
         * callers.
         */
        public void archiveStickers(List<StickerInfo> stickers) {
                synchronized (AsyncArchiveTask.class) {
                        AsyncArchiveTask async = new AsyncArchiveTask(stickers);
                        async.execute();
                }
        }

        /**
         * Collects first and then calls removeAll, so the index loop sees the whole list. Returns
         * whether anything was dropped, which the constructor uses to decide whether to
         * re-archive.
         */
        private boolean removeInvalidStickers() {
                boolean removed = false;
                if (stickers != null && stickers.size() > 0) {
                        List<StickerInfo> invalid = new ArrayList<StickerInfo>();
                        for (int i = 0; i < stickers.size(); i++) {
                                StickerInfo item = stickers.get(i);
                                if (!isValid(item)) {
                                        invalid.add(item);
                                }
                        }

                        if (invalid.size() > 0) {
                                stickers.removeAll(invalid);
                                removed = true;
                        }
                }
                return removed;
        }

        /**
         * An AsyncTask that turns a sticker list into JSON and stores it as ARCHIVE_KEY in the
         * cache, doing the work off the calling thread.
         */
        private class AsyncArchiveTask extends AsyncTask<Void, Void, Void> {
                private List<StickerInfo> items = null;

                public AsyncArchiveTask(List<StickerInfo> stickers) {
                        items = stickers;
                }

                @Override
                protected Void doInBackground(Void... objs) {

                        // A null list writes nothing and leaves the stored archive as it
                        // was.
                        if (items != null) {
                                Gson gson = new Gson();
                                String s = gson.toJson(items);

                                try {
                                        // The put happens only after the permit is acquired. If
                                        // the thread is interrupted while waiting, the task ends
                                        // without writing.
                                        archiveLock.acquire();

                                        try {
                                                // A failed put is reported to Crashlytics and is not
                                                // rethrown, so the release below still runs.
                                                storage.put(ARCHIVE_KEY, s, new StringArchiveCodec());
                                        } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                        archiveLock.release();

                                } catch (InterruptedException e) {
                                        e.printStackTrace();
                                }
                        }
                        return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                        super.onPostExecute(param);
                }

                @Override
                protected void onPreExecute() {
                        super.onPreExecute();
                }

        }

        /**
         * Built-in stickers and the recent-id preference are left unchanged.
         */
        public void clear() {
                stickers.clear();
                // The archive is overwritten with an empty list, queued behind earlier archive
                // tasks; the in-memory list is emptied first.
                archiveStickers(new ArrayList<StickerInfo>());
        }

        /**
         * Only NETWORK entries whose resId matches are deleted, and they are removed from the live
         * list returned by getStickers. The argument must be a StickerInfo, because it is cast
         * before its paths are read. Recent ids that point to the deleted sticker stay stored, but
         * findSticker and findStickerById no longer resolve them.
         */
        public void deleteSticker(BaseResInfo sticker) {

                List<StickerInfo> stickerList = getStickers();
                for (int i = 0; i < stickerList.size(); i++) {
                        BaseResInfo item = stickerList.get(i);
                        if (item.getResType() == EResType.NETWORK) {
                                if (item.resId == sticker.resId) {
                                        stickerList.remove(item);
                                        StickerInfo stickerInfo = (StickerInfo) sticker;

                                        // A sticker stored in its own folder has that whole folder
                                        // deleted under the cache path. Otherwise its icon and src
                                        // cache entries are removed separately.
                                        if (sticker.folderName != null && sticker.folderName.length() > 0) {
                                                String dir = this.storage.getPath() + "/" + sticker.folderName;
                                                File file = new File(dir);
                                                if (file.exists()) {
                                                        AssetUtils.deleteDirectory(file.getAbsolutePath(), true);
                                                }
                                        } else {
                                                // The cache key is the last path segment. For
                                                // example, "x/y/icon.png" gives "icon.png". A path
                                                // with no slash gives lastIndexOf -1, so the whole
                                                // string is used.
                                                int iconLastIndex = stickerInfo.icon.lastIndexOf("/");
                                                String iconName = stickerInfo.icon.substring(iconLastIndex + 1);
                                                storage.remove(iconName);

                                                int srcLastIndex = stickerInfo.src.lastIndexOf("/");
                                                String srcName = stickerInfo.src.substring(srcLastIndex + 1);
                                                storage.remove(srcName);
                                        }

                                        // Writes the updated list through a fresh copy, queued
                                        // after earlier archive tasks.
                                        saveArchive();
                                }
                        }
                }
        }

        // Registers the bundled asset stickers; on first run their ids are appended to the recent list.
        private void initBuiltInStickers() {
                // Builds a comma-wrapped id string such as ",10722,10179,…," alongside the list,
                // for the first-run merge below.
                String builtStickers = ",";

                StickerInfo sticker = null;

                sticker = createSticker(10722, 4, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10179, 1, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10181, 4, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10529, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11191, 2, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10350, 1, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11011, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10274, 5, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11381, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11032, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10679, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10176, 2, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10522, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10324, 3, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10525, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10171, 2, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10349, 1, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10367, 2, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11247, 1, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11012, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11250, 5, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10217, 1, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10177, 6, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11010, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11230, 0, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10280, 5, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11244, 1, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(10383, 2, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11018, 5, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                sticker = createSticker(11043, 2, 0);
                builtStickers += sticker.resId + ",";
                builtInStickers.add(sticker);

                String key = "kHasConfigLocalIds";
                // The flag makes the merge happen once per install. Appending to a stored ",5,7,"
                // gives ",5,7,,10722,…,". getRecentIds skips the empty token between the commas.
                if (PrefsUtils.getDefaultBooleanOr(key, false) == false) {
                        PrefsUtils.putDefaultBoolean(key, true);

                        String sticekrs = PrefsUtils.getDefaultStringOr(StickerManager.recentKey, ",");
                        sticekrs += builtStickers;
                        PrefsUtils.putDefaultString(StickerManager.recentKey, sticekrs);
                }
        }

        /**
         * Paths are relative to the app's assets. For id 10722 the icon is
         * "stickers/sticker_res_10722/icon.png" and the source image is ".../src.png". posId and
         * move do not affect the result.
         */
        private StickerInfo createSticker(int resId, int posId, int move) {
                StickerInfo sticker = new StickerInfo();
                sticker.resId = resId;

                String dir = "stickers/sticker_res_" + sticker.resId;
                sticker.setResType(EResType.ASSET);
                String icon = dir + "/icon.png";
                String src = dir + "/src.png";
                sticker.icon = icon;
                sticker.src = src;
                sticker.margin = 0;
                return sticker;
        }

        /**
         * Returns the live list, not a copy. Callers that change it change the manager's state
         * without triggering an archive.
         */
        public List<StickerInfo> getStickers() {
                return this.stickers;
        }

        /**
         * Builds recommend and decoration types with empty category lists, then the local type,
         * which holds the downloaded category.
         */
        public List<StickerTypeInfo> getStickerTypes() {
                List<StickerTypeInfo> typeList = new ArrayList<StickerTypeInfo>();
                StickerTypeInfo typeInfo = null;
                typeInfo = new StickerTypeInfo();
                typeInfo.typeId = StickerInfo.kTZRecommendTypeID;
                typeInfo.typeNameCN = "推荐";
                typeInfo.typeNameZH = "推薦";
                typeInfo.typeNameEN = "Hot";
                typeInfo.typeArray = new ArrayList<StickerCategoryInfo>();
                typeList.add(typeInfo);

                typeInfo = new StickerTypeInfo();
                typeInfo.typeId = StickerInfo.kTZDecorationTypeID;
                typeInfo.typeNameCN = "装饰";
                typeInfo.typeNameZH = "裝飾";
                typeInfo.typeNameEN = "Decoration";
                typeInfo.typeArray = new ArrayList<StickerCategoryInfo>();
                typeList.add(typeInfo);

                typeList.add(getLocalType());

                return typeList;
        }

        /**
         * Returns null only when getDownloadedStickers is empty. Because it appends every
         * built-in, that happens only if there are none. The cast holds because that method builds
         * an ArrayList.
         */
        public StickerCategoryInfo getDownloadedCategory() {
                StickerCategoryInfo downloaded = null;
                List<StickerInfo> downloadedList = getDownloadedStickers();
                if (downloadedList.size() <= 0) {
                        return null;
                }
                downloaded = new StickerCategoryInfo();
                downloaded.groupId = 0;
                downloaded.items = (ArrayList<StickerInfo>) downloadedList;
                downloaded.groupName = "Downloaded";
                return downloaded;
        }

        /**
         * Downloaded stickers come first, in recent-id order, followed by every built-in. Recent
         * ids absent from stickers are skipped, which includes built-in ids, so each built-in
         * appears once. Example: recent 10722, 20001 with 20001 downloaded gives 20001 followed by
         * all built-ins.
         */
        public List<StickerInfo> getDownloadedStickers() {
                List<StickerInfo> downloaded = new ArrayList<StickerInfo>();
                List<Integer> ids = getRecentIds();

                if (ids.size() > 0) {
                        for (int i = 0; i < ids.size(); i++) {
                                StickerInfo item = findSticker(ids.get(i));
                                if (item != null) {
                                        downloaded.add(item);
                                }
                        }
                }

                if (builtInStickers != null) {
                        downloaded.addAll(builtInStickers);
                }

                return downloaded;
        }

        /**
         * Searches downloaded stickers only and takes no lock, unlike findStickerById.
         */
        private StickerInfo findSticker(int resId) {
                for (StickerInfo info : stickers) {
                        if (info.resId == resId) {
                                return info;
                        }
                }
                return null;
        }

        /**
         * A leading comma is ensured, so split always yields an empty first token, which the
         * length check skips. Tokens of nine or more characters are skipped, which keeps parseInt
         * within int range. Non-positive ids are dropped, and reading stops after 100 ids.
         * Example: ",10722,,0,123456789," gives [10722]. A short non-numeric token makes parseInt
         * throw.
         */
        private List<Integer> getRecentIds() {
                List<Integer> ids = new ArrayList<Integer>();
                String recentStr = PrefsUtils.getDefaultStringOr(StickerManager.recentKey, ",");
                if (recentStr.startsWith(",") == false) {
                        recentStr = "," + recentStr;
                }
                String[] str_ids = recentStr.split(",");
                for (int i = 0; i < str_ids.length && ids.size() < StickerManager.maxRecentCount; i++) {
                        String id_str = str_ids[i];
                        if (id_str.length() > 0 && id_str.length() < 9) {
                                int id = Integer.parseInt(id_str);
                                if (id > 0) {
                                        ids.add(id);
                                }
                        }
                }
                return ids;
        }

        public ResourceCache getStorage() {
                return this.storage;
        }

        /**
         * Always returns a type. Its single category is added only when getDownloadedCategory is
         * non-null.
         */
        public StickerTypeInfo getLocalType() {
                StickerTypeInfo typeInfo = new StickerTypeInfo();
                typeInfo.typeId = StickerInfo.kTZLocalTypeID;
                typeInfo.typeNameCN = "本地";
                typeInfo.typeNameZH = "本地";
                typeInfo.typeNameEN = "Local";
                typeInfo.typeArray = new ArrayList<StickerCategoryInfo>();

                StickerCategoryInfo info = getDownloadedCategory();
                if (info != null) {
                        typeInfo.typeArray.add(info);
                }
                return typeInfo;
        }

        /**
         * Resolves ids against both lists, so recent built-ins are included, unlike in
         * getDownloadedStickers. groupId -100 is the group id this category is built with. Ids
         * with no matching sticker are left out.
         */
        public StickerCategoryInfo getRecentCategory() {
                if (recentCategory == null) {
                        recentCategory = new StickerCategoryInfo();
                        recentCategory.groupId = -100;
                        recentCategory.groupName = "Recent";
                        recentCategory.items = new ArrayList<StickerInfo>();

                        List<Integer> ids = getRecentIds();
                        for (int i = 0; i < ids.size(); i++) {
                                StickerInfo info = findStickerById(ids.get(i));
                                if (info != null) {
                                        recentCategory.items.add(info);
                                }
                        }
                }
                return recentCategory;
        }

        /**
         * Downloaded stickers are searched before built-ins under the list lock. If both held the
         * same id, the downloaded one would win, but isValid pruning keeps them apart.
         */
        public StickerInfo findStickerById(int resId) {
                synchronized (stickers) {
                        for (StickerInfo info : stickers) {
                                if (info.resId == resId) {
                                        return info;
                                }
                        }

                        for (StickerInfo info : builtInStickers) {
                                if (info.resId == resId) {
                                        return info;
                                }
                        }
                        return null;
                }
        }

        /**
         * Accepts four type ids: recommend, decoration, facial and words. Any other id, including
         * kTZLocalTypeID, returns false.
         */
        public boolean isSupportedType(int typeId) {
                if (typeId == StickerInfo.kTZRecommendTypeID) {
                        return true;
                }
                if (typeId == StickerInfo.kTZDecorationTypeID) {
                        return true;
                }
                if (typeId == StickerInfo.kTZFacialTypeID) {
                        return true;
                }
                if (typeId == StickerInfo.kTZWordsTypeID) {
                        return true;
                }
                return false;
        }

        /**
         * Returns a new list holding the same sticker objects, keeping only NETWORK entries from
         * the downloaded list.
         */
        public List<?> getNetworkStickers() {
                List<StickerInfo> stickers = this.getStickers();
                List sitckerList = new ArrayList();

                for (BaseResInfo sticker : stickers) {
                        if (sticker.getResType() == EResType.NETWORK) {
                                sitckerList.add(sticker);
                        }
                }
                return sitckerList;
        }
}
