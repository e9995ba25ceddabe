/*
 * Starts StickerLibActivity for a result from a bare activity, as an editor would, with the Hearts
 * stickers already in StickerManager. It then taps the group's button and checks the result. The
 * StickerManager singleton is cleared by reflection before and after each test, so stickers added
 * here are neither left over from another test nor carried into one. The result carries the group
 * id under "group_key" and the first sticker's id under "rid_key", and request code 1001 is
 * expected.
 */
package com.velritia.collage.stickers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.download.StickerManager;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collagemaker.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The sticker library as an editor opens it for a result: "Use" on a downloaded group hands the
 * group's first sticker back.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerLibActivityTest {

    @Before
    @After
    public void freshStickerManager() throws Exception {
        // Nulls the private static singleton field so that sticker state does not pass between
        // tests.
        Field instance = StickerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The Hearts group (301) of json_home_sticker_config.json, as a download leaves it. */
    private static void downloadHearts() {
        // Registers both stickers of group 301 as NETWORK items with file paths, the state a
        // download leaves.
        for (int resId : new int[]{30101, 30102}) {
            StickerInfo sticker = new StickerInfo();
            sticker.resId = resId;
            sticker.setResType(EResType.NETWORK);
            sticker.icon = "/stickers/" + resId + "_icon.png";
            sticker.src = "/stickers/" + resId + ".png";
            StickerManager.getInstance().addSticker(sticker);
        }
    }

    @Test
    public void usingADownloadedGroupReturnsItsFirstSticker() throws InterruptedException {
        downloadHearts();
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        StickerLibActivity.startForResult(editor);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        StickerLibActivity library = Robolectric.buildActivity(StickerLibActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView groups = library.findViewById(R.id.filter_recycle_view);
        // Hearts is the first group in the list.
        View hearts = groups.findViewHolderForAdapterPosition(0).itemView;
        Thread.sleep(350); // taps within 300 ms (wall clock) of the last one are dropped
        // The download button of a group that is already downloaded hands the group back instead.
        hearts.findViewById(R.id.btn_download).performClick();

        // The result is read with no looper idle after the click, so the library must finish with
        // RESULT_OK inside the click itself.
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        Intent result = shadowOf(library).getResultIntent();
        // what the editors read in onActivityResult(1001, ...)
        assertEquals(301, result.getIntExtra("group_key", 0));
        assertEquals(30101, result.getIntExtra("rid_key", 0));
    }
}
