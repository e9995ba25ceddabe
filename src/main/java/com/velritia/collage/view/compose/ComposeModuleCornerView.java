/*
 * Two sliders set the corner radius and the edge size of the collage and report both in pixels. A
 * slider's progress is three times a dp value. Moving a slider turns progress / 3 into dp,
 * converts that to px, passes it to CornorChangeListener and shows the raw progress. setRadius and
 * setEdge go the other way, from px back to progress.
 */
package com.velritia.collage.view.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.ContextUtils;

public class ComposeModuleCornerView extends FrameLayout {
    TextView radiusText;
    TextView edgeText;
    SeekBar radiusSeekBar;
    SeekBar edgeSeekBar;
    CornorChangeListener cornerListener;

    public ComposeModuleCornerView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_collage_cornor, this, true);

        initListeners();
    }

    public ComposeModuleCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_collage_cornor, this, true);
        initListeners();
    }

    private void initListeners() {
        radiusText = findViewById(R.id.tv_corner);
        edgeText = findViewById(R.id.tv_edge);

        radiusSeekBar = findViewById(R.id.module_seek_bar_corner);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度换算为px
                int radius = DensityUtil.dp2px(getContext(), (int) (progress / 3.0f));
                // fromUser is not checked, so changes made from code reach the listener too.
                if (cornerListener != null) {
                    cornerListener.onRadiusChanged(radius);
                }
                radiusText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        edgeSeekBar = findViewById(R.id.module_seek_bar_edge);
        edgeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度换算为px
                int edge = DensityUtil.dp2px(getContext(), (int)(progress / 3.0f));
                if (cornerListener != null) {
                    cornerListener.onEdgeChanged(edge);
                }
                edgeText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    public void setEdge(float edge) {
        // Inverse of the slider mapping: the dp value from pxToDp is multiplied by 3, so a result
        // of 6 gives progress 18.
        int edgePx = ContextUtils.pxToDp(getContext(), edge) * 3;
        // SeekBar clamps the value to its max and, if the value changes, calls onProgressChanged,
        // which sends the converted px back to the listener.
        edgeSeekBar.setProgress(edgePx);
        // The label shows the progress value, as the slider callback does, not the pixel size.
        edgeText.setText(String.valueOf(edgePx));
    }

    public void setOnCornorChangeListener(CornorChangeListener listener) {
        cornerListener = listener;
    }

    public void setRadius(float radius) {
        int value = ContextUtils.pxToDp(getContext(), radius) * 3;
        radiusSeekBar.setProgress(value);
        radiusText.setText(String.valueOf(value));
    }

    public interface CornorChangeListener{
        public void onRadiusChanged(int radiusPx);
        public void onEdgeChanged(int edgePx);
    }

}
