/*
 * Robolectric tests of the main screen: the router lamp set by the start-up ping, the ping button,
 * the router web-page button, the share and rate intents, the settings and help screens, and an
 * SSH connection kept across recreation. The lamp and click helpers read their results through
 * Robolectric shadows. The expected intents are checked by action and data rather than actually
 * started.
 */
package ru.jaldanix.pcwakeuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jaldanix.pcwakeuppro.Fixtures.prefs;
import static ru.jaldanix.pcwakeuppro.Fixtures.string;
import static ru.jaldanix.pcwakeuppro.Fixtures.toastShows;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen's start and buttons, and the help screen. */
public class MainActivityTest extends RouterTestBase {

	/**
	 * Waits up to ten seconds for the ping task; get throws if it has not finished by then. It
	 * then runs the queued main-thread work so the result is drawn, and returns the resource id of
	 * the lamp's background drawable.
	 */
	static int lamp(MainActivity activity) throws Exception {
		activity.pingRouterTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		View lamp = activity.findViewById(R.id.onOff);
		return shadowOf(lamp.getBackground()).getCreatedFromResId();
	}

	/** Clicks the view and returns the intent that it started. */
	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity gives null when the click started nothing, which the
		// empty-address case relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startPingsTheSelectedPcsRouter() throws Exception {
		// The local router answers, so the lamp is on. A host under .invalid never resolves, so
		// the lamp is off.
		assertEquals(R.drawable.lamp_on, lamp(Robolectric.setupActivity(MainActivity.class)));
		Fixtures.router(1, "no-such-host.invalid", "ssh", 22);
		assertEquals(R.drawable.lamp_off, lamp(Robolectric.setupActivity(MainActivity.class)));
	}

	@Test
	public void pingButtonPingsAgainOrNeedsAnAddress() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		MainActivity.PingTask first = main.pingRouterTask;
		lamp(main);
		main.findViewById(R.id.Button01).performClick();
		// Each press of ping replaces the task with a new one.
		assertNotSame(first, main.pingRouterTask);
		assertEquals(R.drawable.lamp_on, lamp(main));

		// With an empty address, ping shows host_fail and starts no task, so the field still holds
		// the first task.
		Fixtures.router(1, "", "ssh", 22);
		main = Robolectric.setupActivity(MainActivity.class);
		first = main.pingRouterTask;
		main.findViewById(R.id.Button01).performClick();
		assertTrue(toastShows(string(R.string.host_fail)));
		assertSame(first, main.pingRouterTask);
	}

	@Test
	public void routerWebPageOpensWithItsPort() throws Exception {
		// Each pair is a saved web port and the expected address: 8080 is appended, while port 80
		// and an empty port leave the address without a port.
		String[][] cases = {{"8080", "http://127.0.0.1:8080"}, {"80", "http://127.0.0.1"}, {"", "http://127.0.0.1"}};
		for (String[] c : cases) {
			prefs().edit().putString("router_1_port", c[0]).commit();
			Intent web = click(Robolectric.setupActivity(MainActivity.class), R.id.button2);
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals(c[1], web.getDataString());
		}
		Fixtures.router(1, "", "ssh", 22);
		// With an empty address no intent is started and host_fail is shown instead.
		assertEquals(null, click(Robolectric.setupActivity(MainActivity.class), R.id.button2));
		assertTrue(toastShows(string(R.string.host_fail)));
	}

	@Test
	public void shareAndRate() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent chooser = click(main, R.id.buttonShare);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(string(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(string(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
		Intent rate = click(main, R.id.rateBut);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=ru.jaldanix.pcwakeuppro", rate.getDataString());
	}

	@Test
	public void settingsAndHelpOpenTheirScreens() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(OptionsActivity.class.getName(), click(main, R.id.buttonOpt).getComponent().getClassName());
		// The options-menu item with id 1 is expected to open the same settings screen as the
		// button.
		shadowOf(main).getOptionsMenu().performIdentifierAction(1, 0);
		assertEquals(OptionsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Intent help = click(main, R.id.buttonHelp);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The help layout's root holds a scroll container whose first child shows help_text.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(string(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void rotationKeepsTheSshConnection() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SSH ssh = controller.get().ssh;
		controller.get().findViewById(R.id.button3).performClick();
		assertTrue(toastShows(string(R.string.connect_ok) + " SSH"));
		// recreate mimics a configuration change such as rotation. The test expects the same SSH
		// object afterwards and power still enabled.
		controller.recreate();
		assertSame(ssh, controller.get().ssh);
		assertTrue(controller.get().powerOnPCBut.isEnabled());
		controller.get().findViewById(R.id.button3).performClick();
		assertTrue(toastShows(string(R.string.already) + " SSH"));
		controller.pause().resume(); // a plain resume builds a new object and ends the old session
		// The router reports that the SSH session ended, so the next press connects again and
		// shows connect_ok rather than already.
		assertEquals(Arrays.asList("ssh"), router.await(router.ended, 1));
		controller.get().findViewById(R.id.button3).performClick();
		assertTrue(toastShows(string(R.string.connect_ok) + " SSH"));
	}
}
