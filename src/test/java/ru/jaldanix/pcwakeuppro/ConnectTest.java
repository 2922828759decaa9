/*
 * Robolectric tests that drive MainActivity's connect button (button3) and power button
 * (powerOnPC) against the local router that RouterTestBase starts on 127.0.0.1. They judge results
 * by the latest toast and by the router's lists of received lines and ended sessions. The
 * preferences from RouterTestBase make router 1 an SSH router with login admin and password
 * secret, used by selected PC 1. Each test edits those keys before it connects. Because connecting
 * is asynchronous, every click is followed by toastShows, which polls the main looper until the
 * expected toast appears.
 */
package ru.jaldanix.pcwakeuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.jaldanix.pcwakeuppro.Fixtures.MAC;
import static ru.jaldanix.pcwakeuppro.Fixtures.prefs;
import static ru.jaldanix.pcwakeuppro.Fixtures.string;
import static ru.jaldanix.pcwakeuppro.Fixtures.toastShows;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Connect and wake through MainActivity, against the stand-in router on 127.0.0.1. */
public class ConnectTest extends RouterTestBase {
	/**
	 * The four commands sent when no personal command is saved, each ending in the PC's MAC. List
	 * equality compares by position, so their order is asserted too.
	 */
	static final List<String> DEFAULT_COMMANDS = Arrays.asList("ether-wake -i br0 " + MAC,
			"/usr/sbin/wol -i 192.168.1.255 -p 7 " + MAC, "/usr/sbin/wol -i 192.168.1.255 -p 9 " + MAC,
			"/usr/bin/etherwake -D -i \"br-lan\" " + MAC);

	/**
	 * Builds a fresh MainActivity through its whole start-up and presses connect. It returns
	 * before the connection finishes, so callers then wait on toastShows.
	 */
	static MainActivity connect() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.button3).performClick();
		return main;
	}

	@Test
	public void sshConnectThenPowerSendsTheFourDefaultCommands() throws Exception {
		MainActivity main = connect();
		assertTrue(toastShows(string(R.string.connect_ok) + " SSH"));
		assertTrue(main.powerOnPCBut.isEnabled());
		main.findViewById(R.id.powerOnPC).performClick();
		assertTrue(toastShows(string(R.string.magic_packet_send)));
		assertEquals(DEFAULT_COMMANDS, router.received); // in order, all before the message
		main.findViewById(R.id.button3).performClick();
		assertTrue(toastShows(string(R.string.already) + " SSH"));
	}

	@Test
	public void ownCommandIsSentAloneWithTheMac() throws Exception {
		// The +MAC+ placeholder is replaced by the PC's MAC. The test expects this one command and
		// none of the defaults.
		prefs().edit().putString("router_1_personal_command", "wake +MAC+").commit();
		MainActivity main = connect();
		assertTrue(toastShows(string(R.string.connect_ok) + " SSH"));
		main.findViewById(R.id.powerOnPC).performClick();
		assertTrue(toastShows(string(R.string.magic_packet_send)));
		assertEquals(Arrays.asList("wake " + MAC), router.received);
	}

	@Test
	public void telnetSendsLoginThenPasswordThenTheCommandsInOrder() throws Exception {
		prefs().edit().putString("router_1_ctype", "telnet").putInt("router_1_port_ctype", router.telnetPort).commit();
		MainActivity main = connect();
		assertTrue(toastShows(string(R.string.connect_ok) + " Telnet"));
		// Over telnet the router records the login and the password as its first two received
		// lines, which is why the wake commands are compared from index 2.
		assertEquals(Arrays.asList("admin", "secret"), router.await(router.received, 2));
		main.findViewById(R.id.powerOnPC).performClick();
		assertTrue(toastShows(string(R.string.magic_packet_send)));
		assertEquals(DEFAULT_COMMANDS, router.received.subList(2, router.received.size()));
		main.findViewById(R.id.button3).performClick();
		assertTrue(toastShows(string(R.string.already) + " Telnet"));
		ConnectController.stopConnect();
		// After the session ends, a new connect logs in again. The login is then the seventh line:
		// index 6, after 2 login lines and 4 commands.
		assertEquals(Arrays.asList("telnet"), router.await(router.ended, 1));
		connect();
		assertTrue(toastShows(string(R.string.connect_ok) + " Telnet"));
		assertEquals("admin", router.await(router.received, 7).get(6));
	}

	@Test
	public void telnetToAClosedPortFailsAndPowerStaysOff() throws Exception {
		int closed;
		// Binding port 0 lets the OS pick a free port. Closing the socket straight away leaves
		// that port with no listener, so the telnet connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		prefs().edit().putString("router_1_ctype", "telnet").putInt("router_1_port_ctype", closed).commit();
		MainActivity main = connect();
		// The expected error toast joins a fixed prefix with the connection exception's message.
		assertTrue(toastShows("Ошибка подключения. failed to connect to server"));
		assertFalse(main.powerOnPCBut.isEnabled());
	}

	@Test
	public void stopConnectClosesTheSshSession() throws Exception {
		MainActivity main = connect();
		assertTrue(toastShows(string(R.string.connect_ok) + " SSH"));
		assertTrue(ConnectController.stopConnect());
		assertEquals(Arrays.asList("ssh"), router.await(router.ended, 1));
		assertFalse(main.ssh.session.isConnected());
	}

	@Test
	public void wrongPasswordGivesAuthFailAndPowerStaysOff() throws Exception {
		prefs().edit().putString("router_1_pass", "wrong").commit();
		MainActivity main = connect();
		assertTrue(toastShows(string(R.string.auth_fail)));
		assertFalse(main.powerOnPCBut.isEnabled());
	}

	@Test
	public void connectChecksPcRouterAddressLoginInThatOrder() throws Exception {
		// Clearing the login, the address, router 1's presence flag and the selected PC makes each
		// check fail in turn. Each step restores one of them, which shows the order: PC, router,
		// address, login.
		prefs().edit().putString("router_1_login", "").putString("router_1_addr", "").remove("router_1")
				.remove("selected_pc").commit();
		connect();
		assertTrue(toastShows(string(R.string.selected_pc_fail)));
		Fixtures.pc(1, MAC, 1);
		connect();
		assertTrue(toastShows(string(R.string.selected_router_fail)));
		prefs().edit().putInt("router_1", 1).commit();
		connect();
		assertTrue(toastShows(string(R.string.host_fail)));
		prefs().edit().putString("router_1_addr", "127.0.0.1").commit();
		connect();
		assertTrue(toastShows(string(R.string.login_fail)));
	}

	@Test
	public void emptyMacGivesMacFailAndSendsNothing() throws Exception {
		// With an empty MAC the connection still succeeds, but power shows mac_fail and the router
		// receives nothing.
		Fixtures.pc(1, "", 1);
		MainActivity main = connect();
		assertTrue(toastShows(string(R.string.connect_ok) + " SSH"));
		main.findViewById(R.id.powerOnPC).performClick();
		assertTrue(toastShows(string(R.string.mac_fail)));
		assertTrue(router.received.isEmpty());
	}
}
