package com.vellaria.ad.model;

import java.util.List;

/**
 * The remote ad configuration (read with Gson): the ad slots and the interstitial ad units.
 */
public class AdConfigModel {

    public List<AdSlotModel> adSlots;

    public InterstitialAdModel interstitialAdModel;
}
