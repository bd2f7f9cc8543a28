// Stand-in for the ad service's listener: onAdLoaded() is called when an ad loaded,
// onAdFailedToLoad(errorCode) when a load failed (the stand-in AdView only ever fails).
package com.google.android.gms.ads;

public class AdListener {

	public void onAdLoaded() {}

	public void onAdFailedToLoad(int errorCode) {}
}
