/*
 * Holds the lists of installed drips and drip backgrounds in memory and keeps a JSON copy of each
 * in its own ResourceCache. On first use the singleton loads both archives, seeds one bundled drip
 * when the drip list is empty, and saves it. addDrip and addBgDrip append entries with a new
 * resId, then start an archive task that serializes a snapshot of the list with Gson and writes it
 * under a fixed key. A per-list semaphore lets only one such write run at a time. The two stores
 * also give DripFiles the directories where downloaded files are unpacked.
 */
package com.velritia.collage.segment.info;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;
import com.velritia.photoselector.image.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DripManager {

    /**
     * Keys under which the JSON arrays are stored in their respective caches.
     */
    private static final String ARCHIVE_KEY_DRIP = "DripInfoArchive";
    private static final String ARCHIVE_KEY_DRIP_BG = "DripBgInfoArchive";
    /**
     * Also passed to ResourceCache as the cache names, so changing them changes where the archives
     * and downloaded files are found.
     */
    private static final String TAG_DRIP = "DripInfoManager";
    private static final String TAG_DRIP_BG = "DripBgInfoManager";
    /**
     * One permit each, so at most one archive write per list is in progress. They are static, so
     * every instance shares them.
     */
    private static Semaphore dripLock = new Semaphore(1);
    private static Semaphore bgDripLock = new Semaphore(1);

    private static volatile DripManager instance;
    /**
     * Replaced by the parsed archive in loadArchives; otherwise it starts empty.
     */
    private List<DripInfo> drips = new ArrayList<DripInfo>();
    private ArrayList<DripInfo> dripsArray = new ArrayList<DripInfo>();
    private List<DripBgInfo> bgDrips = new ArrayList<DripBgInfo>();
    private ArrayList<DripBgInfo> bgDripsArray = new ArrayList<DripBgInfo>();
    /**
     * Each store holds its JSON archive and also supplies, through getPath, the folder DripFiles
     * unpacks into.
     */
    private ResourceCache dripStore;
    private ResourceCache bgDripStore;

    /**
     * Starts an asynchronous write of the whole current list; addDrip and init call it after
     * changing the list.
     */
    private void saveDrips() {

        synchronized (DripArchiveTask.class) {

            // The task gets a copy of this list, so it writes what the list held when the save
            // was started.
            new DripArchiveTask(new ArrayList<DripInfo>(drips)).execute(new Void[0]);
        }
    }
    /**
     * Locks the same monitor as saveDrips, DripArchiveTask.class, so the two saves never create
     * their tasks at the same time.
     */
    private void saveBgDrips() {

        synchronized (DripArchiveTask.class) {

            new DripBgArchiveTask(new ArrayList<DripBgInfo>(bgDrips)).execute(new Void[0]);
        }
    }

    /**
     * Writes one snapshot of the drip list to dripStore as JSON. Nothing is written for a null or
     * empty snapshot, so the stored archive is never replaced by an empty array.
     */
    private class DripArchiveTask extends BaseAsyncTask<Void, Void, Void> {

        private List<DripInfo> pendingDrips = null;

        public DripArchiveTask(List<DripInfo> pendingDrips) {

            this.pendingDrips = pendingDrips;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                if (pendingDrips != null && pendingDrips.size() > 0) {

                    DebugLog2.logTagged(TAG_DRIP, " AsyncArchiveTask archive drip begin size:" + pendingDrips.size());
                    Gson gson = new Gson();
                    // Serialized before the lock is taken, so the lock covers only the cache
                    // write.
                    String archive = gson.toJson(pendingDrips);
                    DebugLog2.logMessage(archive);

                    // one writer at a time; released only after a successful acquire
                    dripLock.acquire();
                    try {

                        dripStore.put(ARCHIVE_KEY_DRIP, archive, new StringArchiveCodec());

                    } catch (Exception e) {

                        // A failed write is only reported to Crashlytics; the release below still
                        // runs.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    dripLock.release();
                }

            } catch (Exception e) {

                // An InterruptedException from acquire lands here; no permit was taken in that
                // case and nothing is written.
                e.printStackTrace();
            }

            DebugLog2.logTagged(TAG_DRIP, "AsyncArchiveTask  archive end");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Same as DripArchiveTask for the background list, writing to bgDripStore under its own key
     * and its own lock.
     */
    private class DripBgArchiveTask extends BaseAsyncTask<Void, Void, Void> {

        private List<DripBgInfo> pendingBgDrips = null;

        public DripBgArchiveTask(List<DripBgInfo> pendingBgDrips) {

            this.pendingBgDrips = pendingBgDrips;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                if (pendingBgDrips != null && pendingBgDrips.size() > 0) {

                    DebugLog2.logTagged(TAG_DRIP_BG, " AsyncArchiveTask archive drip_bg begin size:" + pendingBgDrips.size());
                    Gson gson = new Gson();
                    String archive = gson.toJson(pendingBgDrips);
                    DebugLog2.logMessage(archive);

                    // one writer at a time; released only after a successful acquire
                    bgDripLock.acquire();
                    try {

                        bgDripStore.put(ARCHIVE_KEY_DRIP_BG, archive, new StringArchiveCodec());

                    } catch (Exception e) {

                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    bgDripLock.release();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            DebugLog2.logTagged(TAG_DRIP_BG, "AsyncArchiveTask  archive end");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Double-checked lazy singleton. The first call runs init, which reads both caches and may
     * start a save.
     */
    public static DripManager getInstance() {

        if (instance == null) {

            synchronized (DripManager.class) {

                if (instance == null) {

                    instance = new DripManager();
                }
            }
        }

        return instance;
    }

    public DripManager() {

        init();
    }

    /**
     * The stores must exist before loadArchives reads them. The default is added and saved only
     * when no drips were loaded, for example on first run or after a corrupt archive was removed.
     * The background list gets no default.
     */
    private void init() {

        dripStore = new ResourceCache(App.getAppContext(), TAG_DRIP);
        bgDripStore = new ResourceCache(App.getAppContext(), TAG_DRIP_BG);
        loadArchives();
        if (drips == null || drips.size() == 0) {

            addDefaultDrip();
            saveDrips();
        }
    }

    /**
     * A bundled entry of type ASSET whose paths name files after its resId 100103. It is stored
     * only once saveDrips runs.
     */
    private void addDefaultDrip() {

        DripInfo defaultInfo = new DripInfo();
        defaultInfo.setResType(EResType.ASSET);
        defaultInfo.resId = 100103;
        defaultInfo.setDripPath("drip/100103.webp");
        defaultInfo.icon = "drip/100103_icon.webp";
        defaultInfo.name = "WaterDrip3";
        drips.add(defaultInfo);
    }

    /**
     * A JSON syntax error, or any other failure such as a stored value that is not a String,
     * deletes the stored key so the same bad data is not read again. The list then keeps its empty
     * initial value.
     */
    private void loadArchives() {

        Object obj = dripStore.get(ARCHIVE_KEY_DRIP, new StringArchiveCodec());
        if (obj != null) {

            try {

                String archive = (String) obj;
                Gson gson = new Gson();
                try {

                    this.drips = gson.fromJson(archive, new TypeToken<List<DripInfo>>(){}.getType());

                } catch (JsonSyntaxException e) {

                    dripStore.remove(ARCHIVE_KEY_DRIP);
                }

            } catch (Exception e) {

                dripStore.remove(ARCHIVE_KEY_DRIP);
            }
        }

        Object bgObj = bgDripStore.get(ARCHIVE_KEY_DRIP_BG, new StringArchiveCodec());
        if (bgObj != null) {

            try {

                String archive = (String) bgObj;
                Gson gson = new Gson();
                try {

                    this.bgDrips = gson.fromJson(archive, new TypeToken<List<DripBgInfo>>(){}.getType());

                } catch (JsonSyntaxException e) {

                    bgDripStore.remove(ARCHIVE_KEY_DRIP_BG);
                }

            } catch (Exception e) {

                bgDripStore.remove(ARCHIVE_KEY_DRIP_BG);
            }
        }
    }

    /**
     * Null and an already present resId are ignored, so a repeated download neither duplicates the
     * list nor triggers a save.
     */
    public void addBgDrip(DripBgInfo dripBgInfo) {

        if (dripBgInfo != null && !hasBgDrip(dripBgInfo.resId)) {

            bgDrips.add(dripBgInfo);
            saveBgDrips();
        }
    }

    public void addDrip(DripInfo dripInfo) {

        if (dripInfo != null && !hasDrip(dripInfo.resId)) {

            drips.add(dripInfo);
            saveDrips();
        }
    }

    public ResourceCache getBgDripStore() {

        return bgDripStore;
    }

    /**
     * Linear search that returns the first entry with this resId, or null when there is none.
     */
    public DripBgInfo getBgDrip(int resId) {

        if (bgDrips != null) {

            for (DripBgInfo info : bgDrips) {

                if (info.resId == resId) {

                    return info;
                }
            }
        }

        return null;
    }
    public ResourceCache getDripStore() {

        return dripStore;
    }
    public DripInfo getDrip(int resId) {

        if (drips != null) {

            for (DripInfo info : drips) {

                if (info.resId == resId) {

                    return info;
                }
            }
        }

        return null;
    }

    /**
     * True when any background entry has this resId; addBgDrip uses it to keep resIds unique.
     */
    public boolean hasBgDrip(int resId) {

        if (bgDrips != null) {

            for (DripBgInfo info : bgDrips) {

                if (info.resId == resId) {

                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasDrip(int resId) {

        if (drips != null) {

            for (DripInfo info : drips) {

                if (info.resId == resId) {

                    return true;
                }
            }
        }

        return false;
    }
}
