/*
 * Records, for each of six resource categories, which ids have been marked, as one string per
 * category in a ResourceCache named "HotFlagShowManager". The constructor loads every string. Each
 * add method appends the id and writes the whole string back, and each query checks the in-memory
 * copy. Every entry carries a comma on both sides, so adding 12 then 5 gives ",12,,5,". Nothing in
 * the class removes an id.
 */
package com.velritia.collage.config;

import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;

import java.util.Locale;

public class NewFlagManager {


    /**
     * Volatile, so a thread that reads instance outside the lock sees a fully built object.
     */
    private static volatile NewFlagManager instance;

    public static NewFlagManager getInstance() {
        if (instance == null) {
            synchronized (NewFlagManager.class) {
                if (instance == null) {
                    instance = new NewFlagManager();
                }
            }
        }
        return instance;
    }

    /**
     * Storage keys, one per category; renaming one would stop the ids saved under the old key from
     * being read.
     */
    private static final String patternNewFlagKey = "key_pattern_new_flag_show";
    private static final String pipResNewFlagKey = "key_pipres_new_flag_show";
    private static final String filterNewFlagKey = "key_filter_new_flag_show";
    private static final String stickerNewFlagKey = "key_sticker_new_flag_show";
    private static final String fontNewFlagKey = "key_font_new_flag_show";
    private static final String posterNewFlagKey = "key_poster_new_flag_show";

    /**
     * In-memory lists. Each is "" until loaded and becomes null if storage returns null for its
     * key. The add methods reset null to "", and the queries treat it as not marked.
     */
    private String patternNewFlagIds = "";
    private String pipResNewFlagIds = "";
    private String filterNewFlagIds = "";
    private String stickerNewFlagIds = "";
    private String fontNewFlagIds = "";
    private String posterNewFlagIds = "";


    private ResourceCache storage;

    public NewFlagManager() {

        storage = new ResourceCache(App.getAppContext(), "HotFlagShowManager");

        // One try covers every read, so a failure leaves the later categories at their starting
        // values.
        try {
            this.patternNewFlagIds = (String) storage.get(patternNewFlagKey, new StringArchiveCodec());
            this.pipResNewFlagIds = (String) storage.get(pipResNewFlagKey, new StringArchiveCodec());
            this.filterNewFlagIds = (String) storage.get(filterNewFlagKey, new StringArchiveCodec());
            this.stickerNewFlagIds = (String) storage.get(stickerNewFlagKey, new StringArchiveCodec());
            this.fontNewFlagIds = (String) storage.get(fontNewFlagKey, new StringArchiveCodec());
            this.posterNewFlagIds = (String) storage.get(posterNewFlagKey, new StringArchiveCodec());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The entry carries its own leading comma, so the stored list needs no prefix. With ",12,"
     * stored, adding 2 looks for ",2,", misses, and stores ",12,,2,". A repeated id changes and
     * writes nothing.
     */
    public void addFilterNewFlag(int resId) {

        String filterId = String.format(Locale.US, ",%d,", resId);
        if (filterNewFlagIds == null) {
            filterNewFlagIds = "";
        }
        if (!filterNewFlagIds.contains(filterId)) {
            filterNewFlagIds = filterNewFlagIds + filterId;
            storage.put(filterNewFlagKey, filterNewFlagIds, new StringArchiveCodec());
            DebugLog2.logMessage("addFilterResAdId config = " + filterNewFlagIds);
        }
    }

    /**
     * Same append-and-save rule as addFilterNewFlag, applied to the font list.
     */
    public void addFontNewFlag(int resId) {

        String fontId = String.format(Locale.US, ",%d,", resId);
        if (fontNewFlagIds == null) {
            fontNewFlagIds = "";
        }
        if (!fontNewFlagIds.contains(fontId)) {
            fontNewFlagIds = fontNewFlagIds + fontId;
            storage.put(fontNewFlagKey, fontNewFlagIds, new StringArchiveCodec());
            DebugLog2.logMessage("addFontResAdId config = " + fontNewFlagIds);
        }
    }

    /**
     * Same rule for the pattern list under its own key.
     */
    public void addPatternNewFlag(int resId) {
        String patternId = String.format(Locale.US, ",%d,", resId);
        if (this.patternNewFlagIds == null) {
            this.patternNewFlagIds = "";
        }
        if (!this.patternNewFlagIds.contains(patternId)) {
            this.patternNewFlagIds = this.patternNewFlagIds + patternId;
            storage.put(patternNewFlagKey, this.patternNewFlagIds, new StringArchiveCodec());
            DebugLog2.logMessage("addPatternAdId config = " + this.patternNewFlagIds);
        }
    }

    public void addPipResNewFlag(int resId) {

        String pipId = String.format(Locale.US, ",%d,", resId);
        if (pipResNewFlagIds == null) {
            pipResNewFlagIds = "";
        }
        if (!pipResNewFlagIds.contains(pipId)) {
            pipResNewFlagIds = pipResNewFlagIds + pipId;
            storage.put(pipResNewFlagKey, pipResNewFlagIds, new StringArchiveCodec());
            DebugLog2.logMessage("addPipResAdId config = " + pipResNewFlagIds);
        }
    }

    /**
     * Same rule for the poster list; each new id rewrites the whole string to storage.
     */
    public void addPosterNewFlag(int resId) {

        String posterId = String.format(Locale.US, ",%d,", resId);
        if (posterNewFlagIds == null) {
            posterNewFlagIds = "";
        }
        if (!posterNewFlagIds.contains(posterId)) {
            posterNewFlagIds = posterNewFlagIds + posterId;
            storage.put(posterNewFlagKey, posterNewFlagIds, new StringArchiveCodec());
            DebugLog2.logMessage("addPosterResAdId config = " + posterNewFlagIds);
        }
    }

    public void addStickerNewFlag(int resId) {

        String stickerId = String.format(Locale.US, ",%d,", resId);
        if (stickerNewFlagIds == null) {
            stickerNewFlagIds = "";
        }
        if (!stickerNewFlagIds.contains(stickerId)) {
            stickerNewFlagIds = stickerNewFlagIds + stickerId;
            storage.put(stickerNewFlagKey, stickerNewFlagIds, new StringArchiveCodec());
            DebugLog2.logMessage("addStickerResAdId config = " + stickerNewFlagIds);
        }
    }

    /**
     * True only once addFilterNewFlag has recorded the id, in this run or in an earlier one whose
     * saved list the constructor loaded.
     */
    public boolean isFilterNewFlagShown(int resId) {

        return !TextUtils.isEmpty(this.filterNewFlagIds) &&
                this.filterNewFlagIds.contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isFontNewFlagShown(int resId) {

        return !TextUtils.isEmpty(this.fontNewFlagIds) &&
                this.fontNewFlagIds.contains(String.format(Locale.US, ",%d,", resId));
    }

    /**
     * Because each entry is wrapped in commas, a search for ",2," does not match ",12,".
     */
    public boolean isPatternNewFlagShown(int resId) {

        return !TextUtils.isEmpty(this.patternNewFlagIds) &&
                this.patternNewFlagIds.contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isPipResNewFlagShown(int resId) {
        return !TextUtils.isEmpty(this.pipResNewFlagIds) &&
                this.pipResNewFlagIds.contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isPosterNewFlagShown(int resId) {
        return !TextUtils.isEmpty(this.posterNewFlagIds) &&
                this.posterNewFlagIds.contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isStickerNewFlagShown(int resId) {

        return !TextUtils.isEmpty(this.stickerNewFlagIds) &&
                this.stickerNewFlagIds.contains(String.format(Locale.US, ",%d,", resId));
    }
}
