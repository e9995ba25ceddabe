/*
 * Forwards a remote-config fetch result, cast to RemoteConfigResult, to
 * PromoteConfigHelper.handleFlagConfigUnchecked; unlike ObserverResultConsumer it carries no
 * callback, and apply returns null.
 */
package com.velritia.collage.config;

import io.reactivex.functions.Function;

public final class RemoteConfigResultConsumer implements Function {
    public final PromoteConfigHelper helper;

    public RemoteConfigResultConsumer(PromoteConfigHelper promoteConfigHelper) {
        this.helper = promoteConfigHelper;
    }

    @Override
    public final Object apply(Object obj) {
        this.helper.handleFlagConfigUnchecked((com.velritia.collage.util.RemoteConfigManager.RemoteConfigResult) obj);
        return null;
    }
}
