/*
 * Robolectric tests of the settings screen and the add/change editor. They type into fields, press
 * save, delete or select, and then check the SharedPreferences keys and the rebuilt lists. block()
 * pauses and resumes the screen so its router and PC lists are drawn from the current preferences.
 * answer() presses a button on the latest confirm dialog. Entries are stored per index as
 * router_N… and pc_N… keys, with counts, last indexes and the selected entry kept beside them.
 */
package ru.jaldanix.pcwakeuppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jaldanix.pcwakeuppro.Fixtures.MAC;
import static ru.jaldanix.pcwakeuppro.Fixtures.prefs;
import static ru.jaldanix.pcwakeuppro.Fixtures.string;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen and its editor, driven by clicks and typed text. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets its own freshly set-up
	 * settings screen.
	 */
	ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class).setup();

	/** Clicks the view and returns the editor that its intent starts. */
	AddChangeActivity open(View button) {
		// Building the editor from the intent that the click started gives it the same extras,
		// such as which entry to edit.
		button.performClick();
		return Robolectric.buildActivity(AddChangeActivity.class,
				shadowOf(options.get()).getNextStartedActivity()).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Pausing and resuming lets the screen redraw its lists from preferences written after set-up,
	 * which the tests rely on.
	 */
	ViewGroup block(int id) {
		options.pause().resume();
		return (ViewGroup) options.get().findViewById(id);
	}

	/**
	 * Child i of a block is one entry's row; id finds a view inside that row.
	 */
	static View row(ViewGroup block, int i, int id) {
		return block.getChildAt(i).findViewById(id);
	}

	/**
	 * Returns the check-mark drawable's resource id: galka_but_sel marks the selected entry and
	 * galka_but the others.
	 */
	static int galka(ViewGroup block, int i) {
		return shadowOf(((ImageButton) row(block, i, R.id.galka)).getDrawable())
				.getCreatedFromResId();
	}

	/** Answers the latest dialog with the given button. */
	static void answer(int button) {
		// Running the main looper afterwards makes the work posted by the dialog's handler finish
		// before the assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addRouter() {
		// With no routers saved, the new router takes index 1 and becomes the selected router. The
		// web port is stored as a string, the connection port as an int, and the telnet radio
		// button as "telnet".
		AddChangeActivity editor = open(options.get().findViewById(R.id.optbut_add_router));
		type(editor, R.id.router_nick, "Home");
		type(editor, R.id.router_addr, "192.0.2.1");
		type(editor, R.id.router_login, "admin");
		type(editor, R.id.router_pass, "secret");
		type(editor, R.id.router_port, "8080");
		type(editor, R.id.router_port_ctype, "2323");
		type(editor, R.id.router_personal_command, "wake +MAC+");
		editor.findViewById(R.id.router_ctype_telnet).performClick();
		editor.findViewById(R.id.optbut_router_save).performClick();
		// Saving is expected to close the editor.
		assertTrue(editor.isFinishing());
		assertEquals(1, prefs().getInt("router_1", 0));
		assertEquals("Home", prefs().getString("router_1_nick", ""));
		assertEquals("192.0.2.1", prefs().getString("router_1_addr", ""));
		assertEquals("admin", prefs().getString("router_1_login", ""));
		assertEquals("secret", prefs().getString("router_1_pass", ""));
		assertEquals("8080", prefs().getString("router_1_port", ""));
		assertEquals(2323, prefs().getInt("router_1_port_ctype", 0));
		assertEquals("wake +MAC+", prefs().getString("router_1_personal_command", ""));
		assertEquals("telnet", prefs().getString("router_1_ctype", ""));
		assertEquals(1, prefs().getInt("routers_count", 0));
		assertEquals(1, prefs().getInt("routers_lastindex", 0));
		assertEquals(1, prefs().getInt("selected_router", 0));
		assertEquals("Home", ((Button) row(block(R.id.routers_block), 0, R.id.nick)).getText());
	}

	@Test
	public void addPcWithItsRouter() {
		// Port -1 is the saved value for no connection port.
		Fixtures.router(1, "192.0.2.1", "ssh", -1);
		Fixtures.router(2, "192.0.2.2", "ssh", -1);
		AddChangeActivity editor = open(options.get().findViewById(R.id.optbut_add_pc));
		type(editor, R.id.pc_nick, "Desk");
		type(editor, R.id.pc_mac, MAC);
		// The PC's router choices are radio buttons tagged with the router index as a string, so
		// tag "2" picks router 2.
		editor.findViewById(R.id.pc_router).findViewWithTag("2").performClick();
		editor.findViewById(R.id.optbut_pc_save).performClick();
		assertEquals("Desk", prefs().getString("pc_1_nick", ""));
		assertEquals(MAC, prefs().getString("pc_1_mac", ""));
		assertEquals(2, prefs().getInt("pc_1_router", 0));
		assertEquals(1, prefs().getInt("selected_pc", 0));
		assertEquals(1, prefs().getInt("pcs_count", 0));
	}

	@Test
	public void editShowsTheSavedValuesAndOverwritesThem() {
		Fixtures.router(1, "192.0.2.1", "telnet", 2323);
		Fixtures.pc(1, MAC, 1);
		AddChangeActivity editor = open(row(block(R.id.routers_block), 0, R.id.edit));
		// The editor title is the change string followed by the entry's nick in quotes, and the
		// fields show the saved values.
		assertEquals(string(R.string.router_change) + " \"Router1\"", text(editor, R.id.opt_text0));
		assertEquals("192.0.2.1", text(editor, R.id.router_addr));
		assertEquals("2323", text(editor, R.id.router_port_ctype));
		assertTrue(((RadioButton) editor.findViewById(R.id.router_ctype_telnet)).isChecked());
		type(editor, R.id.router_nick, "Renamed");
		editor.findViewById(R.id.optbut_router_save).performClick();
		assertEquals("Renamed", prefs().getString("router_1_nick", ""));
		// Saving an existing entry overwrites its keys and leaves the count and last index at 1.
		assertEquals(1, prefs().getInt("routers_count", 0));
		assertEquals(1, prefs().getInt("routers_lastindex", 0));

		editor = open(row(block(R.id.pcs_block), 0, R.id.edit));
		assertEquals(string(R.string.pc_change) + " \"PC1\"", text(editor, R.id.opt_text0));
		assertEquals(MAC, text(editor, R.id.pc_mac));
		assertTrue(((RadioButton) editor.findViewById(R.id.pc_router).findViewWithTag("1"))
				.isChecked());
	}

	@Test
	public void connectionPortOutOfRangeOrEmptyIsSavedAsMinusOne() {
		// Port 70000 lies above 65535 and an empty port holds no number; both are saved as -1 and
		// shown empty when the editor reopens. Each round rewrites router 1 with port 22 first.
		for (String port : new String[] {"70000", ""}) {
			Fixtures.router(1, "192.0.2.1", "ssh", 22);
			AddChangeActivity editor = open(row(block(R.id.routers_block), 0, R.id.edit));
			type(editor, R.id.router_port_ctype, port);
			editor.findViewById(R.id.optbut_router_save).performClick();
			assertEquals(-1, prefs().getInt("router_1_port_ctype", 0));
			assertEquals("", text(open(row(block(R.id.routers_block), 0, R.id.edit)), R.id.router_port_ctype));
		}
	}

	@Test
	public void selectingAPcMovesTheCheckMark() {
		// Fixtures.pc selects the PC written last, so PC 2 in row 1 starts out selected.
		Fixtures.pc(1, MAC, 0);
		Fixtures.pc(2, MAC, 0);
		ViewGroup pcs = block(R.id.pcs_block);
		assertEquals(R.drawable.galka_but, galka(pcs, 0));
		assertEquals(R.drawable.galka_but_sel, galka(pcs, 1));
		// Tapping a row's nick or its check mark selects that PC and moves the mark.
		row(pcs, 0, R.id.nick).performClick();
		assertEquals(R.drawable.galka_but_sel, galka(pcs, 0));
		assertEquals(R.drawable.galka_but, galka(pcs, 1));
		assertEquals(1, prefs().getInt("selected_pc", 0));
		row(pcs, 1, R.id.galka).performClick();
		assertEquals(R.drawable.galka_but, galka(pcs, 0));
		assertEquals(2, prefs().getInt("selected_pc", 0));
		row(pcs, 0, R.id.nick).performClick();
		row(pcs, 0, R.id.del).performClick(); // the PC just selected on this screen
		answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting the selected PC removes the selected_pc key instead of leaving it pointing at a
		// removed slot.
		assertFalse(prefs().contains("selected_pc"));
	}

	@Test
	public void deleteAsksThenRemovesEveryKeyOrCancels() {
		Fixtures.router(1, "192.0.2.1", "ssh", 22);
		prefs().edit().putString("router_1_port", "80").putString("router_1_personal_command", "x").commit();
		Fixtures.pc(1, MAC, 1);
		ViewGroup pcs = block(R.id.pcs_block);
		row(pcs, 0, R.id.del).performClick();
		// The negative button cancels: the row and the count stay.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, pcs.getChildCount());
		assertEquals(1, prefs().getInt("pcs_count", 0));
		row(pcs, 0, R.id.del).performClick();
		assertEquals(string(R.string.ayousure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, pcs.getChildCount());
		assertEquals(0, prefs().getInt("pcs_count", -1));
		assertFalse(prefs().contains("selected_pc"));
		ViewGroup routers = block(R.id.routers_block);
		row(routers, 0, R.id.del).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, routers.getChildCount());
		assertEquals(0, prefs().getInt("routers_count", -1));
		// Every key of the deleted slots must be gone, including the web port and personal command
		// added above.
		for (String key : prefs().getAll().keySet())
			assertFalse(key, key.startsWith("pc_1") || key.startsWith("router_1"));
	}

	@Test
	public void deletedSlotsAreSkipped() {
		for (int i = 1; i <= 3; i++)
			Fixtures.router(i, "192.0.2.1", "ssh", 22);
		// Removing router_2 drops only slot 2's presence flag; its other keys stay. The count
		// becomes 2 while the last index stays 3, and the expected rows are Router1 and Router3,
		// so the empty slot is skipped rather than the list stopping at the count.
		prefs().edit().remove("router_2").putInt("routers_count", 2).commit();
		ViewGroup routers = block(R.id.routers_block);
		assertEquals(2, routers.getChildCount());
		assertEquals("Router1", ((Button) row(routers, 0, R.id.nick)).getText());
		assertEquals("Router3", ((Button) row(routers, 1, R.id.nick)).getText());
	}
}
