/*
 * Builds the free-style collage arrangements once, when getInstance first runs, and then serves
 * them by photo count. The constructor fills two parallel lists, so counts.get(i) is the photo
 * count of layouts.get(i); getLayoutsByCount walks both together. Each JSON entry gives a count
 * and an items array of places with x and y, plus optional rotate (default 0) and scale (default
 * 1).
 */
package com.velritia.collage.artstyle;

import android.graphics.Point;
import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.model.TPhotoFreeComposeLayoutInfo;
import com.velritia.collage.model.TPhotoFreeFrameLayoutInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset arrangements of the free-style collage, read once from
 * assets/collage/json_free_layouts.json: per photo count, where each photo starts (centre in the
 * 306 x 306 design space, rotation in radians, scale).
 */
public class FreeLayoutManager {
    private static final String LAYOUT_ASSET = "collage/json_free_layouts.json";

    private static volatile FreeLayoutManager instance;

    private final List<Integer> counts = new ArrayList<>();
    private final List<TPhotoFreeFrameLayoutInfo> layouts = new ArrayList<>();

    /**
     * Double-checked locking on the volatile field runs the constructor at most once; it reads the
     * asset through App.getAppContext, so App.onCreate must already have run.
     */
    public static FreeLayoutManager getInstance() {
        if (instance == null) {
            synchronized (FreeLayoutManager.class) {
                if (instance == null) {
                    instance = new FreeLayoutManager();
                }
            }
        }
        return instance;
    }

    private FreeLayoutManager() {
        try {
            String json = AssetUtils.readAssetText(App.getAppContext(), LAYOUT_ASSET);
            // Missing or empty asset text leaves both lists empty, so every query returns an empty
            // list.
            if (TextUtils.isEmpty(json)) {
                return;
            }
            JSONArray items = new JSONObject(json).getJSONArray("layouts");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray places = item.getJSONArray("items");
                TPhotoFreeFrameLayoutInfo layout = new TPhotoFreeFrameLayoutInfo();
                layout.layoutInfos = new ArrayList<>();
                for (int n = 0; n < places.length(); n++) {
                    JSONObject place = places.getJSONObject(n);
                    TPhotoFreeComposeLayoutInfo info = new TPhotoFreeComposeLayoutInfo();
                    info.position = new Point(place.getInt("x"), place.getInt("y"));
                    info.rotateRadius = (float) place.optDouble("rotate", 0);
                    info.scale = (float) place.optDouble("scale", 1);
                    layout.layoutInfos.add(info);
                }
                // The count and layout are added together only after the whole entry parsed,
                // keeping the lists aligned; an error in the third entry keeps entries one and two
                // and drops the rest.
                counts.add(item.getInt("count"));
                layouts.add(layout);
            }
        } catch (Exception e) {
            DebugLog2.logMessage("free layouts unreadable: " + e);
        }
    }

    /**
     * The arrangements for exactly photoCount photos, in file order; empty when there are none.
     */
    public List<TPhotoFreeFrameLayoutInfo> getLayoutsByCount(int photoCount) {
        List<TPhotoFreeFrameLayoutInfo> result = new ArrayList<>();
        for (int i = 0; i < layouts.size(); i++) {
            // counts.get(i) unboxes here, so this compares values, not Integer objects.
            if (counts.get(i) == photoCount) {
                result.add(layouts.get(i));
            }
        }
        // The list is new, but its layouts are the cached objects, so changing them changes later
        // results too.
        return result;
    }
}
