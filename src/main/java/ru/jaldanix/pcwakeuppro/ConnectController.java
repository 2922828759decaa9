package ru.jaldanix.pcwakeuppro;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jcraft.jsch.JSchException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.telnet.TelnetClient;

public class ConnectController {

	static String myRouterURL;

	public static TelnetClient telnet;
	static Integer connectionPort;

	public static boolean connectedSSH = false;

	public static SSH ssh;

	public static boolean connectedTelnet = false;

	static PrintStream outStream;
	static BufferedReader inStream;

	public static Handler messages_handler;

	// One thread runs the commands in turn, so they reach the router in order, a Telnet session
	// is opened once, and the last command's message comes after all of them.
	static final ExecutorService commands = Executors.newSingleThreadExecutor();

	public boolean setMessageHandler(Handler handler)
	{
		messages_handler = handler;
		return true;
	}

	public static boolean ping(String myURL) {
		boolean result = false;
		try {
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec("ping -c 1 " + myURL);
			proc.waitFor();

			if(proc.exitValue()<=0) result = true;
			proc.destroy(); // closes its streams

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void wakeUp(Context context, final String standMAC, final String personal_command)
	{
		if(standMAC.equals(""))
		{
			Toast.makeText(context,
					R.string.mac_fail,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			if(personal_command.equals("")) {
				execCommand("ether-wake -i br0 " + standMAC, false);
				execCommand("/usr/sbin/wol -i 192.168.1.255 -p 7 "
						+ standMAC, false);
				execCommand("/usr/sbin/wol -i 192.168.1.255 -p 9 "
						+ standMAC, false);
				execCommand("/usr/bin/etherwake -D -i \"br-lan\" "
						+ standMAC, true);
			}
			else
				execCommand(personal_command.replace("+MAC+", standMAC), true);

		}
	}

	public static void execCommand(final String execCommand, final boolean isLast)
	{
		if(connectedSSH)
		{
			commands.execute(new Runnable() {
				@Override
				public void run() {
					ssh.execCommand(execCommand);
					if(isLast && messages_handler != null) {
						Message msg = messages_handler.obtainMessage(5);
						messages_handler.sendMessage(msg);
					}
				}
			});
		}

		if(connectedTelnet) {
			commands.execute(new Runnable() {
				@Override
				public void run() {
					sendCommand(execCommand + "\r\n", true);
					if(isLast && messages_handler != null) {
						Message msg = messages_handler.obtainMessage(5);
						messages_handler.sendMessage(msg);
					}
				}
			});
		}
	}

	public static String sendCommand(String command, Boolean checkReply) {

		String result = "failed to connect to server";

		try {

			if (outStream == null)
				startSession();

			outStream.print(command);
			outStream.flush();

			if (checkReply)// It's generally a good choice to wait your
							// reading till there's something to read
				readLines(inStream);

			result = "";
		}
		catch(SocketException E)
		{

		}
		catch (IOException ex) {
			result = ex.toString();
		}
		return result;
	}

	public static void readLines(BufferedReader br) throws IOException {
		String read = br.readLine();
		System.out.println(read);
		while (read != null) {
			read = br.readLine();
			System.out.println(read);
		} // Read all the data available: that can change following what data
			// you expect to have
	}

	public static void startSession() throws IOException { // We should call
															// this function
															// just once, then
															// manage all I/O
															// streams
		if (connectionPort > 0 && connectionPort <= 65535) {

			telnet.connect(myRouterURL, connectionPort);
		} else {
			telnet.connect(myRouterURL);
		}

		telnet.setSoTimeout(300);

		outStream = new PrintStream(telnet.getOutputStream());

		inStream = new BufferedReader(new InputStreamReader(
				telnet.getInputStream())); // This is the reader I use in
											// "readLines(BufferedReader br)"
											// function
		System.out.write(inStream.read()); // Assuming you expect to read
											// something from the
											// server as soon as you connect

	}

	public static boolean stopConnect()
	{
		boolean result = false;

		if(connectedSSH)
		{
			try {
				ssh.disconnect();
				connectedSSH = false;
			} catch (JSchException e) {
				return result;
			}
		}
		if(connectedTelnet) {
		try {
			telnet.disconnect();
			outStream = null; // the next sendCommand opens a new session
			connectedTelnet = false;
		} catch (IOException e) {
			return result;
		}
		}
		result = true;
		return  result;
	}
}
