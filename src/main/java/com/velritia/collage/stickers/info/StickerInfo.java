package com.velritia.collage.stickers.info;

import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;

/**
 * One sticker: icon is its thumbnail and src its full image. Bundled stickers hold asset paths
 * (ASSET), downloaded ones absolute paths in the sticker store (NETWORK), and stickers still on
 * the server their storage paths (ONLINE, the type a new StickerInfo starts with).
 */
public class StickerInfo extends BaseResInfo {
    /**
     * Ids of the sticker tabs (StickerTypeInfo.typeId): the stickers on the device, and the
     * recommended, decoration, facial and words catalogues.
     */
    public static final int kTZLocalTypeID = 0;
    public static final int kTZRecommendTypeID = 1;
    public static final int kTZDecorationTypeID = 2;
    public static final int kTZFacialTypeID = 3;
    public static final int kTZWordsTypeID = 4;

    public String src;
    /**
     * Margin around the sticker image when it is placed, in pixels.
     */
    public int margin;

    public StickerInfo() {
        this.resType = EResType.ONLINE;
    }

    public StickerInfo(BaseResInfo info) {
        super(info);
    }
}
