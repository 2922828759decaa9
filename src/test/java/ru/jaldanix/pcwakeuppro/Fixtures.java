/*
 * Static helpers shared by the Robolectric tests. They write router and PC entries into the
 * default SharedPreferences under indexed keys, read string resources, and poll the main looper
 * until a condition or a toast text appears.
 */
package ru.jaldanix.pcwakeuppro;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saves routers and PCs under the keys the settings screens write, and waits for the app. */
class Fixtures {
	static final String MAC = "AA:BB:CC:DD:EE:FF";

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Marks slot i as present with the value 1, and sets both the count and the last index to i.
	 * Slots must therefore be written in ascending order. The login and password match
	 * RouterTestBase's router.
	 */
	static void router(int i, String addr, String ctype, int port) {
		prefs().edit().putInt("router_" + i, 1).putString("router_" + i + "_nick", "Router" + i)
				.putString("router_" + i + "_addr", addr).putString("router_" + i + "_login", "admin")
				.putString("router_" + i + "_pass", "secret").putInt("router_" + i + "_port_ctype", port)
				.putString("router_" + i + "_ctype", ctype).putInt("routers_count", i)
				.putInt("routers_lastindex", i).commit();
	}

	/**
	 * Also makes PC i the selected PC, so the PC written last is the selected one.
	 */
	static void pc(int i, String mac, int router) {
		prefs().edit().putInt("pc_" + i, 1).putString("pc_" + i + "_nick", "PC" + i)
				.putString("pc_" + i + "_mac", mac).putInt("pc_" + i + "_router", router)
				.putInt("selected_pc", i).putInt("pcs_count", i).putInt("pcs_lastindex", i).commit();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep each give the ten-second limit.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	static boolean toastShows(String text) throws InterruptedException {
		// Only the latest toast is compared, so an expected toast that a later one has already
		// replaced does not count.
		return idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
