/*
 * Puts a PIPInfoScrollView, a strip of frame icons, into a bare BaseActivity and gives it the
 * first two frames of the bundled pip_res.json. Every resId that reaches the item click listener
 * is recorded in picked. tap clicks one icon, then flushes fragment transactions and the main
 * looper, so any dialog is attached before the assertions look it up by the adlock tag.
 */
package com.velritia.collage.pip.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.UnlockDialog;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PIPInfoScrollViewTest {

    /**
     * A concrete public activity class, so Robolectric can build a BaseActivity to host the strip.
     */
    public static class Host extends BaseActivity {
    }

    private Host activity;
    private PIPInfoScrollView strip;
    private final List<Integer> picked = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        strip = new PIPInfoScrollView(activity);
        activity.setContentView(strip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        strip.setItemClickListener((info, pos) -> picked.add(info.resId));
        // pip_res.json: 7001 is free, 7002 is a VIP frame.
        List<PIPResInfo> frames = GsonImplHelp.get().toList(
                AssetUtils.readAssetText(App.getAppContext(), "pip_res.json"), PIPResInfo.class);
        // Only the first two entries are shown, so child positions 0 and 1 map to frames 7001 and
        // 7002.
        strip.setInfos(frames.subList(0, 2));
        // Lets the RecyclerView lay out its children before the tests call getChildAt.
        ShadowLooper.idleMainLooper();
    }

    private void tap(int position) {
        RecyclerView list = strip.findViewById(R.id.recycle_view);
        list.getChildAt(position).findViewById(R.id.iv_icon_image).performClick();
        // Commits any pending dialog transaction now, so findFragmentByTag can see it.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLockedFrameAsksToUnlockInsteadOfApplying() {
        tap(1);

        FragmentManager fm = activity.getSupportFragmentManager();
        // Tapping the VIP frame must show an UnlockDialog under the adlock tag, and must not call
        // the click listener.
        assertTrue(fm.findFragmentByTag("adlock") instanceof UnlockDialog);
        assertTrue(picked.isEmpty());
    }

    @Test
    public void aFreeFrameIsAppliedWithoutDialog() {
        tap(0);

        assertEquals("[7001]", picked.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("adlock"));
    }
}
