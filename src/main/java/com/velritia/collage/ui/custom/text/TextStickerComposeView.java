package com.velritia.collage.ui.custom.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.ui.custom.text.helpr.FontManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.view.StickerGesture;

import java.util.ArrayList;

/**
 * Layer of text stickers (TextStickerView children) over a photo or poster. The selected sticker
 * shows a TextStickerActionView frame: drag to move, the bottom-right handle (or two fingers)
 * scales and rotates, the top-left handle deletes, the bottom-left one opens the input panel.
 * Style setters act on the selected sticker; drawStickers paints the typed texts into the result.
 */
public class TextStickerComposeView extends FrameLayout {

    /**
     * What the host hears. Touches report here; calls made by the host itself do not, except the
     * count, which follows every add and removal.
     */
    public interface Delegate {
        /**
         * A finger went down on this sticker to move it.
         */
        default void onTextStickerStartMove(TextStickerView view) {
        }

        /**
         * The user selected this sticker, or null when none is selected any more.
         */
        default void onTextStickerSelected(TextStickerView view) {
        }

        /**
         * The text in the input field changed, whether or not a sticker is being edited.
         */
        default void onTextChanged(String text) {
        }

        default void onTextStickerCountChanged(int count) {
        }
    }

    private final ArrayList<TextStickerView> stickerViews = new ArrayList<>();
    private final ArrayList<TextStickerView> unplacedViews = new ArrayList<>();
    private TextStickerView selectedView;
    private TextStickerView editingView;
    private TextStickerActionView actionView;
    private Delegate delegate;

    private FrameLayout inputLayout;
    private EditText textInput;

    private TextFontInfo currentFontInfo;
    private Typeface currentTypeface;

    private final StickerGesture gesture = new StickerGesture();

    public TextStickerComposeView(Context context) {
        super(context);
        init(context);
    }

    public TextStickerComposeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        actionView = new TextStickerActionView(context);
        actionView.setVisibility(View.INVISIBLE);
        addView(actionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setInputLayout(FrameLayout layout) {
        inputLayout = layout;
    }

    /**
     * Typing goes live into the sticker being edited; the keyboard's done key commits and hides.
     */
    public void setTextInput(EditText editText) {
        textInput = editText;
        if (textInput == null) {
            return;
        }
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (editingView != null) {
                    editingView.setText(text);
                    updateActionView();
                }
                if (delegate != null) {
                    delegate.onTextChanged(text);
                }
            }
        });
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitText();
                    hideInput();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Adds an empty sticker (showing the hint) at the centre, in the last chosen font, white with no
     * stroke, shadow or background, and selects it.
     */
    public void addText() {
        TextStickerView view = new TextStickerView(getContext());
        view.setFont(currentFontInfo, currentTypeface);
        addView(view, indexOfChild(actionView), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        stickerViews.add(view);
        if (getWidth() > 0 && getHeight() > 0) {
            placeView(view);
        } else {
            unplacedViews.add(view);
        }
        selectView(view);
        notifyCount();
    }

    private void placeView(TextStickerView view) {
        view.getStickerLayoutInfo().textSize = Math.min(getWidth(), getHeight()) / 8f;
        view.setCenter(getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && !unplacedViews.isEmpty()) {
            for (TextStickerView view : unplacedViews) {
                placeView(view);
            }
            unplacedViews.clear();
            updateActionView();
        }
    }

    public boolean isEmpty() {
        return stickerViews.isEmpty();
    }

    public boolean isStickerSelected() {
        return selectedView != null;
    }

    public void selectLastSticker() {
        if (!stickerViews.isEmpty()) {
            selectView(stickerViews.get(stickerViews.size() - 1));
        }
    }

    /**
     * Hides the frame. The delegate is not told, since the host asked for it.
     */
    public void deselectAll() {
        selectView(null);
    }

    public void removeAllStickers() {
        for (TextStickerView view : stickerViews) {
            removeView(view);
        }
        stickerViews.clear();
        unplacedViews.clear();
        editingView = null;
        selectView(null);
        notifyCount();
    }

    private void removeSticker(TextStickerView view) {
        removeView(view);
        stickerViews.remove(view);
        unplacedViews.remove(view);
        if (editingView == view) {
            editingView = null;
        }
        selectView(null);
    }

    /**
     * The selected sticker becomes the one the input field writes to, and the field takes its text.
     */
    public void editSelectedText() {
        if (selectedView == null) {
            return;
        }
        editingView = selectedView;
        if (textInput != null) {
            String text = editingView.getText();
            textInput.setText(text);
            textInput.setSelection(text.length());
        }
    }

    public void showTextInput() {
        if (inputLayout != null) {
            inputLayout.setVisibility(View.VISIBLE);
        }
        if (textInput != null) {
            textInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Gives the field's text to the sticker being edited and ends its editing.
     */
    public void commitText() {
        if (editingView != null && textInput != null) {
            editingView.setText(textInput.getText().toString());
        }
        editingView = null;
        updateActionView();
    }

    public void hideInput() {
        if (textInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
            }
            textInput.clearFocus();
        }
        if (inputLayout != null) {
            inputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Also the font of stickers added later. A font that cannot be loaded falls back to the default
     * one.
     */
    public void setTextFontInfo(TextFontInfo fontInfo) {
        currentFontInfo = fontInfo;
        currentTypeface = FontManager.loadTypeface(getContext(), fontInfo);
        if (selectedView != null) {
            selectedView.setFont(currentFontInfo, currentTypeface);
            updateActionView();
        }
    }

    public void setTextStickerColor(int color) {
        if (selectedView != null) {
            selectedView.getStickerLayoutInfo().textColor = color;
            selectedView.invalidate();
        }
    }

    public void setTextShadowColor(int color) {
        if (selectedView != null) {
            selectedView.getStickerLayoutInfo().shadowColor = color;
            selectedView.invalidate();
        }
    }

    public void setTextStickerShadowOffset(int offset) {
        if (selectedView != null) {
            selectedView.getStickerLayoutInfo().shadowOffset = offset;
            selectedView.invalidate();
        }
    }

    public void setTextStickerStrokeColor(int color) {
        if (selectedView != null) {
            selectedView.getStickerLayoutInfo().strokeColor = color;
            selectedView.invalidate();
        }
    }

    public void setTextStickerStrokeWidth(int width) {
        if (selectedView != null) {
            selectedView.getStickerLayoutInfo().strokeWidth = width;
            selectedView.invalidate();
        }
    }

    public void setTextBGColor(PatternInfo pattern) {
        if (selectedView != null) {
            selectedView.setTextBGColor(pattern);
        }
    }

    /**
     * A plain colour as background; transparent removes it.
     */
    public void setTextBGColor(int color) {
        PatternInfo pattern = new PatternInfo();
        pattern.bgColor = color;
        setTextBGColor(pattern);
    }

    /**
     * Draws every sticker's typed text, without frames or hints; scale maps view pixels to the
     * canvas.
     */
    public void drawStickers(Canvas canvas, float scale, Paint paint) {
        for (TextStickerView view : stickerViews) {
            view.drawSticker(canvas, scale, paint);
        }
    }

    private void notifyCount() {
        if (delegate != null) {
            delegate.onTextStickerCountChanged(stickerViews.size());
        }
    }

    private void notifySelected(TextStickerView view) {
        if (delegate != null) {
            delegate.onTextStickerSelected(view);
        }
    }

    private void selectView(TextStickerView view) {
        selectedView = view;
        if (view != null) {
            // The selected sticker comes to the top, under the frame.
            stickerViews.remove(view);
            stickerViews.add(view);
            view.bringToFront();
            actionView.bringToFront();
        }
        updateActionView();
    }

    private static Point toPoint(PointF p) {
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    private void updateActionView() {
        if (selectedView == null) {
            actionView.setVisibility(View.INVISIBLE);
            return;
        }
        PointF[] c = selectedView.getCorners();
        actionView.setCorners(toPoint(c[0]), toPoint(c[1]), toPoint(c[2]), toPoint(c[3]));
        actionView.setVisibility(View.VISIBLE);
    }

    private TextStickerView findViewAt(float x, float y) {
        for (int i = stickerViews.size() - 1; i >= 0; i--) {
            TextStickerView view = stickerViews.get(i);
            if (view.containsPoint(x, y)) {
                return view;
            }
        }
        return null;
    }

    /**
     * A touch that meets no sticker nor handle is not taken, so the views below still get it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gesture.reset();
                if (selectedView != null) {
                    if (actionView.isCancelHit((int) x, (int) y)) {
                        removeSticker(selectedView);
                        notifySelected(null);
                        notifyCount();
                        return true;
                    }
                    if (actionView.isEditHit((int) x, (int) y)) {
                        editSelectedText();
                        showTextInput();
                        return true;
                    }
                    if (actionView.isRotateHit((int) x, (int) y)) {
                        gesture.startRotateScale(x, y);
                        return true;
                    }
                }
                TextStickerView hit = findViewAt(x, y);
                if (hit == null) {
                    if (selectedView != null) {
                        selectView(null);
                        notifySelected(null);
                    }
                    return false;
                }
                if (hit != selectedView) {
                    selectView(hit);
                    notifySelected(hit);
                }
                if (delegate != null) {
                    delegate.onTextStickerStartMove(hit);
                }
                gesture.startDrag(x, y);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (selectedView != null) {
                    gesture.startPinch(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selectedView == null) {
                    return false;
                }
                gesture.move(event, selectedView);
                updateActionView();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (selectedView != null) {
                    gesture.pointerUp(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gesture.reset();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
