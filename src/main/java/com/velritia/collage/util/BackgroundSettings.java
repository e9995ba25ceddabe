/*
 * Reads and writes four keyed values through PrefsUtils's default-store helpers; each getter gives
 * its own fallback for a key never written, and the setters do not depend on each other.
 */
package com.velritia.collage.util;

import android.graphics.Color;

/**
 * Remembers the last collage background (a colour, or 0 and the name of a pattern), the free collage's
 * ratio and the editor's layout-edit mode, in the default preferences.
 */
public class BackgroundSettings {

    private static final String KEY_BG_COLOR = "bg_color";
    private static final String KEY_BG_NAME = "bg_name";
    private static final String KEY_RATIO_TYPE = "ratio_type";
    private static final String KEY_EDIT_LAYOUT_MODE = "edit_layout_mode";

    /**
     * White until a colour has been saved.
     */
    public static int getBackgroundColor() {
        return PrefsUtils.getDefaultIntOr(KEY_BG_COLOR, Color.WHITE);
    }

    public static void setBackgroundColor(int color) {
        PrefsUtils.putDefaultInt(KEY_BG_COLOR, color);
    }

    /**
     * Empty until a pattern name has been saved.
     */
    public static String getBackgroundName() {
        return PrefsUtils.getDefaultStringOr(KEY_BG_NAME, "");
    }

    public static void setBackgroundName(String name) {
        PrefsUtils.putDefaultString(KEY_BG_NAME, name);
    }

    /**
     * 0 until a ratio has been saved; saveRatioType unboxes its argument, so it must not be null.
     */
    public static Integer getRatioType() {
        return PrefsUtils.getDefaultIntOr(KEY_RATIO_TYPE, 0);
    }

    public static void saveRatioType(Integer ratioType) {
        PrefsUtils.putDefaultInt(KEY_RATIO_TYPE, ratioType);
    }

    /**
     * False until a mode has been saved.
     */
    public static boolean isEditLayoutMode() {
        return PrefsUtils.getDefaultBooleanOr(KEY_EDIT_LAYOUT_MODE, false);
    }

    public static void setEditLayoutMode(boolean editLayoutMode) {
        PrefsUtils.putDefaultBoolean(KEY_EDIT_LAYOUT_MODE, editLayoutMode);
    }
}
