/*
 * Static helpers turn JSON strings into lists of resource groups with Gson, one method per item
 * type. Each returns null for an empty string or for any exception during parsing. The pattern and
 * sticker variants walk every item to fill in image URLs from group and item fields. Each result
 * is then cast to a wildcard element type so callers can treat all group kinds alike. The
 * shared-instance accessor creates an object, but every parse method is static.
 */
package com.velritia.collage.config;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.GroupBaseInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;

import java.util.List;
import java.util.Locale;

public class ResourceGroupParser {

    private static ResourceGroupParser instance;

    public static ResourceGroupParser getInstance() {
        if (instance == null) {
            synchronized (ResourceGroupParser.class) {
                if (instance == null) {
                    instance = new ResourceGroupParser();
                }
            }
        }
        return instance;
    }

    public static List<GroupBaseInfo> parseGroups(String config) {
        try {
            if (!TextUtils.isEmpty(config)) {
                // Delegates to GsonImplHelp with the raw GroupBaseInfo class, so the element type
                // of the items is not fixed here.
                return GsonImplHelp.get().toList(config, GroupBaseInfo.class);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<GroupBaseInfo<? extends BaseResInfo>> parsePatternGroups(String config) {

        try {
            if (!TextUtils.isEmpty(config)) {

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                // PatternInfo items rather than generic maps.
                List<GroupBaseInfo<PatternInfo>> list = gson.fromJson(config, new TypeToken<List<GroupBaseInfo<PatternInfo>>>() {
                }.getType());

                if (list != null) {
                    for (GroupBaseInfo<PatternInfo> info : list) {
                        // A group without items throws a NullPointerException here; the catch
                        // below turns that into a null result for the whole list.
                        for (BaseResInfo i : info.items) {
                            if (!TextUtils.isEmpty(i.icon)) {
                                // In the format, %% yields a literal %, so each %%2F becomes the
                                // encoded slash of the storage path. For group g and icon a.png
                                // the path ends in small_icons%2Fg%2Fa.png. Items with an empty
                                // icon keep the previewUrl they were parsed with.
                                i.previewUrl = String.format("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/pattern%%2Fsmall_icons%%2F%s%%2F%s?alt=media", info.groupId, i.icon);
                            }
                        }
                    }
                }
                // The detour through List<?> is needed because a list of
                // GroupBaseInfo<PatternInfo> is not a subtype of a list of wildcard groups. The
                // cast is unchecked and returns the same list object.
                return (List<GroupBaseInfo<? extends BaseResInfo>>) (List<?>) list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static List<GroupBaseInfo<? extends BaseResInfo>> parsePosterGroups(String config) {

        try {
            if (!TextUtils.isEmpty(config)) {
                Gson gson = new Gson();
                // Poster groups get no post-processing; items are returned as parsed.
                List<GroupBaseInfo<TPhotoComposeInfo>> list = gson.fromJson(config, new TypeToken<List<GroupBaseInfo<TPhotoComposeInfo>>>() {
                }.getType());
                return (List<GroupBaseInfo<? extends BaseResInfo>>) (List<?>) list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<GroupBaseInfo<? extends BaseResInfo>> parseStickerGroups(String config) {

        try {
            if (!TextUtils.isEmpty(config)) {
                Gson gson = new Gson();
                List<GroupBaseInfo<StickerInfo>> list = gson.fromJson(config, new TypeToken<List<GroupBaseInfo<StickerInfo>>>() {
                }.getType());

                if (list != null) {
                    for (GroupBaseInfo<StickerInfo> info : list) {

                        for (BaseResInfo i : info.items) {
                            // Only missing icons are filled, and existing icon values are kept.
                            // %2F is passed as an argument so the format does not read it as a
                            // conversion. Locale.US keeps the %d digits ASCII. For example, resId
                            // 42 gives a path ending stickers%2F42_icon.png.
                            if (TextUtils.isEmpty(i.icon)) {
                                i.icon = String.format(Locale.US, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/stickers%s%d_icon.png?alt=media", "%2F", i.resId);
                            }
                        }

                    }
                }

                return (List<GroupBaseInfo<? extends BaseResInfo>>) (List<?>) list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
