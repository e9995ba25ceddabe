/*
 * Builds one sticker type holding one group with one sticker, whose icon is a real PNG file in a
 * temporary folder. It then opens StickerChooseFragment from a plain activity and follows the
 * started intent into FragmentHostActivity. The test taps the sticker cell and checks two things:
 * the delegate received that exact sticker object, and the chooser is no longer added.
 * FragmentNavigator.show starts the host activity by intent, so the test must build that next
 * started activity itself.
 */
package com.velritia.collage.stickers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.ui.common.FragmentHostActivity;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collagemaker.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerChooseFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedStickerGoesBackAndTheChooserCloses() throws Exception {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // Written to disk because the sticker's icon field holds a file path.
        File iconFile = folder.newFile("icon.png");
        try (FileOutputStream out = new FileOutputStream(iconFile)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StickerInfo sticker = new StickerInfo();
        sticker.resId = 12;
        sticker.icon = iconFile.getAbsolutePath();
        sticker.setResType(EResType.NETWORK);
        StickerCategoryInfo group = new StickerCategoryInfo();
        group.groupId = 3;
        group.groupName = "Hearts";
        group.items = new ArrayList<>();
        group.items.add(sticker);
        StickerTypeInfo type = new StickerTypeInfo();
        type.typeNameEN = "Hot";
        type.typeArray = new ArrayList<>();
        type.typeArray.add(group);
        ArrayList<StickerTypeInfo> types = new ArrayList<>();
        types.add(type);

        AppCompatActivity opener = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // newInstance is called on a fresh instance and is given the type list that the chooser
        // shows.
        StickerChooseFragment chooser = new StickerChooseFragment().newInstance(types);
        List<StickerInfo> picked = new ArrayList<>();
        // Collects picked stickers so that the assertion can check identity with assertSame.
        chooser.setDelegate(picked::add);
        FragmentNavigator.show(opener, chooser);
        // Robolectric does not launch the started intent itself, so building an activity from it
        // brings up the host that shows the chooser.
        AppCompatActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup().get();
        // Runs queued main-looper work so the fragment transaction and the grid layout finish
        // before any views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The type's English name labels the first type button.
        assertEquals("Hot", ((TextView) activity.findViewById(R.id.btn_sticker1)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // position 0 is the group's header, 1 its first sticker
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, picked.size());
        assertSame(sticker, picked.get(0));
        // After a pick the chooser has removed itself.
        assertFalse(chooser.isAdded());
    }
}
