/*
 * Keeps the app-wide list of installed sprites and persists it as JSON in a ResourceCache.
 * Building the lazily created singleton loads the archived list into cachedSprites and then runs a
 * one-time repair over it. After that, addSprite appends entries, and each change is written back
 * by a background task that serialises a snapshot of the list. Lookups by resId scan cachedSprites
 * linearly, and a static semaphore keeps archive writes from overlapping. A config JSON can also
 * be read from preferences, with a bundled asset as fallback, and stored back.
 */
package com.velritia.collage.segment.info;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.PrefsUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;
import com.velritia.photoselector.image.BaseAsyncTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SpriteInfoManager {
    private static final String TAG = "SpriteInfoManager";
    private static final String ARCHIVE_KEY = "SpriteInfoArchive";
    /**
     * Static so that every archive task writes one at a time; the single permit allows one writer.
     */
    private static Semaphore archiveLock = new Semaphore(1);
    private static volatile SpriteInfoManager instance;

    /**
     * getSprites returns this field as-is, so callers receive the live list.
     */
    private ArrayList<SpriteInfo> sprites;
    /**
     * Holds the archived sprites. loadArchive may replace it with the list Gson parsed, and all
     * lookups and additions go through it.
     */
    private List<SpriteInfo> cachedSprites = new ArrayList<>();

    private ResourceCache cache;

    public SpriteInfoManager() {
        sprites = new ArrayList<>();
        init();
    }

    public static SpriteInfoManager getInstance() {
        if(instance==null) {
            synchronized (SpriteInfoManager.class) {
                if(instance==null) {
                    instance = new SpriteInfoManager();
                }
            }
        }
        return instance;
    }

    private String loadConfigJson() {
        String json = "";
        // A value saved by saveConfigJson in the preferences group named by TAG takes priority.
        // The bundled asset is read only when that value is missing or empty.
        json = PrefsUtils.getStringFromPrefs(App.getInstance().getApplicationContext(), TAG, "spriteInfoConfig");
        if(TextUtils.isEmpty(json)) {
            json = AssetUtils.readAssetText(App.getAppContext(), "json_neo_config.json");
        }
        return json;
    }

    private void init() {
        // The cache must exist before loadArchive reads from it, and the repair needs the loaded
        // list, so these three steps must keep this order.
        cache = new ResourceCache(App.getAppContext(), TAG);
        loadArchive();
        repairSegmentTypes();
    }

    private void parseConfig(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return;
            }
            GsonImplHelp gson = new GsonImplHelp();
            // 解析结果未被使用
            gson.toList(json, SpriteInfo.class);
            sprites = new ArrayList<>(sprites);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(null == sprites) {
            sprites = new ArrayList<>();
        }
    }

    private void saveConfigJson(String json) {
        if(null != json) {
            PrefsUtils.putStringInNamedPrefs(TAG, "spriteInfoConfig", json);
        }
    }

    /**
     * Runs JSON serialisation and the cache write off the calling thread. Its own sprites field
     * shadows the outer list and holds the snapshot passed in.
     */
    private class AsyncArchiveTask extends BaseAsyncTask<Void, Void, Void> {

        private List<SpriteInfo> sprites = null;

        public AsyncArchiveTask(List<SpriteInfo> array) {
            super();
            sprites = array;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A null or empty snapshot writes nothing and leaves any earlier archive in place.
                if(null != sprites && sprites.size() > 0) {
                    DebugLog2.logTaggedText(TAG, " AsyncArchiveTask archive sprite begin size:" + sprites.size());
                    String listJson = new Gson().toJson(sprites);
                    DebugLog2.logMessage(listJson);
                    try {
                        // If the wait for the permit is interrupted, the write is skipped. A put
                        // that throws is recorded but still reaches release, so it does not keep
                        // the permit.
                        archiveLock.acquire();
                        try {
                            cache.put(ARCHIVE_KEY, listJson, new StringArchiveCodec());
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        archiveLock.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog2.logTaggedText(TAG, "AsyncArchiveTask  archive end");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * The task gets a copy of cachedSprites taken at this call, and serialises it when it runs. It
     * writes whatever the list held when the copy was made.
     */
    private void archiveSprites() {
        // Locking on the task class serialises the snapshot copy between concurrent callers.
        synchronized (AsyncArchiveTask.class) {
            // 重建归档
            new AsyncArchiveTask(new ArrayList<>(cachedSprites)).execute();
        }
    }

    private void loadArchive() {
        // Returns null when nothing is archived; cachedSprites then keeps its empty initial list.
        Object obj = cache.get(ARCHIVE_KEY, new StringArchiveCodec());
        if(null != obj) {
            try {
                String json = (String) obj;
                Gson gson = new Gson();
                try {
                    Type type = new TypeToken<List<SpriteInfo>>() {
                    }.getType();
                    cachedSprites = gson.fromJson(json, type);
                } catch (JsonSyntaxException e) {
                    // 解析失败；说明无有效归档，用cache.remove将其移除
                    cache.remove(ARCHIVE_KEY);
                }
            } catch (Exception e) {
                // 获取失败；说明无有效归档
                cache.remove(ARCHIVE_KEY);
            }
        }
    }

    private void repairSegmentTypes() {
        // The flag defaults to true and is cleared after the first pass, so later launches skip
        // the repair until preferences are reset.
        if(PrefsUtils.getDefaultBooleanOr("repair_1_1_5", true)) {
            boolean needResave = false;
            for (SpriteInfo so : cachedSprites) {
                // Integer division selects resIds from 100400 to 100499. For example, 100437 / 100
                // = 1004, so that sprite is forced to segment type 1, while 100512 / 100 = 1005 is
                // left alone.
                if(so.resId / 100 == 1004) {
                    if(so.getSegmentType() != 1) {
                        so.setSegmentType(1);
                        needResave = true;
                    }
                }
            }
            // The archive is rewritten only when at least one entry changed.
            if(needResave) {
                archiveSprites();
            }
            PrefsUtils.putDefaultBoolean("repair_1_1_5", false);
        }
    }

    public ArrayList<SpriteListInfo> getSpriteLists() {
        // Returns a new empty list on each call.
        return new ArrayList<>();
    }

    public ArrayList<SpriteInfo> getSprites() {
        return sprites;
    }

    public void clear() {
    }

    public void addSprite(SpriteInfo sprite) {
        // Duplicates are detected by resId alone, so a later sprite with an existing resId is
        // ignored and the first one stays. Each accepted add queues a full rewrite of the archive.
        if(null != sprite && !containsSprite(sprite.resId)) {
            cachedSprites.add(sprite);
            archiveSprites();
        }
    }

    public boolean containsSprite(int resId) {
        // The null check covers a null list from the archive parse, which then reads as not found.
        if(null != cachedSprites) {
            for (SpriteInfo sp : cachedSprites) {
                if (sp.resId == resId) {
                    return true;
                }
            }
        }
        return false;
    }

    public ResourceCache getCache() {return cache;}

    /**
     * Returns the first entry with a matching resId, or null when none matches.
     */
    public SpriteInfo findSprite(int resId) {
        if(null != cachedSprites) {
            for (SpriteInfo sp : cachedSprites) {
                if (sp.resId == resId) {
                    return sp;
                }
            }
        }
        return null;
    }
}
