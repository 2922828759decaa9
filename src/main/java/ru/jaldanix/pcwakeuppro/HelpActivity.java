/*
 * Shows the help layout and, on every resume, sends a screen view named "HelpActivity" to the
 * global tracker. onCreate takes that tracker from the application object, which it casts to
 * Trackers.
 */
package ru.jaldanix.pcwakeuppro;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HelpActivity extends Activity {
	Tracker track;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		track = ((Trackers) getApplication()).getTracker(
				Trackers.TrackerName.GLOBAL_TRACKER);

		setContentView(R.layout.help);
	}

	@Override
	protected void onResume() {
		super.onResume();

		track.setScreenName("HelpActivity");
		track.send(new HitBuilders.AppViewBuilder().build());
	}
}
