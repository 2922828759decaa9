/*
 * Home-screen widget that shows the selected PC and whether its router answers, and drives a ping,
 * connect and wake sequence from two buttons. Taps come back as broadcasts with this class's
 * action prefix, and onReceive turns the action into flags for updateWidget. updateWidget redraws
 * from preferences and may start a background task. Each task's onPostExecute calls updateWidget
 * again with new flags, so a connect tap runs ping, then SSH or Telnet login, then
 * ConnectController.wakeUp. ping_status, ssh and telnet are static so this state carries over
 * between broadcasts.
 */
package ru.jaldanix.pcwakeuppro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.jcraft.jsch.JSchException;

import org.apache.commons.net.telnet.TelnetClient;

public class Widget extends AppWidgetProvider {

	public static final String ACTION_WIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
	public static final String ACTION_WIDGET_PREFIX = "ru.jaldanix.pcwakeupro.widget.";
	public static final String ACTION_WIDGET_INIT = Utils.ACTION_WIDGET_INIT;
	public static final String ACTION_PING = ACTION_WIDGET_PREFIX+"ping";
	public static final String ACTION_CONNECT = ACTION_WIDGET_PREFIX+"connect";
	public static final String ACTION_POWER = ACTION_WIDGET_PREFIX+"power";

	public Widget() {
	}

	/**
	 * Static state shared by all widget ids and tasks. A non-null ssh or telnet is what lets the
	 * power step run. ping_status holds "1" after a router answered and "0" otherwise.
	 */
	static SSH ssh;
	static TelnetClient telnet;
	static String ping_status = "0";
	static boolean connectAfterPing = false;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log.v("tag", "Widget:onUpdate()");

		// Each id goes through onReceive as an INIT action, so redraw and ping share one path. The
		// trailing call has no id, so appWidgetId is 0. Its ping still refreshes ping_status, but
		// updateWidget pushes no views for id 0.
		for (int i=0; i < appWidgetIds.length; i++) {
			Intent intent = new Intent(ACTION_WIDGET_INIT);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			Log.v("tag", "putExtra: " + appWidgetIds[i]);
			onReceive(context, intent);
		}
		Intent intent = new Intent(ACTION_WIDGET_INIT);
		onReceive(context, intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int appWidgetId = 0;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
				appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		}
		Boolean checking_ping = false;
		Boolean connection = false;
		Boolean power = false;

		Log.v("tag", "Widget"+appWidgetId+":action = "+action);

		// Actions outside the prefix, such as the system APPWIDGET_UPDATE, go to the base class,
		// which dispatches that update to onUpdate.
		if (!action.startsWith(ACTION_WIDGET_PREFIX)) {
			super.onReceive(context, intent);
		} else {
			if (ACTION_WIDGET_INIT.equals(action) || ACTION_WIDGET_UPDATE.equals(action)) {  //обновление виджета
				// INIT drops both clients, so the power step is skipped until a connect task sets
				// one again, and it starts a fresh ping.
				ssh = null;
				telnet = null;
				checking_ping = true;
			}
			if (ACTION_PING.equals(action)) {
				checking_ping = true;
			}
			if (ACTION_CONNECT.equals(action)) {
				connection = true;
			}
			if (ACTION_POWER.equals(action)) {
				power = true;
			}
			updateWidget(context, appWidgetId,checking_ping,connection,power);
		}
	}

	/**
	 * Builds the views for one id and picks at most one follow-up by priority: checking_ping
	 * starts a ping, otherwise connection starts a login or first a ping, otherwise power sends
	 * the wake command. Preferences are read on every call, so changes from OptionsActivity show
	 * on the next redraw.
	 */
	public static void updateWidget(Context context, int appWidgetId,Boolean checking_ping,Boolean connection,Boolean power) {
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Integer selected_pc;
		Integer selected_router;
		String router_text = "Router undef";
		String pc_name;
		String router_name;
		String connType;

		//Определяем выбранный компьютер, его роутер, получаем имя и тип соединения роутера в настройках
		selected_pc = sp.getInt("selected_pc", 0);
		// The router comes from the selected PC's _router key. With no PC selected the lookups use
		// slot 0, and selected_router 0 blocks the ping and connect branches below.
		selected_router = sp.getInt("pc_" + selected_pc.toString() + "_router", 0);
		router_name = sp.getString("router_" + selected_router.toString() + "_nick", "");
		connType = sp.getString("router_" + selected_router.toString() + "_ctype", "");
		pc_name = sp.getString("pc_" + selected_pc.toString() + "_nick", "");
		if (!selected_pc.equals(0)) {
			router_text = "";
			// Names are cut to fit: a router name over 7 characters keeps 7 plus "..", so
			// HomeRouter1 becomes HomeRou... A PC name over 10 characters keeps 10 plus "..".
			if (router_name.length() > 7) router_name = router_name.substring(0, 7) + "..";
			router_text += router_name + " ";
			router_text += checking_ping ? "..." : (ping_status.equals("1") ? "ON" : "OFF");
			if (pc_name.length() > 10) pc_name = pc_name.substring(0, 10) + "..";
			widgetView.setTextViewText(R.id.pc_name, pc_name);
			if (ping_status.equals("1")) {
				widgetView.setTextColor(R.id.widget_status, context.getResources().getColor(R.color.lemon));
				widgetView.setImageViewResource(R.id.power_but, R.drawable.button_oval);
			} else {
				widgetView.setTextColor(R.id.widget_status, context.getResources().getColor(R.color.red));
				widgetView.setImageViewResource(R.id.power_but, R.drawable.but200_disable);
			}
		}
		widgetView.setTextViewText(R.id.widget_status, router_text);
		widgetView.setInt(R.id.progress_wrap, "setVisibility", View.INVISIBLE);

		Intent iPing = new Intent(ACTION_PING);
		iPing.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The power button sends ACTION_CONNECT, not ACTION_POWER, so a tap starts the ping and
		// login chain; power is set later by a connect task.
		Intent iPower = new Intent(ACTION_CONNECT);
		iPower.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using the widget id as request code gives each widget its own PendingIntents, and
		// FLAG_UPDATE_CURRENT refreshes their extras. Ping and connect share the code but differ
		// by action, so they stay separate.
		PendingIntent piPing = PendingIntent.getBroadcast(context, appWidgetId, iPing, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent piPower = PendingIntent.getBroadcast(context, appWidgetId, iPower, PendingIntent.FLAG_UPDATE_CURRENT);
		widgetView.setOnClickPendingIntent(R.id.ping_but, piPing);
		widgetView.setOnClickPendingIntent(R.id.power_but, piPower);

		if (checking_ping && !selected_router.equals(0)){
			widgetView.setInt(R.id.progress_wrap, "setVisibility", View.VISIBLE);
			PingTask pingRouterTask = new PingTask();
			pingRouterTask.context = context;
			pingRouterTask.widgetId = appWidgetId;
			pingRouterTask.connection = connection;
			String addr = sp.getString("router_" + selected_router.toString() + "_addr", "");
			pingRouterTask.execute(addr);
		} else if (connection && !selected_router.equals(0) && !selected_pc.equals(0)) {
			// Without a successful ping, the method calls itself with checking_ping and connection
			// set. That starts a PingTask which carries connection to its onPostExecute.
			if (!ping_status.equals("1")) {
				// сначала проверяем доступность роутера, затем подключаемся
				updateWidget(context, appWidgetId, true, true, false);
			} else {
				widgetView.setInt(R.id.progress_wrap, "setVisibility", View.VISIBLE);
				if (connType.equals("ssh")) {
					Log.v("tag", "Widget:SSHTask() start");
					SSHTask connectTask = new SSHTask();
					connectTask.widgetId = appWidgetId;
					connectTask.context = context;
					connectTask.myRouterURL = sp.getString("router_" + selected_router.toString() + "_addr", "");
					connectTask.routerUser = sp.getString("router_" + selected_router.toString() + "_login", "");
					connectTask.routerPass = sp.getString("router_" + selected_router.toString() + "_pass", "");
					connectTask.connectionPort = sp.getInt("router_" + selected_router.toString() + "_port_ctype", -1);
					// Cleared before the task starts: the task sets it once connected.
					ssh = null;
					connectTask.execute();
				} else if (connType.equals("telnet")) {
					Log.v("tag", "Widget:TelnetTask() start");
					TelnetTask connectTask = new TelnetTask();
					connectTask.widgetId = appWidgetId;
					connectTask.context = context;
					connectTask.myRouterURL = sp.getString("router_" + selected_router.toString() + "_addr", "");
					connectTask.routerUser = sp.getString("router_" + selected_router.toString() + "_login", "");
					connectTask.routerPass = sp.getString("router_" + selected_router.toString() + "_pass", "");
					connectTask.connectionPort = sp.getInt("router_" + selected_router.toString() + "_port_ctype", -1);
					connectTask.execute();
				}
			}
		} else if (power) {
			// The wake command goes out only once a client exists; otherwise a power request just
			// redraws.
			if (ssh != null || telnet != null) { //если клиент подключен
				String mac = sp.getString("pc_" + selected_pc.toString() + "_mac", "");
				String personalCommand = sp.getString("router_" + selected_router.toString() + "_personal_command", "");
				ConnectController.wakeUp(context, mac, personalCommand);
			}
		}
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Id 0 means no widget to update, so views built for it are dropped, though any task
		// started above still runs.
		if (appWidgetId != 0) {
			Log.v("tag", "Widget:updateWidget"+appWidgetId+": checking_ping = "+checking_ping+"; ping_status = "+ping_status+"; connection = "+ connection +"; power = "+power);

			appWidgetManager.updateAppWidget(appWidgetId, widgetView);
		}
	}

	/**
	 * Returns 1 if the router answered and 0 otherwise. onPostExecute stores the result and
	 * redraws, passing connection along after a successful ping so a pending connect proceeds.
	 */
	static class PingTask extends AsyncTask<String, Void, Integer> {
		public Context context;
		public int widgetId;
		public boolean connection = false;
		@Override
		protected Integer doInBackground(String ... t) {
			String addr = t[0];
			Integer x = 0;
			if (ConnectController.ping(addr)) {
				x = 1;
			}
			return x;
		}

		protected void onPostExecute(Integer ping) {
			super.onPostExecute(ping);
			ping_status = ping.toString();
			updateWidget(context, widgetId,false,connection && ping.equals(1),false);
		}
	}

	/**
	 * Opens an SSH session to the router with the stored address, login, password and port in the
	 * background and shares it with ConnectController. Returns 1 on success, or 0 when JSch
	 * throws.
	 */
	static class SSHTask extends AsyncTask<Void, Void, Integer> {
		public Context context;
		public int widgetId;
		public String myRouterURL;
		public String routerUser;
		public String routerPass;
		public Integer connectionPort;

		@Override
		protected Integer doInBackground(Void ... v) {
			Integer x = 0;
			try {
				ssh = new SSH(myRouterURL, routerUser, routerPass, connectionPort);
				ssh.connect();
				ConnectController.ssh = ssh;
				ConnectController.connectedSSH = true;
				x = 1;
			} catch (JSchException e) {
				e.printStackTrace();
			}
			return x;
		}

		protected void onPostExecute(Integer ok) {
			super.onPostExecute(ok);
			// A successful login redraws with power set, which sends the wake command; a failure
			// only redraws.
			updateWidget(context, widgetId,false,false,ok == 1);
		}
	}

	/**
	 * Returns 1 once a Telnet session is open, else 0.
	 */
	static class TelnetTask extends AsyncTask<Void, Void, Integer> {
		public Context context;
		public int widgetId;
		public String myRouterURL;
		public String routerUser;
		public String routerPass;
		public Integer connectionPort;

		@Override
		protected Integer doInBackground(Void ... v) {
			Integer x = 0;
			telnet = new TelnetClient();
			// The client, address and port go into ConnectController before the login and password
			// lines are sent through it.
			ConnectController.telnet = telnet;
			ConnectController.myRouterURL = myRouterURL;
			ConnectController.connectionPort = connectionPort;
			ConnectController.sendCommand(routerUser+"\r\n", true);
			ConnectController.sendCommand(routerPass+"\r\n", true);
			if (ConnectController.outStream != null) { // no stream: no session was opened
				ConnectController.connectedTelnet = true;
				x = 1;
			}
			return x;
		}

		protected void onPostExecute(Integer ok) {
			super.onPostExecute(ok);
			updateWidget(context, widgetId,false,false,ok == 1);
		}
	}

}
