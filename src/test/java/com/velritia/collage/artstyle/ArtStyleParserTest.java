/*
 * Parses the bundled json_art_config.json asset with ArtStyleParser and checks the fields of the
 * first style plus the VIP and review flags of the others. The asserted values mirror that asset,
 * so editing it means editing these expectations.
 */
package com.velritia.collage.artstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velritia.collage.App;
import com.velritia.collage.model.ArtStyleInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtStyleParserTest {

    @Test
    public void artConfigGivesStylesWithTheirModelFiles() {
        List<ArtStyleInfo> styles = ArtStyleParser.parseStyleList(
                AssetUtils.readAssetText(App.getAppContext(), "json_art_config.json"));

        assertEquals(3, styles.size());
        ArtStyleInfo first = styles.get(0);
        assertEquals(601, first.resId);
        assertEquals("file:///android_asset/art/601.png", first.getIcon());
        assertEquals("style601.zip", first.zipUrl);
        assertEquals("style601.bin", first.modelPath);
        assertEquals("art_601", first.folderName);
        assertFalse(first.isVip);
        // One flag is checked per remaining style: the second is VIP and the third needs
        // reviewing, while the first is neither VIP.
        assertTrue(styles.get(1).isVip);
        assertTrue(styles.get(2).needReviewing);
    }
}
