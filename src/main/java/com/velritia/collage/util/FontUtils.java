package com.velritia.collage.util;

import android.graphics.Typeface;

import com.velritia.collage.App;

public class FontUtils {
    private static String TAG = "TFontTypeface";

    /**
     * Maps a font name to a Typeface. fontFamily must be non-null. Names ending in a font
     * extension are looked up as asset paths. Bare names are tried with ttf, TTF, otf and OTF
     * appended, in that order. If no asset matches, it falls back to a system family with the
     * given style.
     */
    public static Typeface createTypeface(final String fontFamily, int style) {
        Typeface typeface = null;
        // Rounder is the only family with separate bold and italic asset files. For other asset
        // fonts the style argument is not applied.
        if (fontFamily.contains("Rounder.otf")) {
            if (style == Typeface.BOLD)
                typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/RounderBold.otf");
            else if (style == Typeface.ITALIC)
                typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/RounderItalic.otf");
            else
                typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), fontFamily);
        } else {
            if (fontFamily.endsWith("ttf") || fontFamily.endsWith("otf") || fontFamily.endsWith("TTF") || fontFamily.endsWith("OTF")) {
                if (isAssetPresent(fontFamily)) {
                    typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), fontFamily);
                } else {
                    typeface = Typeface.create(fontFamily, style);
                }
            } else {
                // For "Lato" the names tried are Lato.ttf, Lato.TTF, Lato.otf and Lato.OTF.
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

    public static boolean isAssetPresent(String pathInAssets) {
        return DensityUtil.assetExists(App.getAppContext(), pathInAssets);
    }
}
