package com.vellaria.ad.model;

/**
 * The interstitial part of the remote ad configuration: the bidding ad unit and the low-price one.
 */
public class InterstitialAdModel {

    public String bidAdId;

    public String lowAdId;
}
