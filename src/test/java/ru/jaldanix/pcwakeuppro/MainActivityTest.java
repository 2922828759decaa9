package ru.jaldanix.pcwakeuppro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static int lamp(MainActivity activity) throws Exception {
		activity.pingRouterTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		View lamp = activity.findViewById(R.id.onOff);
		return shadowOf(lamp.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startPingsTheSelectedPcsRouter() throws Exception {
		Fixtures.router(1, "127.0.0.1", "ssh", 22);
		Fixtures.pc(1, "AA:BB:CC:DD:EE:FF", 1);
		assertEquals(R.drawable.lamp_on, lamp(Robolectric.setupActivity(MainActivity.class)));
		Fixtures.router(1, "no-such-host.invalid", "ssh", 22);
		assertEquals(R.drawable.lamp_off, lamp(Robolectric.setupActivity(MainActivity.class)));
	}
}
