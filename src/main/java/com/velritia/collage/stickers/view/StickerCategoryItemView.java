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

import b.b.a.d_2;
import b.b.a.u.h_2;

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

        titleView = (TextView)findViewById(R.id.tv_title);
        flagView = (ImageView)findViewById(R.id.iv_flag);
        imageView = (ImageView) findViewById(R.id.iv_image);
        // The image starts hidden, so a new item shows its title until an image setter is called.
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
     * Both text colors default to black, so by default selection changes only the background.
     */
    private void initDefaultColors() {
        selectedColor = 0xFF000000;
        normalColor = 0xFF000000;
        normalBackgroundColor = 0xFFFFFFFF;
        selectedBackgroundColor = getResources().getColor(R.color.gray_e9);
    }

    public void setFlagIcon(boolean show, int resDrawable) {
        flagView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // Only these three icons replace the image. Any other id just toggles visibility and keeps
        // the previous icon. INVISIBLE keeps the flag's layout space.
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

    /**
     * The title is hidden before the url check, so an empty url leaves the image view showing
     * whatever it already had.
     */
    public void setImage(String url) {
        titleView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(VISIBLE);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        b.b.a.u.m.c_2 options = new b.b.a.u.m.c_2.a_2(300)
                .b(true)
                .a();
        d_2.D(App.getInstance().getApplicationContext())
                .q(url)
                .H1(com.bumptech.glide.load.resource.drawable.c_2.m(options))
                .a(h_2.p1(R.mipmap.gr_sticker_holder).i())
                .m1(imageView);
    }

    public void setImageBitmap(Bitmap bitmap) {
        d_2.D(App.getAppContext()).y(imageView);
        imageView.setVisibility(VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId) {
        d_2.D(App.getAppContext()).y(imageView);
        imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
    }

    /**
     * The new color takes effect only on the next setSelected call.
     */
    public void setNormalColor(int color) {
        normalColor = color;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        titleView.setTextColor(selected ? selectedColor : normalColor);
        setBackgroundColor(selected ? selectedBackgroundColor : normalBackgroundColor);
    }

    public void setSelectedColor(int color) {
        this.selectedColor = color;
    }

    /**
     * This does not make the title visible again after an image setter has hidden it. Call
     * showTitle for that.
     */
    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }
}
