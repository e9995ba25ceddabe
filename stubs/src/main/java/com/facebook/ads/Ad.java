// Stand-in for Ad of Facebook Audience Network (com.facebook.android:audience-network-sdk), whose served
// versions do not match the code's listener: the type of the ad handed to listeners.
package com.facebook.ads;

public interface Ad {
}
