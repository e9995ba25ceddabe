/*
 * Checks that the button on a GroupDetailItemView opens the "adlock" fragment for a locked poster
 * group but not for a free one. Groups are parsed with Gson from the bundled home poster config
 * asset. The first and then the second entry are each bound to a fresh view that replaces the
 * activity's content. Each click waits 350 ms first to clear the shared click debounce, and the
 * main looper is idled before the fragment manager is checked.
 */
package com.velritia.collage.ui.custom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collagemaker.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GroupDetailItemViewPosterLockTest {

    /**
     * An empty BaseActivity subclass, so the view runs inside a BaseActivity; it is public and
     * static so Robolectric can instantiate it.
     */
    public static class Host extends BaseActivity {
    }

    @Test
    public void aLockedPosterGroupAsksToUnlockAndAFreeOneDoesNot() throws InterruptedException {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        // the home poster library: group 401 is free, group 402 VIP
        List<GroupBaseInfo<TPhotoComposeInfo>> groups = new Gson().fromJson(
                AssetUtils.readAssetText(activity, "json_home_poster_config.json"),
                new TypeToken<List<GroupBaseInfo<TPhotoComposeInfo>>>() {
                }.getType());

        // get(0) and get(1) rely on the asset's order, with the free group first and the VIP group
        // second.
        GroupDetailItemView free = show(activity, groups.get(0));
        // clicks closer than 300 ms (wall clock) to the last accepted one, on any view, are dropped
        Thread.sleep(350);
        free.findViewById(R.id.btn_rate).performClick();
        ShadowLooper.idleMainLooper();
        // No "adlock" fragment may exist after the free group's button is clicked.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("adlock"));

        GroupDetailItemView locked = show(activity, groups.get(1));
        Thread.sleep(350);
        locked.findViewById(R.id.btn_rate).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("adlock"));
    }

    /**
     * Each call sets a new view as the whole content, replacing the previous one, and binds the
     * group to it.
     */
    private static GroupDetailItemView show(Host activity, GroupBaseInfo<? extends BaseResInfo> group) {
        GroupDetailItemView view = new GroupDetailItemView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.bindGroup(group, 1);
        return view;
    }
}
