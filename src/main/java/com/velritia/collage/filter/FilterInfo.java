/*
 * Describes one filter preset and builds GPU filters from it, with fields filled through the
 * setters. getFilterProgram returns a pass-through filter for the origin entry, otherwise hands
 * getCommonFilterInfo's description to FilterUtils along with the progress value. For non-asset
 * presets, resource file names are joined under the filter store's path and folderName; asset
 * presets pass names unchanged. getGlitchProgram separately builds glitch filters for groups 110
 * and 109, and getIconImage loads the thumbnail from assets or the store cache.
 */
package com.velritia.collage.filter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.cache.loader.BitmapCacheLoader;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.BitmapUtils;

import jp.co.cyberagent.android.gpuimage.filter.ShaderGlitchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GlitchFilter;
import jp.co.cyberagent.android.gpuimage.filter.OriginalFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterProvider;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.CommonFilterInfo;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

public class FilterInfo implements FilterProvider {

    int groupId;
    int filterId;
    String icon;
    String name;

    String curvePath;
    String lutPath;
    String blendPath;
    /**
     * Copied as-is into the blend mode of the built filter description, so -1 is what unset
     * presets pass on.
     */
    int blendType = -1;
    boolean isOrigin;

    String folderName;

    /**
     * Only read and written through its accessors; the filter builders take their strength from
     * the progress argument instead.
     */
    float filterLevel = 0.8f;

    int glitchMode;
    int glitchOrient;
    float glitchOffset;
    String glitchPath;

    EResType resType = EResType.ASSET;

    @Override
    public BaseFilter getFilterProgram(float progress) {
        // Stays null if building throws, so callers can receive null.
        BaseFilter filter = null;
        try {
            if (isOrigin) {
                return new OriginalFilter();
            }
            CommonFilterInfo info = getCommonFilterInfo();
            filter =
                    FilterUtils.createPresetFilter(App.getInstance().getApplicationContext(), info, progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filter;
    }

    public CommonFilterInfo getCommonFilterInfo() {
        CommonFilterInfo info = new CommonFilterInfo();
        // Non-asset presets become full paths, and empty names are left unset rather than turned
        // into a bare folder path.
        if (resType != EResType.ASSET) {
            String path = FilterManager.getInstance().getStore().getPath();
            if (!TextUtils.isEmpty(curvePath))
                info.curvePath = path + "/" + folderName + "/" + curvePath;
            if (!TextUtils.isEmpty(lutPath))
                info.lutPath = path + "/" + folderName + "/" + lutPath;
            if (!TextUtils.isEmpty(blendPath))
                info.blendPath = path + "/" + folderName + "/" + blendPath;
        } else {
            info.curvePath = curvePath;
            info.lutPath = lutPath;
            info.blendPath = blendPath;
        }
        info.blendMode = blendType;
        info.isOrigin = isOrigin;
        // Lets the builder tell whether the paths are asset names or prefixed store paths.
        info.isAsset = resType == EResType.ASSET;
        return info;
    }

    public BaseFilter getGlitchProgram(float progress) {
        if (groupId == 110) {
            // glitch parameters are derived from the filter id within the group
            GlitchFilter glitchFilter = new GlitchFilter();
            // For example, id 11005 gives level 5, so orient is 2 (level above 3), mode is 5 % 3 +
            // 1 = 3 and the base offset is 0.06.
            int level = filterId - 11000;
            if (level == 0) {
                // Level 0 gets no displacement, mode 1 and orient 1; this overwrites any values
                // given through setGlitchProgram.
                glitchOffset = 0;
                glitchOrient = 1;
                glitchMode = 1;
            } else {
                glitchOffset = 0.06f;
                glitchOrient = level > 3 ? 2 : 1;
                glitchMode = level % 3 + 1;
            }

            // The offset grows linearly with progress, so progress 0 yields no shift even for
            // nonzero levels.
            glitchFilter.setOffset(glitchOffset * progress);
            glitchFilter.setColorMode(glitchMode);
            glitchFilter.setDirection(glitchOrient);
            return glitchFilter;
        } else if (groupId == 109) {
            String frag = null;
            try {
                String folder = FilterManager.getInstance().getStore().getPath();
                // The shader file is resolved under the store path and folderName whatever resType
                // is; if reading throws, frag stays null.
                frag = AssetUtils.readTextFile(folder + "/" + folderName + "/" + glitchPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ShaderGlitchFilter filter = new ShaderGlitchFilter(frag);
            filter.setFilterLevel(1.0f);
            // Progress acts as shader time, so these two ids run faster: progress 0.5 becomes 2.5
            // for 10907 and 5 for 10902.
            if (filterId == 10907) {
                progress *= 5.0f;
            } else if (filterId == 10902) {
                progress *= 10;
            }
            filter.setTime(progress);
            return filter;
        }
        // Ids in any other group produce no glitch filter.
        return null;
    }

    public int getFilterId() {
        return filterId;
    }

    public float getFilterLevel() {
        return filterLevel;
    }

    @Override
    public String getFilterName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getIcon() {
        return icon;
    }

    public Bitmap getIconImage() {
        if (TextUtils.isEmpty(icon)) return null;
        Bitmap bitmap = null;
        if (this.resType == EResType.ASSET) {
            bitmap = BitmapUtils.loadAssetBitmap(icon);
        } else {
            // The store is queried with a key relative to its own folder, unlike
            // getCommonFilterInfo, which prepends the store path itself.
            String path = folderName + "/" + icon;
            bitmap = (Bitmap) FilterManager.getInstance().getStore().get(path, new BitmapCacheLoader());
        }
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public EResType getResType() {
        return resType;
    }

    public boolean isOrigin() {
        return isOrigin;
    }

    public void setFilterId(int fid) {
        filterId = fid;
    }

    public void setFilterLevel(float filterLevel) {
        this.filterLevel = filterLevel;
    }

    /**
     * For group 110 these values are replaced the next time getGlitchProgram runs.
     */
    public void setGlitchProgram(int function, float offset, int orient) {
        glitchMode = function;
        glitchOffset = offset;
        glitchOrient = orient;
    }

    public void setGroupId(int groupid) {
        groupId = groupid;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResType(EResType resType) {
        this.resType = resType;
    }
}
