// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves:
// only the members this app calls. It sends nothing anywhere; each hit is written to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
