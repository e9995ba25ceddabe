/*
 * Checks StickerSectionAdapter in a 4-column grid. Each category becomes a header that spans the
 * whole grid, followed by one cell per sticker, and a tap on a sticker reports the StickerInfo at
 * that position. The adapter gets two categories and is laid out in a real RecyclerView set as the
 * activity's content view. It is then given a changed list through setCategories, to confirm that
 * positions are recomputed. SectionedSpanSizeLookup derives the span sizes from the adapter's
 * header positions.
 */
package com.velritia.collage.stickers.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collagemaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerSectionAdapterTest {

    /**
     * Stickers get consecutive ids from firstId; for example ("Words", 200, 3) gives 200, 201 and
     * 202, all of ASSET type.
     */
    private static StickerCategoryInfo category(String name, int firstId, int count) {
        StickerCategoryInfo category = new StickerCategoryInfo();
        category.groupName = name;
        category.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            StickerInfo sticker = new StickerInfo();
            sticker.resId = firstId + i;
            sticker.setResType(EResType.ASSET);
            category.items.add(sticker);
        }
        return category;
    }

    @Test
    public void eachCategoryIsAFullWidthHeaderFollowedByItsStickers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<StickerCategoryInfo> categories = new ArrayList<>();
        categories.add(category("Cute", 100, 2));
        categories.add(category("Words", 200, 3));
        StickerSectionAdapter adapter = new StickerSectionAdapter(categories);
        List<StickerInfo> clicked = new ArrayList<>();
        adapter.setOnStickerClickListener(clicked::add);

        RecyclerView grid = new RecyclerView(activity);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4);
        // Headers take all 4 spans and stickers take 1, so each section starts on a new row.
        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, layoutManager));
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);
        // Attaching the grid and idling the looper lays it out, so view holders exist for the
        // positions the test reads.
        activity.setContentView(grid);
        ShadowLooper.idleMainLooper();

        // Cute, 100, 101, Words, 200, 201, 202
        assertEquals(7, adapter.getItemCount());
        assertTrue(adapter.isSectionHeaderPosition(0));
        assertTrue(adapter.isSectionHeaderPosition(3));
        // Position 3 is the Words header, spanning all 4 columns; position 4 is sticker 200, in
        // one column.
        assertEquals(4, layoutManager.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, layoutManager.getSpanSizeLookup().getSpanSize(4));
        // Child index 3 is read as adapter position 3, the Words header.
        assertEquals("Words", ((TextView) grid.getChildAt(3).findViewById(R.id.tv_title)).getText().toString());

        // Position 5 is Words' second sticker: the header is at 3, 200 at 4 and 201 at 5.
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(5);
        assertTrue(cell instanceof StickerResViewHolder);
        cell.itemView.findViewById(R.id.iv_image).performClick();
        assertEquals(1, clicked.size());
        assertSame(categories.get(1).items.get(1), clicked.get(0));

        // A new list is laid out again: Words' stickers now follow a one-sticker first section.
        categories.set(0, category("Love", 300, 1));
        adapter.setCategories(categories);
        ShadowLooper.idleMainLooper();
        // Love at 0, sticker 300 at 1, the Words header at 2, then 200, 201 and 202 at 3 to 5: six
        // items in all.
        assertEquals(6, adapter.getItemCount());
        assertTrue(adapter.isSectionHeaderPosition(2));
        // Position 5 now holds 202, which is the third Words sticker.
        grid.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.iv_image).performClick();
        assertSame(categories.get(1).items.get(2), clicked.get(1));
    }
}
