// Stand-in for the home router, a device these machines lack. It listens on 127.0.0.1 only:
// an SSH server (Apache MINA sshd-core) and a Telnet server on a plain socket, both taking the
// login and password they are given and refusing others. It records and prints each line it
// receives and runs none of them: the wake commands name a broadcast address no run may reach.
package standin;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInRouter implements AutoCloseable {
	/** Every line received: SSH exec commands; Telnet login, password, then commands. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	/** "ssh" or "telnet" for each session that has ended. */
	public final List<String> ended = Collections.synchronizedList(new ArrayList<>());
	public final int sshPort, telnetPort;
	private final SshServer ssh;
	private final ServerSocket telnet;
	private final String login, password;

	public StandInRouter(String login, String password) throws IOException {
		this.login = login;
		this.password = password;
		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("127.0.0.1");
		ssh.setPort(0);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		ssh.setPasswordAuthenticator((user, pass, session) -> login.equals(user) && password.equals(pass));
		ssh.setCommandFactory((channel, command) -> new RecordedCommand(command));
		ssh.addSessionListener(new SessionListener() {
			@Override
			public void sessionClosed(Session session) {
				ended.add("ssh");
			}
		});
		ssh.start();
		sshPort = ssh.getPort();
		telnet = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		telnetPort = telnet.getLocalPort();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = telnet.accept();
					new Thread(() -> serveTelnet(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void record(String line) {
		System.out.println("stand-in router got: " + line);
		received.add(line);
	}

	private void serveTelnet(Socket client) {
		try (Socket socket = client) {
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.print("login: ");
			String user = in.readLine();
			record(user);
			out.print("Password: ");
			String pass = in.readLine();
			record(pass);
			if (login.equals(user) && password.equals(pass)) {
				out.print("# ");
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					record(line);
					out.print("# ");
				}
			} else {
				out.print("Login incorrect\r\n");
			}
		} catch (IOException e) {
		}
		ended.add("telnet");
	}

	/** Waits up to ten seconds until the list holds at least n entries; returns a copy. */
	public List<String> await(List<String> list, int n) throws InterruptedException {
		for (int i = 0; i < 200 && list.size() < n; i++) {
			Thread.sleep(50);
		}
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	@Override
	public void close() throws IOException {
		ssh.stop(true);
		telnet.close();
	}

	/** An exec request: recorded, never run, and ended at once with status 0. */
	private class RecordedCommand implements Command {
		private final String command;
		private ExitCallback exit;

		RecordedCommand(String command) {
			this.command = command;
		}

		@Override
		public void start(ChannelSession channel, Environment env) {
			record(command);
			exit.onExit(0);
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			exit = callback;
		}

		@Override
		public void setInputStream(InputStream in) {
		}

		@Override
		public void setOutputStream(OutputStream out) {
		}

		@Override
		public void setErrorStream(OutputStream err) {
		}

		@Override
		public void destroy(ChannelSession channel) {
		}
	}
}
