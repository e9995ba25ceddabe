/*
 * Downloads filter groups from the temporary storage with FilterGroupDownloader and checks what
 * FilterManager registers. Groups come from json_filters_config.json; a served zip holds a
 * config.json inside a folder named by the group id, with the filter files beside it. Callbacks
 * append "success id" or "failed id", and storage.await runs the main looper until one arrives. A
 * complete archive, a missing archive and an archive without its config are each covered.
 */
package com.velritia.collage.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.velritia.collage.App;
import com.velritia.collage.StorageFolder;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.common.AssetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupDownloaderTest {

    @Rule
    public StorageFolder storage = new StorageFolder();

    private final List<String> results = new ArrayList<>();

    private final FilterGroupDownloader.FilterGroupDownloadCallback callback = new FilterGroupDownloader.FilterGroupDownloadCallback() {
        @Override
        public void onDownloadSuccess(FilterGroup filterGroup) {
            results.add("success " + filterGroup.groupId);
        }

        @Override
        public void onDownloadFailed(FilterGroup filterGroup) {
            results.add("failed " + filterGroup.groupId);
        }
    };

    @Before
    public void setUp() {
        // Without this a group registered in one test would still be found by hasGroup or
        // findFilterById in the next.
        FilterManager.instance = null;
    }

    /**
     * Index 0 gives group 201 and index 1 gives group 202.
     */
    private static FilterGroup configGroup(int index) throws Exception {
        return FilterGroupParser.parseFilterGroups(new JSONObject(
                AssetUtils.readAssetText(App.getAppContext(), "json_filters_config.json"))).get(index);
    }

    @Test
    public void aDownloadedGroupIsRegisteredWithItsFiles() throws Exception {
        byte[] png;
        // Real PNG bytes so the downloaded thumbnail decodes as the filter's icon.
        try (InputStream in = App.getAppContext().getAssets().open("filters/201_icon.png")) {
            png = AssetUtils.readStreamToBytes(in);
        }
        // The zip is built by hand because its entries differ, a JSON config and a PNG, whereas
        // serveZip writes the same bytes into every entry.
        File zip = new File(storage.getRoot(), "filters/zips/201.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("201/config.json"));
            // The config lists the origin filter 20100 and filter 20101 with thumb_1.png as icon
            // and lookup_1.png as lookup; only thumb_1.png is packed, so the lookup path checked
            // below comes from the config, not from a file in the zip.
            out.write(("{\"groupId\":201,\"orderIndex\":1,\"infos\":[{\"resid\":20100,\"name\":\"OR\",\"icon\":\"thumb_0.png\"},"
                    + "{\"resid\":20101,\"name\":\"WA01\",\"icon\":\"thumb_1.png\",\"lookupPath\":\"lookup_1.png\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("201/thumb_1.png"));
            out.write(png);
        }

        FilterGroupDownloader.getInstance().downloadGroup(configGroup(0), callback);
        storage.await(() -> !results.isEmpty());

        assertEquals("[success 201]", results.toString());
        FilterGroup group = FilterManager.getInstance().findGroupById(201);
        assertEquals(EResType.NETWORK, group.resType);
        // The name Warm comes from the online config, since the zip's config.json has no name.
        assertEquals("Warm", group.groupName);
        FilterInfo filter = FilterManager.getInstance().findFilterById(20101);
        assertEquals(EResType.NETWORK, filter.getResType());
        assertNotNull(filter.getIconImage());
        // The lookup path joins the store path, FilterGroupRes_ plus the group id, the zip's own
        // 201 folder and lookup_1.png, giving store/FilterGroupRes_201/201/lookup_1.png.
        assertEquals(FilterManager.getInstance().getStore().getPath() + "/FilterGroupRes_201/201/lookup_1.png",
                filter.getCommonFilterInfo().lutPath);
    }

    @Test
    public void aMissingArchiveFailsAndRegistersNothing() throws Exception {
        FilterGroupDownloader.getInstance().downloadGroup(configGroup(1), callback);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failed 202]", results.toString());
        // Neither the group nor filter 20201 may be registered.
        assertFalse(FilterManager.getInstance().hasGroup(202));
        assertNull(FilterManager.getInstance().findFilterById(20201));
    }

    @Test
    public void anArchiveWithoutConfigFails() throws Exception {
        // The zip's only entry is a three-byte thumbnail; there is no 201/config.json.
        storage.serveZip("filters/zips/201.zip", new byte[]{1, 2, 3}, "201/thumb_1.png");

        FilterGroupDownloader.getInstance().downloadGroup(configGroup(0), callback);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failed 201]", results.toString());
        // hasGroup being false shows nothing partial was registered.
        assertFalse(FilterManager.getInstance().hasGroup(201));
    }
}
