/*
 * Bottom editing panel with style, border and background tabs plus a close button. A tab click
 * calls showModule to make one of three module views visible and mark its icon selected, then
 * notifies the HandleViewListener; close only notifies. The module views report changes straight
 * to the hosting context cast to ComposePhotoesActivity, so the view must be inflated with that
 * activity as its context. Border radius and edge are cached here and pushed into the corner view
 * when the border tab opens, or when setDataByCount loads defaults while that view is visible.
 */
package com.velritia.collage.ui.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.view.compose.ComposeModuleBgView;
import com.velritia.collage.view.compose.ComposeModuleCornerView;
import com.velritia.collage.view.compose.ComposeModuleFramesView;
import com.velritia.collage.view.compose.color.ColorPalette;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;
import com.velritia.collagemaker.R;

public class CollageHandleView extends FrameLayout implements View.OnClickListener {

    /**
     * Receives tab and close clicks after the panel has already switched modules.
     */
    public interface HandleViewListener {
        void onStyleClick();
        void onBorderClick();
        void onBackgroundClick();
        void onCloseClick();
    }

    private Context context;

    private ComposeModuleFramesView framesView;
    private ComposeModuleCornerView cornerView;
    private ComposeModuleBgView bgView;

    private HandleViewListener listener;

    private FrameLayout styleButton;
    private FrameLayout borderButton;
    private FrameLayout backgroundButton;
    private FrameLayout closeButton;

    private ImageView styleIcon;
    private ImageView borderIcon;
    private ImageView backgroundIcon;

    /**
     * Cached border settings, written by setRadius, setEdge and setDataByCount and applied only
     * through applyCornerStyle.
     */
    float radius;
    float edge;

    int dataCount;

    /**
     * Constructor
     *
     * @param context 上下文
     */
    public CollageHandleView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Constructor
     *
     * @param context 上下文
     * @param attrs 属性
     */
    public CollageHandleView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * 初始化视图
     *
     */
    private void initViews()
    {
        // The layout is inflated with this view as the attached root, so the findViewById calls
        // below search its children.
        LayoutInflater mInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_collage_handle, this, true);

        styleButton = findViewById(R.id.btn_style);
        borderButton = findViewById(R.id.btn_border);
        backgroundButton = findViewById(R.id.btn_background);
        closeButton = findViewById(R.id.btn_handle_close);

        styleButton.setOnClickListener(this);
        borderButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        styleIcon = findViewById(R.id.iv_style);
        borderIcon = findViewById(R.id.iv_border);
        backgroundIcon = findViewById(R.id.iv_background);
        // Style is the module shown first, so its icon starts selected.
        styleIcon.setSelected(true);

        framesView = findViewById(R.id.view_styles);
        // Each module view's listener is the host activity; a context of any other type fails
        // these casts.
        framesView.setOnModuleClickListener((ComposePhotoesActivity)context);

        cornerView = findViewById(R.id.view_effects);
        cornerView.setOnCornorChangeListener((ComposePhotoesActivity)context);

        bgView = findViewById(R.id.view_background);
        bgView.setOnBgChangeListener((ComposePhotoesActivity)context);
        bgView.setActivity((ComposePhotoesActivity)context);
    }

    /**
     * 显示指定模块
     *
     * @param index 模块索引
     */
    public void showModule(int index)
    {
        // Index 0 shows styles, 1 borders and 2 backgrounds; any other value changes nothing.
        if (index == 0) // 风格
        {
            cornerView.setVisibility(View.INVISIBLE);
            bgView.setVisibility(View.INVISIBLE);

            framesView.setVisibility(View.VISIBLE);

            styleIcon.setSelected(true);
            borderIcon.setSelected(false);
            backgroundIcon.setSelected(false);
        }
        else if (index == 1) // 边框
        {
            // Cached radius and edge are pushed before the corner view becomes visible, so it
            // opens with current values.
            applyCornerStyle();

            framesView.setVisibility(View.INVISIBLE);
            cornerView.setVisibility(View.VISIBLE);
            bgView.setVisibility(View.INVISIBLE);

            styleIcon.setSelected(false);
            borderIcon.setSelected(true);
            backgroundIcon.setSelected(false);
        }
        else if (index == 2) // 背景
        {
            cornerView.setVisibility(View.INVISIBLE);
            framesView.setVisibility(View.INVISIBLE);
            bgView.setVisibility(View.VISIBLE);

            refreshBgView();

            styleIcon.setSelected(false);
            borderIcon.setSelected(false);
            backgroundIcon.setSelected(true);
        }
    }

    /**
     * 刷新背景视图
     *
     */
    public void refreshBgView() {
        if (null == bgView)
            return;

        bgView.clearGroupSelection();
    }

    /**
     * 应用边框样式
     *
     */
    public void applyCornerStyle()
    {
        cornerView.setRadius(radius);
        cornerView.setEdge(edge);
    }

    public boolean getClose(){
        return framesView.getClose();
    }

    /**
     * 按钮点击事件
     *
     * @param v 视图
     */
    @Override
    public void onClick(View v) {
        if (v == styleButton) // 风格
        {
            showModule(0);

            if (null != listener)
            {
                listener.onStyleClick();
            }
        }
        else if (v == borderButton) // 边框
        {
            showModule(1);

            if (null != listener)
            {
                listener.onBorderClick();
            }
        }
        else if (v == backgroundButton) // 背景
        {
            showModule(2);

            if (null != listener)
            {
                listener.onBackgroundClick();
            }
        }
        else if (v == closeButton) // 关闭panel
        {
            if (null != listener)
            {
                listener.onCloseClick();
            }
        }
    }

    /**
     * 设置关闭状态
     */
    public void setClose(boolean type){
        // Only true acts; false leaves the frames panel as it is.
        if(type){
           framesView.closePanel();
        }
    }

    /**
     * 设置图片数据
     *
     * @param count 图片数量
     */
    public void setDataByCount(int count)
    {
        // Tells the frames view the photo count, then reads the gap and corner radius defaults
        // from its last compose info; the corner view is updated at once only when visible,
        // otherwise on the next border tab.
        dataCount = count;
        framesView.setPhotosCount(count);

        TPhotoCollageComposeInfo info = framesView.getLastComposeInfo();
        edge = info.getDefaultGap();
        radius = info.getRoundRadius();

        if (null != cornerView && cornerView.getVisibility() == VISIBLE)
            applyCornerStyle();
    }

    /**
     * 设置边框宽度
     *
     * @param edge 边框宽度
     */
    public void setEdge(float edge) {
        // Stored only; it reaches the corner view on the next applyCornerStyle.
        this.edge = edge;
    }

    /**
     * 设置事件监听者
     *
     * @param listener 监听者
     */
    public void setHandleViewListener(HandleViewListener listener) {
        this.listener = listener;
    }

    /**
     * 设置初始背景选中
     *
     * @param info 选中信息
     */
    public void setInitBgSelect(PatternInfo info)
    {
        // Negative values are treated as colours, since opaque ARGB ints have the top bit set
        // (Color.WHITE is -1); non-negative values fall through to an image lookup by name.
        if (0 > info.getBgColor()) // color
        {
            int bgColor = info.getBgColor();
            int index = ColorPalette.getInstance().getColorName(bgColor);
            // A colour missing from the palette leaves the selection unchanged.
            if (-1 == index)
                return;

            bgView.onColorSelected(bgColor, index);
        }
        else // image
        {
            String showName = info.getName();
            PatternInfo gInfo = BackgroundGridsManager.getInstance().findBgInfoByName(showName);
            // A name with no matching background leaves the selection unchanged.
            if (null != gInfo)
                bgView.setGroupInfoSelected(gInfo);
        }
    }

    /**
     * 设置边框圆角
     *
     * @param radius 边框圆角
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }
}
