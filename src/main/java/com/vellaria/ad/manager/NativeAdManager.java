/*
 * Loads and caches one AdMob native ad per manager key and reports its state to subscribers over
 * RxBus. Managers live in a static map keyed by slot id, or by a hash of the two ids when no slot
 * id is given, and getInstance either creates one or reuses it and merges rate limiters. The
 * loader built in initAmAd stores each loaded ad, destroys the one it replaces, records the load
 * in keyLimiter and posts loaded, failed or clicked events. fetchAd, requestForce and preloadAd
 * check blocking and network, then call requestAdmob, and keyLimiter decides whether the cached ad
 * is still fresh enough to report instead of loading.
 */
package com.vellaria.ad.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import app.rxutils.bus.RxBus;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.vellaria.ad.event.AdClickedEvent;
import com.vellaria.ad.event.BigQueryLogger;
import com.vellaria.ad.event.AdLoadedEvent;
import com.vellaria.ad.model.AdSlotModel;
import com.vellaria.ad.util.DebugLog;
import com.vellaria.ad.util.Helper;
import com.vellaria.ad.util.RateLimiter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class NativeAdManager {

	/**
	 * Entries are removed only by destory, and the load callback compares itself against this map
	 * to drop ads that arrive for a manager no longer registered.
	 */
	private static Map<String, NativeAdManager> sManagers = new HashMap<>();//key param, manager

	public static NativeAdManager getInstance(String admobId, String facebookId) {
		return getInstance(null, admobId, facebookId, false);
	}
	public static NativeAdManager getInstance(String slotId, String admobId, String facebookId) {
		return getInstance(slotId, admobId, facebookId, false);
	}
	public static NativeAdManager getInstance(String slotId, String admobId, String facebookId, boolean isBanner) {
		return getInstance(slotId, admobId, facebookId, isBanner, null);
	}

	/**
	 * Get the ad manager.
	 * when first call success and call with null keyLimiter, then this manager will use a copy of the global keyLimiter.
	 *
	 * @param keyLimiter limit the modify to the keys
	 */
	public static NativeAdManager getInstance(String slotId, String admobId, String facebookId, boolean isBanner, RateLimiter<String> keyLimiter) {
		// Example: slotId "home" gives key "home" whatever the ids are, while an empty slotId
		// gives the decimal hash of admobId and facebookId, so two calls with the same id pair
		// share one manager.
		String key = generateManagerKey(slotId, admobId, facebookId);
		if (sManagers.get(key) == null) {
			synchronized (NativeAdManager.class) {
				// Checking again under the class lock stops a second caller that also passed the
				// first check from replacing a manager that was just created.
				if (sManagers.get(key) == null) {
					// With no limiter passed, the new manager works on a clone of the global
					// limiter, so its records stay apart from the global one.
					RateLimiter<String> rateLimiter = keyLimiter == null ? VellaRiaAd.sRateLimiter.clone() : keyLimiter;
					NativeAdManager newManager = new NativeAdManager(slotId, admobId, facebookId, isBanner, rateLimiter);
					sManagers.put(key, newManager);
					return newManager;
				}
			}
		}
		NativeAdManager manager = sManagers.get(key);
		// On reuse, a passed limiter is merged into the existing one, and a null argument leaves
		// the existing limiter as it is.
		RateLimiter<String> oldKeyLimiter = manager.keyLimiter;
		if (oldKeyLimiter != null && keyLimiter != null) {
			manager.keyLimiter = oldKeyLimiter.merge(keyLimiter);
		}else if (oldKeyLimiter == null) {
			manager.keyLimiter = keyLimiter;
		}
		return manager;
	}

	private static String generateManagerKey(String slotId, String admobId, String facebookId) {
		return TextUtils.isEmpty(slotId)? String.valueOf(ObjectsCompat.hash(admobId, facebookId)) : slotId;
	}
	private String slotId;
	private String admobId;
	private String facebookId;
	private String showEntrance;
	@NonNull
	private RateLimiter<String> keyLimiter;
	private AdLoader amAdLoader = null;
	private NativeAd admobNativeAd = null;

	private boolean isNeedSendEvent = true;//not send the loaded state event until user call fetchAd
	/**
	 * Set after loadAd returns and cleared on load, failure, exception or updateAd, so non-forced
	 * requests are skipped while one is outstanding.
	 */
	private boolean isAmRequesting = false;

	private Handler handler = new Handler(Looper.getMainLooper());

	private NativeAdManager(String slotId, String admobId, String facebookId, boolean isBanner, @NonNull RateLimiter<String> keyLimiter) {
		this.slotId = slotId;
		this.keyLimiter = keyLimiter;
		// slotId must be assigned before this call; ids from the slot config take precedence over
		// the ids passed in.
		AdSlotModel adSlotModel = getAdSlotConfig();
		if (adSlotModel == null || adSlotModel.adIds == null) {
			this.admobId = admobId;
			this.facebookId = facebookId;
		}else {
			this.admobId = adSlotModel.adIds.admobId;
			this.facebookId = adSlotModel.adIds.fbId;
		}
		// Runs last because the loader is built from the admobId chosen above.
		initAmAd();
	}

	public void setKeyLimiter(RateLimiter<String> keyLimiter) {
		this.keyLimiter = keyLimiter;
	}


	private void initAmAd () {
		// A null admobId leaves amAdLoader null, and requestAdmob then returns without loading
		// anything.
		if (admobId == null){
			return;
		}
		try {
			showEntrance = slotId;
			DebugLog.logD("CCCNative", "init admob " + slotId + " = " + admobId);
			amAdLoader = new AdLoader.Builder(VellaRiaAd.applicationContext, admobId)
							.forNativeAd(nativeAd -> {
								// This checks that this instance is still the manager registered
								// under the key. If the manager was removed or replaced while
								// loading, the ad is destroyed and nothing is stored or posted.
								try {
									// the manager was destroyed while loading, drop the ad
									String key = generateManagerKey(slotId, admobId, facebookId);
									if (!TextUtils.isEmpty(key)) {
										NativeAdManager manager = sManagers.get(key);
										if (manager != NativeAdManager.this) {
											nativeAd.destroy();
											return;
										}
									}
								}catch (Exception e){
									e.printStackTrace();
								}
								isAmRequesting = false;
								// The previous ad is destroyed only when it is a different object,
								// so a repeated delivery of the same ad is not destroyed while it
								// is stored.
								if (admobNativeAd != null && admobNativeAd != nativeAd) {
									admobNativeAd.destroy();
								}
								admobNativeAd = nativeAd;
								try {
									AdLogger.logLoadSucEvent(nativeAd.getResponseInfo(), "Native",
													slotId, admobId);
								}catch (Exception e) {
									e.printStackTrace();
								}
								// The listener logs against the captured nativeAd, but
								// logBigQueryEvent reads admobNativeAd and skips logging once that
								// field is null.
								admobNativeAd.setOnPaidEventListener(adValue -> {
									try {
										AdLogger.logRevenueEvent(nativeAd.getResponseInfo(), "Native",
														slotId, admobId, adValue);
										AdLogger.logAdPaidEvent(adValue, nativeAd.getResponseInfo() == null ? "unknown" : nativeAd.getResponseInfo().getMediationAdapterClassName());
										AdLogger.loadPurchaseAdPaidEvent(adValue, 0.0);
										logBigQueryEvent("AdRevenue", showEntrance, adValue, "广告收益");

									} catch (Exception e) {
										e.printStackTrace();
									}
								});
								// Marks admobId as freshly loaded, so until the limiter's timeout
								// fetchAd reports this ad with status 1 instead of loading; status
								// 2 here signals a new load.
								keyLimiter.record(admobId);
								postEvent(AdLoadedEvent.getEvent(slotId, admobId, 2));
							})
							.withAdListener(new AdListener() {
								@Override
								public void onAdFailedToLoad(LoadAdError adError) {
									super.onAdFailedToLoad(adError);
									isAmRequesting = false;
									DebugLog.logD("CCCNative", "onAdFailedToLoad:" + adError.getMessage());
									// Status 4 reports the failure; it reaches subscribers only
									// while isNeedSendEvent is set.
									postEvent(AdLoadedEvent.getEvent(slotId, admobId, 4));
									try {
										AdLogger.logLoadFailEvent("Native", slotId, admobId, adError.getCode());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onAdOpened() {
									try {
										AdLogger.logClickEvent(admobNativeAd.getResponseInfo(),"Native",
														slotId, admobId);
									}catch (Exception e) {
										e.printStackTrace();
									}
									// Logged before admobNativeAd is cleared, because
									// logBigQueryEvent returns early when that field is null.
									logBigQueryEvent("ClickAd", showEntrance, "点击原生广告");
									admobNativeAd = null;
									// Re-enabling events ensures the forced reload after a click
									// posts its loaded event even after a preload silenced them.
									isNeedSendEvent = true;
									postEvent(AdClickedEvent.getEvent(admobId));
									requestAdmob(true);
								}

								@Override
								public void onAdClosed() {

								}

								@Override
								public void onAdClicked() {

								}

								@Override
								public void onAdImpression() {
									DebugLog.logD("CCCNative", "onAdImpression");
									logBigQueryEvent("ShowAdBegin", showEntrance, "展示原生广告");
									try {
										AdLogger.logShowEvent(admobNativeAd.getResponseInfo(),"Native",
														slotId, admobId);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onAdLoaded() {
									DebugLog.logD("CCCNative", "onAdLoaded");
								}
							})
							.withNativeAdOptions(new NativeAdOptions.Builder()
											// Methods in the NativeAdOptions.Builder class can be
											// used here to specify individual options settings.
											.setVideoOptions(
															new VideoOptions.Builder()
																			.setStartMuted(true)
																			.build()
											)
											.build())
							.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void logBigQueryEvent(String event, String entrance, String remark) {
		logBigQueryEvent(event, entrance, null, remark);
	}

	private boolean shouldRequestAd () {
		//不请求广告
		if (VellaRiaAd.isBlockAds()){
			return false;
		}
		if (!Helper.isNetWorkConnected(VellaRiaAd.applicationContext)) return false;
		return true;
	}

	/**
	 * destroy the ad if is the managered ad.
	 * <p>
	 * destroy and set null to the current am ad
	 */
	public void desotryAd(Object ad) {
		//destory am ad
		try {
			if (ad instanceof NativeAd && ad == admobNativeAd) {
				// Only the ad this manager currently holds is destroyed; resetting the limiter
				// makes the next fetch request a new ad instead of reporting a cached one.
				keyLimiter.reset(admobId);
				((NativeAd) ad).destroy();
				admobNativeAd = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * destroy current admob ad and remove this manager
	 */
	public void destory() {
		try {
			if (admobNativeAd != null) {
				admobNativeAd.destroy();
				admobNativeAd = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Once the key is removed, a load still in flight sees a different map entry and
			// destroys the ad it receives.
			String key = generateManagerKey(slotId, admobId, facebookId);
			if (null != sManagers && null != key) {
				sManagers.remove(key);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * request one ad, if an ad is loaded, it receives the AdLoadedEvent.
	 * a cached ad that is still valid is reported instead of requesting a new one.
	 */
	public void fetchAd() {
		fetchAd(true, true);
	}

	/**
	 * request one ad, if an ad is loaded, it receives the AdLoadedEvent.
	 * this function will always request the new ad.
	 */
	public void requestForce() {
		if (!shouldRequestAd()) return;
		isNeedSendEvent = true;
		requestAdmob(true);
	}

	public void preloadAd() {
		// Cleared before the network check, so even a skipped preload keeps events silent until
		// fetchAd or requestForce sets the flag again.
		isNeedSendEvent = false;
		if (!shouldRequestAd()) return;
		requestAdmob(true);
	}

	/**
	 * @param isRequestFacebook not used
	 * @param isRequestAdmob		request admob
	 */
	public void fetchAd(boolean isRequestFacebook, boolean isRequestAdmob) {
		isNeedSendEvent = true;
		//不请求广告
		if (!shouldRequestAd()) return;

		if (isRequestAdmob) {
			// Status 1 reports the cached ad without a request: the id is set, an ad is held and
			// the limiter says it is still fresh.
			if (!TextUtils.isEmpty(admobId) && admobNativeAd != null && !keyLimiter.shouldFetch(admobId)) {
				postEvent(new AdLoadedEvent(slotId, admobId, 1));
				return;
			}
			requestAdmob(false);
		}
	}

	protected void requestAdmob(boolean isForce) {
		DebugLog.logD("CCCNative", "requestAdmob " + slotId + " = "+admobId);
		try {
			if (!VellaRiaAd.isHasInit()) return;
			//不请求广告
			if (VellaRiaAd.isBlockAds()) return;
			if (TextUtils.isEmpty(admobId)) return;
			if (amAdLoader == null) {
				return;
			}
			// Forced calls skip both this check and the freshness check below, starting a new load
			// even while one is pending.
			if (!isForce && isAmRequesting) return;
			if (!isForce &&  !keyLimiter.shouldFetch(admobId) && admobNativeAd != null) {
				postEvent(new AdLoadedEvent(slotId, admobId, 1));
				return;
			}
			AdRequest.Builder builder = new AdRequest.Builder();
			amAdLoader.loadAd(builder.build());
			isAmRequesting = true;
		}catch (Exception e) {
			e.printStackTrace();
			isAmRequesting = false;
		}
	}

	public boolean hasLoadedAd() {

		// Unlike fetchAd, this does not check admobId for emptiness before asking the limiter.
		if (admobNativeAd != null && !keyLimiter.shouldFetch(admobId)) return true;

		return false;
	}

	public NativeAd getAdmobNativeAd() {
		return admobNativeAd;
	}

	public AdSlotModel getAdSlotConfig() {
		return slotId != null ? VellaRiaAd.slotConfig.get(slotId) : null;
	}

	public void updateAd(AdSlotModel adSlotModel) {
		if (adSlotModel == null || adSlotModel.adIds == null) return;

		// A changed AdMob id drops the held ad and rebuilds the loader for the new id; facebookId
		// is replaced whether or not it changed.
		if (!ObjectsCompat.equals(admobId, adSlotModel.adIds.admobId)) {
			admobId = adSlotModel.adIds.admobId;
			if (admobNativeAd != null) {
				admobNativeAd.destroy();
				admobNativeAd = null;
			}
			isAmRequesting = false;
			initAmAd();
		}

		facebookId = adSlotModel.adIds.fbId;
	}

	public void postEvent(Object event) {
		// The flag is read when posting, not when the event is delivered 100 ms later on the main
		// looper.
		if (isNeedSendEvent) {
			handler.postDelayed(()->{
				RxBus.getInstance().post(event);
			}, 100);
		}
	}

	public final long getCacheTime() {
		// The limiter's timeout is the period a loaded ad is treated as fresh.
		return keyLimiter.getTimeout();
	}

	private void logBigQueryEvent(String event, String entrance, AdValue adValue, String remark) {
		try {
			if (admobNativeAd == null) {
				return;
			}
			String network = AdLogger.getNetworkFromAd(admobNativeAd.getResponseInfo());
			String revenue = "";
			String precision = "";
			if (adValue != null) {
				// Example: 1,500,000 micros gives 1.5, formatted as "1.500000"; the US symbols
				// keep a dot as the decimal separator on every locale.
				double revenueD = adValue.getValueMicros() / (1000 * 1000.0);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(java.util.Locale.US);
				DecimalFormat format = new DecimalFormat("0.000000",symbols);
				revenue = format.format(revenueD);
				precision = String.valueOf(adValue.getPrecisionType());
			}
			// revenue and precision stay empty strings for events logged without an AdValue, such
			// as clicks and impressions.
			BigQueryLogger.getInstance().logEvent(event, "Native", revenue, remark, AdBaseEvent.getAdExtension(entrance, network, admobId, precision));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
