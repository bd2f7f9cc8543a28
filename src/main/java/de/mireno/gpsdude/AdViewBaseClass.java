/*
 * Manages one ad in a container and a back-off schedule for it. saveNextAdTime stores a resume
 * time in the default shared preferences, and loadAd reads that time to decide whether to call
 * createAd. Subclasses override createAd, resumeAd, pauseAd, setAdVisibility and removeAd, whose
 * base versions do nothing or return false. onVisible and onHidden pass the visibility on only
 * while enabled, and they resume or pause only after createAd has reported success.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import java.util.Calendar;

public class AdViewBaseClass {

	private Context context;

	private FrameLayout adContainer;
	private boolean adLoaded;

	/**
	 * Subclasses set this once an ad is shown; it gates setAdVisibility, and destroy clears it.
	 */
	private boolean enabled;
	/**
	 * Counted in units of the Calendar field held in calendarField; zero or less turns the
	 * schedule off in both saveNextAdTime and loadAd.
	 */
	private int interval;
	private int calendarField;

	public AdViewBaseClass (Context context) {
		this.context = context;

		this.adContainer = null;
		this.adLoaded = false;

		this.enabled = false;
		this.calendarField = 0;
		this.interval = 0;
	}

	public void setSchedule(int calendarField, int interval) {
		this.calendarField = calendarField;
		this.interval = interval;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void saveNextAdTime() {
		if (this.interval > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(this.calendarField, this.interval);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("nextAdView", calendar.getTimeInMillis());
			editor.commit();
		}
	}

	public void loadAd(FrameLayout adContainer) {
		this.adContainer = adContainer;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		long resumeTime = prefs.getLong("nextAdView", 0);
		// While the saved time is ahead but within interval+1 units, no ad is created. With DATE
		// and 2, a time saved two days ahead and read one day later is passed by now+3 days, so
		// the method returns; a time five days ahead is treated as stale and the ad loads.
		if (this.interval > 0 && resumeTime > 0) {
			Calendar now = Calendar.getInstance();
			Calendar later = Calendar.getInstance();
			later.setTimeInMillis(resumeTime);
			if (now.compareTo(later) < 0) {
				now.add(this.calendarField, this.interval+1);
				if (now.compareTo(later) > 0) {
					return;
				}
			}
		}

		// The result of createAd decides whether onVisible and onHidden ever resume or pause the
		// ad.
		this.adLoaded = this.createAd(this.adContainer);
    }

	public boolean createAd(FrameLayout adContainer) {
		return false;
	}

    public void onVisible(int visibility) {
		if (this.enabled && visibility >= 0)
			this.setAdVisibility(visibility);
		if (this.adLoaded) {
			this.resumeAd();
		}
	}

	public void resumeAd() {

	}

    public void onHidden(int visibility) {
		if (this.enabled && visibility >= 0)
			this.setAdVisibility(visibility);
		if (this.adLoaded) {
			this.pauseAd();
		}
	}

	public void pauseAd() {

	}

	public void setAdVisibility(int visibility) {

	}

    public void destroy() {
		// Uses the container stored by loadAd, then clears both flags so later onVisible and
		// onHidden calls do nothing.
		this.removeAd(this.adContainer);
		this.enabled = false;
		this.adLoaded = false;
	}

	public void removeAd(FrameLayout adContainer) {

	}

	public void onDestroy() {

	}

}
