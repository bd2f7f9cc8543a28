// Stand-in for the ad service's banner view (no ad service is rebuilt here): it never serves an
// ad, every load reports failure to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The unit id is ignored here; the real AdView keeps it and needs it set before loadAd.
	 */
	public void setAdUnitId(String adUnitId) {}

	public void setAdSize(AdSize adSize) {}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Reports the failed load on the main thread, as a real request answers later. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(3); // 3: no ad to fill the request
			}
		});
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {
		listener = null;
	}
}
