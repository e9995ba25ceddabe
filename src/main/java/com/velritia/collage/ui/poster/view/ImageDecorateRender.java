/*
 * Draws a decoration's bitmap at the content position with the decoration transform applied, sized
 * to the scaled content rect.
 */
package com.velritia.collage.ui.poster.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.velritia.collage.App;
import com.velritia.collage.ui.poster.model.TDecorateLayoutInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;

public class ImageDecorateRender extends DecorateRender {

    private BitmapDrawable drawable;

    public ImageDecorateRender(TDecorateLayoutInfo info) {
        super(info);

        if(info.image != null) {
            drawable = new BitmapDrawable(App.getAppContext().getResources(), info.image);
            drawable.setDither(true);
            drawable.setFilterBitmap(true);
            Rect bounds = new Rect();
            TPhotoComposeInfo.getScaledRectF(info.contentRect).round(bounds);
            // Moves the rounded rect to the origin and keeps its size, because drawContent has
            // already moved the canvas to the content's top-left.
            bounds.set(0, 0, bounds.width(), bounds.height());
            drawable.setBounds(bounds);
        }
    }

    @Override
    void drawContent(Canvas canvas) {
        canvas.save();
        TDecorateLayoutInfo info = getInfo();
        canvas.translate(TPhotoComposeInfo.scale * info.contentRect.left, TPhotoComposeInfo.scale * info.contentRect.top);
        canvas.concat(getTransform());
        // With no image in the info, drawContent only saves and restores the canvas.
        if (drawable != null) {
            drawable.draw(canvas);
        }
        canvas.restore();
    }
}
