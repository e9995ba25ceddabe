/*
 * Forwards a RemoteConfigManager fetch result, cast to RemoteConfigResult, to
 * AdConfigHelper.onConfigResult; apply always returns null, and an argument of another type throws
 * ClassCastException.
 */
package com.velritia.collage.config;

import io.reactivex.functions.Function;

public final class AdConfigResultConsumer implements Function {
    public final AdConfigHelper helper;

    public AdConfigResultConsumer(AdConfigHelper adConfigHelper) {
        this.helper = adConfigHelper;
    }

    @Override
    public final Object apply(Object obj) {
        this.helper.onConfigResult((com.velritia.collage.util.RemoteConfigManager.RemoteConfigResult) obj);
        return null;
    }
}
