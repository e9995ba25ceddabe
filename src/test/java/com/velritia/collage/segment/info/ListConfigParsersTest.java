/*
 * Checks that the drip, drip background and sprite config parsers turn their JSON assets into
 * lists of downloadable items. Each test reads an asset as text through the application context,
 * parses it with the matching static parser, and then checks list counts, list ids and names, and
 * single items: resource id, zip path, resource type, VIP flag and forced colour. Robolectric
 * supplies the application context and its assets.
 */
package com.velritia.collage.segment.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.common.AssetUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drip, drip background and sprite configs share one shape: lists (listId, listName) whose
 * listArray holds the items to download.
 */
@RunWith(RobolectricTestRunner.class)
public class ListConfigParsersTest {

    /**
     * Every test parses the text this returns, read through the application context.
     */
    private static String asset(String name) {
        return AssetUtils.readAssetText(App.getAppContext(), name);
    }

    @Test
    public void dripConfigGivesListsOfDripsToDownload() {
        List<DripListInfo> lists = DripFiles.parseListInfos(asset("json_drip_config.json"));

        assertEquals(2, lists.size());
        assertEquals(1, lists.get(0).getListId());
        assertEquals("Water", lists.get(0).getListName());
        // Second item of the first list; a parsed drip must report the ONLINE resource type
        // straight from the config.
        DripInfo drip = lists.get(0).getListArray().get(1);
        assertEquals(100202, drip.resId);
        assertEquals("neos/drips/100202.zip", drip.zipUrl);
        assertEquals(EResType.ONLINE, drip.getResType());
        assertFalse(drip.isVip);
        assertTrue(lists.get(1).getListArray().get(0).isVip);
    }

    @Test
    public void dripBackgroundConfigKeepsTheForcedColour() {
        List<DripBgListInfo> lists = DripFiles.parseBgListInfos(asset("json_drip_bg_config.json"));

        assertEquals(2, lists.size());
        List<DripBgInfo> plain = lists.get(0).getListArray();
        // In the first background list only the second item carries a forced colour, and the first
        // must report none.
        assertFalse(plain.get(0).needForceColor());
        assertTrue(plain.get(1).needForceColor());
        assertEquals(0xFFFFFFFF, plain.get(1).getForceColor());
        assertEquals("neos/drip_bgs/110102.zip", plain.get(1).zipUrl);
    }

    @Test
    public void neoConfigGivesListsOfSprites() {
        List<SpriteListInfo> lists = SpriteFiles.parseSpriteListInfos(asset("json_neo_config.json"));

        assertEquals(2, lists.size());
        // First sprite of the first list; besides its id and zip path it carries a segment type
        // that is read from the config.
        SpriteInfo sprite = lists.get(0).getListArray().get(0);
        assertEquals(100401, sprite.resId);
        assertEquals(1, sprite.getSegmentType());
        assertEquals("neos/sprites/100401.zip", sprite.zipUrl);
        assertEquals("Wings", lists.get(1).getListName());
        assertTrue(lists.get(1).getListArray().get(1).isVip);
    }
}
