/*
 * Full-screen picker that hosts a MaterialFragment and returns the chosen group and item ids to
 * the caller as an activity result. The fragment reports a choice through the
 * MaterialFragment.Host callback, which sets RESULT_OK with GROUP_KEY and RID_KEY extras and
 * closes the screen. Static helpers open the screen with a slide-up transition, either plainly or
 * for a result under request code 1001. Every close path plays the matching slide-down exit.
 */
package com.velritia.collage.stickers.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.main.filter.MaterialFragment;
import com.velritia.collagemaker.R;

public class StickerLibActivity extends BaseActivity implements View.OnClickListener,
        MaterialFragment.Host {

    private final static String TAG = "StickerLibActivity";

    public static final String GROUP_KEY = "group_key";
    public static final String RID_KEY = "rid_key";
    private MaterialFragment fragment;

    private FrameLayout backButton;

    private void closeActivity() {
        finish();
        // Must follow finish so the exit animation applies to this closing activity instead of the
        // default transition.
        overridePendingTransition(R.anim.activity_hold, R.anim.lsq_pull_y_out);
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        // After recreation the fragment manager has already restored the fragment into the
        // container, so reusing it avoids stacking a second copy on top.
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (existing instanceof MaterialFragment) {
            fragment = (MaterialFragment) existing;
        } else {
            fragment = MaterialFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment).commit();
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, StickerLibActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.lsq_push_y_in, R.anim.activity_hold);
    }

    public static void startForResult(Activity activity) {
        Intent intent = new Intent(activity, StickerLibActivity.class);
        // Callers match the result by request code 1001. RESULT_OK is set only when an item is
        // chosen; closing by back sets nothing, so the caller receives RESULT_CANCELED.
        activity.startActivityForResult(intent, 1001);
        activity.overridePendingTransition(R.anim.lsq_push_y_in, R.anim.activity_hold);
    }

    /**
     * The same request started by a fragment, so the result comes back to the fragment's own
     * onActivityResult.
     */
    public static void startForResult(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), StickerLibActivity.class);
        fragment.startActivityForResult(intent, 1001);
        // requireActivity throws if the fragment is not attached, so this must be called while it
        // is attached.
        fragment.requireActivity().overridePendingTransition(R.anim.lsq_push_y_in, R.anim.activity_hold);
    }

    @Override
    public void onItemChosen(int groupId, int rId) {
        Intent i = new Intent();
        i.putExtra(GROUP_KEY, groupId);
        i.putExtra(RID_KEY, rId);
        setResult(RESULT_OK, i);
        closeActivity();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==backButton.getId()) {
            closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_lib);
        initViews();
    }

}
