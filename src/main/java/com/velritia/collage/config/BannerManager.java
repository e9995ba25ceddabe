/*
 * Fetches the "json_banner_new" remote config for non-VIP users and parses it into BannerModel
 * objects. Only models whose version code passes DensityUtil.isVersionSupported are kept, in one
 * shared list. loadBanners starts the fetch; on success it refills the list and hands it to the
 * caller's callback. getBanners returns that same list instance.
 */
package com.velritia.collage.config;

import com.velritia.collage.App;
import com.velritia.collage.model.BannerModel;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.RemoteConfigManager;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public class BannerManager {

    private static volatile BannerManager instance;

    public static BannerManager getInstance() {
        if (instance == null) {
            synchronized (BannerManager.class) {
                if (instance == null) {
                    instance = new BannerManager();
                }
            }
        }
        return instance;
    }

    private List<BannerModel> banners;

    public BannerManager() {
        banners = new ArrayList<>();
    }

    /**
     * Returns the live list, which a later parseBanners clears and refills.
     */
    public List<BannerModel> getBanners() {
        return banners;
    }

    /**
     * Clears the list before parsing, so malformed JSON or a null result leaves it empty rather
     * than stale. An exception partway through keeps the models already added.
     */
    public void parseBanners(String jsonStr) {

        try {
            DebugLog2.logMessage("jsonString = " + jsonStr);
            banners.clear();
            List<BannerModel> models = GsonImplHelp.get().toList(jsonStr, BannerModel.class);
            if (models != null) {
                for (int i=0; i< models.size(); i++) {
                    BannerModel model = models.get(i);
                    if (DensityUtil.isVersionSupported(model.getVersionCode())) {
                        this.banners.add(model);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * VIP users get no fetch and no callback. The callback runs only for a successful result and
     * receives the live list, not a copy. Its exceptions are printed and dropped. A failed fetch
     * leaves the list as it was.
     */
    public void loadBanners(final Function<List<BannerModel>, Boolean> callback) {

        if (PreferenceHelper.isVip(App.getAppContext())) {
            return;
        }

        RemoteConfigManager.getInstance().fetchConfig("json_banner_new", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult result) throws Exception {
                if (result.success) {
                    BannerManager.getInstance().parseBanners(result.value);
                    try {
                        if (callback != null) {
                            callback.apply(banners);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
    }

}
