/*
 * An EditText that shows a clear icon on its right side while it has focus and holds text, and
 * empties itself when that icon is tapped. Each constructor ends in initView, which takes the
 * right compound drawable (or a platform default), hides it and registers the view as its own
 * touch, focus and text-change listener. Text and focus callbacks both switch the icon through
 * setClearIconVisible. Touch and focus listeners set from outside are stored by the overridden
 * setters and called only after the built-in handling.
 */
package com.velritia.collage.view.compose;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 自定义有删除功能的EditText
 *
 */
public class ClearableEditText extends EditText
    implements
        View.OnTouchListener,
        View.OnFocusChangeListener,
        TextChangeWatcher.TextChangeListener {

    public interface ClearListener{
        void onClear();
    }

    public ClearableEditText(Context context) {
        super(context);
        initView();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private Drawable clearIcon;
    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;
    private ClearListener clearListener;

    private void initView() {
        //获取右侧的clear图标，没有则使用默认图标
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        // setCompoundDrawables draws a drawable with its current bounds, so without this the icon
        // would have an empty size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);    //默认设置不可见
        super.setOnTouchListener(this);    //由于我们需要设置TouchListener监听所以这里需要使用super调用。
        super.setOnFocusChangeListener(this);
        // TextChangeWatcher gets this view both as the watched field and as the listener, so every
        // edit arrives in onTextChanged.
        addTextChangedListener(new TextChangeWatcher(this, this));
    }

    /**
     * 判断一个字符串是否为NULL或者空
     */
    public static boolean isEmpty(final CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * 判断一个字符串不为空
     */
    public static boolean isNotEmpty(final CharSequence value) {
        return !ClearableEditText.isEmpty(value);
    }

    @Override
    public void onTextChanged(EditText v, String text) {
        // While unfocused the icon stays hidden, even when text is set from code.
        if (isFocused()) {
            //显示或隐藏clear图标
            setClearIconVisible(isNotEmpty(text));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        //hasFocus为true表示获取焦点，需要显示clear图标，反之则隐藏
        if (hasFocus) {
            setClearIconVisible(isNotEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }

        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float x = event.getX();
        //判断触摸事件是否发生在clear图标之上
        boolean touchable = x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();

        // Slot 2 is null while the icon is hidden, so a hidden icon never takes touches; over a
        // visible icon every event is consumed and never forwarded, and only ACTION_UP clears the
        // text.
        if (getCompoundDrawables()[2] != null && touchable) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if(clearListener!=null){
                    clearListener.onClear();
                }
            }
            return true;
        }

        if(touchListener != null){
            return touchListener.onTouch(v, event);
        }
        return false;    //如果都没触发，就将事件返回
    }

    /**
     * 既然用到clear图标控制，当然需要去设置其显示或者隐藏了
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Only the right slot changes; the left, top and bottom drawables are passed back as they
        // are.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    public void setListener(ClearListener listener) {
        clearListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Stored instead of installed, so the view's own focus handling stays registered and
        // forwards to this listener.
        focusListener = l;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

}
