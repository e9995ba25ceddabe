package com.velritia.collage.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.main.filter.CustomFilterMaterialFragment;
import com.velritia.collage.ui.main.filter.FontLibFragment;
import com.velritia.collage.ui.main.filter.HomePatternFragment;
import com.velritia.collage.ui.main.filter.SelectableBaseFragment;
import com.velritia.collage.ui.main.filter.StickerLibFragment;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;

/**
 * The material library opened from home: four tabs (filters, stickers, fonts, backgrounds), each
 * showing one of the ui.main.filter fragments. A home banner opens it on the tab of its type, with
 * the banner's resource preselected in that tab.
 */
public class MainLibraryActivity extends BaseActivity {
    private static final String KEY_TYPE = "library_type";
    private static final String KEY_RES_ID = "library_res_id";
    private static final String KEY_TAB = "library_tab";

    private static final int TAB_FILTER = 0;
    private static final int TAB_STICKER = 1;
    private static final int TAB_FONT = 2;
    private static final int TAB_BACKGROUND = 3;

    private final View[] tabs = new View[4];
    private int currentTab = -1;

    public static void launch(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * type and resId come from a home BannerModel (getType(), getRid()); see tabForType.
     */
    public static void launchWithType(Context context, int type, int resId) {
        Intent intent = createIntent(context);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_RES_ID, resId);
        context.startActivity(intent);
    }

    private static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainLibraryActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * A banner's type is the id of the editor tool its resource opens in (EditActionIds): sticker,
     * filter, layout (background pattern) or text (font). Any other type, such as the -1 of the ad
     * banner, opens the first tab.
     */
    private static int tabForType(int type) {
        switch (type) {
            case EditActionIds.ACTION_STICKER:
                return TAB_STICKER;
            case EditActionIds.ACTION_LAYOUT:
                return TAB_BACKGROUND;
            case EditActionIds.ACTION_TEXT:
                return TAB_FONT;
            default:
                return TAB_FILTER;
        }
    }

    private static SelectableBaseFragment createFragment(int tab) {
        switch (tab) {
            case TAB_STICKER:
                return new StickerLibFragment();
            case TAB_FONT:
                return new FontLibFragment();
            case TAB_BACKGROUND:
                return new HomePatternFragment();
            default:
                return new CustomFilterMaterialFragment();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_library);

        findViewById(R.id.btn_back).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                finish();
            }
        });

        tabs[TAB_FILTER] = findViewById(R.id.tab_filter);
        tabs[TAB_STICKER] = findViewById(R.id.tab_sticker);
        tabs[TAB_FONT] = findViewById(R.id.tab_font);
        tabs[TAB_BACKGROUND] = findViewById(R.id.tab_background);
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            tabs[i].setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    showTab(tab, -1);
                }
            });
        }

        if (savedInstanceState == null) {
            // The banner's resource is preselected only in the tab the banner opens.
            Intent intent = getIntent();
            showTab(tabForType(intent.getIntExtra(KEY_TYPE, -1)), intent.getIntExtra(KEY_RES_ID, -1));
        } else {
            // The fragment manager restores the shown fragment itself.
            currentTab = savedInstanceState.getInt(KEY_TAB, TAB_FILTER);
            updateTabs();
        }
    }

    /**
     * A tap on the tab already shown does nothing. selectedId below 1 selects nothing.
     */
    private void showTab(int tab, int selectedId) {
        if (tab == currentTab) {
            return;
        }
        SelectableBaseFragment fragment = createFragment(tab);
        fragment.setSelectedId(selectedId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
        currentTab = tab;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == currentTab);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, currentTab);
    }

    /**
     * The filter tab closes its open detail pager first; the next back leaves the library.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof CustomFilterMaterialFragment
                && !((CustomFilterMaterialFragment) fragment).hidePagerIfShown()) {
            return;
        }
        super.onBackPressed();
    }
}
