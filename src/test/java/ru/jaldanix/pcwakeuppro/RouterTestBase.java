package ru.jaldanix.pcwakeuppro;

import static ru.jaldanix.pcwakeuppro.Fixtures.MAC;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRouter;

/** Starts the stand-in router as router 1 of the selected PC 1, and closes all it opened after. */
@RunWith(RobolectricTestRunner.class)
public abstract class RouterTestBase {
	StandInRouter router;

	@Before
	public void startRouter() throws Exception {
		ConnectController.messages_handler = null; // an earlier test's MainActivity may have set it
		router = new StandInRouter("admin", "secret");
		Fixtures.router(1, "127.0.0.1", "ssh", router.sshPort);
		Fixtures.pc(1, MAC, 1);
	}

	@After
	public void stopRouter() throws Exception {
		ConnectController.stopConnect();
		router.close();
	}
}
