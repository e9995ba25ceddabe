/*
 * Hosts an ImageCollageView and keeps the bitmap list, compose layout and background it shows, so
 * callers can set them before or after the view exists. Setters store the value in a field and
 * forward it only when collageView is non-null; onCreateView then replays the stored list and
 * compose info, falling back to the host ComposePhotoesActivity's cropped bitmaps, compose type
 * and collage size. layoutCollage turns a compose info's aspect ratio into viewWidth and
 * viewHeight that fit the screen width and collageHeight, and these sizes go to the view together
 * with the compose info. Selection and swap callbacks from the view update the local list and are
 * forwarded to itemListener.
 */
package com.velritia.collage.ui.compose;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.BackgroundSettings;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.view.ImageCollageView;
import com.velritia.collage.view.compose.ComposeInfoHelper;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

import java.util.List;

public class CollageFragment extends Fragment  implements ImageCollageView.CollageImageListener  {

    ImageCollageView collageView;
    private List<Bitmap> bitmaps;
    /**
     * Collage bounds come from setCollageSize or the activity; only collageHeight feeds
     * layoutCollage, which takes its width from the screen.
     */
    int collageWidth;
    int collageHeight;
    /**
     * Size last computed by layoutCollage and handed to the view together with the compose info.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Last applied layout, kept while the view is absent so onCreateView can apply it later.
     */
    TPhotoCollageComposeInfo composeInfo;
    PatternInfo bgInfo;
    int pendingIndex;
    boolean isTransform;
    private ImageCollageView.CollageImageListener itemListener;

    public void onEmptyHook() {

    }

    /**
     * Builds the background from saved settings: colour type 0 selects an image looked up by its
     * saved name, or white when the name is empty, and any other value is used as the colour
     * itself; an exception is printed and leaves the background unchanged.
     */
    private void initBackground() {
        try {
            PatternInfo bgInfo = new PatternInfo();

            int colorType = BackgroundSettings.getBackgroundColor();
            if (0 == colorType) // 图片背景
            {
                String name = BackgroundSettings.getBackgroundName();
                if (TextUtils.isEmpty(name)) {
                    bgInfo.setBgColor(Color.WHITE);
                } else {
                    bgInfo = BackgroundGridsManager.getInstance().findBgInfoByName(name);
                }
            } else // 颜色背景
            {
                bgInfo.setBgColor(colorType);
            }

            setBackground(bgInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fits a height-to-width ratio into a box of screen width by collageHeight. Example: with
     * width 1080 and collageHeight 1200, wh is 1.11; type 1.5 is taller, so w becomes 1200/1.5 =
     * 800 and h stays 1200, while type 0.75 keeps w at 1080 and sets h to 810. needResize also
     * writes the result into collageView's layout params.
     */
    private void layoutCollage(float type, boolean needResize) {
        int w, h;

       w = DensityUtil.getScreenWidth(getActivity());
       h = collageHeight;
        float wh = h / (float) w;
        if (type > wh) {
            w = (int) (h / type);
        } else {
            h = (int) (w * type);
        }
        DebugLog2.logMessage("current type wh:" + type + " w:" + w + " h:" + h);
        if (needResize) {
            if (null != collageView) {
                ViewGroup.LayoutParams lp = collageView.getLayoutParams();
                lp.height = h;
                lp.width = w;
                collageView.requestLayout();
            }
        }
        viewWidth = w;
        viewHeight = h;
    }
    public Bitmap getOutputImage(){
        if (collageView==null ) return null;
        return collageView.getOutputImage();
    }
    public Bitmap getSelectBitmap(){
        return collageView.getSelectBitmap();
    }
    public int getSelectIndex(){
        if (collageView==null ) return -1;
        return collageView.getSelectIndex();
    }
    public void clearSelection(){
        if (collageView!=null) collageView.clearSelection();
    }
    public  void clearCollage(){
        if (collageView!=null) collageView.release(false);
    }
    /**
     * A null list is still passed to the view but does not replace the stored one.
     */
    public void setCollageImages(List<Bitmap> bs){
        if (bs!=null){
            bitmaps =bs;
        }
        if(collageView!=null) collageView.setImages(bs, true);
    }
    // 选中状态回调
    @Override
    public void onItemSelected(boolean isSelected, int pos) {
        if (itemListener != null) {
            itemListener.onItemSelected(isSelected, pos);
        }
    }

    /**
     * bitmaps must be non-null; an index at or past its size updates only the view.
     */
    public void replaceBitmap(Bitmap bitmap,int pos){
        if (pos< bitmaps.size()) bitmaps.set(pos,bitmap);
        if (collageView!=null) collageView.replaceBitmap(pos, bitmap);
    }
    public void rotateCollage(float angel){
        if (collageView!=null) collageView.rotateCollage(angel);
    }
    public void rotateSelected(float angle){
        if (collageView!=null) collageView.rotateSelected(angle);
    }
    public void setBackground(PatternInfo bg) {
        if (collageView!=null) collageView.setCollageBackgroud(bg);
        bgInfo =bg;
    }
    public void setImages(List<Bitmap> bitmaps) {
        this.bitmaps=bitmaps;
        if (collageView!=null) {
            collageView.setImages(bitmaps,false);
        }
     }
    public float getCollageRadius(){
       return collageView.getRadius();
    }
    public float getCollageEdge(){
        return collageView.getEdge();
    }
    public void applyComposeInfo(TPhotoCollageComposeInfo info) {
        if (info==null) return;
        if (collageView!=null) {
            // The view size is recomputed from the ratio first, because the view's
            // applyComposeInfo takes the resulting height and width.
            layoutCollage(info.getAspectRatio(), true);
            collageView.applyComposeInfo(info, viewHeight, viewWidth);
        }
        // Stored even when the view does not exist yet, so onCreateView can apply it then.
        composeInfo = info;
    }
    public void setCollageSize(int w, int h) {
        collageHeight = h;
        collageWidth = w;
    }
    public void setItemListener(ImageCollageView.CollageImageListener listener){
        itemListener=listener;
    }
    public void setTransform(boolean canTransform){
        isTransform = canTransform;
        if (collageView!=null) collageView.setIsTransForm(isTransform);
    }
    public  void replaceSelectBitmap(Bitmap bitmap,int index ){
       if (index < bitmaps.size()) {
           bitmaps.set(index, bitmap);
       }
        if (collageView!=null){
            collageView.replaceBitmap(index, bitmap);
        }
    }
    // 交换图片位置处理
    @Override
    public void onItemsExchanged(View v1, View v2) {
        // Each swapped view carries its list index as an Integer tag.
        int pos1 = (Integer) v1.getTag();
        int pos2 = (Integer) v2.getTag();

        String pos = "start " + pos1 + ", target " + pos2;

        if (null == bitmaps)
            return;

        Bitmap bitmap1 = bitmaps.get(pos1);
        Bitmap bitmap2 = bitmaps.get(pos2);
        // The higher index is removed first so the lower one still points at the same element, and
        // re-adding at the lower index first restores positions. Example: pos1 3 and pos2 1 remove
        // index 3 then 1, add bitmap1 at 1 and bitmap2 at 3, swapping the two.
        if (pos2 < pos1) {
            bitmaps.remove(pos1);
            bitmaps.remove(pos2);
            bitmaps.add(pos2, bitmap1);
            bitmaps.add(pos1, bitmap2);
        } else {
            bitmaps.remove(pos2);
            bitmaps.remove(pos1);
            bitmaps.add(pos1, bitmap2);
            bitmaps.add(pos2, bitmap1);
        }

        // The whole reordered list is pushed back to the view.
        if (null != collageView)
            collageView.setImages(bitmaps, false);

        if (null != itemListener) {
                     itemListener.onItemsExchanged(v1, v2);
        }
    }
    public void recycleImages(){
        if (collageView!=null) collageView.release(true);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_collage, container, false);
        collageView = view.findViewById(R.id.imageCollageView);
        collageView.setItemOnClickListener(this);
        // Without caller-supplied images, the activity's croppedBitmaps list object itself is
        // adopted by reference.
        if (bitmaps==null ||  bitmaps.size()==0 )
            bitmaps = getComposeActivity().croppedBitmaps;
        setImages(bitmaps);
        if (bitmaps.size()!=0) {
            if (composeInfo!=null) {
                layoutCollage(composeInfo.getAspectRatio(), true);
                applyComposeInfo(composeInfo);
            }else {
                // With no stored layout, one is chosen by the activity's current compose type and
                // the image count, and the collage size is read from the activity before layout.
                composeInfo = ComposeInfoHelper.findComposeInfo(getComposeActivity().currentComposeType, bitmaps.size());
                collageWidth =getComposeActivity().collageWidth;
                collageHeight = getComposeActivity().collageHeight;
                layoutCollage(composeInfo.getAspectRatio(), true);
                applyComposeInfo(composeInfo);
            }
        }
        // Runs last, so it replaces any background set earlier through setBackground.
        initBackground();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list may be the one held by the caller or the activity, so clearing it empties it
        // for them as well.
        this.bitmaps.clear();
        this.bitmaps=null;
        collageView.release(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Changes only the stored compose info; the view sees it on the next applyComposeInfo.
     */
    public void setComposeRatio(int ratio){
        if(composeInfo!=null) composeInfo.setAspectRatio(ratio);
    }
    public void setCornerRadius(int ratio){
        if(collageView!=null) collageView.setCornerRadius(ratio);
    }
    public void setEdgeWidth(int width){
        if(collageView!=null) collageView.setEdgeWidth(width);
    }
    public void resetCollage(){
        if(collageView!=null) collageView.resetCollage();
    }
    public void resetTransform(){
        if(collageView!=null) collageView.resetTransform();
    }
    /**
     * Requires the host activity to be a ComposePhotoesActivity; any other host fails the cast.
     */
    protected ComposePhotoesActivity getComposeActivity(){
        return (ComposePhotoesActivity) getActivity();
    }
}
