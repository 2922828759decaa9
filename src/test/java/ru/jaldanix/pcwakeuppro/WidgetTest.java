/*
 * Robolectric tests of the home-screen widget, placed through the shadow AppWidgetManager against
 * RouterTestBase's local router. Each test places a widget, waits until its status line stops
 * ending in "..." (the ping has finished), and then checks the status text, its color and the
 * power button's drawable. Others tap the ping or power button and check what the router received
 * or what the log shows. The last test checks that Utils.updateWidgets sends one init broadcast
 * per placed widget.
 */
package ru.jaldanix.pcwakeuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jaldanix.pcwakeuppro.Fixtures.MAC;
import static ru.jaldanix.pcwakeuppro.Fixtures.idleUntil;
import static ru.jaldanix.pcwakeuppro.Fixtures.prefs;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** The home-screen widget as Android hosts it, against the stand-in router on 127.0.0.1. */
public class WidgetTest extends RouterTestBase {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the widget manager; it creates widgets and gives their current views.
	 */
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	String text(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	/**
	 * Creates a widget and polls until the status text no longer ends in "...", which shows that
	 * the first ping has finished.
	 */
	int place() throws InterruptedException {
		int widget = widgets.createWidget(Widget.class, R.layout.widget);
		assertTrue(idleUntil(() -> !text(widget, R.id.widget_status).endsWith("...")));
		return widget;
	}

	void assertShows(int widget, String status, int color, int power) {
		View view = widgets.getViewFor(widget);
		assertEquals(status, text(widget, R.id.widget_status));
		assertEquals(app.getResources().getColor(color), ((TextView) view.findViewById(R.id.widget_status))
				.getCurrentTextColor());
		assertEquals(power, shadowOf(((ImageButton) view.findViewById(R.id.power_but)).getDrawable())
				.getCreatedFromResId());
	}

	@Test
	public void showsThePcAndItsRoutersStateWithLongNamesCut() throws Exception {
		prefs().edit().putString("router_1_nick", "HomeRouterAB").putString("pc_1_nick", "OfficeDesktop1").commit();
		int widget = widgets.createWidget(Widget.class, R.layout.widget);
		// Names are cut and given "..": the 14-character "OfficeDesktop1" keeps 10 characters,
		// "OfficeDesk..", and the 12-character "HomeRouterAB" keeps 7, "HomeRou..". Before the
		// ping finishes, the status ends in "...".
		assertEquals("OfficeDesk..", text(widget, R.id.pc_name));
		assertEquals("HomeRou.. ...", text(widget, R.id.widget_status));
		assertTrue(idleUntil(() -> text(widget, R.id.widget_status).equals("HomeRou.. ON")));
		// A reachable router shows ON in lemon with the oval power button. An unreachable one
		// shows OFF in red with the disabled button.
		assertShows(widget, "HomeRou.. ON", R.color.lemon, R.drawable.button_oval);
		prefs().edit().putString("router_1_addr", "no-such-host.invalid").commit();
		assertShows(place(), "HomeRou.. OFF", R.color.red, R.drawable.but200_disable);
	}

	@Test
	public void pingButtonPingsAgain() throws Exception {
		int widget = place();
		assertEquals("Router1 ON", text(widget, R.id.widget_status));
		prefs().edit().putString("router_1_addr", "no-such-host.invalid").commit();
		widgets.getViewFor(widget).findViewById(R.id.ping_but).performClick();
		assertTrue(idleUntil(() -> text(widget, R.id.widget_status).equals("Router1 OFF")));
	}

	/** Places the widget while the router has the given address, then taps power with it up. */
	void powerWakes(String addressWhenPlaced, List<String> expected) throws Exception {
		prefs().edit().putString("router_1_addr", addressWhenPlaced).commit();
		int widget = place();
		prefs().edit().putString("router_1_addr", "127.0.0.1").commit();
		widgets.getViewFor(widget).findViewById(R.id.power_but).performClick();
		// Waits until enough lines have arrived, then compares all of them, so extra lines would
		// still fail the test.
		assertTrue(idleUntil(() -> router.received.size() >= expected.size()));
		assertEquals(expected, router.received);
	}

	@Test
	public void powerButtonConnectsOverSshThenWakes() throws Exception {
		prefs().edit().putString("router_1_personal_command", "wake +MAC+").commit();
		// Placed while the router is reachable, the widget connects over SSH and sends only the
		// personal command.
		powerWakes("127.0.0.1", Arrays.asList("wake " + MAC));
	}

	@Test
	public void powerButtonConnectsOverTelnetThenWakes() throws Exception {
		prefs().edit().putString("router_1_personal_command", "wake +MAC+").putString("router_1_ctype", "telnet")
				.putInt("router_1_port_ctype", router.telnetPort).commit();
		powerWakes("no-such-host.invalid", Arrays.asList("admin", "secret", "wake " + MAC)); // pings first
	}

	@Test
	public void powerWithTheRouterDownPingsOnceAndStops() throws Exception {
		prefs().edit().putString("router_1_addr", "no-such-host.invalid").commit();
		int widget = place();
		// Clearing the log leaves only entries made after the tap to be counted.
		ShadowLog.clear();
		widgets.getViewFor(widget).findViewById(R.id.power_but).performClick();
		// Twenty rounds of 50 ms give the widget about a second to ping more than once if it were
		// going to.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Exactly one "checking_ping = true" entry under tag "tag" means one ping and no retry
		// after the failure.
		assertEquals(1, ShadowLog.getLogsForTag("tag").stream()
				.filter(log -> log.msg.contains("checking_ping = true")).count());
		assertEquals("Router1 OFF", text(widget, R.id.widget_status));
	}

	@Test
	public void updateWidgetsRedrawsEachPlacedWidget() throws Exception {
		// With no widget placed, no broadcast is sent.
		Utils.updateWidgets(app);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		int first = place(), second = place();
		// PC 2 becomes the selected PC, so the redrawn widgets should show PC2.
		Fixtures.pc(2, MAC, 1);
		shadowOf(app).clearBroadcastIntents();
		Utils.updateWidgets(app);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// One ACTION_WIDGET_INIT broadcast per widget, in placement order, each carrying that
		// widget's id.
		assertEquals(2, sent.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(Utils.ACTION_WIDGET_INIT, sent.get(i).getAction());
			assertEquals(i == 0 ? first : second, sent.get(i).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		assertTrue(idleUntil(() -> text(first, R.id.pc_name).equals("PC2") && text(second, R.id.pc_name).equals("PC2")));
	}
}
