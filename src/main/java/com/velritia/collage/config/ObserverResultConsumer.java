/*
 * Carries a PromoteConfigHelper and a ConfigCallback into a remote-config fetch; apply casts the
 * result to RemoteConfigResult, passes it with the callback to handleRemoteConfigUnchecked, and
 * returns null.
 */
package com.velritia.collage.config;

import io.reactivex.functions.Function;

public final class ObserverResultConsumer implements Function {
    public final PromoteConfigHelper helper;
    public final PromoteConfigHelper.ConfigCallback observer;

    public ObserverResultConsumer(PromoteConfigHelper promoteConfigHelper, PromoteConfigHelper.ConfigCallback configCallback) {
        this.helper = promoteConfigHelper;
        this.observer = configCallback;
    }

    @Override
    public final Object apply(Object obj) {
        this.helper.handleRemoteConfigUnchecked(this.observer, (com.velritia.collage.util.RemoteConfigManager.RemoteConfigResult) obj);
        return null;
    }
}
