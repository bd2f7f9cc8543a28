/*
 * Builds a Google Mobile Ads banner through the base class hooks and retries no sooner than two
 * days after a failed load. createAd builds an AdView with a request and a listener. The listener
 * adds the view to the container and enables the base class when an ad arrives; on failure it
 * saves the next ad time and tears everything down. resumeAd, pauseAd and removeAd forward to the
 * AdView while one exists.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class AdViewHandler extends AdViewBaseClass {

	/**
	 * Kept here because the base class field is private.
	 */
	private Context context;

	private AdView adView;
	/**
	 * A copy of the container given to createAd; the listener adds the view to it.
	 */
	private FrameLayout container;

	public AdViewHandler (Context context) {
		super(context);
		this.setSchedule(Calendar.DATE, 2);

		this.context = context;

		this.adView = null;
    }

	@Override
	public boolean createAd(FrameLayout adContainer) {
		super.createAd(adContainer);
		boolean result = false;

		this.container = adContainer;

		// Below Gingerbread nothing is created and false is returned, so the base class never
		// resumes or pauses an ad.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				this.adView = new AdView(this.context);
				this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				this.adView.setAdSize(AdSize.BANNER);
				this.adView.setAdListener(new MyAdListener());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				this.adView.setLayoutParams(layoutParams);
				AdRequest request = new AdRequest.Builder().build();
				this.adView.loadAd(request);
				// true only means a request went out; the view joins the container when the
				// listener's onAdLoaded() runs.
				result = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				// Removes the partly built view through removeAd and resets the base flags; result
				// stays false.
				this.destroy();
			}
		}

		return result;
	}

	@Override
	public void resumeAd() {
		super.resumeAd();
		if (this.adView != null) {
			this.adView.resume();
		}
	}

	@Override
	public void pauseAd() {
		super.pauseAd();
		if (this.adView != null) {
			this.adView.pause();
		}
	}

	@Override
	public void setAdVisibility(int visibility) {
		super.setAdVisibility(visibility);
		this.adView.setVisibility(visibility);
	}

	@Override
	public void removeAd(FrameLayout adContainer) {
		super.removeAd(adContainer);
		if (this.adView != null) {
			adContainer.removeView(this.adView);
			this.adView.destroy();
			this.adView = null;
		}
	}

	private class MyAdListener extends AdListener {

		// Ad loaded: show it
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();

			// The isEnabled check stops a later onAdLoaded from adding the same view to the
			// container a second time.
			if (container != null && !isEnabled()) {
				container.addView(adView);
				setEnabled(true);
			}
		}

		// Ad failed: schedule the next attempt and drop the view
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			saveNextAdTime();
			destroy();
		}

	}

}
