package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.ToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GroupFilter;
import jp.co.cyberagent.android.gpuimage.n.t.LookupFilter;
import jp.co.cyberagent.android.gpuimage.n.t.TextureBlendFilter;

/**
 * Applies filters to bitmaps off screen (through GPUImage) and builds the filter of a
 * preset described by a CommonFilterInfo.
 */
public class FilterUtils {

    /**
     * The picture through the preset described by info at the given level; the picture itself
     * for the original preset or when no filter could be built (a file missing or unreadable).
     */
    public static Bitmap applyPreset(Context context, Bitmap bitmap, CommonFilterInfo info, float level) {
        if (info == null || info.isOrigin) {
            return bitmap;
        }
        BaseFilter filter;
        try {
            filter = createPresetFilter(context, info, level);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
        return applyFilter(context, bitmap, filter, level);
    }

    /**
     * The picture through the filter at the given level (setFilterLevel()); the picture itself
     * without a filter.
     */
    public static Bitmap applyFilter(Context context, Bitmap bitmap, BaseFilter filter, float level) {
        if (filter == null || bitmap == null) {
            return bitmap;
        }
        filter.setFilterLevel(level);
        GPUImage image = new GPUImage(context);
        image.setFilter(filter);
        return image.getBitmapWithFilterApplied(bitmap);
    }

    /**
     * The preset's filter: its curves (curvePath), lookup table (lutPath) and blend image
     * (blendPath, blended in mode blendMode, scaled to fill), in that order, chained in a group
     * when there are several. Null for a preset without files.
     *
     * @throws IOException when a file of the preset cannot be read
     */
    public static BaseFilter createPresetFilter(Context context, CommonFilterInfo info, float level) throws IOException {
        List<BaseFilter> filters = new ArrayList<>();
        if (!TextUtils.isEmpty(info.curvePath)) {
            PointF[][] curves = readCurves(open(context, info.curvePath, info.isAsset));
            ToneCurveFilter curveFilter = new ToneCurveFilter();
            curveFilter.setCurves(curves[0], curves[1], curves[2], curves[3]);
            filters.add(curveFilter);
        }
        if (!TextUtils.isEmpty(info.lutPath)) {
            filters.add(new LookupFilter(readBitmap(context, info.lutPath, info.isAsset), null));
        }
        if (!TextUtils.isEmpty(info.blendPath)) {
            Bitmap blend = readBitmap(context, info.blendPath, info.isAsset);
            TextureBlendFilter blendFilter = new TextureBlendFilter();
            blendFilter.setBlendBitmap(blend);
            blendFilter.setBlendMode(info.blendMode < 0 ? BlendModes.BlendModeNormal : info.blendMode);
            blendFilter.setBlendArea(true, null, blend);
            filters.add(blendFilter);
        }
        BaseFilter filter;
        if (filters.isEmpty()) {
            return null;
        } else if (filters.size() == 1) {
            filter = filters.get(0);
        } else {
            GroupFilter group = new GroupFilter();
            group.setFilters(filters, false);
            filter = group;
        }
        filter.setFilterLevel(level);
        return filter;
    }

    private static InputStream open(Context context, String path, boolean asset) throws IOException {
        return asset ? context.getAssets().open(path) : new FileInputStream(path);
    }

    private static Bitmap readBitmap(Context context, String path, boolean asset) throws IOException {
        try (InputStream in = open(context, path, asset)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
            return bitmap;
        }
    }

    /**
     * Reads a Photoshop curve file (.acv): a version, the number of curves, then for each curve
     * its point count and points as (output, input) on 0..255, big-endian shorts. The curves come
     * in order composite, red, green, blue; missing ones are left null (identity).
     */
    static PointF[][] readCurves(InputStream stream) throws IOException {
        PointF[][] curves = new PointF[4][];
        try (DataInputStream in = new DataInputStream(stream)) {
            in.readShort();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                int points = in.readShort();
                PointF[] curve = new PointF[points];
                for (int j = 0; j < points; j++) {
                    float y = in.readShort() / 255.0f;
                    float x = in.readShort() / 255.0f;
                    curve[j] = new PointF(x, y);
                }
                if (i < curves.length) {
                    curves[i] = curve;
                }
            }
        }
        return curves;
    }
}
