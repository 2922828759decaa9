/*
 * Runs the main screen for waking a PC through its router. onResume reads the selected PC and
 * router from the default SharedPreferences, copies the address, port, SSH object and connection
 * flags into static fields of ConnectController, and starts a ping. The ping, SSH-connect and
 * Telnet-connect AsyncTasks work off the UI thread and report back through Handler h by message
 * code. The power button stays disabled until code 2 or 7 re-enables it. A click on it passes the
 * PC's MAC and the router's personal command to ConnectController.wakeUp. h is built in onCreate
 * before onResume can start any task that posts to it.
 */
package ru.jaldanix.pcwakeuppro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jcraft.jsch.JSchException;

import org.apache.commons.net.telnet.TelnetClient;

public class MainActivity extends Activity implements View.OnClickListener {

	ImageButton pingRouterBut, optBut, powerOnPCBut, helpBut, shareBut, rateBut;
	Button openRouterWeb, ConnectBut;
	View pingRouterText;
	ProgressBar progress;
	PingTask pingRouterTask;
	SSHTask sshTask;
	TelnetTask telnetTask;
	boolean connectedSSH=false; // session connected ?
	boolean connectedTelnet=false; // session connected ?
	SSH ssh;				// SSH connection obj
	SSH keptSSH;			// SSH obj kept across a configuration change, until onResume
	String connType;		// Connection type SSH/Telnet
	TelnetClient telnet; 	// Telnet connection obj

	/**
	 * Filled in onResume from keys of the form "router_<n>_..." for the selected router n, so they
	 * are stale until the first resume.
	 */
	String myRouterURL, routerPort, routerUser, routerPass, personalCommand;
	SharedPreferences sp;
	/**
	 * A value of 0 means nothing is selected; onClick refuses to connect in that case.
	 */
	Integer selectedPc, selectedRouter;
	Handler h;
	Context context;
	String s_already;
	/**
	 * Defaults to -1 when the router has no "_port_ctype" key, and is passed as-is to the SSH
	 * constructor and ConnectController.
	 */
	Integer connectionPort;
	Tracker track;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// Android hands the kept object to onCreate and onStart only, not to onResume.
		keptSSH = (SSH) getLastNonConfigurationInstance();
		
		// The one tracker used for the screen view in onResume and for every button event in
		// onClick.
		track = ((Trackers) getApplication()).getTracker( Trackers.TrackerName.GLOBAL_TRACKER ); //Для Analytics

		setContentView(R.layout.main);
		pingRouterBut = (ImageButton) findViewById(R.id.Button01);
		pingRouterText = findViewById(R.id.onOff);
		openRouterWeb = (Button) findViewById(R.id.button2);
		powerOnPCBut = (ImageButton) findViewById(R.id.powerOnPC);
		optBut = (ImageButton) findViewById(R.id.buttonOpt);
		helpBut = (ImageButton) findViewById(R.id.buttonHelp);
		shareBut = (ImageButton) findViewById(R.id.buttonShare);
		ConnectBut = (Button) findViewById(R.id.button3);
		rateBut = (ImageButton) findViewById(R.id.rateBut);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		context = this;

		pingRouterBut.setOnClickListener(this);
		openRouterWeb.setOnClickListener(this);
		ConnectBut.setOnClickListener(this);
		powerOnPCBut.setOnClickListener(this);
		rateBut.setOnClickListener(this);
		optBut.setOnClickListener(this);
		helpBut.setOnClickListener(this);
		shareBut.setOnClickListener(this);

		// Loaded once and joined with " SSH" or " Telnet" when the user presses connect while
		// already connected.
		s_already=getString(R.string.already);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Handler from external thread or toast
		final MainActivity activity = this;
		// Every message hides the progress bar before its code is handled. Codes: 0 and 1 are the
		// ping result, 2 and 7 are SSH and Telnet connect success, 3 is an SSH or Telnet failure
		// carrying the exception text, 5 is magic packet sent, and 6 shows msg.obj as it is.
		h = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// process incoming messages here
				progress.setVisibility(ProgressBar.INVISIBLE);
				// Codes 1 and 0 arrive from PingTask.onPostExecute, which passes its result
				// straight in as msg.what.
				if (msg.what==1) { // ping is ok
					pingRouterText.setBackgroundDrawable(activity.getResources().getDrawable(
							R.drawable.lamp_on));
				}else if (msg.what==0) { // ping is not ok
					pingRouterText.setBackgroundDrawable(activity.getResources().getDrawable(
							R.drawable.lamp_off));
				}else if (msg.what==2) { // connect is ok (SSH)
					powerOnPCBut.setEnabled(true);
					powerOnPCBut.setImageResource(R.drawable.button_oval); //activate button power
					ConnectBut.setTextColor(activity.getResources().getColor(R.color.lemon));
					ConnectBut.setBackgroundDrawable(activity.getResources()
							.getDrawable(R.drawable.but_ssh_press));
					Toast.makeText(activity,
					activity.getString(R.string.connect_ok)+" SSH",
					Toast.LENGTH_LONG).show();
				}else if (msg.what==3) { // connect is fail (SSH or Telnet)
				  // Only the exact text "Auth fail" and texts containing "Unable to resolve host"
				  // get localized messages. Anything else is shown after a fixed error prefix.
				  String mess = msg.obj.toString();
				  if (mess.equals("Auth fail")) mess = activity.getString(R.string.auth_fail);
				  else if (mess.contains("Unable to resolve host")) mess = activity.getString(R.string.host_noresolve);
				  else mess="Ошибка подключения. "+mess;
					Toast.makeText(activity,
					mess,
					Toast.LENGTH_LONG).show();
				}else if (msg.what==5) { // magic packet send
					Toast.makeText(activity,
					activity.getString(R.string.magic_packet_send),
							Toast.LENGTH_LONG).show();
				}else if (msg.what==6) { // send object
					Toast.makeText(activity,
					msg.obj.toString(),	Toast.LENGTH_LONG).show();
				}else if (msg.what==7) { // connect is ok (Telnet)
					powerOnPCBut.setEnabled(true);
					powerOnPCBut.setImageResource(R.drawable.button_oval); //activate button power
					ConnectBut.setTextColor(activity.getResources().getColor(R.color.lemon));
					ConnectBut.setBackgroundDrawable(activity.getResources()
							.getDrawable(R.drawable.but_ssh_press));
					// The Telnet task sends the marker "connect_ok_by_telnet", which becomes the
					// localized success text. Any other object text is shown unchanged.
					String str = msg.obj.toString();
					if (str.equals("connect_ok_by_telnet")) {
						str=activity.getString(R.string.connect_ok)+" Telnet";
					}
					
					Toast.makeText(activity,
					str,
					Toast.LENGTH_LONG).show();
				}
			};
		};

		// The controller instance itself is not stored, so this call is what hands h to
		// ConnectController.
		ConnectController connectController = new ConnectController();
		connectController.setMessageHandler(h);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { //Обработчик меню
		MenuItem mi = menu.add(0, 1, 0, R.string.settings);
		mi.setIntent(new Intent(this, OptionsActivity.class));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		track.setScreenName("MainActivity");
		track.send(new HitBuilders.AppViewBuilder().build());

		// The keys chain together. For example, selected_pc 2 and pc_2_router 3 make every later
		// read use keys like router_3_addr and router_3_login.
		selectedPc = sp.getInt("selected_pc", 0);
		selectedRouter = sp.getInt("pc_" + selectedPc.toString() + "_router", 0);
		myRouterURL = sp.getString("router_" + selectedRouter.toString()
				+ "_addr", "");
		// Mirrored into static ConnectController fields so its static methods (ping, wakeUp,
		// sendCommand) work with the current router.
		ConnectController.myRouterURL = myRouterURL;
		connectionPort = sp.getInt("router_" + selectedRouter.toString()
				+ "_port_ctype", -1);
		ConnectController.connectionPort = connectionPort;
		routerUser = sp.getString("router_" + selectedRouter.toString()
				+ "_login", "");
		routerPass = sp.getString("router_" + selectedRouter.toString()
				+ "_pass", "");
		routerPort = sp.getString("router_" + selectedRouter.toString()
				+ "_port", "");
		personalCommand = sp.getString("router_" + selectedRouter.toString()
				+ "_personal_command", "");
		// A missing type counts as "ssh". A value that is neither "ssh" nor "telnet" leaves the
		// buttons and connection objects untouched.
		connType = sp.getString("router_" + selectedRouter.toString()
				+ "_ctype", "ssh");

		if (connType.equals("ssh")) {
			connectedTelnet = false;
			ConnectController.connectedTelnet = false;
			ConnectBut.setText(R.string.ssh_to);
			// Takes the SSH object kept by onRetainNonConfigurationInstance across a
			// configuration change, so an open session survives rotation. Only when none was kept
			// is a new one built and the power button reset to disabled until code 2 or 7 arrives.
			// On a plain resume the object is replaced, so its session is closed first.
			try {
				if (ssh != null) ssh.disconnect();
			} catch (JSchException e) {
				e.printStackTrace();
			}
			ssh = keptSSH;
			keptSSH = null;
			if (ssh == null) {
				ssh = new SSH(myRouterURL, routerUser, routerPass, connectionPort);
				powerOnPCBut.setEnabled(false);
				powerOnPCBut.setImageResource(R.drawable.but200_disable); // Button
																			// power
																			// off
				ConnectBut.setTextColor(getResources().getColorStateList(R.color.but_ssh_color));
				ConnectBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_ssh));
			}
			ConnectController.ssh = ssh;
		}else if (connType.equals("telnet")) {
			connectedSSH = false;
			ConnectController.connectedSSH = false;
			ConnectBut.setText(R.string.telnet_to);
			// The static flag, not this instance's field, decides this, so a Telnet session marked
			// connected before a recreation keeps the power button usable.
			if (!ConnectController.connectedTelnet) { // power stays disabled until code 7 arrives
				powerOnPCBut.setEnabled(false);
				powerOnPCBut.setImageResource(R.drawable.but200_disable);
			}
		}
		
		// Async Task for Ping
		pingRouterTask = new PingTask();
		pingRouterTask.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button01: // Ping router
			// An empty address cannot be pinged, so only a toast is shown and no task starts.
			if (myRouterURL.equals("")) {
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("PING_NOURL")
			    .build());
				Toast.makeText(MainActivity.this,
						R.string.host_fail, Toast.LENGTH_LONG).show();
			} else {
				pingRouterTask = new PingTask();
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("PING")
			    .build());
				pingRouterTask.execute();				
			}
			break;

		case R.id.powerOnPC:
			track.send(new HitBuilders.EventBuilder()
		    .setCategory("BUTS")
		    .setAction("CLICK")
		    .setLabel("POWER")
		    .build());
			// The MAC comes from the selected PC's record and defaults to "" when missing.
			if (powerOnPCBut.isEnabled()) {
				String mac = sp.getString("pc_" + selectedPc.toString()
						+ "_mac", "");
				ConnectController.wakeUp(this, mac, personalCommand);
			}
			break;
			
		case R.id.rateBut:
			track.send(new HitBuilders.EventBuilder()
		    .setCategory("BUTS")
		    .setAction("CLICK")
		    .setLabel("RATE")
		    .build());
			// Opens this app's own store page, built from the package name.
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(goToMarket);
			break;

		case R.id.button3: // button SSH/Telnet connection
			
			// A stored 0 under "router_<n>" counts as a router record that is absent, even when
			// selectedRouter itself is non-zero.
			Integer selectedRouterIsset = sp.getInt(
					"router_" + selectedRouter.toString(), 0);
			
			// The checks run in order: PC, router, address, login. The first one that fails shows
			// a toast, and no connection is tried. The password is not checked.
			if (selectedPc.equals(0)) {
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("PC_NOT_SELECTED")
			    .build());
				Toast.makeText(MainActivity.this,
						R.string.selected_pc_fail, Toast.LENGTH_LONG).show();
			} else if (selectedRouter.equals(0) || selectedRouterIsset.equals(0)) {
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("ROUTER_NOT_SELECTED")
			    .build());
				Toast.makeText(MainActivity.this,
						R.string.selected_router_fail, Toast.LENGTH_LONG).show();
			} else if (myRouterURL.equals("")) {
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("CONNECT_NOURL")
			    .build());
				Toast.makeText(MainActivity.this,
						R.string.host_fail, Toast.LENGTH_LONG).show();
			} else if (routerUser.equals("")) {
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("CONNECT_NOUSER")
			    .build());
				Toast.makeText(MainActivity.this,
						R.string.login_fail, Toast.LENGTH_LONG).show();
			} else { // заполнены все нобходимые поля
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("CONNECT")
			    .build());
				if (connType.equals("ssh")) { 
					track.send(new HitBuilders.EventBuilder()
				    .setCategory("BUTS")
				    .setAction("CLICK")
				    .setLabel("CONNECT_SSH_TRYING")
				    .build());
					// A reconnect is skipped only when the session object exists and the flag is
					// set. If either is missing, a new SSHTask runs.
					if ((ssh.session != null) && (connectedSSH)) {
						Toast.makeText(MainActivity.this,
								s_already+" SSH", Toast.LENGTH_LONG).show();
					} else { // не установлен коннект
						sshTask = new SSHTask();
						sshTask.execute();
					}
				}else if (connType.equals("telnet")) {
					track.send(new HitBuilders.EventBuilder()
				    .setCategory("BUTS")
				    .setAction("CLICK")
				    .setLabel("CONNECT_TELNET_TRYING")
				    .build());
					if (connectedTelnet) {
						
						Toast.makeText(MainActivity.this,
								s_already+" Telnet", Toast.LENGTH_LONG).show();
					
					}else {
					
						telnetTask = new TelnetTask();
						telnetTask.execute();
						
					}
				}
			}
			break;

		case R.id.button2: // Open router web interface
			if (myRouterURL.equals("")) {
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("WEB_NOURL")
			    .build());
				Toast.makeText(MainActivity.this,
						R.string.host_fail, Toast.LENGTH_LONG).show();
			} else {
				track.send(new HitBuilders.EventBuilder()
			    .setCategory("BUTS")
			    .setAction("CLICK")
			    .setLabel("WEB")
			    .build());
				String port;
				if (routerPort.equals("80") || routerPort.equals(""))
					port = "";
				else
					port = ":"+routerPort;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"
						+ myRouterURL + port));
				startActivity(intent);
			}
			break;

		case R.id.buttonOpt:
			track.send(new HitBuilders.EventBuilder()
		    .setCategory("BUTS")
		    .setAction("CLICK")
		    .setLabel("OPTIONS")
		    .build());
			Intent optIntent = new Intent(this, OptionsActivity.class);
			startActivity(optIntent);
			break;

	   case R.id.buttonHelp:
		   track.send(new HitBuilders.EventBuilder()
		    .setCategory("BUTS")
		    .setAction("CLICK")
		    .setLabel("HELP")
		    .build());
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
			
		case R.id.buttonShare:
			track.send(new HitBuilders.EventBuilder()
		    .setCategory("BUTS")
		    .setAction("CLICK")
		    .setLabel("SHARE")
		    .build());
			Intent shareIntent=new Intent();
	        shareIntent.setAction(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
	        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
			break;	

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Only the SSH flag is saved. The Telnet state lives only in ConnectController's static
		// field.
		b.putBoolean("connectedSSH", connectedSSH);
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
		// The static copy is restored too, because ConnectController checks its own field rather
		// than the activity's.
		connectedSSH = b.getBoolean("connectedSSH");
		ConnectController.connectedSSH = connectedSSH;

	}


	// Sync store connection obj between Activity
	@Override
	public SSH onRetainNonConfigurationInstance() { 
		// The returned object reaches the next instance's onCreate through
		// getLastNonConfigurationInstance, which lets an open SSH session outlive rotation.
		return ssh;
	}

	/**
	 * Connects the current ssh object off the UI thread. Success or failure is reported only
	 * through h (code 2 or code 3 with the exception text); the returned Integer is always 0.
	 */
	class SSHTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				ssh.connect();
				// Both the activity flag and the static copy are set, because onClick reads the
				// former and ConnectController the latter.
				connectedSSH = true;
				ConnectController.connectedSSH = true;
				Message msg = h.obtainMessage(2, ssh);
				h.sendMessage(msg);
			} catch (JSchException e) {
				connectedSSH = false;
				ConnectController.connectedSSH = false;
				e.printStackTrace();
				Message msg = h.obtainMessage(3, e.getMessage());
				h.sendMessage(msg);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Also hidden by the handler. Whichever runs last leaves the bar invisible.
			progress.setVisibility(ProgressBar.INVISIBLE);
		}

	}

	/**
	 * Checks whether the router address answers. The boolean becomes code 1 or 0, which drives the
	 * lamp drawable.
	 */
	public class PingTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return ConnectController.ping(myRouterURL) ? 1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// obtainMessage(int) puts the result into msg.what, matching the handler's codes 0 and
			// 1.
			Message msg = h.obtainMessage(result);
			h.sendMessage(msg);
		}
	}
	/**
	 * Opens a Telnet session through ConnectController by sending the login line and then the
	 * password line, each ending in CRLF.
	 */
	class TelnetTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// A fresh client is made on every attempt and stored in ConnectController before
			// sendCommand runs, since the sends go through that static field.
			telnet = new TelnetClient();
			ConnectController.telnet = telnet;
			
			ConnectController.sendCommand(routerUser+"\r\n",true);
			// Only the reply to the password line is kept. It becomes the failure text sent as
			// code 3.
			String result = ConnectController.sendCommand(routerPass+"\r\n",true);
			
			// With no output stream no session was opened: the failure goes out as code 3. Else
			// the flags are set once the two lines are sent; no reply is read here.
			if (ConnectController.outStream == null) {
				Message msg = h.obtainMessage(3, result);
				h.sendMessage(msg);
				return 0;
			}
			connectedTelnet = true;
			ConnectController.connectedTelnet = true;
			Message msg = h.obtainMessage(7, "connect_ok_by_telnet");
			h.sendMessage(msg);
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progress.setVisibility(ProgressBar.INVISIBLE);
		}

	}

}
