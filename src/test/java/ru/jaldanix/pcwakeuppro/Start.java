/*
 * Starts the app the way the launcher would: it asks the package manager for the launch intent,
 * builds that activity, waits for its start-up ping, and prints every visible view of the window.
 * The output is a plain-text picture of the main screen: buttons with their enabled state, texts,
 * and the router lamp.
 */
package ru.jaldanix.pcwakeuppro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, as Android does: the manifest's launcher
 * activity through the launcher intent. Prints what the main screen shows. Outside the default
 * test run; start it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is loaded by the name in the launch intent's component, so whatever
		// the manifest marks as launcher is what gets started.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// The next line casts to MainActivity to wait for its ping. It would throw
		// ClassCastException if the launcher were another activity.
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
		((MainActivity) main).pingRouterTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + launch.getComponent().getClassName() + " ==");
		print(main.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth-first and skips an invisible view together with its children. Button
	 * extends TextView, so Button must be tested before TextView. The lamp is none of these types
	 * and is matched by its id instead.
	 */
	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof Button) {
			System.out.println("[button] " + ((Button) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof ImageButton) {
			System.out.println("[image button] " + v.getContentDescription() + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof TextView) {
			System.out.println(((TextView) v).getText());
		} else if (v.getId() == R.id.onOff) {
			boolean on = shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.lamp_on;
			System.out.println("[router lamp] " + (on ? "on" : "off"));
		}
	}
}
