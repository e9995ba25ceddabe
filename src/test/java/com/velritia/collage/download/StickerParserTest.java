/*
 * Parses the two bundled sticker configs with StickerParser: json_home_sticker_config.json into
 * groups of stickers still online, and sticker_json.json, an array with one object per tab, into
 * tabs holding groups. Asserted ids, names and paths mirror those assets, and each icon or preview
 * URI checked is required to be an asset URI whose file decodes to a bitmap.
 */
package com.velritia.collage.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerParserTest {

    /**
     * Prefix of the asset URIs the configs use; stripping it gives the path AssetManager.open
     * takes.
     */
    private static final String ASSET_URI = "file:///android_asset/";

    @Test
    public void homeStickerConfigGivesGroupsOfStickersStillOnline() throws Exception {
        ArrayList<StickerCategoryInfo> groups = StickerParser.parseCategories(
                AssetUtils.readAssetText(App.getAppContext(), "json_home_sticker_config.json"));

        assertEquals(2, groups.size());
        StickerCategoryInfo hearts = groups.get(0);
        assertEquals(301, hearts.groupId);
        assertEquals("Hearts", hearts.getGroupName());
        assertFalse(hearts.isVip);
        assertTrue(groups.get(1).isVip);
        assertAssetImage(hearts.getGroupIcon());

        StickerInfo sticker = hearts.items.get(1);
        assertEquals(30102, sticker.resId);
        // Parsed stickers start ONLINE; the download test shows them as NETWORK once fetched.
        assertEquals(EResType.ONLINE, sticker.getResType());
        // icon and src stay as storage object paths here, while previewUrl names a bundled asset.
        assertEquals("stickers/30102_icon.png", sticker.icon);
        assertEquals("stickers/30102_src.png", sticker.src);
        assertAssetImage(sticker.previewUrl);
    }

    @Test
    public void stickerJsonGivesTabsHoldingTheirGroups() throws Exception {
        JSONArray root = new JSONArray(AssetUtils.readAssetText(App.getAppContext(), "sticker_json.json"));
        List<StickerTypeInfo> types = new ArrayList<>();
        for (int i = 0; i < root.length(); i++) {
            // parseType takes one JSON object at a time, so the array is walked here and each
            // element parsed as one tab.
            types.add(StickerParser.parseType(root.getJSONObject(i)));
        }

        assertEquals(2, types.size());
        // The second tab is the decoration tab, identified by the StickerInfo constant.
        assertEquals(StickerInfo.kTZDecorationTypeID, types.get(1).typeId);
        assertEquals("Decoration", types.get(1).typeNameEN);
        StickerCategoryInfo stars = types.get(1).typeArray.get(0);
        assertEquals("Stars", stars.getGroupName());
        assertEquals(2, stars.items.size());
        // Stickers in a tab's group carry storage paths of the same form as the home config.
        assertEquals("stickers/30201_src.png", stars.items.get(0).src);
    }

    /**
     * Fails with the URI as message if it lacks the asset prefix or its file does not decode to a
     * bitmap.
     */
    private static void assertAssetImage(String uri) throws Exception {
        assertTrue(uri, uri.startsWith(ASSET_URI));
        try (InputStream in = App.getAppContext().getAssets().open(uri.substring(ASSET_URI.length()))) {
            assertNotNull(uri, BitmapFactory.decodeStream(in));
        }
    }
}
