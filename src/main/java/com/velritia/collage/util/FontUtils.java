/*
 * Resolves font names to Android Typeface objects, looking first in the app's assets and falling
 * back to system families by name. It also keeps one lazily built Typeface per bundled font.
 * createTypeface does the lookup, getBundledFont caches its results in an array parallel to
 * BUNDLED_FONTS, and the numbered getFont methods expose each slot. All asset access goes through
 * the application context from App.
 */
package com.velritia.collage.util;

import android.graphics.Typeface;

import com.velritia.collage.App;

public class FontUtils {
    private static String TAG = "TFontTypeface";

    /**
     * fontFamily must not be null. The style only matters for the Rounder variants and for the
     * system fallback; fonts found in assets are loaded as they are, whatever style is asked for.
     */
    public static Typeface createTypeface(final String fontFamily, int style) {
        Typeface typeface = null;
        // Any name containing "Rounder.otf" picks a sibling asset by style: BOLD gives
        // RounderBold.otf, ITALIC gives RounderItalic.otf, and any other style, BOLD_ITALIC
        // included, loads fontFamily itself as an asset path.
        if (fontFamily.contains("Rounder.otf")) {
            if (style == Typeface.BOLD)
                typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/RounderBold.otf");
            else if (style == Typeface.ITALIC)
                typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/RounderItalic.otf");
            else
                typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), fontFamily);
        } else {
            // Only all-lowercase or all-uppercase extensions count here, so "Font.Ttf" goes to the
            // next branch and is tried as "Font.Ttf.ttf" and so on.
            if (fontFamily.endsWith("ttf") || fontFamily.endsWith("otf") || fontFamily.endsWith("TTF") || fontFamily.endsWith("OTF")) {
                if (isAssetPresent(fontFamily)) {
                    typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), fontFamily);
                } else {
                    // A font-file name that is not in assets is passed on unchanged as a system
                    // family name.
                    typeface = Typeface.create(fontFamily, style);
                }
            } else {
                // Extensions are tried in the order ttf, TTF, otf, OTF, and the first asset found
                // wins; for example "fonts/Didot" becomes "fonts/Didot.ttf" on the first try.
                String ttfName = String.format("%s.%s", fontFamily, "ttf");
                String TTFName = String.format("%s.%s", fontFamily, "TTF");
                String otfName = String.format("%s.%s", fontFamily, "otf");
                String OTFName = String.format("%s.%s", fontFamily, "OTF");
                if (isAssetPresent(ttfName)) {
                    typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), ttfName);
                } else if (isAssetPresent(TTFName)) {
                    typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), TTFName);
                } else if (isAssetPresent(otfName)) {
                    typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), otfName);
                } else if (isAssetPresent(OTFName)) {
                    typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), OTFName);
                } else {
                    typeface = Typeface.create(fontFamily, style);
                }
            }
        }
        return typeface;
    }

    /**
     * The bundled fonts of CustomTextView's font index, in FontManager's order: index 0 is the
     * system default, the others are asset paths. Each is created on first use and then reused.
     */
    private static final String[] BUNDLED_FONTS = {
            null,
            "fonts/Aleo-Regular.otf",
            "fonts/BebasNeue.otf",
            "fonts/CaviarDreams.ttf",
            "fonts/Didot.ttf",
            "fonts/Helvetica Neue LT Std.otf",
            "fonts/Lobster_1.3.otf",
            "fonts/Quote.ttf",
            "fonts/RomanticaStd-Condensed.otf",
            "fonts/Rounder.otf",
            "fonts/RounderBold.otf",
            "fonts/RounderItalic.otf",
            "fonts/Aileron.otf"
    };
    private static final Typeface[] bundledTypefaces = new Typeface[BUNDLED_FONTS.length];

    /**
     * Synchronized so that two threads asking for the same slot for the first time build it only
     * once. The index must lie within 0 to 12, the bounds of BUNDLED_FONTS.
     */
    private static synchronized Typeface getBundledFont(int index) {
        if (bundledTypefaces[index] == null) {
            bundledTypefaces[index] = BUNDLED_FONTS[index] == null
                    ? Typeface.DEFAULT : createTypeface(BUNDLED_FONTS[index], Typeface.NORMAL);
        }
        return bundledTypefaces[index];
    }

    /**
     * Each getFontN below returns slot N through getBundledFont; getFont0 gives Typeface.DEFAULT,
     * and getFont6 gives the Lobster asset, built on its first call.
     */
    public static Typeface getFont0() {
        return getBundledFont(0);
    }

    public static Typeface getFont1() {
        return getBundledFont(1);
    }

    public static Typeface getFont2() {
        return getBundledFont(2);
    }

    public static Typeface getFont3() {
        return getBundledFont(3);
    }

    public static Typeface getFont4() {
        return getBundledFont(4);
    }

    public static Typeface getFont5() {
        return getBundledFont(5);
    }

    public static Typeface getFont6() {
        return getBundledFont(6);
    }

    public static Typeface getFont7() {
        return getBundledFont(7);
    }

    public static Typeface getFont8() {
        return getBundledFont(8);
    }

    public static Typeface getFont9() {
        return getBundledFont(9);
    }

    public static Typeface getFont10() {
        return getBundledFont(10);
    }

    public static Typeface getFont11() {
        return getBundledFont(11);
    }

    public static Typeface getFont12() {
        return getBundledFont(12);
    }

    /**
     * Delegates the check to DensityUtil.assetExists with the application context from App.
     */
    public static boolean isAssetPresent(String pathInAssets) {
        return DensityUtil.assetExists(App.getAppContext(), pathInAssets);
    }
}
