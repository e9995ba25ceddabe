/*
 * Keeps the app's list of art styles in one lazily created shared instance. Construction opens a
 * resource cache and fills the list from the bundled JSON asset. A later fetchRemoteConfig call
 * can replace the list with the remote "art_config" value. Both routes parse through
 * ArtStyleParser.parseStyleList, and isDownloaded looks in the cache folder that the parser's
 * extraction writes into.
 */
package com.velritia.collage.artstyle;

import com.velritia.collage.App;
import com.velritia.collage.model.ArtStyleInfo;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.common.AssetUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArtStyleConfig {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile ArtStyleConfig instance;
    private ArrayList<ArtStyleInfo> styleInfos = new ArrayList<>();
    private ResourceCache cache;

    public ArtStyleConfig() {
        cache = new ResourceCache(App.getInstance().getApplicationContext(), "ArtStyleInfo");
        loadLocalConfig();
    }

    public static ArtStyleConfig getInstance() {
        if (instance == null) {
            synchronized (ArtStyleConfig.class) {
                if (instance == null) {
                    instance = new ArtStyleConfig();
                }
            }
        }
        return instance;
    }

    private void loadLocalConfig() {
        try {
            String content = AssetUtils.readAssetText(App.getAppContext(), "json_art_config.json");
            applyConfig(content);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void applyConfig(String content) {
        try {
            List<ArtStyleInfo> list = ArtStyleParser.parseStyleList(content);
            // parseStyleList returns null only for empty content, which keeps the current list; on
            // a JSON error it returns the items read before the error, and those still replace the
            // list.
            if (list != null) {
                styleInfos.clear();
                styleInfos.addAll(list);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void fetchRemoteConfig(Consumer<String> callback) {
        RemoteConfigManager.getInstance().fetchConfig("art_config", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                // The callback runs only on success; a failed fetch leaves the list as it was and
                // reports nothing, and the Boolean returned is always null.
                if (remoteConfigResult.success) {
                    applyConfig(remoteConfigResult.value);
                    callback.accept("finished");
                }
                return null;
            }
        });
    }

    public ResourceCache getCache() {
        return cache;
    }

    /**
     * Returns the field itself rather than a copy, so applyConfig's clear and addAll show through
     * to anyone holding it.
     */
    public ArrayList<ArtStyleInfo> getStyleInfos() {
        return styleInfos;
    }

    public boolean isDownloaded(ArtStyleInfo styleInfo) {
        if (styleInfo == null) {
            return false;
        }
        // For resId 7 and dlUrl "x.zip" this gives <cache>/art_7/x.bin, the model file inside the
        // extracted folder.
        String path = String.format("%s/%s/%s", cache.getPath(), styleInfo.folderName, styleInfo.modelPath);
        return new File(path).exists();
    }
}
