/*
 * Parses json_filters_config.json with FilterGroupParser and checks group 201: its fields, its
 * ONLINE type, a decodable icon bitmap and its two filters, plus the VIP flag of the second group.
 */
package com.velritia.collage.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.common.AssetUtils;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupParserTest {

    @Test
    public void filtersConfigGivesOnlineGroupsWithTheirIconsAndFilters() throws Exception {
        ArrayList<FilterGroup> groups = FilterGroupParser.parseFilterGroups(
                new JSONObject(AssetUtils.readAssetText(App.getAppContext(), "json_filters_config.json")));

        assertEquals(2, groups.size());
        FilterGroup warm = groups.get(0);
        assertEquals(201, warm.groupId);
        assertEquals("Warm", warm.groupName);
        assertEquals("filters/zips/201.zip", warm.zipUrl);
        assertEquals(EResType.ONLINE, warm.resType);
        assertFalse(warm.isVip);
        assertTrue(groups.get(1).isVip);
        assertNotNull(warm.getBitmap());

        assertEquals(2, warm.filterInfos.size());
        // The first filter is the origin entry, which is why getSecondFilterInfo is used to reach
        // the first real filter.
        assertTrue(warm.filterInfos.get(0).isOrigin());
        FilterInfo second = warm.getSecondFilterInfo();
        assertFalse(second.isOrigin());
        assertEquals(20101, second.getFilterId());
        // Each filter carries its group id back, 201 here, and starts ONLINE like its group.
        assertEquals(201, second.getGroupId());
        assertEquals("WA01", second.getName());
        assertEquals(EResType.ONLINE, second.getResType());
    }
}
