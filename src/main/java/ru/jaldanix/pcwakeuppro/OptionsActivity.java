/*
 * Settings screen that lists saved routers and PCs from default shared preferences, where each
 * device sits in a numbered slot such as router_N or pc_N with per-slot keys like _nick, and a
 * nonzero slot value marks the slot as used. onResume rebuilds both lists from those keys on every
 * return, so rows added or edited in AddChangeActivity appear without extra wiring. Tapping a PC
 * row's check button or name saves it as selected_pc. The delete dialog strips a slot's keys. Both
 * then call Utils.updateWidgets so home-screen widgets redraw from the new preferences.
 */
package ru.jaldanix.pcwakeuppro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class OptionsActivity extends Activity implements OnClickListener {
	Button addRouter;
	Button addPC;
	SharedPreferences sp;
	Integer selectedPc;
	Integer selectedRouter;
	/**
	 * This activity, used as the Context for intents, the dialog builder and widget refresh inside
	 * anonymous listeners, where this would mean the listener.
	 */
	Activity activity;
	Tracker track;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// Must be set before setContentView, which is called through this field.
		activity = this;
		super.onCreate(savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		activity.setContentView(R.layout.options);

		track = ((Trackers) getApplication()).getTracker(Trackers.TrackerName.GLOBAL_TRACKER);

		addRouter = (Button) findViewById(R.id.optbut_add_router);
		addRouter.setOnClickListener(this);
		addPC = (Button) findViewById(R.id.optbut_add_pc);
		addPC.setOnClickListener(this);
	}

	@Override
	public void onClick (View v) {
		switch(v.getId()) {
			case R.id.optbut_add_router:
			case R.id.optbut_add_pc:
				String deviceType = "router";
				if (v.getId() == R.id.optbut_add_pc)
					deviceType = "pc";
				Intent AddChangeIntent = new Intent(this, AddChangeActivity.class);
				// Add requests send type 0 with no index. The edit buttons built in onResume send
				// type 1 together with the slot index.
				AddChangeIntent.putExtra("type", 0);
				AddChangeIntent.putExtra("deviceType",deviceType);
				startActivity(AddChangeIntent);
		}
	}

	@Override
	protected void onResume () {
		super.onResume();
		// Slots run from 1 to routers_lastindex and can have gaps left by deletions. The loop
		// therefore walks every index and skips slots whose router_N value is 0 or missing, while
		// routers_count only decides whether the block is rebuilt. Example: lastindex 3 with slot
		// 2 deleted shows rows 1 and 3.
		Integer routers_count = sp.getInt("routers_count", 0);
		Integer routers_lastindex = sp.getInt("routers_lastindex", 0);
		if (routers_count > 0) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.routers_block);
			layout.removeAllViews();
			for (Integer i = 1; i<=routers_lastindex; i++) {
				Integer issetRouter = sp.getInt("router_"+i.toString(),0);
				if (! issetRouter.equals(0)) {
					final View line = getLayoutInflater().inflate(R.layout.line, layout, false);
					TextView index = (TextView) line.findViewById(R.id.lineIndex);
					// The slot number is kept as the row's index text. The edit, select and delete
					// handlers read it back through the lineIndex tag rather than capturing i.
					index.setText(i.toString());
					RelativeLayout galka_layout = (RelativeLayout) line.findViewById(R.id.galka_layout);
					galka_layout.setVisibility(View.GONE);
					Button routerNick = (Button) line.findViewById(R.id.nick);
					routerNick.setText(sp.getString("router_"+i.toString()+"_nick","NoNameRouter"));
					ImageButton delete = (ImageButton) line.findViewById(R.id.del);
					delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog(line, "router");
						}
					});
					ImageButton edit = (ImageButton) line.findViewById(R.id.edit);
					edit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView index = (TextView) line.findViewWithTag("lineIndex");
							Intent AddChangeIntent = new Intent(activity, AddChangeActivity.class);
							AddChangeIntent.putExtra("type", 1);
							AddChangeIntent.putExtra("index", Integer.parseInt(index.getText().toString()));
							AddChangeIntent.putExtra("deviceType", "router");
							startActivity(AddChangeIntent);
						}
					});

					layout.addView(line);
				}
			}
		}

		final Integer pcs_count = sp.getInt("pcs_count", 0);
		final Integer pcs_lastindex = sp.getInt("pcs_lastindex", 0);
		if (pcs_count > 0) {
			// Read on each resume and kept by selectLine. deleteDialog compares against it.
			selectedPc = sp.getInt("selected_pc", 0);
			final LinearLayout layout = (LinearLayout) findViewById(R.id.pcs_block);
			layout.removeAllViews();
			for (Integer i = 1; i<=pcs_lastindex; i++) {
				Integer issetPc = sp.getInt("pc_"+i.toString(), 0);
				if (! issetPc.equals(0)) {
					final View line = getLayoutInflater().inflate(R.layout.line, layout, false);
					TextView index = (TextView) line.findViewById(R.id.lineIndex);
					index.setText(i.toString());
					ImageButton galka = (ImageButton) line.findViewById(R.id.galka);
					galka.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectLine(line);
						}
					});
					Button pcNick = (Button) line.findViewById(R.id.nick);
					pcNick.setText(sp.getString("pc_"+i.toString()+"_nick","NoNamePc"));
					pcNick.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectLine(line);
						}
					});
					ImageButton delete = (ImageButton) line.findViewById(R.id.del);
					delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog(line, "pc");

						}
					});
					ImageButton edit = (ImageButton) line.findViewById(R.id.edit);
					edit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView index = (TextView) line.findViewWithTag("lineIndex");
							Intent AddChangeIntent = new Intent(activity, AddChangeActivity.class);
							AddChangeIntent.putExtra("type", 1);
							AddChangeIntent.putExtra("index", Integer.parseInt(index.getText().toString()));
							AddChangeIntent.putExtra("deviceType", "pc");
							startActivity(AddChangeIntent);
						}
					});
					// Integer.equals compares values, so the row whose slot matches selected_pc
					// starts with the selected image and the galka_selected tag that selectLine
					// looks for.
					if (selectedPc.equals(i)) {
						galka.setImageResource(R.drawable.galka_but_sel);
						galka.setTag("galka_selected");
					}

					layout.addView(line);
				}
			}
		}

		track.setScreenName("OptionsActivity");
		track.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Moves the selection mark by swapping tags: the selected button anywhere in this list goes
	 * back to galka, then this row's galka button becomes galka_selected. Selecting the row that
	 * is already selected first reverts it and then finds it again under galka, so nothing changes
	 * on screen; the choice is still saved and widgets refreshed.
	 */
	private void selectLine(View line) {
		TextView tvIndex = (TextView) line.findViewWithTag("lineIndex");
		String index = (String) tvIndex.getText();
		ImageButton galkaSel = (ImageButton) ((LinearLayout) line.getParent()).findViewWithTag("galka_selected");
		if (galkaSel != null) {
			galkaSel.setImageResource(R.drawable.galka_but);
			galkaSel.setTag("galka");
		}
		ImageButton galka = (ImageButton) line.findViewWithTag("galka");
		if ( galka != null ) {
			galka.setImageResource(R.drawable.galka_but_sel);
			galka.setTag("galka_selected");
		}
		SharedPreferences.Editor editor = sp.edit();
		selectedPc = Integer.parseInt(index);
		editor.putInt("selected_pc",selectedPc);
		editor.apply();
		Utils.updateWidgets(activity);
	}

	/**
	 * Asks for confirmation before deleting one row and its preference keys. Because
	 * setCancelable(false) is set, the dialog closes only through its buttons, and cancel leaves
	 * everything as it was.
	 */
	private void deleteDialog(final View line, final String type) {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setTitle(R.string.deleteAlert)
				.setMessage(R.string.ayousure)
				.setCancelable(false)
				.setPositiveButton(R.string.todelete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						TextView tv = (TextView) line.findViewWithTag("lineIndex");
						String index = (String) tv.getText();
						LinearLayout parent = (LinearLayout) line.getParent();
						parent.removeView(line);
						SharedPreferences.Editor editor = sp.edit();
						if (type.equals("pc")) {
							// Compared as strings because index is the row text. If the deleted PC
							// was selected, selected_pc is removed and reads fall back to 0, which
							// the widget shows as no PC selected.
							if (index.equals(selectedPc.toString())) editor.remove("selected_pc");
							editor.remove("pc_" + index);
							editor.remove("pc_" + index + "_nick");
							editor.remove("pc_" + index + "_mac");
							editor.remove("pc_" + index + "_router");
							// Only the count drops. pcs_lastindex stays, leaving a gap that
							// onResume skips because pc_N is now missing. A missing count defaults
							// to 1, so it becomes 0.
							editor.putInt("pcs_count", sp.getInt("pcs_count", 1) - 1);
						} else if (type.equals("router")) {
							editor.remove("router_" + index);
							editor.remove("router_" + index + "_nick");
							editor.remove("router_" + index + "_addr");
							editor.remove("router_" + index + "_login");
							editor.remove("router_" + index + "_pass");
							editor.remove("router_" + index + "_port");
							editor.remove("router_" + index + "_port_ctype");
							editor.remove("router_" + index + "_personal_command");
							editor.remove("router_" + index + "_ctype");
							// Same bookkeeping for routers: every router_N key listed goes, and
							// routers_count drops by one, while routers_lastindex is unchanged.
							editor.putInt("routers_count", sp.getInt("routers_count", 1) - 1);
						}
						editor.apply();
						Utils.updateWidgets(activity);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// 3. Get the AlertDialog from create()
		AlertDialog alert = builder.create();
		alert.show();
	}
}
