package com.velritia.collage.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collagemaker.R;

/**
 * The share screen opened after a picture is saved: it hosts ShareFragment with the saved image
 * (share targets, back, home, make another). Back first closes the share panel the fragment has
 * open, then leaves the screen.
 */
public class PhotoShareActivity extends BaseActivity {
    private static final String EXTRA_IMAGE_URI = "image_uri";

    private ShareFragment shareFragment;

    public static void start(Context context, Uri savedImage) {
        Intent intent = new Intent(context, PhotoShareActivity.class);
        intent.putExtra(EXTRA_IMAGE_URI, savedImage);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_share);
        Uri imageUri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        if (imageUri == null) {
            finish();
            return;
        }
        // ShareFragment keeps the uri in a field, so a fragment restored by the system has none:
        // a new one always takes the place.
        shareFragment = ShareFragment.newInstance(imageUri);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.share_container, shareFragment)
                .commitNow();
    }

    @Override
    public void onBackPressed() {
        if (shareFragment != null && !shareFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
