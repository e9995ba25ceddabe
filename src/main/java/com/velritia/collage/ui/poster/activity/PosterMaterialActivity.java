package com.velritia.collage.ui.poster.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collagemaker.R;

/**
 * The poster library screen opened from home: hosts PosterMaterialFragment, where the user picks
 * a poster (unlocking or downloading it first) and then the photos for it.
 */
public class PosterMaterialActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PosterMaterialActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster_material);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new PosterMaterialFragment())
                    .commit();
        }
    }
}
