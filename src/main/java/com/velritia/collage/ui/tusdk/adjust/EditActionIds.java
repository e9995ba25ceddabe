package com.velritia.collage.ui.tusdk.adjust;

/**
 * Function ids that the library screens pass (through NewSinglePhotoSelectorActivity.FUNCTION_KEY)
 * into the single-photo editor, which opens the matching tool once the photo is shown. 0 means no
 * tool. Several names stand for one id because each library screen names it in its own way.
 */
public class EditActionIds {

    /** Open the sticker tool on the chosen sticker (resId). */
    public static final int ACTION_STICKER = 1;
    /** Open the filter tool on the chosen filter group. */
    public static final int ACTION_FILTER = 2;
    /** Switch to the square layout with the chosen background group (listId). */
    public static final int ACTION_LAYOUT = 3;
    /** Open the text tool with the chosen font. */
    public static final int ACTION_TEXT = 4;
    /** Open the drip effect. */
    public static final int ACTION_DRIP = 5;

    /** Sticker library item. */
    public static final int ACTION_ID = ACTION_STICKER;
    /** Material library group (a background group with its list id). */
    public static final int FUNCTION_ID = ACTION_LAYOUT;
    /** The layout tool from the new-effect guide. */
    public static final int TOOL_LAYOUT = ACTION_LAYOUT;
    /** Background pattern group. */
    public static final int PATTERN = ACTION_LAYOUT;
    /** Filter material group. */
    public static final int FILTER = ACTION_FILTER;
    /** Font library item. */
    public static final int FONT = ACTION_TEXT;
}
