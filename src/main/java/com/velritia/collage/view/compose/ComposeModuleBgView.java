/*
 * A panel for choosing a collage background, either a solid color or a pattern picked from a
 * group. The group strip is filled from BackgroundGridsManager's display groups, and the pattern
 * strip starts with the first group's items. Picking a group stores the tapped button's location
 * and shows that group's patterns in bgContainer with a circular reveal centred near it; the back
 * button hides the container with the reverse animation. Pattern and color picks both go to
 * BgChangeListener. A pattern pick clears the color highlight, and a color pick resets the pattern
 * and group selection.
 */
package com.velritia.collage.view.compose;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collage.view.compose.framebg.PatternGroupScrollView;
import com.velritia.collagemaker.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.velritia.collage.analytics.Analytics;

public class ComposeModuleBgView extends FrameLayout implements
        ColorScrollView.OnColorSelectedListener,
        CollageBGScrollView.BgItemClickListener,
        View.OnClickListener,
        PatternGroupScrollView.GroupSelectListener {
    CollageBGScrollView bgScrollView;
    ColorScrollView colorScrollView;

    PatternGroupScrollView patternGroupScrollView;

    LinearLayout bgContainer;
    FrameLayout backButton;
    /**
     * One instance is reused for every color pick: onColorSelected changes its color and hands the
     * same object to the listener each time.
     */
    PatternInfo bgInfo = new PatternInfo();
    //记录当前选择的按钮相对位置信息
    int[] lastLocation;
    BgChangeListener bgListener;
    /**
     * Held weakly, so this view does not keep the activity from being garbage collected.
     */
    WeakReference<BaseActivity> activityRef;

    /**
     * 0 means no pattern is selected; resetSelection returns it to 0.
     */
    int selectedResId = 0;

    public ComposeModuleBgView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_collage_bg_view, this, true);
        initViews();
    }

    public ComposeModuleBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_collage_bg_view, this, true);
        initViews();
    }

    private void hideWithReveal(int[] location) {
        DebugLog2.logMessage("hidePatternScrollView");
        // With no stored location the circle is centred 25dp in from the container's top-left
        // corner.
        if (location == null) {
            location = new int[2];
            location[0] = 0;
            location[1] = 0;
        }
        // The centre is moved 25dp into the tapped button; at density 2, location (100, 40) gives
        // cx 150 and cy 90.
        int cx = location[0] + DensityUtil.dp2px(25.0F);
        int cy = location[1] + DensityUtil.dp2px(25.0F);
        // The container's diagonal reaches every corner from any centre inside it; a 300 by 400
        // container gives 500.
        int finalRadius = (int) Math.hypot(bgContainer.getMeasuredWidth(), bgContainer.getHeight());
        // Circular reveal needs API 21; older devices simply hide the container.
        if (Build.VERSION.SDK_INT >= 21) {
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(bgContainer, cx, cy, finalRadius, 0);
            anim.setDuration(200);

            //监听动画是否结束
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the animation ends the clip is removed, so the view must be set
                    // invisible here or it would show in full again.
                    bgContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            anim.start();
        } else {
            bgContainer.setVisibility(View.INVISIBLE);
            DebugLog2.logMessage("hidePatternScrollView version 4");
        }
    }

    private void initViews() {
        bgScrollView = findViewById(R.id.collage_bg_scroll_view);
        patternGroupScrollView = findViewById(R.id.collage_bg_group_view);
        bgContainer = findViewById(R.id.sub_collage_bg_view_container);
        backButton = findViewById(R.id.btn_collage_bg_back);
        backButton.setOnClickListener(this);
        colorScrollView = findViewById(R.id.collage_bg_color_scroll_view);
        colorScrollView.setListener(this);
        List<PatternGroupInfo> groupInfos = new ArrayList<>(BackgroundGridsManager.getInstance().getDisplayGroups());
        patternGroupScrollView.setData(groupInfos);
        patternGroupScrollView.setItemClickListener(this);
        List<PatternInfo> bgInfos = new ArrayList<>();
        // With no groups the pattern strip gets an empty list.
        if (groupInfos.size() > 0) {
            bgInfos.clear();
            bgInfos.addAll(groupInfos.get(0).getBgInfos());
        }
        bgScrollView.setData(bgInfos);
        bgScrollView.setItemClickListener(this);
    }

    /**
     * 应用当组信息
     */
    private void applyGroupInfo(PatternGroupInfo groupInfo) {
        bgScrollView.setData(groupInfo.getBgInfos());
        // 设置当前已选中
        bgScrollView.setSelectedId(selectedResId);
        showWithReveal(lastLocation);
    }

    private void showWithReveal(int[] location) {
        // The view is made visible first so the growing circle has something to reveal; before API
        // 21 it just appears.
        bgContainer.setVisibility(View.VISIBLE);
        int cx = location[0] + DensityUtil.dp2px(25.0F);
        int cy = location[1] + DensityUtil.dp2px(25.0F);
        int finalRadius = (int) Math.hypot(bgContainer.getMeasuredWidth(), bgContainer.getHeight());
        if (Build.VERSION.SDK_INT >= 21) {
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(bgContainer, cx, cy, 0, finalRadius);
            anim.setDuration(200);
            anim.start();
        }
    }

    @Override
    public void onItemClick(@NonNull PatternInfo bgInfo) {
        selectedResId = bgInfo.resId;
        // Choosing a pattern drops the color highlight and restores the highlight on the group the
        // user last tapped.
        colorScrollView.clearSelection();
        // 重置选择样式
        patternGroupScrollView.setPositionSelected(patternGroupScrollView.getClickIndex());
        // 回调
        if (bgListener != null) {
            bgListener.onBgSelected(bgInfo);
        }
        // Analytics errors are caught so a failed log never stops the selection.
        try {
            Analytics.logEvent("Collage_Layout_Bg_Color","bgColor",String.valueOf(bgInfo.name));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void resetSelection() {
        bgScrollView.clearSelection();

        // 重置选择样式
        patternGroupScrollView.setPositionSelected(-1);
        selectedResId = 0;
    }

    @Override
    public void onColorSelected(int color, int clickPos) {
        // The pattern and group selection is cleared before the color is applied, so only one kind
        // of background shows as selected.
        this.resetSelection();
        bgInfo.setBgColor(color);
        colorScrollView.setColorSelected(color);
        // 回调
        if (bgListener != null) {
            bgListener.onBgSelected(bgInfo);
        }
        try {
            // Logs the tapped position, not the color value.
            Analytics.logEvent("Collage_Layout_Bg_Color","bgColor",String.valueOf(clickPos));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            hideWithReveal(lastLocation);
        }
    }

    @Override
    public void onGroupSelected(PatternGroupInfo groupInfo, int[] location) {
        // Kept so the back button can collapse the panel toward the same button.
        lastLocation = location;
        this.applyGroupInfo(groupInfo);
    }

    public void setActivity(BaseActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Brings the panel in line with a background chosen elsewhere without calling the listener; if
     * no group matches the item's name, the group strip is left as it is.
     */
    public void setGroupInfoSelected(PatternInfo bgInfo) {
        this.selectedResId = bgInfo.resId;
        colorScrollView.clearSelection();
        BaseResInfo group = BackgroundGridsManager.getInstance().findGroupByItemName(bgInfo.getName());
        if (group != null) {
            patternGroupScrollView.setSelectedId(group.resId);
        }
    }

    public void setOnBgChangeListener(BgChangeListener listener) {
        bgListener = listener;
    }

    public void clearGroupSelection() {
        if (patternGroupScrollView == null) return;
        patternGroupScrollView.refresh();
    }

    /**
     * 背景选择变化回调
     */
    public interface BgChangeListener {
        void onBgSelected(BaseResInfo info);
    }
}
