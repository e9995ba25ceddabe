/*
 * Host callbacks for the sticker picker; StickerScrollView's adapter calls onStickerSelected when
 * a sticker image is tapped.
 */
package com.velritia.collage.stickers.view;

import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;

/**
 * 贴纸回调接口
 */
public interface StickerScrollDelegate {

    void onStickerSelected(StickerInfo info);

    void onCategorySelected(StickerCategoryInfo categoryInfo);

    void onDismissed();

    void onDataLoaded();
}
