/*
 * Creates or edits one router or PC entry in the default shared preferences, stored under keys
 * built as "<type>_<index>_<field>". onCreate reads the intent extras "type", "index" and
 * "deviceType", picks the matching layout, and fills the fields from the stored keys. For a PC it
 * also lists every stored router as a radio button. onClick writes the fields back under the same
 * keys, and for type 0 it also allocates a new index. It then refreshes the widgets and closes.
 */
package ru.jaldanix.pcwakeuppro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class AddChangeActivity extends Activity implements View.OnClickListener {
	Activity activity;

	SharedPreferences sp;

	EditText nick, mac, port, port_ctype, login, pass, addr, personal_command;

	RadioGroup cType, pcRouter;

	/**
	 * deviceCount and lastDeviceIndex hold the "<type>s_count" and "<type>s_lastindex" values;
	 * because lastindex defaults to 0, the first new entry gets index 1.
	 */
	Integer activityType, deviceIndex, deviceCount, lastDeviceIndex;

	String deviceType, deviceName;

	Button saveBut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		super.onCreate(savedInstanceState);

		activityType = getIntent().getIntExtra("type", 0);
		deviceIndex = getIntent().getIntExtra("index", 0);
		deviceType = getIntent().getStringExtra("deviceType");

		// Any deviceType other than "router" is turned into "pc", so every key prefix below is
		// either "router" or "pc".
		if (deviceType.equals("router"))
			setContentView(R.layout.router);
		else {
			deviceType = "pc";
			setContentView(R.layout.pc);
		}

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		deviceCount = sp.getInt(deviceType + "s_count", 0);

		lastDeviceIndex = sp.getInt(deviceType + "s_lastindex", 0);

		// Only type 1 (change) shows a header with the stored nick; for example, "pc_3_nick" for
		// PC 3.
		if (activityType.equals(1)) {
			deviceName = sp.getString(deviceType + "_" + deviceIndex + "_nick",
					"");
			TextView header = (TextView) findViewById(R.id.opt_text0);
			header.setText((deviceType.equals("router") ? getResources()
					.getString(R.string.router_change) : getResources()
					.getString(R.string.pc_change)) + " \"" + deviceName + "\"");
		}

		if (deviceType.equals("router")) {
			saveBut = (Button) findViewById(R.id.optbut_router_save);
			nick = (EditText) findViewById(R.id.router_nick);
			addr = (EditText) findViewById(R.id.router_addr);
			login = (EditText) findViewById(R.id.router_login);
			pass = (EditText) findViewById(R.id.router_pass);
			port = (EditText) findViewById(R.id.router_port);
			port_ctype = (EditText) findViewById(R.id.router_port_ctype);
			personal_command = (EditText) findViewById(R.id.router_personal_command);

			cType = (RadioGroup) findViewById(R.id.router_ctype);

		} else {

			saveBut = (Button) findViewById(R.id.optbut_pc_save);

			nick = (EditText) findViewById(R.id.pc_nick);
			mac = (EditText) findViewById(R.id.pc_mac);

			pcRouter = (RadioGroup) findViewById(R.id.pc_router);
		}
		saveBut.setOnClickListener(this);

		if (deviceType.equals("router")) {
			nick.setText(sp.getString("router_" + deviceIndex.toString()
					+ "_nick", ""));
			addr.setText(sp.getString("router_" + deviceIndex.toString()
					+ "_addr", ""));
			login.setText(sp.getString("router_" + deviceIndex.toString()
					+ "_login", ""));
			pass.setText(sp.getString("router_" + deviceIndex.toString()
					+ "_pass", ""));
			port.setText(sp.getString("router_" + deviceIndex.toString()
					+ "_port", ""));

			// The -1 default, like any value outside 1..65535, leaves the field empty.
			int cPort = sp.getInt(
					"router_" + deviceIndex.toString() + "_port_ctype", -1);
			if (cPort > 0 && cPort <= 65535) {
				port_ctype.setText("" + cPort);
			}

			personal_command.setText(sp.getString("router_"
					+ deviceIndex.toString() + "_personal_command", ""));

			String connectionType = sp.getString("router_"
					+ deviceIndex.toString() + "_ctype", "ssh");

			// The stored connection type, "ssh" by default, is matched to the radio button
			// carrying the same string as its tag.
			RadioButton cTypeSelect = (RadioButton) cType
					.findViewWithTag(connectionType);

			cType.check(cTypeSelect.getId());

		} else {
			nick.setText(sp.getString(
					"pc_" + deviceIndex.toString() + "_nick", ""));
			mac.setText(sp.getString("pc_" + deviceIndex.toString() + "_mac", ""));

			Integer routersCount = sp.getInt("routers_count", 0), lastRouterIndex = sp
					.getInt("routers_lastindex", 0);

			// The group is rebuilt only when routers exist; otherwise the layout's own buttons
			// stay. Indexes 1..lastindex whose "router_<n>" flag is 0 are skipped. Each tag is the
			// index as a string, which onClick parses back into an int.
			if (routersCount > 0) {
				pcRouter.removeAllViews();

				for (Integer routerIndex = 1; routerIndex <= lastRouterIndex; routerIndex++) {
					Integer issetRouter = sp.getInt("router_"
							+ routerIndex.toString(), 0);
					if (!issetRouter.equals(0)) {
						final RadioButton newRadioButton = new RadioButton(this);
						newRadioButton.setText(sp.getString("router_"
								+ routerIndex.toString() + "_nick",
								"NoNamePc"));
						newRadioButton.setTag(routerIndex.toString());
						newRadioButton.setPadding(10, 0, 10, 0);
						pcRouter.addView(newRadioButton);
					}
				}
			}

			// The default 0 matches none of the generated buttons, because their tags start at 1,
			// so nothing gets checked.
			Integer selectedPcRouter = sp.getInt(
					"pc_" + deviceIndex.toString() + "_router", 0);

			RadioButton routerSelect = (RadioButton) pcRouter
					.findViewWithTag(selectedPcRouter.toString());
			if (routerSelect != null)
				pcRouter.check(routerSelect.getId());
		}
	}

	@Override
	public void onClick(View src) {
		switch (src.getId()) {
		case R.id.optbut_pc_save:
		case R.id.optbut_router_save:
			// For a new entry with lastindex 4 and count 3, the entry gets index 5 and the count
			// becomes 4.
			if (activityType == 0) {
				deviceCount = deviceCount + 1;
				lastDeviceIndex = lastDeviceIndex + 1;
				deviceIndex = lastDeviceIndex;
			}

			SharedPreferences.Editor editor = sp.edit();

			if (deviceType.equals("router")) {

				// The flag 1 marks this index as present, which the PC screen's router list
				// checks.
				editor.putInt("router_" + deviceIndex.toString(), 1);
				editor.putString("router_" + deviceIndex.toString() + "_nick",
						nick.getText().toString());
				editor.putString("router_" + deviceIndex.toString() + "_addr",
						addr.getText().toString());
				editor.putString("router_" + deviceIndex.toString() + "_login",
						login.getText().toString());
				editor.putString("router_" + deviceIndex.toString() + "_pass",
						pass.getText().toString());

				editor.putString("router_" + deviceIndex.toString() + "_port",
						port.getText().toString());
				String cTypeStr = port_ctype.getText().toString();
				// An empty field gives -1, and values above 65535 also become -1. A value of 0 is
				// stored, but onCreate shows only 1..65535.
				int ctypePort = cTypeStr.equals("") ? -1 : Integer
						.parseInt(cTypeStr);

				if (ctypePort < 0 || ctypePort > 65535) {
					ctypePort = -1;
				}

				editor.putInt("router_" + deviceIndex.toString() + "_port_ctype",
						ctypePort);

				editor.putString("router_" + deviceIndex.toString()
						+ "_personal_command", personal_command.getText()
						.toString());

				// The checked button's tag is the connection type string that onCreate looks up
				// again.
				RadioButton cTypeSelect = (RadioButton) findViewById(cType
						.getCheckedRadioButtonId());

				editor.putString("router_" + deviceIndex.toString() + "_ctype",
						cTypeSelect.getTag().toString());

			} else {

				editor.putInt("pc_" + deviceIndex.toString(), 1);
				editor.putString("pc_" + deviceIndex.toString() + "_nick", nick
						.getText().toString());
				editor.putString("pc_" + deviceIndex.toString() + "_mac", mac.getText()
						.toString());

				RadioButton routerSelect = (RadioButton) findViewById(pcRouter
						.getCheckedRadioButtonId());
				// With no router checked, any earlier "_router" value for this PC is left as it
				// was.
				if (routerSelect != null)
					editor.putInt("pc_" + deviceIndex.toString() + "_router",
							Integer.parseInt(routerSelect.getTag().toString()));
			}

			// A new entry also becomes the selected device of its type.
			if (activityType == 0) {
				editor.putInt(deviceType + "s_count", deviceCount);
				editor.putInt("selected_" + deviceType, deviceIndex);

				editor.putInt(deviceType + "s_lastindex", deviceIndex);
			}

			// apply updates the in-memory preferences at once and writes them to disk in the
			// background.
			editor.apply();

			Utils.updateWidgets(activity);

			finish();
			break;
		default:
			break;
		}
	}
}
