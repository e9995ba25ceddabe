package com.vellaria.ad.manager;

import android.content.Context;

import com.vellaria.ad.model.AdConfigModel;
import com.vellaria.ad.util.RateLimiter;

import java.util.concurrent.TimeUnit;

/**
 * What VellaRiaAd.init sets the ad library up with: the context, the ad unit id and placement name
 * of each ad kind, whether ads are off for this user, the show limiter and the remote ad
 * configuration. Built by the application with a Builder; a kind without an ad unit requests
 * nothing.
 */
public final class Configuration {

    /**
     * The limiter used when none is configured: one interstitial show per minute.
     */
    public static final RateLimiter<String> DEFAULT_RATE_LIMITER = new RateLimiter<>(60, TimeUnit.SECONDS);

    private final Context context;
    private final String lowIntersId;
    private final String lowIntersName;
    private final String highIntersId;
    private final String highIntersName;
    private final boolean noAd;
    private final RateLimiter<String> rateLimiter = DEFAULT_RATE_LIMITER;

    // The app sets no app-open, rewarded or rewarded-interstitial ad unit and no remote config here:
    // these stay null, so those kinds request nothing (the rewarded managers report a failed load).
    private String appOpenAdId;
    private String appOpenAdName;
    private String lowRewardId;
    private String lowRewardName;
    private String highRewardId;
    private String highRewardName;
    private String rewardIntersId;
    private String rewardIntersName;
    private AdConfigModel adRemoteConfig;

    private Configuration(Builder builder) {
        context = builder.context;
        lowIntersId = builder.lowIntersId;
        lowIntersName = builder.lowIntersName;
        highIntersId = builder.highIntersId;
        highIntersName = builder.highIntersName;
        noAd = builder.noAd;
    }

    public Context getContext() {
        return context;
    }

    public String getAppOpenAdId() {
        return appOpenAdId;
    }

    public String getAppOpenAdName() {
        return appOpenAdName;
    }

    public String getLowIntersId() {
        return lowIntersId;
    }

    public String getLowIntersName() {
        return lowIntersName;
    }

    public String getHighIntersId() {
        return highIntersId;
    }

    public String getHighIntersName() {
        return highIntersName;
    }

    public String getLowRewardId() {
        return lowRewardId;
    }

    public String getLowRewardName() {
        return lowRewardName;
    }

    public String getHighRewardId() {
        return highRewardId;
    }

    public String getHighRewardName() {
        return highRewardName;
    }

    public String getRewardIntersId() {
        return rewardIntersId;
    }

    public String getRewardIntersName() {
        return rewardIntersName;
    }

    public boolean isNoAd() {
        return noAd;
    }

    public RateLimiter<String> getRateLimiter() {
        return rateLimiter;
    }

    public AdConfigModel getAdRemoteConfig() {
        return adRemoteConfig;
    }

    public static final class Builder {
        private final Context context;
        private String lowIntersId;
        private String lowIntersName;
        private String highIntersId;
        private String highIntersName;
        private boolean noAd;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The bidding interstitial, shown by BidIntersAdManager.
         */
        public Builder setLowInters(String id, String name) {
            lowIntersId = id;
            lowIntersName = name;
            return this;
        }

        /**
         * The splash interstitial, shown by SplashAdManager.
         */
        public Builder setHighInters(String id, String name) {
            highIntersId = id;
            highIntersName = name;
            return this;
        }

        /**
         * True when this user sees no ads (a VIP).
         */
        public Builder setNoAd(boolean noAd) {
            this.noAd = noAd;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
