package ru.jaldanix.pcwakeuppro;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * SSH connection to the router: one password session, and one exec channel per command.
 */
public class SSH {
	String host, user, pass;
	Integer port;
	public Session session; // null until connect()

	public SSH(String host, String user, String pass, Integer port) {
		this.host = host;
		this.user = user;
		this.pass = pass;
		this.port = port;
	}

	public void connect() throws JSchException {
		// Ports outside 1-65535 (the settings save -1 for none) mean the SSH default.
		session = new JSch().getSession(user, host, (port > 0 && port <= 65535) ? port : 22);
		session.setPassword(pass);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
	}

	/**
	 * Runs one command on the router and waits until its channel closes.
	 */
	public void execCommand(String command) {
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.connect();
			while (!channel.isClosed()) {
				Thread.sleep(50);
			}
			channel.disconnect();
		} catch (JSchException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void disconnect() throws JSchException {
		if (session != null)
			session.disconnect();
	}
}
