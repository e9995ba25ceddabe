/*
 * A panel for choosing a collage layout and an aspect ratio. The layout list comes from
 * ComposeInfoRepository for the current composeType and photosCount and is loaded when
 * setPhotosCount runs. The ratio button opens a ratio panel with a circular reveal; each button in
 * it sets composeType to an index from 0 to 11 and updates the ratio icon. composeType,
 * selectedComposeInfo and selectedRatioButton are shared by the ratio listener and onItemClicked;
 * both report (composeType, selectedComposeInfo) to ModuleClickListener. Layouts that have mask
 * info are kept at ratio 0.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.data.compose.ComposeInfoRepository;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;
import com.velritia.collage.view.compose.frames.FrameStyleScrollView;
import com.velritia.collagemaker.R;

import java.util.List;

/**
 * Frames模块的View
 *
 */
public class ComposeModuleFramesView extends FrameLayout implements FrameStyleScrollView.ItemClickedListener, View.OnClickListener {
    ImageView ratioIcon;
    FrameLayout ratioButton;
    FrameLayout ratioContainer;
    FrameStyleScrollView frameStyleScrollView;

    ImageView cancelButton;
    ImageView completeButton;
    private FrameLayout returnButton;

    /**
     * The ratio button shown as selected; its first child's selected state is cleared when another
     * button takes over. It stays null when the view starts with a ratio other than 0.
     */
    FrameLayout selectedRatioButton;
    /**
     * Null until setPhotosCount picks a default or a layout is clicked; resetSelectedInfo sets it
     * back to null.
     */
    TPhotoCollageComposeInfo selectedComposeInfo;

    /**
     * Index of the chosen ratio: 0 to 9 follow btn_11, btn_34, btn_43, btn_54, btn_45, btn_32,
     * btn_23, btn_169, btn_916 and btn_12, and btn_fb and btn_twitter give 10 and 11.
     */
    int composeType = 0;
    List<TPhotoCollageComposeInfo> composeInfos;
    ComposeInfoRepository composeManager = ComposeInfoRepository.getInstance();
    ModuleClickListener moduleClickListener;


    //总张数
    int photosCount;

    public ComposeModuleFramesView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_collage_frame, this, true);
        initViews();
    }

    public ComposeModuleFramesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_collage_frame, this, true);
        initViews();
    }

    public ComposeModuleFramesView(Context context, AttributeSet attrs, int initComposeType) {
        super(context, attrs);
        // Set before initViews so the first ratio icon and the btn_11 highlight reflect it; with
        // any value but 0, no ratio button starts out selected.
        composeType = initComposeType;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_collage_frame, this, true);
        initViews();
    }

    private void updateComposeInfos() {
        // A default is looked up with type 0 only when nothing is selected yet, so an existing
        // choice survives a new photo count.
        if (selectedComposeInfo == null) {
            selectedComposeInfo = ComposeInfoHelper.findComposeInfo(0, photosCount);
        }
        // Only this method reloads the list, using composeType at the time of the call; ratio
        // clicks do not call it.
        composeInfos = composeManager.queryComposeInfos(composeType, photosCount);
        frameStyleScrollView.setData(composeInfos);
        frameStyleScrollView.setItemClickedListener(this);
    }

    private View.OnClickListener ratioClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // Layouts with a mask allow only 1:1. selectedComposeInfo may be null; it is
            // set by setPhotosCount or onItemClicked; resetSelectedInfo clears it.
            if ((selectedComposeInfo != null && selectedComposeInfo.hasMaskInfo() && v.getId() != R.id.btn_11)) {
                Toast.makeText(getContext(), "1:1 Only", Toast.LENGTH_SHORT).show();
                return;
            }
            // Tapping the current ratio again changes nothing and sends no callback.
            if (selectedRatioButton == v) return;
            // Each case marks its icon selected and sets the matching index; an unknown id keeps
            // composeType but still runs the steps below.
            switch (v.getId()) {
                case R.id.btn_11:
                    ImageView icon = v.findViewById(R.id.iv_11);
                    icon.setSelected(true);
                    composeType = 0;
                    break;
                case R.id.btn_34:
                    ImageView icon_34 = v.findViewById(R.id.iv_34);
                    icon_34.setSelected(true);
                    composeType = 1;
                    break;
                case R.id.btn_43:
                    ImageView icon_43 = v.findViewById(R.id.iv_43);
                    icon_43.setSelected(true);
                    composeType = 2;
                    break;
                case R.id.btn_54:
                    ImageView icon_54 = v.findViewById(R.id.iv_54);
                    icon_54.setSelected(true);
                    composeType = 3;
                    break;
                case R.id.btn_45:
                    ImageView icon_45 = v.findViewById(R.id.iv_45);
                    icon_45.setSelected(true);
                    composeType = 4;
                    break;
                case R.id.btn_32:
                    ImageView icon_32 = v.findViewById(R.id.iv_32);
                    icon_32.setSelected(true);
                    composeType = 5;
                    break;
                case R.id.btn_23:
                    ImageView icon_23 = v.findViewById(R.id.iv_23);
                    icon_23.setSelected(true);
                    composeType = 6;
                    break;
                case R.id.btn_169:
                    ImageView icon_169 = v.findViewById(R.id.iv_169);
                    icon_169.setSelected(true);
                    composeType = 7;
                    break;
                case R.id.btn_916:
                    ImageView icon_916 = v.findViewById(R.id.iv_916);
                    icon_916.setSelected(true);
                    composeType = 8;
                    break;
                case R.id.btn_12:
                    ImageView icon_12 = v.findViewById(R.id.iv_12);
                    icon_12.setSelected(true);
                    composeType = 9;
                    break;
                case R.id.btn_fb:
                    ImageView icon_fb = v.findViewById(R.id.iv_fb);
                    icon_fb.setSelected(true);
                    composeType = 10;
                    break;
                case R.id.btn_twitter:
                    ImageView icon_twitter = v.findViewById(R.id.iv_twitter);
                    icon_twitter.setSelected(true);
                    composeType = 11;
                    break;
                default:
                    break;
            }
            if (selectedRatioButton != null) {
                // 清除之前的选择
                selectedRatioButton.getChildAt(0).setSelected(false);
            }
            // Only a FrameLayout is stored, because the next change reads its child at index 0.
            if (v instanceof FrameLayout) {
                selectedRatioButton = (FrameLayout) v;
            }
            // 更新比例图标
            setImageStyle(composeType);
            // With no layout selected, a ratio tap only updates the icon and highlight.
            if (moduleClickListener != null && selectedComposeInfo != null) {
                moduleClickListener.onComposeSelected(composeType, selectedComposeInfo);
            }
        }
    };
    private void hideRatioPanel() {
        if (Build.VERSION.SDK_INT >= 21) {
            // The diagonal covers the whole panel from any centre; it is cut to int before use as
            // a float.
            float finalRadius = (int)Math.hypot(ratioContainer.getMeasuredWidth(), ratioContainer.getHeight());
            // The centre is half of ratioButton's size, given in ratioContainer's own coordinates.
            Animator anim = ViewAnimationUtils.createCircularReveal(ratioContainer,
                    ratioButton.getWidth() / 2, ratioButton.getHeight() / 2, finalRadius, 0f);
            anim.setDuration(300);
            anim.start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ratioContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation also hides the panel, so it never stays half shown.
                    ratioContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // Uses the same helper as showRatioPanel, with View.INVISIBLE here and View.VISIBLE
            // there.
            ViewAnimUtils.slideInFromBottom(ratioContainer, View.INVISIBLE);
        }
    }

    private void initRatioViews() {
        ratioContainer = findViewById(R.id.ratio_container);
        // The panel starts hidden, so getClose returns true until it is opened.
        ratioContainer.setVisibility(View.INVISIBLE);
        cancelButton = findViewById(R.id.lsq_cancelButton);
        completeButton = findViewById(R.id.lsq_completeButton);
        returnButton = findViewById(R.id.btn_return);
        cancelButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        LinearLayout l = findViewById(R.id.ly_ratio_content);
        // Every child of the row gets the ratio listener. btn_11 is marked selected at start only for 1:1.
        for (int n = 0; n < l.getChildCount(); n++) {
            View child = l.getChildAt(n);
            child.setOnClickListener(ratioClickListener);
            if (child.getId() == R.id.btn_11 && composeType == 0) {
                findViewById(R.id.iv_11).setSelected(true);
                selectedRatioButton = (FrameLayout)child;
            }
        }
    }

    private void initViews() {
        ratioIcon = findViewById(R.id.iv_ratio);
        ratioButton = findViewById(R.id.btn_ratio);
        frameStyleScrollView = findViewById(R.id.frame_style_scroll_view);
        initRatioViews();
        //初始化图标
        setImageStyle(composeType);
        // The ratio button opens the panel through onClick.
        ratioButton.setOnClickListener(this);
    }

    private void showRatioPanel() {
        // Made visible before the reveal so the growing circle shows it; before API 21 a slide is
        // used.
        ratioContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 21) {
            //300ms显示动画
            float finalRadius = (int)Math.hypot(ratioContainer.getMeasuredWidth(), ratioContainer.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(ratioContainer,
                    ratioButton.getWidth() / 2, ratioButton.getHeight() / 2, 0f, finalRadius);
            anim.setDuration(300);
            anim.start();
        } else {
            ViewAnimUtils.slideInFromBottom(ratioContainer, View.VISIBLE);
        }
    }

    /**
     * contentScale is a composeType index; any value outside 0 to 11 leaves the icon as it is.
     */
    private void setImageStyle(int contentScale) {
        switch(contentScale) {
            case 0:
                ratioIcon.setImageResource(R.mipmap.btn_11);
                break;
            case 1:
                ratioIcon.setImageResource(R.mipmap.btn_34);
                break;
            case 2:
                ratioIcon.setImageResource(R.mipmap.btn_43);
                break;
            case 3:
                ratioIcon.setImageResource(R.mipmap.btn_54);
                break;
            case 4:
                ratioIcon.setImageResource(R.mipmap.btn_45);
                break;
            case 5:
                ratioIcon.setImageResource(R.mipmap.btn_32);
                break;
            case 6:
                ratioIcon.setImageResource(R.mipmap.btn_23);
                break;
            case 7:
                ratioIcon.setImageResource(R.mipmap.btn_169);
                break;
            case 8:
                ratioIcon.setImageResource(R.mipmap.btn_916);
                break;
            case 9:
                ratioIcon.setImageResource(R.mipmap.btn_12);
                break;
            case 10:
                ratioIcon.setImageResource(R.mipmap.btn_fb);
                break;
            case 11:
                ratioIcon.setImageResource(R.mipmap.btn_twitter);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClicked(BaseResInfo info) {
        // Clicks on other BaseResInfo types are ignored.
        if (info instanceof TPhotoCollageComposeInfo) {
            TPhotoCollageComposeInfo composeInfo = (TPhotoCollageComposeInfo) info;
            this.selectedComposeInfo = composeInfo;
            // A masked layout picked while another ratio is active forces ratio 0; for example,
            // composeType 3 becomes 0, btn_11 is highlighted and the icon changes, the same rule
            // ratioClickListener enforces.
            if (composeInfo.hasMaskInfo() && this.composeType != 0) {
                this.composeType = 0;
                // 更新选择View
                ImageView icon = findViewById(R.id.iv_11);
                if (icon != null) {
                    icon.setSelected(true);
                }
                if (selectedRatioButton != null) {
                    // 清除之前的选择
                    selectedRatioButton.getChildAt(0).setSelected(false);
                }
                // Updated after the old highlight is cleared, so the next ratio change clears
                // btn_11.
                selectedRatioButton = findViewById(R.id.btn_11);
                // 更新比例图标
                setImageStyle(composeType);
            }
            if (moduleClickListener != null) {
                // The listener gets the ratio after any forced change to 0.
                moduleClickListener.onComposeSelected(this.composeType, composeInfo);
            }
        }
    }

    public void setComposeItem(TPhotoCollageComposeInfo selectItem) {

    }

    public void resetSelectedInfo() {
        // After this, ratio taps skip the mask check and send no callback until a layout is chosen
        // again; the next updateComposeInfos picks a new default.
        selectedComposeInfo = null;
    }

    public void closePanel() {
        hideRatioPanel();
    }

    public boolean getClose() {
        // True only when the panel is INVISIBLE; on API 21 and later it stays false while the hide
        // animation runs and becomes true at its end.
        return ratioContainer.getVisibility() == INVISIBLE;
    }

    public TPhotoCollageComposeInfo getDefaultComposeInfo() {
        // A loaded list always wins and gives its first item, even when a different layout is
        // selected.
        if (composeInfos != null && composeInfos.size() > 0) {
            return composeInfos.get(0);
        }
        // Outside 1 to 9 photos, or with nothing found, the result is null; when loading happens
        // here, the selected default comes before the list's first item.
        if (photosCount > 0 && photosCount < 10) {
            updateComposeInfos();
            if (selectedComposeInfo != null) return selectedComposeInfo;
            if (composeInfos != null && composeInfos.size() > 0) return composeInfos.get(0);
        }
        return null;
    }

    public TPhotoCollageComposeInfo getLastComposeInfo() {
        // The user's choice comes first, then the default chain.
        if (selectedComposeInfo != null) return selectedComposeInfo;
        return this.getDefaultComposeInfo();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_return:
                this.closePanel();
                break;
            case R.id.btn_ratio:
                showRatioPanel();
                break;
            case R.id.lsq_cancelButton:
            // Cancel and complete both only close the panel; ratio changes were already applied
            // when each button was tapped.
            case R.id.lsq_completeButton:
                hideRatioPanel();
                break;
            default:
                break;
        }
    }
    public void setOnModuleClickListener(ModuleClickListener listener) {
        moduleClickListener = listener;
    }

    /**
     * Needed before the layout list appears; each call queries again with the current composeType.
     */
    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
        updateComposeInfos();
    }

    public interface ModuleClickListener {
        void onComposeSelected(int composeType, TPhotoCollageComposeInfo info);
    }
}
