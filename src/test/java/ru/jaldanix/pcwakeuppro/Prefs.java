package ru.jaldanix.pcwakeuppro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

/** Saves routers and PCs under the keys that OptionsActivity and AddChangeActivity write. */
class Prefs {
	static SharedPreferences get() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void router(int i, String addr, String ctype, int port) {
		get().edit().putInt("router_" + i, 1).putString("router_" + i + "_nick", "Router" + i)
				.putString("router_" + i + "_addr", addr).putString("router_" + i + "_login", "admin")
				.putString("router_" + i + "_pass", "secret").putInt("router_" + i + "_port_ctype", port)
				.putString("router_" + i + "_ctype", ctype).commit();
	}

	static void pc(int i, String mac, int router) {
		get().edit().putInt("pc_" + i, 1).putString("pc_" + i + "_nick", "PC" + i)
				.putString("pc_" + i + "_mac", mac).putInt("pc_" + i + "_router", router)
				.putInt("selected_pc", i).commit();
	}
}
