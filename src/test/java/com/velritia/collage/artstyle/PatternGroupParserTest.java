/*
 * Parses json_home_pattern_config.json with PatternGroupParser and checks group 501's fields, that
 * the second group is VIP, that the group icon is an asset URI whose file decodes to a bitmap, and
 * the fields of the group's second item.
 */
package com.velritia.collage.artstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.velritia.collage.App;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternGroupParserTest {

    @Test
    public void patternConfigGivesGroupsToDownloadWithTheirItems() throws Exception {
        List<PatternGroupInfo> groups = PatternGroupParser.parseGroups(
                AssetUtils.readAssetText(App.getAppContext(), "json_home_pattern_config.json"));

        assertEquals(2, groups.size());
        PatternGroupInfo dots = groups.get(0);
        assertEquals(501, dots.resId);
        assertEquals("Dots", dots.getName());
        assertEquals("pattern/zips/501.zip", dots.getZipUrl());
        assertFalse(dots.isVip);
        assertTrue(groups.get(1).isVip);
        // Stripping the android_asset prefix leaves the path AssetManager.open takes; a null
        // decode would mean the file is not an image.
        try (InputStream in = App.getAppContext().getAssets().open(dots.getIcon().replace("file:///android_asset/", ""))) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        PatternInfo item = dots.getBgInfos().get(1);
        assertEquals(50102, item.resId);
        assertEquals("dots_2", item.getName());
        assertEquals("50102.png", item.image);
        // A tiled image item is not a colour item, so isColor is false for it.
        assertTrue(item.isTiledImage);
        assertFalse(item.isColor());
    }
}
