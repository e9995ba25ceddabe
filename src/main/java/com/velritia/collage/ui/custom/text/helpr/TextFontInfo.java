/*
 * Describes one font in two roles. As a catalog record, its public fields (plus inherited ones
 * such as resId and name) are what FontManager serializes and searches. As a style set, it holds
 * up to four variants (normal, italic, bold and bold italic), each a name plus a Typeface, which
 * init fills from asset paths and getFontNameWithIndex selects by index. Its lock state combines
 * the inherited VIP lock with an ad unlock keyed by resId.
 */
package com.velritia.collage.ui.custom.text.helpr;

import android.graphics.Typeface;

import com.velritia.collage.App;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.BaseResInfo;

import org.json.JSONObject;

public class TextFontInfo extends BaseResInfo {
    public String fontUrl;
    public String displayName;
    public long size;
    public boolean isOnlineFont;
    public String fontFileName;

    private String normalFontName;

    private String boldFontName;

    private String italicFontName;

    private String boldItalicFontName;

    private Typeface normalFontTypeface;

    private Typeface boldFontTypeface;

    private Typeface italicfFontTypeface;

    private Typeface boldItalicFontTypeface;

    /**
     * The returned entry has only isOnlineFont set, so FontManager looks for its file in the
     * download directory rather than in assets.
     */
    public static TextFontInfo parseFontInfoByJsonObject(JSONObject jsonObject) {
        TextFontInfo fontInfo = new TextFontInfo();
        fontInfo.isOnlineFont = true;
        return fontInfo;
    }

    public String getBoldFontName() {
        return this.boldFontName;
    }

    public Typeface getBoldFontTypeface() {
        return this.boldFontTypeface;
    }

    public String getBoldItalicFontName() {
        return this.boldItalicFontName;
    }

    public Typeface getBoldItalicFontTypeface() {
        return this.boldItalicFontTypeface;
    }

    /**
     * Index 0 is normal, 1 italic, 2 bold and 3 bold italic; any other value, such as -1 or 4,
     * falls back to the normal name.
     */
    public String getFontNameWithIndex(int i) {
        if (i == 0) {
            return getNormalFontName();
        } else if (i == 1) {
            return getItalicFontName();
        } else if (i == 2) {
            return getBoldFontName();
        } else if (i == 3) {
            return getBoldItalicFontName();
        }
        return getNormalFontName();
    }

    public String getItalicFontName() {
        return this.italicFontName;
    }

    public Typeface getItalicfFontTypeface() {
        return this.italicfFontTypeface;
    }

    @Override
    public String getName() {
        // Reads the name field inherited from BaseResInfo, which setName and init assign.
        return this.name;
    }

    public String getNormalFontName() {
        return this.normalFontName;
    }

    public Typeface getNormalFontTypeface() {
        return this.normalFontTypeface;
    }

    /**
     * For each of the four styles, a non-null name is stored and its typeface is loaded from the
     * app assets at that exact path, with no fonts/ prefix added. A null name clears that typeface
     * but keeps any name stored earlier. Asset access goes through App.getInstance, which must
     * already exist.
     */
    public void init(String fontName, String normalFontName, String boldFontName, String italicFontName,
                     String boldItalicFontName) {
        setName(fontName);
        if (normalFontName == null) {
            setNormalFontTypeface(null);
        } else {
            setNormalFontName(normalFontName);
            setNormalFontTypeface(
                    Typeface.createFromAsset(App.getInstance().getAssets(), normalFontName));
        }
        if (boldFontName == null) {
            setBoldFontTypeface(null);
        } else {
            setBoldFontName(boldFontName);
            setBoldFontTypeface(
                    Typeface.createFromAsset(App.getInstance().getAssets(), boldFontName));
        }
        if (italicFontName == null) {
            setItalicfFontTypeface(null);
        } else {
            setItalicFontName(italicFontName);
            setItalicfFontTypeface(
                    Typeface.createFromAsset(App.getInstance().getAssets(), italicFontName));
        }
        if (boldItalicFontName == null) {
            setBoldItalicFontTypeface(null);
        } else {
            setBoldItalicFontName(boldItalicFontName);
            setBoldItalicFontTypeface(
                    Typeface.createFromAsset(App.getInstance().getAssets(), boldItalicFontName));
        }
    }

    @Override
    public boolean isVipLocked () {
        // Locked only when the base class reports a VIP lock and the font's resId has not been
        // unlocked through AdUnlockManager.
        return super.isVipLocked() && !AdUnlockManager.getInstance().isFontAdUnlocked(this.resId);
    }

    public void setBoldFontName(String boldFontName) {
        this.boldFontName = boldFontName;
    }

    public void setBoldFontTypeface(Typeface boldFontTypeface) {
        this.boldFontTypeface = boldFontTypeface;
    }

    public void setBoldItalicFontName(String boldItalicFontName) {
        this.boldItalicFontName = boldItalicFontName;
    }

    public void setBoldItalicFontTypeface(Typeface boldItalicFontTypeface) {
        this.boldItalicFontTypeface = boldItalicFontTypeface;
    }

    public void setItalicFontName(String italicFontName) {
        this.italicFontName = italicFontName;
    }

    public void setItalicfFontTypeface(Typeface italicfFontTypeface) {
        this.italicfFontTypeface = italicfFontTypeface;
    }

    @Override
    public void setName(String fontName) {
        this.name = fontName;
    }

    public void setNormalFontName(String normalFontName) {
        this.normalFontName = normalFontName;
    }

    public void setNormalFontTypeface(Typeface typeface) {
        this.normalFontTypeface = typeface;
    }
}
