/*
 * Inflates the same layout as the filter material screen and calls four setup steps in order:
 * data, views, listeners, then status. None of these steps has a body, so the returned view is
 * just the inflated layout.
 */
package com.velritia.collage.ui.main.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velritia.collagemaker.R;

public class FontLibFragment extends BaseLibFragment {

    private static final  String TAG = "FontLibFragment";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       // Inflating with attachToRoot false returns the layout root detached, as onCreateView
       // requires.
       View view= LayoutInflater.from(getContext())
                .inflate(R.layout.custom_filter_material_fragment, container, false);
        initData();
        initLayoutViews(view);
        initListeners();
        initStatus();
        return view;
    }

    private void initData(){

    }

    private void initLayoutViews(View view){

    }

    private void initListeners(){

    }

    private void initStatus(){

    }

}
