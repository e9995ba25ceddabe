/*
 * Keeps an ordered list of renders built from layout infos, where the list index is also the z
 * order: drawing walks forward and hit testing walks backward, so the topmost decoration wins a
 * tap. At most one render is selected, and setSelected is flipped on the old and new render so
 * only one is marked at a time. The setCurSelected methods change only a selected text render. One
 * gesture is tracked from down to up in touched, downX/downY and lastX/lastY, and a move past 10
 * pixels turns it into a drag that suppresses the click.
 */
package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.velritia.collage.ui.poster.model.TDecorateLayoutInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The decorations layer of a poster: draws a TextDecorateRender or ImageDecorateRender per
 * TDecorateLayoutInfo in list order (later ones on top). A tap on an editable or movable
 * decoration selects it and tells the TextClickListener; a movable one follows the finger.
 * Touches that hit no decoration pass through to the photo masks below.
 */
public class TDecorateInfosLayerView extends View {

    public interface TextClickListener {
        void onDecorateClicked(DecorateRender decorater);
    }

    /**
     * Index in this list equals the render's z order, which is set as each render is added.
     */
    private final List<DecorateRender> renders = new ArrayList<>();
    private DecorateRender selected;
    /**
     * Render under the current gesture; null when the down hit nothing, so the rest of that
     * gesture is refused.
     */
    private DecorateRender touched;
    private TextClickListener textClickListener;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Set once the finger strays more than 10 pixels from the down point on either axis, and reset
     * only on the next down.
     */
    private boolean moved;

    public TDecorateInfosLayerView(Context context) {
        super(context);
    }

    public void setTextClickListener(TextClickListener listener) {
        this.textClickListener = listener;
    }

    public void setDecorates(ArrayList<TDecorateLayoutInfo> infos) {
        renders.clear();
        // The old selection is dropped directly, because its render leaves the list with all the
        // others.
        selected = null;
        if (infos != null) {
            for (TDecorateLayoutInfo info : infos) {
                DecorateRender render = createRender(info);
                if (render != null) {
                    // Infos that createRender skips take no z slot, so orders stay contiguous:
                    // three infos whose middle one is an image without a bitmap give orders 0 and
                    // 1.
                    render.setZOrder(renders.size());
                    renders.add(render);
                }
            }
        }
        invalidate();
    }

    /** Adds a decoration on top of the others and selects it. */
    public void addDecorate(TDecorateLayoutInfo info) {
        DecorateRender render = createRender(info);
        if (render == null) {
            return;
        }
        render.setZOrder(renders.size());
        renders.add(render);
        select(render);
        invalidate();
    }

    /** Texts get a text render, images one with their bitmap; an image without bitmap is left out. */
    private DecorateRender createRender(TDecorateLayoutInfo info) {
        // Without a contentRect there is nothing to place or hit test.
        if (info == null || info.contentRect == null) {
            return null;
        }
        if (info.isText) {
            return new TextDecorateRender(info);
        }
        if (info.image != null) {
            return new ImageDecorateRender(info);
        }
        return null;
    }

    private void select(DecorateRender render) {
        if (selected != null) {
            selected.setSelected(false);
        }
        selected = render;
        if (render != null) {
            render.setSelected(true);
        }
    }

    public DecorateRender getSelectedDecorate() {
        return selected;
    }

    public boolean hasSelectedDecorate() {
        return selected != null;
    }

    public void clearSelection() {
        select(null);
        invalidate();
    }

    public void setCurSelectedDecorateText(String text) {
        if (selected instanceof TextDecorateRender) {
            // The layout info gets the new text as well as the render.
            selected.getInfo().text = text;
            ((TextDecorateRender) selected).setText(text);
            invalidate();
        }
    }

    public void setCurSelectedDecorateTextColor(int color) {
        if (selected instanceof TextDecorateRender) {
            ((TextDecorateRender) selected).setTextColor(color);
            invalidate();
        }
    }

    public void setCurSelectedDecorateTypeface(Typeface typeface) {
        if (selected instanceof TextDecorateRender) {
            ((TextDecorateRender) selected).setTypeface(typeface);
            invalidate();
        }
    }

    /** Draws every decoration into an export canvas, without the selection outline. */
    public void drawOnCanvas(Canvas canvas) {
        // The mark is cleared only for the length of the export draw and then put back, so the
        // on-screen selection survives an export.
        DecorateRender wasSelected = selected;
        if (wasSelected != null) {
            wasSelected.setSelected(false);
        }
        for (DecorateRender render : renders) {
            render.drawContent(canvas);
        }
        if (wasSelected != null) {
            wasSelected.setSelected(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DecorateRender render : renders) {
            render.drawContent(canvas);
        }
    }

    private DecorateRender findRender(float x, float y) {
        // Walks from the top down, and only editable or movable decorations can be hit, so a touch
        // on any other one falls through.
        for (int i = renders.size() - 1; i >= 0; i--) {
            DecorateRender render = renders.get(i);
            TDecorateLayoutInfo info = render.getInfo();
            if ((info.editable || info.movable) && render.containsPoint(x, y)) {
                return render;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = findRender(x, y);
                if (touched == null) {
                    // Returning false refuses the whole gesture, so the photo masks below receive
                    // it.
                    return false;
                }
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touched == null) {
                    return false;
                }
                if (Math.abs(x - downX) > 10 || Math.abs(y - downY) > 10) {
                    moved = true;
                }
                // The finger delta is divided by TPhotoComposeInfo.scale before it offsets
                // contentRect: with a scale of 0.5, a 12 pixel move shifts the rect by 24 units. A
                // scale of zero or less leaves the rect in place instead of producing an infinite
                // offset.
                if (moved && touched.getInfo().movable && TPhotoComposeInfo.scale > 0) {
                    touched.getInfo().contentRect.offset((x - lastX) / TPhotoComposeInfo.scale,
                            (y - lastY) / TPhotoComposeInfo.scale);
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // Only a tap, not a drag, selects the render and reports it to the listener.
                if (touched != null && !moved) {
                    select(touched);
                    invalidate();
                    if (textClickListener != null) {
                        textClickListener.onDecorateClicked(touched);
                    }
                }
                touched = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touched = null;
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only while a gesture that
                // hit a decoration is live.
                return touched != null;
        }
    }
}
