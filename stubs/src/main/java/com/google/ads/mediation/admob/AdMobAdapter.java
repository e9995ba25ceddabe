// Stand-in for AdMobAdapter of Google Mobile Ads (com.google.ads.mediation.admob): the code only names the
// class, as the key of the AdMob network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
