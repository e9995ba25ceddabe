/*
 * Turns the grid-collage template file into TPhotoCollageComposeInfo objects for one photo count
 * and compose type. readTemplates caches the raw JSON text in a static field, but
 * queryComposeInfos parses it again on every call and builds fresh objects, so callers may change
 * what they get back. A template matches when its frames array holds exactly photoCount entries;
 * each frame is four numbers, optional ovals are integers, and the ratio picked from ASPECT_RATIOS
 * is applied last through setAspectRatio.
 */
package com.velritia.collage.data.compose;

import android.graphics.RectF;
import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid-collage templates, read from assets/collage/json_collage_templates.json. A query gives
 * the templates for a photo count, each a new copy shaped for the compose type (the ratio picked in
 * ComposeModuleFramesView, 0 = 1:1 ... 11 = Twitter).
 */
public class ComposeInfoRepository {
    private static final String TEMPLATE_ASSET = "collage/json_collage_templates.json";

    /**
     * Height over width per compose type, as ComposePhotoesActivity.applyComposeRatio sizes the
     * collage: 0 1:1, 1 3:4, 2 4:3, 3 5:4, 4 4:5, 5 3:2, 6 2:3, 7 16:9, 8 9:16, 9 1:2, 10 Facebook
     * cover, 11 Twitter header.
     */
    private static final float[] ASPECT_RATIOS = {1.0f, 4.0f / 3.0f, 3.0f / 4.0f, 4.0f / 5.0f, 5.0f / 4.0f,
            2.0f / 3.0f, 3.0f / 2.0f, 9.0f / 16.0f, 16.0f / 9.0f, 2.0f, 1.0f / 2.7f, 1.0f / 2.0f};

    private static ComposeInfoRepository instance;
    private static String templateJson;

    public static ComposeInfoRepository getInstance() {
        if (instance == null) {
            synchronized (ComposeInfoRepository.class) {
                if (instance == null) {
                    instance = new ComposeInfoRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The templates holding exactly photoCount cells, in file order; empty when there are none.
     * A compose type outside 0..11 gives square templates.
     */
    public List<TPhotoCollageComposeInfo> queryComposeInfos(int composeIndex, int photoCount) {
        List<TPhotoCollageComposeInfo> result = new ArrayList<>();
        // For example composeIndex 7 gives 9/16 = 0.5625; -1 or 12 falls back to 1.0.
        float aspectRatio = composeIndex >= 0 && composeIndex < ASPECT_RATIOS.length ? ASPECT_RATIOS[composeIndex] : 1.0f;
        try {
            // Any JSON error ends the loop, and the templates already added are still returned.
            JSONArray templates = new JSONObject(readTemplates()).getJSONArray("templates");
            for (int i = 0; i < templates.length(); i++) {
                JSONObject item = templates.getJSONObject(i);
                JSONArray frames = item.getJSONArray("frames");
                if (frames.length() != photoCount) {
                    continue;
                }
                TPhotoCollageComposeInfo info = new TPhotoCollageComposeInfo();
                // The id is the 1-based position in the whole file, not among the matches: the
                // fifth template gets 5 even when it is the only match, so ids stay the same
                // across photo counts.
                info.resId = i + 1;
                info.name = item.getString("name");
                // optString gives an empty string and optInt gives 0 when the key is absent.
                info.icon = item.optString("icon");
                info.gap = item.optInt("gap");
                info.radius = item.optInt("radius");
                for (int n = 0; n < frames.length(); n++) {
                    JSONArray f = frames.getJSONArray(n);
                    // The four numbers are taken as left, top, right, bottom, the RectF
                    // constructor order.
                    info.photoFrames.add(new RectF((float) f.getDouble(0), (float) f.getDouble(1),
                            (float) f.getDouble(2), (float) f.getDouble(3)));
                }
                JSONArray ovals = item.optJSONArray("ovals");
                // The null check in the loop condition lets a template without ovals add none.
                for (int n = 0; ovals != null && n < ovals.length(); n++) {
                    info.ovalFrames.add(ovals.getInt(n));
                }
                info.setAspectRatio(aspectRatio);
                result.add(info);
            }
        } catch (Exception e) {
            DebugLog2.logMessage("collage templates unreadable: " + e);
        }
        return result;
    }

    /**
     * Synchronized, so concurrent first queries read the asset once; only non-empty text is
     * cached, so an empty read is tried again on the next call.
     */
    private static synchronized String readTemplates() {
        if (TextUtils.isEmpty(templateJson)) {
            templateJson = AssetUtils.readAssetText(App.getAppContext(), TEMPLATE_ASSET);
        }
        return templateJson;
    }
}
