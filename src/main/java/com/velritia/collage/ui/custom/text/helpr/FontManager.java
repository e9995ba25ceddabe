/*
 * Keeps the font catalog for text styling: a local list stored as JSON in a ResourceCache named
 * onlineFont, and an optional remote list parsed from remote config. When the remote list is
 * non-empty, it replaces the local one for getFonts and the lookups built on it. Construction
 * loads the stored list, backfills resource ids, and seeds the built-in asset fonts when nothing
 * was loaded; changes are written back by a background task whose cache writes are serialized by a
 * one-permit semaphore. Typefaces come from the assets fonts folder for fonts not marked online,
 * and from files in the cache directory for downloaded ones, where an empty file is deleted and
 * treated as absent. getInstance hands out one lazily created shared instance.
 */
package com.velritia.collage.ui.custom.text.helpr;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;
import com.velritia.photoselector.image.BaseAsyncTask;

import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class FontManager {
    private final String logTag = "TCustomFontManager";

    private static FontManager instance;

    /**
     * Cache key for the JSON-serialized local font list; loadArchive and FontArchiveTask both use
     * it with StringArchiveCodec.
     */
    private static final String archiveKey = "fonts_archive";
    /**
     * Replaced wholesale by loadArchive with the deserialized list, which drops entries that have
     * no file name.
     */
    private List<TextFontInfo> localFonts = new ArrayList<>();
    /**
     * Keyed by display name and filled only by initDefaultFonts, so fonts loaded from the archive
     * or added later do not appear in it.
     */
    private Map<String, TextFontInfo> fontsByName = new HashMap<>();

    /**
     * Null until parseRemoteFonts succeeds; when non-empty, getFonts returns it instead of
     * localFonts.
     */
    private List<TextFontInfo> remoteFonts;
    private ResourceCache cacheStore;

    /**
     * Static with a single permit, so at most one FontArchiveTask writes to the cache at any
     * moment, even across instances.
     */
    private static Semaphore archiveLock = new Semaphore(1);

    /**
     * A null info, a null or empty file name, or the name Default in any case yields the system
     * default typeface in normal style. Any other name is loaded from the assets path
     * fonts/<name>, for example Didot.ttf from fonts/Didot.ttf. A load failure returns null
     * instead of throwing.
     */
    public static Typeface createTypeface(Context context, TextFontInfo textFontInfo) {
        try {
            if (textFontInfo == null || textFontInfo.fontFileName == null ||
                    TextUtils.isEmpty(textFontInfo.fontFileName)
                    || "Default".equalsIgnoreCase(textFontInfo.fontFileName))
                return Typeface.defaultFromStyle(0);
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + textFontInfo.fontFileName);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Fonts not flagged online go through createTypeface. Online fonts are read from the cache
     * directory, and the result is null when the file is missing, empty or unreadable.
     */
    public static Typeface loadTypeface(Context context, TextFontInfo textFontInfo) {
        if (getInstance().isBuiltInFont(textFontInfo)) {
            return createTypeface(context, textFontInfo);
        } else {
            try {
                String fontFileName = getInstance().getFontDir() + "/" + textFontInfo.fontFileName;
                File fontFile = new File(fontFileName);
                // A zero-length file is deleted so it counts as not downloaded, matching
                // isFontDownloaded.
                if (fontFile.exists() && fontFile.length() == 0) {
                    fontFile.delete();
                }
                Typeface typeface = null;
                if (fontFile.exists()) {
                    typeface = Typeface.createFromFile(fontFile);
                }
                return typeface;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static FontManager getInstance() {
        if (instance == null)
            instance = new FontManager();
        return instance;
    }

    /**
     * Order matters: cacheStore must exist before loadArchive reads from it, and assignResIds runs
     * on the loaded list, returning at once when nothing was loaded. Default fonts are seeded and
     * archived only when the archive yielded no entries.
     */
    public FontManager() {
        cacheStore = new ResourceCache(App.getAppContext(), "onlineFont");
        loadArchive();
        boolean dirty = false;
        assignResIds();
        if (localFonts == null || localFonts.isEmpty()) {
            dirty = true;
            initDefaultFonts();
        }
        if (dirty) archiveFonts(localFonts);
    }

    /**
     * Seeds the Default entry, which createTypeface maps to the system typeface, then the built-in
     * asset fonts with resIds 1000 to 1013. These ids follow the same order as the names array in
     * assignResIds, so both paths give each font the same id. Each entry also goes into
     * fontsByName under its display name.
     */
    private void initDefaultFonts() {
        TextFontInfo info = new TextFontInfo();
        info.isOnlineFont = false;
        info.fontFileName = "Default";
        info.displayName = "Default";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1000;
        info.isOnlineFont = false;
        info.fontFileName = "Aleo-Regular.otf";
        info.displayName = "Aleo-Regular";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1001;
        info.isOnlineFont = false;
        info.fontFileName = "BebasNeue.otf";
        info.displayName = "BebasNeue";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1002;
        info.isOnlineFont = false;
        info.fontFileName = "CaviarDreams.ttf";
        info.displayName = "CaviarDreams";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1003;
        info.isOnlineFont = false;
        info.fontFileName = "Didot.ttf";
        info.displayName = "Didot";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);


        info = new TextFontInfo();
        info.resId = 1004;
        info.isOnlineFont = false;
        info.fontFileName = "Helvetica Neue LT Std.otf";
        info.displayName = "Helvetica Neue LT Std";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1005;
        info.isOnlineFont = false;
        info.fontFileName = "Lobster_1.3.otf";
        info.displayName = "Lobster_1.3";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);


        info = new TextFontInfo();
        info.resId = 1006;
        info.isOnlineFont = false;
        info.fontFileName = "Quote.ttf";
        info.displayName = "Quote";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);


        info = new TextFontInfo();
        info.resId = 1007;
        info.isOnlineFont = false;
        info.fontFileName = "RomanticaStd-Condensed.otf";
        info.displayName = "RomanticaStd-Condensed";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);


        info = new TextFontInfo();
        info.resId = 1008;
        info.isOnlineFont = false;
        info.fontFileName = "Rounder.otf";
        info.displayName = "Rounder";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1009;
        info.isOnlineFont = false;
        info.fontFileName = "RounderBold.otf";
        info.displayName = "RounderBold";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1010;
        info.isOnlineFont = false;
        info.fontFileName = "RounderItalic.otf";
        info.displayName = "RounderItalic";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1011;
        info.isOnlineFont = false;
        info.fontFileName = "Aileron.otf";
        info.displayName = "Aileron";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1012;
        info.isOnlineFont = false;
        info.fontFileName = "AlexBrush-Regular.ttf";
        info.displayName = "AlexBrush-Regular";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);

        info = new TextFontInfo();
        info.resId = 1013;
        info.isOnlineFont = false;
        info.fontFileName = "AmaticSC-Regular.ttf";
        info.displayName = "AmaticSC-Regular";
        localFonts.add(info);
        fontsByName.put(info.displayName, info);
    }

    /**
     * check if font is builtin font (in asset)
     */
    private boolean isBuiltInFont(TextFontInfo info) {
        try {
            if (info.isOnlineFont) {
                return false;
            }
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Backfills resIds for archives stored without them, detected by the second entry having resId
     * 0. Each name in the array is matched case-insensitively against display names, and the first
     * match receives 1000 plus the array index, so Didot at index 3 gets 1003; the list is then
     * archived. With a single entry, get(1) throws and the catch swallows it, so no ids are
     * assigned.
     */
    private void assignResIds() {
        try {
            if (localFonts == null || localFonts.size() == 0) return;
            String names[] = {
                    "Aleo-Regular",
                    "BebasNeue",
                    "CaviarDreams",
                    "Didot",
                    "Helvetica Neue LT Std",
                    "Lobster_1.3",
                    "Quote",
                    "RomanticaStd-Condensed",
                    "Rounder",
                    "RounderBold",
                    "RounderItalic",
                    "Aileron",
                    "AlexBrush-Regular",
                    "AmaticSC-Regular"
            };
            if (localFonts.get(1).resId == 0) {
                for (int i = 0; i < names.length; ++i) {
                    for (TextFontInfo info : localFonts) {
                        if (info.displayName.equalsIgnoreCase(names[i])) {
                            info.resId = 1000 + i;
                            break;
                        }
                    }
                }
                archiveFonts(localFonts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without change for a null entry, an entry without a file name, any font that
     * isFontDownloaded reports as present (every font not flagged online counts), or a font whose
     * file name already appears in the local list ignoring case. Otherwise the font is appended
     * and the list is archived.
     */
    public void addFont(TextFontInfo extra) {
        if (extra == null || TextUtils.isEmpty(extra.fontFileName)) {
            return;
        }
        if (isFontDownloaded(extra)) return;
        if (localFonts == null) localFonts = new ArrayList<>();
        for (TextFontInfo info : localFonts) {
            if (extra.fontFileName.equalsIgnoreCase(info.fontFileName)) return;
        }
        localFonts.add(extra);
        archiveFonts(localFonts);
    }

    /**
     * Null or empty lists are never archived, so this path cannot clear the stored JSON. The
     * synchronized block covers only creating and starting the task; archiveLock serializes the
     * write itself.
     */
    public void archiveFonts(List<TextFontInfo> localFonts) {
        if (localFonts == null || localFonts.isEmpty()) return;
        synchronized (FontArchiveTask.class) {
            new FontArchiveTask(localFonts).execute();
        }
    }

    /**
     * Serializes the list on a background thread and stores it under archiveKey. It keeps a
     * copy of the caller's list taken when the task is created, so later changes are not
     * included.
     */
    private class FontArchiveTask extends BaseAsyncTask<Void, Void, Void> {
        private List<TextFontInfo> fontsToArchive = null;

        public FontArchiveTask(List<TextFontInfo> array) {
            super();
            fontsToArchive = new ArrayList<>(array);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fontsToArchive != null && fontsToArchive.size() > 0) {
                DebugLog2.logTaggedText(logTag, " AsyncArchiveTask archive begin size:" + fontsToArchive.size());
                // Serialization runs before the lock is taken, so only the cache write is held
                // under it.
                String archive = new Gson().toJson(fontsToArchive);
                try {
                    // The permit is released after put whether or not put failed, because put's
                    // failures are recorded and caught inside. If the thread is interrupted while
                    // waiting, nothing is written and no permit was taken.
                    archiveLock.acquire();
                    try {
                        cacheStore.put(archiveKey, archive, new StringArchiveCodec());
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    archiveLock.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugLog2.logTaggedText(logTag, "AsyncArchiveTask  archive end");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * fetch font config from remote config
     */
    public void fetchRemoteConfig() {
        // Runs asynchronously. remoteFonts changes only after a successful fetch of the
        // json_font_config key parses cleanly, and a failed fetch leaves the previous list in
        // place.
        RemoteConfigManager.getInstance()
                .fetchConfig("json_font_config", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
                    @Override
                    public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                        if (remoteConfigResult.success) {
                            parseRemoteFonts(remoteConfigResult.value);
                        }
                        return null;
                    }
                });


    }

    public List<TextFontInfo> getFonts() {
        // first remote config, second local
        if (remoteFonts != null && !remoteFonts.isEmpty())
            return remoteFonts;
        return localFonts;
    }

    /**
     * Returns the first entry of getFonts whose file name equals fileName ignoring case, skipping
     * entries without a file name. While a remote list is active, local entries are not searched.
     */
    public TextFontInfo findFontByFileName(String fileName) {
        if (fileName == null) return null;
        List<TextFontInfo> fontList = getFonts();
        for (int i = 0; i < fontList.size(); i++) {
            TextFontInfo info = fontList.get(i);
            if (!TextUtils.isEmpty(info.fontFileName) && info.fontFileName.equalsIgnoreCase(fileName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * @return first found font
     */
    public TextFontInfo findFontByResId(int resId) {
        // Compares resId exactly against getFonts, so while a remote list is active only remote
        // entries can match.
        List<TextFontInfo> fontList = getFonts();
        if (fontList != null) {
            for (int i = 0; i < fontList.size(); i++) {
                if (resId == fontList.get(i).resId) {
                    return fontList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Tries the name as a file name first; if the name already contains a font extension anywhere,
     * that result is final. Otherwise it appends ttf, TTF, otf, OTF, ttc, TTC, otc and OTC in turn
     * and returns the first hit. For example, Rounder misses as Rounder.ttf and Rounder.TTF and
     * then matches Rounder.otf.
     */
    public TextFontInfo findFontByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        TextFontInfo result = findFontByFileName(name);
        if (result != null) return result;
        if (name.contains(".ttf") || name.contains(".TTF") || name.contains(".otf") || name.contains(".OTF")
        ||name.contains(".ttc") ||  name.contains(".TTC") ||  name.contains(".otc") ||  name.contains(".OTC")) {
            return result;
        }

        result = findFontByFileName(String.format("%s.%s", name, "ttf"));
        if (result != null) return result;
        result = findFontByFileName(String.format("%s.%s", name, "TTF"));
        if (result != null) return result;
        result = findFontByFileName(String.format("%s.%s", name, "otf"));
        if (result != null) return result;
        result = findFontByFileName(String.format("%s.%s", name, "OTF"));
        if (result != null) return result;

        result = findFontByFileName(String.format("%s.%s", name, "ttc"));
        if (result != null) return result;

        result = findFontByFileName(String.format("%s.%s", name, "TTC"));
        if (result != null) return result;

        result = findFontByFileName(String.format("%s.%s", name, "otc"));
        if (result != null) return result;
        result = findFontByFileName(String.format("%s.%s", name, "OTC"));
        return result;
    }

    /**
     * Recreates cacheStore if it is null, then returns the cache directory where downloaded font
     * files are looked up.
     */
    public String getFontDir() {
        if (cacheStore == null) {
            cacheStore = new ResourceCache(App.getAppContext(), "onlineFont");
        }
        return cacheStore.getPath();
    }

    /*** 创建系统字体 **/
    public TextFontInfo createSystemFont(String fontName) {
        TextFontInfo fontInfo = new TextFontInfo();
        Typeface typeface = Typeface.create(fontName, Typeface.NORMAL); // 创建系统默认字体
        fontInfo.setNormalFontTypeface(typeface);
        fontInfo.setNormalFontName(fontName);
        return fontInfo;
    }

    /**
     * Searches only localFonts, not remote fonts, and matches display names ignoring case. An
     * empty name or no match gives a new sans system font rather than null.
     */
    public TextFontInfo getFontByDisplayName(String fontDisplayName) {
        if (TextUtils.isEmpty(fontDisplayName)) {
            return createSystemFont("sans");
        }
        // in default font list
        for (int i = 0; i < localFonts.size(); ++i) {
            TextFontInfo fontInfo = localFonts.get(i);
            if (fontDisplayName.equalsIgnoreCase(fontInfo.displayName)) {
                return fontInfo;
            }
        }

        return createSystemFont("sans");
    }

    /**
     * Fonts not flagged online are reported present without touching the disk. Otherwise the file
     * under getFontDir must exist and be non-empty, and an empty one is deleted.
     */
    public boolean isFontDownloaded(TextFontInfo textFontInfo) {
        if (isBuiltInFont(textFontInfo)) return true;
        String fontFileName = getFontDir() + "/" + textFontInfo.fontFileName;
        File fontFile = new File(fontFileName);
        if (fontFile.exists() && fontFile.length() == 0) {
            fontFile.delete();
        }
        return (fontFile.exists());
    }

    /**
     * An empty string is ignored and a parse failure leaves remoteFonts unchanged; only a
     * successful parse replaces it.
     */
    public void parseRemoteFonts(String json) {
        try {
            if (TextUtils.isEmpty(json))
                return;
            Gson gson = new Gson();
            remoteFonts = gson.fromJson(json, new TypeToken<List<TextFontInfo>>() {
            }.getType());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * load from cache store, but json may not compatible, need to remove cache from cache store
     */
    public void loadArchive() {
        Object object = cacheStore.get(archiveKey, new StringArchiveCodec());
        if (object != null) {
            try {
                String json = (String) object;
                Gson gson = new Gson();
                try {
                    localFonts = gson.fromJson(json, new TypeToken<List<TextFontInfo>>() {
                    }.getType());

                    // Entries are collected first and removed afterwards, so removals do not shift
                    // indices while the list is being scanned.
                    List<TextFontInfo> deleteArray = new ArrayList<>();
                    for (int i = 0; i < localFonts.size(); i++) {
                        TextFontInfo textFontInfo = localFonts.get(i);
                        if (TextUtils.isEmpty(textFontInfo.fontFileName)) {
                            deleteArray.add(textFontInfo);
                        }
                    }
                    if (deleteArray.size() > 0) {
                        for (int i = 0; i < deleteArray.size(); i++) {
                            localFonts.remove(deleteArray.get(i));
                        }
                    }
                } catch (JsonSyntaxException jex) {
                    cacheStore.remove(archiveKey);
                }
            } catch (Exception e) {
                cacheStore.remove(archiveKey);
            }
        }
    }
}
