/*
 * Shows a full-screen loading overlay whose text and background can be shown or hidden while it is
 * up. The static helpers create and show it, and one of them sets a custom background color.
 * onCreate applies a fullscreen no-title theme, and onCreateView inflates the layout and keeps the
 * text and background views for showContent and hideContent.
 */
package com.velritia.collage.ui.common;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velritia.collagemaker.R;

public class LoadingDialog extends DialogFragment {

    private TextView loadingText;

    public static LoadingDialog showLoading(FragmentManager fm, String tag) {
        LoadingDialog ld = new LoadingDialog();
        ld.show(fm, tag);
        return ld;
    }

    public static LoadingDialog showVisibleLoading(FragmentManager fm, String tag) {
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.showContent();
        loadingDialog.show(fm, tag);
        return loadingDialog;
    }

    private View bgView;

    private int bgColor; // 背景色

    /**
     * A color of 0 counts as unset and leaves the layout's own background, so fully transparent
     * black cannot be chosen here.
     */
    public static LoadingDialog showColored(int color, FragmentManager fm, String tag) {
        LoadingDialog ld = new LoadingDialog();
        ld.bgColor = color;
        ld.show(fm, tag);
        return ld;
    }

    /**
     * Does nothing until onCreateView has found the views; INVISIBLE keeps their space in the
     * layout.
     */
    public void hideContent() {
        if (loadingText != null) {
            loadingText.setVisibility(View.INVISIBLE);
        }
        if (bgView != null) {
            bgView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is created, for the theme to take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //此句用于消除对话框的边线
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Fills the screen in both directions (-1 is MATCH_PARENT).
        getDialog().getWindow().setLayout(-1, -1);
        View root = inflater.inflate(R.layout.fragment_process, container);
        loadingText = root.findViewById(R.id.tv_loading);
        bgView = root.findViewById(R.id.view_bg);
        if (bgColor != 0) {
            bgView.setBackgroundColor(bgColor);
        }
        return root;
    }

    public void showContent() {
        if (loadingText != null) {
            loadingText.setVisibility(View.VISIBLE);
        }
        if (bgView != null) {
            bgView.setVisibility(View.VISIBLE);
        }
    }
}
