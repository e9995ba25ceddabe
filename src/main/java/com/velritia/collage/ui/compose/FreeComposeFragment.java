/*
 * Hosts a ComposeFreeView stacked over a background ImageView for free-form collages. newInstance
 * sets the bitmaps and output size before any view exists; onCreateView then builds the free view
 * with the first free layout stored for that bitmap count and applies the background from saved
 * settings. renderBitmap redraws the background and free view into a new bitmap at the default
 * image width. Many operations first check that the free view exists, but setBitmaps,
 * replaceFreeBitmap, insertBitmap and renderBitmap need onCreateView to have run.
 */
package com.velritia.collage.ui.compose;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.artstyle.FreeLayoutManager;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.model.TPhotoFreeFrameLayoutInfo;
import com.velritia.collage.util.BackgroundSettings;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.view.ComposeFreeView;
import com.velritia.collagemaker.R;

import java.util.List;

public class FreeComposeFragment extends Fragment {

    private static final String TAG = "ComposeFreeFragment";

    private ComposeFreeView freeView;
    private List<Bitmap> bitmaps;

    private ImageView backgroundView;
    private PatternInfo bgInfo;

    private ComposeFreeView.FreeCollageDelegate delegate;
    /**
     * Collage size in view units, 960 by 960 until newInstance or setCollageSize replaces it;
     * renderBitmap takes its aspect ratio and scale from it.
     */
    private int width = 960;
    private int height = 960;

    /**
     * Negative settings values are opaque colours set directly; other values mean a background
     * name, and a name with no match leaves the background as inflated. Exceptions are printed and
     * swallowed.
     */
    private void applyBackground()
    {
        try {
            int colorType = BackgroundSettings.getBackgroundColor();
            if(colorType < 0) {
                backgroundView.setBackgroundColor(colorType);
            }
            else {
                String name = BackgroundSettings.getBackgroundName();
                PatternInfo info = BackgroundGridsManager.getInstance().findBgInfoByName(name);
                if (null != info)
                    setBackgroundInfo(info);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void initFreeView(View view)
    {
        // Stays null when there are no bitmaps or no free layout for their count, and null is then
        // passed to the view as is.
        TPhotoFreeFrameLayoutInfo info=null;
        if (bitmaps!=null){
            List<TPhotoFreeFrameLayoutInfo> list = FreeLayoutManager.getInstance().getLayoutsByCount(bitmaps.size());
            if (list.size()>0) info = list.get(0);
        }
        freeView = view.findViewById(R.id.view_free_compose);
        freeView.setSize(width, height);
        freeView.setBitmaps(bitmaps);
        freeView.setComposeInfo(info);
        freeView.setFreeCollageDelegate(delegate);

        backgroundView = view.findViewById(R.id.iv_background);
        // Runs after backgroundView is found because applyBackground draws into it.
        applyBackground();
    }

    public static FreeComposeFragment newInstance(List<Bitmap> bitmaps, int collageWidth, int collageHeight) {

        FreeComposeFragment fragment = new FreeComposeFragment();
        // Fields are set directly because the views are built from them later in onCreateView.
        fragment.bitmaps = bitmaps;
        fragment.width = collageWidth;
        fragment.height = collageHeight;

        return fragment;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        freeView.replaceBitmaps(bitmaps);
    }

    public void replaceFreeBitmap(Bitmap bitmap, int selectIndex) {
        freeView.replaceBitmap(selectIndex, bitmap);
    }
    // 换图并适屏操作
    public void insertBitmap(Bitmap bitmap, int insertIndex ) {
        freeView.replaceBitmapAndFit(insertIndex, bitmap);
    }
    public void setBackgroundInfo(PatternInfo info) {
        bgInfo = info;

        try {
            Bitmap bitmap = info.getImageBitmap();
            // A pattern without an image is a plain colour.
            if(null == bitmap) // color
            {
                backgroundView.setImageBitmap(null);
                backgroundView.setBackgroundColor(bgInfo.getBgColor());
            }
            else { // bitmap
                // Tiled patterns repeat the bitmap across the view background in both directions;
                // others show the image once over black. The image is cleared first on every path
                // so an earlier picture does not stay on top.
                if(bgInfo.isTiledImage) {
                    backgroundView.setImageBitmap(null);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    backgroundView.setBackground(drawable);
                }
                else {
                    backgroundView.setImageBitmap(null);
                    backgroundView.setBackgroundColor(Color.BLACK);
                    backgroundView.setImageBitmap(bitmap);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setCollageSize(int moreWidth, int moreHeight){
        width = moreWidth;
        height = moreHeight;
        // Stored even before the view exists, so initFreeView uses it later.
        if (freeView!=null) freeView.setSize(width, height);
    }


    public void setDelegate(ComposeFreeView.FreeCollageDelegate delegate) {
        this.delegate = delegate;
        if (freeView != null)
            freeView.setFreeCollageDelegate(delegate);
    }

    public void selectByIndex(int index){
        if(freeView!=null) freeView.setSelViewByIndex(index);
    }
    public void restoreLayout() {
        if (freeView != null)
            freeView.resetAllViews();
    }

    public void deleteSelected() {
       if (freeView != null)
            freeView.relayoutViews();
    }

    public void addBitmap(Bitmap bitmap) {
        if (freeView != null)
            freeView.addBitmap(bitmap);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_compose_free, container, false);
        initFreeView(view);

        return view;
    }

    public void clearFocus(){
        if(freeView!=null) freeView.clearSelection();
    }
    public void setBorderWidth(int w){
        if(freeView!=null) freeView.setBorderWidth2(w);
    }

    public void flipSelected() {
        if (freeView != null)
            freeView.flipSelectedHorizontal();
    }

    public void resetFreeView() {
        if (freeView != null)
            freeView.flipSelectedVertical();
    }
    // 保存当前画面效果
    public Bitmap renderBitmap() {

        // The output keeps the collage aspect ratio at the default image width. Example: width
        // 960, height 1280 and a default size of 1080 give a ratio of 0.75, a height of 1440 and a
        // canvas scale of 1.125.
        int dstWidth = ImageSizeUtils.getDefaultImageSize();
        int dstHeight = (int) (dstWidth / ((width * 1.0f) / height));

       Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        float scale = (dstWidth * 1.0f) / width;
        canvas.scale(scale, scale);
        // The background draws before the free view so the photos sit on top of it.
        backgroundView.draw(canvas);
        if (null != freeView)
            freeView.draw(canvas);
        canvas.scale(1, 1);

        return bitmap;
    }
    public int getSelectIndex(){
        if (freeView==null) return -1;
        return freeView.getSelectIndex();
    }
}
