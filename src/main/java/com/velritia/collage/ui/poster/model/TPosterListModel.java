package com.velritia.collage.ui.poster.model;

import java.util.List;

/**
 * The poster library as the remote config json_poster_material sends it: a list of such models,
 * each holding the online poster entries (magsArray).
 */
public class TPosterListModel {
    private List<TPhotoComposeInfo> magsArray;

    public List<TPhotoComposeInfo> getMagsArray() {
        return magsArray;
    }
}
