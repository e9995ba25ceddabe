/*
 * Category tab item that shows either a text title or an image, together with a flag icon. Every
 * constructor inflates the same layout and looks up the title, flag and image views. The image
 * starts gone, so the title shows by default. Loading a URL, bitmap or resource hides the title,
 * and setSelected switches the text and background colours.
 */
package com.velritia.collage.stickers.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import com.velritia.collage.App;
import com.velritia.collagemaker.R;

public class StickerCategoryItemView extends FrameLayout {

    private String title;
    private int normalColor;
    private int selectedColor;
    private TextView titleView;
    private ImageView flagView;
    private ImageView imageView;
    private int normalBackgroundColor;
    private int selectedBackgroundColor;
    private boolean flag;

    public StickerCategoryItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView() {
        initDefaultColors();

        View.inflate(getContext(), R.layout.sticker_category_item_view, this);

        titleView = findViewById(R.id.tv_title);
        flagView = findViewById(R.id.iv_flag);
        imageView = findViewById(R.id.iv_image);
        imageView.setVisibility(GONE);
    }

    public StickerCategoryItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StickerCategoryItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Text is black in both states by default, so selection only shows as a white versus gray_e9
     * background unless the colour setters are used.
     */
    private void initDefaultColors() {
        selectedColor = 0xFF000000;
        normalColor = 0xFF000000;
        normalBackgroundColor = 0xFFFFFFFF;
        selectedBackgroundColor = getResources().getColor(R.color.gray_e9);
    }

    /**
     * INVISIBLE keeps the flag's space in the layout.
     */
    public void setFlagIcon(boolean show, int resDrawable) {
        flagView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // Only these three icons replace the image. Any other id just toggles visibility and keeps
        // the previous icon.
        if (resDrawable == R.mipmap.gr_lock || resDrawable == R.mipmap.gr_rate || resDrawable == R.mipmap.gr_download) {
            flagView.setImageResource(resDrawable);
        }
    }

    public void showTitle() {
        titleView.setVisibility(View.VISIBLE);
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setImage(String url) {
        titleView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(VISIBLE);
        // A null or empty URL still shows the image view but starts no load, so the view keeps
        // whatever it already displayed.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // 300 ms cross-fade from the placeholder to the loaded image.
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder(300)
                .setCrossFadeEnabled(true)
                .build();
        // The application context ties this request to the app lifecycle rather than to the
        // hosting screen.
        Glide.with(App.getInstance().getApplicationContext())
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade(options))
                .apply(RequestOptions.placeholderOf(R.mipmap.gr_sticker_holder).centerCrop())
                .into(imageView);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // Clearing cancels any pending URL load, so a late result cannot overwrite this bitmap.
        Glide.with(App.getAppContext()).clear(imageView);
        imageView.setVisibility(VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId) {
        Glide.with(App.getAppContext()).clear(imageView);
        imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
    }

    /**
     * Colour setters take effect only at the next setSelected call.
     */
    public void setNormalColor(int color) {
        normalColor = color;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Both colours are read at call time, so earlier setter calls apply here.
        titleView.setTextColor(selected ? selectedColor : normalColor);
        setBackgroundColor(selected ? selectedBackgroundColor : normalBackgroundColor);
    }

    public void setSelectedColor(int color) {
        this.selectedColor = color;
    }

    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }
}
