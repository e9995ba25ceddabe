package com.velritia.collage.stickers.info;

import java.util.ArrayList;

/**
 * A sticker tab (recommended, decoration, ..., or the stickers on the device) with its sticker
 * groups.
 */
public class StickerTypeInfo {
    public int typeId;
    public String typeNameEN;
    public String typeNameCN;
    public String typeNameZH;
    public ArrayList<StickerCategoryInfo> typeArray;
}
