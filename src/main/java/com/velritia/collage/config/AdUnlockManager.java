/*
 * Remembers which resources of each category have been unlocked, for categories such as patterns,
 * filters, stickers, fonts or drips. Each category keeps one string of decimal ids, stored in a
 * ResourceCache named "AdUnlockManager". The constructor reads every category's string once. Each
 * add method appends to the in-memory string and writes the whole string back, and each query
 * checks only the in-memory copy. Entries take the form "id," so a list reads "12,5,". Art styles
 * differ: their list starts as ",", is searched by splitting, and is the only one that can be
 * reset.
 */
package com.velritia.collage.config;

import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;

import java.util.Locale;

public class AdUnlockManager {

    private static AdUnlockManager instance;

    /**
     * Creates the shared instance under a class lock on first use; the constructor reads every
     * stored list, so the first call does all the storage reads.
     */
    public static AdUnlockManager getInstance() {
        if (instance == null) {
            synchronized (AdUnlockManager.class) {
                if (instance == null) {
                    instance = new AdUnlockManager();
                }
            }
        }
        return instance;
    }
    /**
     * Storage keys, one per category; renaming one would stop the ids already saved under the old
     * key from being read.
     */
    private static final String patternUnlockKey = "key_pattern_ad_unlock";
    private static final String pipResUnlockKey = "key_pipres_ad_unlock";
    private static final String filterUnlockKey = "key_filter_ad_unlock";
    private static final String stickerUnlockKey = "key_sticker_ad_unlock";
    private static final String fontUnlockKey = "key_font_ad_unlock";
    private static final String posterUnlockKey = "key_poster_ad_unlock";
    private static final String spriteUnlockKey = "key_sprite_ad_unlock";
    private static final String dripUnlockKey = "key_drip_ad_unlock";
    private static final String dripBgUnlockKey = "key_drip_bg_ad_unlock";
    private static final String artStyleUnlockKey = "key_artstyle_ad_unlock";

    /**
     * In-memory copies of the stored lists. Each is "" until loaded, but becomes null if storage
     * returns null for its key. The add methods reset null to "", and the query methods treat it
     * as empty.
     */
    private String patternUnlockIds = "";
    private String pipResUnlockIds = "";
    private String filterUnlockIds = "";
    private String stickerUnlockIds = "";
    private String fontUnlockIds = "";
    private String posterUnlockIds = "";
    private String spriteUnlockIds = "";
    private String dripUnlockIds = "";
    private String dripBgUnlockIds = "";
    /**
     * Starts as a lone comma rather than "", the same value resetArtStyleAdUnlock stores.
     */
    private String artStyleUnlockIds = ",";

    private ResourceCache storage;

    public AdUnlockManager() {

        storage = new ResourceCache(App.getAppContext(), "AdUnlockManager");

        // All reads share one try, so if one throws, the categories after it keep their starting
        // values.
        try {
            this.patternUnlockIds = (String) storage.get(patternUnlockKey, new StringArchiveCodec());
            this.pipResUnlockIds = (String) storage.get(pipResUnlockKey, new StringArchiveCodec());
            this.filterUnlockIds = (String) storage.get(filterUnlockKey, new StringArchiveCodec());
            this.stickerUnlockIds = (String) storage.get(stickerUnlockKey, new StringArchiveCodec());
            this.fontUnlockIds = (String) storage.get(fontUnlockKey, new StringArchiveCodec());
            this.posterUnlockIds = (String) storage.get(posterUnlockKey, new StringArchiveCodec());
            this.spriteUnlockIds = (String) storage.get(spriteUnlockKey, new StringArchiveCodec());
            this.dripUnlockIds = (String) storage.get(dripUnlockKey, new StringArchiveCodec());
            this.dripBgUnlockIds = (String) storage.get(dripBgUnlockKey, new StringArchiveCodec());
            this.artStyleUnlockIds = (String) storage.get(artStyleUnlockKey, new StringArchiveCodec());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tests for a duplicate with isArtStyleAdUnlocked instead of a substring search. Starting from
     * ",", adding 12 and then 5 gives ",12,5,". Adding 12 again changes nothing and writes
     * nothing.
     */
    public void addArtStyleAdId(int resId) {
        String artStyleId = String.format(Locale.US, "%d,", resId);
        if (artStyleUnlockIds == null) {
            artStyleUnlockIds = "";
        }
        if (!isArtStyleAdUnlocked(resId)) {
            artStyleUnlockIds = artStyleUnlockIds + artStyleId;
            storage.put(artStyleUnlockKey, artStyleUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addPosterResAdId config = " + artStyleUnlockIds);
        }
    }

    /**
     * Same append-and-save rule as addPatternAdId, applied to the drip background list under its
     * own key.
     */
    public void addDripBgAdId(int resId) {

        String dripBgId = String.format(Locale.US, "%d,", resId);
        if (dripBgUnlockIds == null) {
            dripBgUnlockIds = "";
        }
        if (!("," + dripBgUnlockIds).contains("," + dripBgId)) {
            dripBgUnlockIds = dripBgUnlockIds + dripBgId;
            storage.put(dripBgUnlockKey, dripBgUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addDripResAdId config = " + dripBgUnlockIds);
        }
    }

    /**
     * Same rule for the drip list; a repeated id leaves the string and storage untouched.
     */
    public void addDripAdId(int resId) {

        String dripId = String.format(Locale.US, "%d,", resId);
        if (dripUnlockIds == null) {
            dripUnlockIds = "";
        }
        if (!("," + dripUnlockIds).contains("," + dripId)) {
            dripUnlockIds = dripUnlockIds + dripId;
            storage.put(dripUnlockKey, dripUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addDripResAdId config = " + dripUnlockIds);
        }
    }

    /**
     * Same rule for the filter list; each new id rewrites the whole filter string to storage.
     */
    public void addFilterAdId(int resId) {

        String filterId = String.format(Locale.US, "%d,", resId);
        if (filterUnlockIds == null) {
            filterUnlockIds = "";
        }
        if (!("," + filterUnlockIds).contains("," + filterId)) {
            filterUnlockIds = filterUnlockIds + filterId;
            storage.put(filterUnlockKey, filterUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addFilterResAdId config = " + filterUnlockIds);
        }
    }

    public void addFontAdId(int resId) {

        String fontId = String.format(Locale.US, "%d,", resId);
        if (fontUnlockIds == null) {
            fontUnlockIds = "";
        }
        if (!("," + fontUnlockIds).contains("," + fontId)) {
            fontUnlockIds = fontUnlockIds + fontId;
            storage.put(fontUnlockKey, fontUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addFontResAdId config = " + fontUnlockIds);
        }
    }

    /**
     * Putting a comma before both the list and the new entry makes the test match whole ids only.
     * With "12," stored, adding 2 searches ",12," for ",2,", finds nothing, and stores "12,2,".
     * Each successful add rewrites the whole list; a repeated id writes nothing.
     */
    public void addPatternAdId(int resId) {
        String patternId = String.format(Locale.US, "%d,", resId);
        if (this.patternUnlockIds == null) {
            this.patternUnlockIds = "";
        }
        if (!("," + this.patternUnlockIds).contains("," + patternId)) {
            this.patternUnlockIds = this.patternUnlockIds + patternId;
            storage.put(patternUnlockKey, this.patternUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addPatternAdId config = " + this.patternUnlockIds);
        }
    }

    /**
     * Same rule for the pip resource list under its own key.
     */
    public void addPipResAdId(int resId) {

        String pipId = String.format(Locale.US, "%d,", resId);
        if (pipResUnlockIds == null) {
            pipResUnlockIds = "";
        }
        if (!("," + pipResUnlockIds).contains("," + pipId)) {
            pipResUnlockIds = pipResUnlockIds + pipId;
            storage.put(pipResUnlockKey, pipResUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addPipResAdId config = " + pipResUnlockIds);
        }
    }

    public void addPosterAdId(int resId) {

        String posterId = String.format(Locale.US, "%d,", resId);
        if (posterUnlockIds == null) {
            posterUnlockIds = "";
        }
        if (!("," + posterUnlockIds).contains("," + posterId)) {
            posterUnlockIds = posterUnlockIds + posterId;
            storage.put(posterUnlockKey, posterUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addPosterResAdId config = " + posterUnlockIds);
        }
    }

    /**
     * Same rule for the sprite list; ids accumulate and nothing in the class removes them.
     */
    public void addSpriteAdId(int resId) {

        String spriteId = String.format(Locale.US, "%d,", resId);
        if (spriteUnlockIds == null) {
            spriteUnlockIds = "";
        }
        if (!("," + spriteUnlockIds).contains("," + spriteId)) {
            spriteUnlockIds = spriteUnlockIds + spriteId;
            storage.put(spriteUnlockKey, spriteUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addSpriteResAdId config = " + spriteUnlockIds);
        }
    }

    public void addStickerAdId(int resId) {

        String stickerId = String.format(Locale.US, "%d,", resId);
        if (stickerUnlockIds == null) {
            stickerUnlockIds = "";
        }
        if (!("," + stickerUnlockIds).contains("," + stickerId)) {
            stickerUnlockIds = stickerUnlockIds + stickerId;
            storage.put(stickerUnlockKey, stickerUnlockIds, new StringArchiveCodec());
            DebugLog2.logMessage("addStickerResAdId config = " + stickerUnlockIds);
        }
    }

    /**
     * Clears only the art style list back to a lone comma and saves it; every other category keeps
     * its ids.
     */
    public void resetArtStyleAdUnlock() {
        artStyleUnlockIds = ",";
        storage.put(artStyleUnlockKey, artStyleUnlockIds, new StringArchiveCodec());
    }

    /**
     * Splits on commas and compares each piece with the decimal id, so the empty piece from the
     * leading comma never matches. For example, ",12,5," holds 12 and 5 but not 2. A null or empty
     * list returns false, and any exception is printed and treated as not unlocked.
     */
    public boolean isArtStyleAdUnlocked(int resId) {
        DebugLog2.logMessage("isArtStyleAdUnlock rid = " + resId + ", config = " + this.artStyleUnlockIds);
        if (TextUtils.isEmpty(this.artStyleUnlockIds)) {
            return false;
        } else {
            try {
                String[] str = this.artStyleUnlockIds.split(",");
                if (str.length > 0) {
                    for (int i = 0; i < str.length; i++) {
                        String rout = str[i];
                        if (String.valueOf(resId).equalsIgnoreCase(rout)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The stored list and the searched id are both read with a leading comma, so only a whole
     * "id," entry matches (2 is not unlocked by 12).
     */
    public boolean isDripAdUnlocked(int resId) {
        return !TextUtils.isEmpty(this.dripUnlockIds) &&
                ("," + this.dripUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    /**
     * Same whole-id search as isDripAdUnlocked, run against the drip background list.
     */
    public boolean isDripBgAdUnlocked(int resId) {
        return !TextUtils.isEmpty(this.dripBgUnlockIds) &&
                ("," + this.dripBgUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    /**
     * Example: with "15,5," stored, the search string is ",15,5," and ",5," is found, while ",1,"
     * is not.
     */
    public boolean isFilterAdUnlocked(int resId) {

        return !TextUtils.isEmpty(this.filterUnlockIds) &&
                ("," + this.filterUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isFontAdUnlocked(int resId) {

        return !TextUtils.isEmpty(this.fontUnlockIds) &&
                ("," + this.fontUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    /**
     * Reads only the in-memory copy, so an id added through addPatternAdId counts at once without
     * another storage read.
     */
    public boolean isPatternAdUnlocked(int resId) {

        return !TextUtils.isEmpty(this.patternUnlockIds) &&
                ("," + this.patternUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isPipResAdUnlocked(int resId) {
        return !TextUtils.isEmpty(this.pipResUnlockIds) &&
                ("," + this.pipResUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isPosterAdUnlocked(int resId) {
        return !TextUtils.isEmpty(this.posterUnlockIds) &&
                ("," + this.posterUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    public boolean isSpriteAdUnlocked(int resId) {

        return !TextUtils.isEmpty(this.spriteUnlockIds) &&
                ("," + this.spriteUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }

    /**
     * Returns false for a null or empty list before building the search string.
     */
    public boolean isStickerAdUnlocked(int resId) {

        return !TextUtils.isEmpty(this.stickerUnlockIds) &&
                ("," + this.stickerUnlockIds).contains(String.format(Locale.US, ",%d,", resId));
    }


}
