package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hint overlay of a poster: outlines the editable text areas (dashed, rotated like their text)
 * for a moment after the poster is shown, so the user sees where to tap.
 */
public class TDecorateInfosLayerTextHelpView extends View {

    /** One outlined area: its rect in view pixels, rotation in degrees about its centre. */
    public static class TargetInfo {
        public boolean highlighted;
        public Rect rect;
        public float rotation;
    }

    private final List<TargetInfo> targets = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TDecorateInfosLayerTextHelpView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 6}, 0));
    }

    public TargetInfo createTarget(boolean highlighted, Rect rect, float rotation) {
        TargetInfo info = new TargetInfo();
        info.highlighted = highlighted;
        info.rect = rect;
        info.rotation = rotation;
        return info;
    }

    /** null clears the outlines. */
    public void setTargetRects(List<TargetInfo> rects) {
        targets.clear();
        if (rects != null) {
            targets.addAll(rects);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (TargetInfo target : targets) {
            if (target.rect == null) {
                continue;
            }
            paint.setColor(target.highlighted ? Color.parseColor("#FF4081") : Color.WHITE);
            canvas.save();
            canvas.rotate(target.rotation, target.rect.exactCenterX(), target.rect.exactCenterY());
            canvas.drawRect(target.rect, paint);
            canvas.restore();
        }
    }
}
