package com.caltavel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * A peer of the program in a child JVM (same java binary and class path as the tests, so
 * target/classes comes before the jars): waits on its output lines and writes commands to its
 * input. Its stderr goes to stderr.log in its home.
 */
public class PeerProcess implements AutoCloseable {

	private Process process;
	private PrintWriter commands;
	/** every line printed so far */
	private List lines = new ArrayList();
	/** the lines that await returned */
	private BitSet taken = new BitSet();


	/**
	 * A TestPeer.
	 * @param options key=value arguments of TestPeer (settings, knows=)
	 */
	public static PeerProcess testPeer(File home, String name, String email, String... options) throws IOException {
		String[] args = new String[options.length + 3];
		args[0] = home.getAbsolutePath();
		args[1] = name;
		args[2] = email;
		System.arraycopy(options, 0, args, 3, options.length);
		return new PeerProcess(home, TestPeer.class.getName(), args);
	}


	/**
	 * Any main class of the class path, with user.home set to the home.
	 */
	public PeerProcess(File home, String mainClass, String... args) throws IOException {
		List command = new ArrayList();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Duser.home=" + home.getAbsolutePath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		home.mkdirs();
		process = new ProcessBuilder(command).redirectError(new File(home, "stderr.log")).start();
		commands = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread("Output of " + home.getName()) {
			public void run() {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line = out.readLine(); line != null; line = out.readLine()) {
						synchronized (lines) {
							lines.add(line);
							lines.notifyAll();
						}
					}
				} catch (IOException e) {
					// the process ended
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}


	/**
	 * Waits for a line that starts with the prefix and that no earlier await returned, in the order
	 * printed. Fails with the lines printed so far when none comes in time.
	 * @return the line
	 */
	public String await(String prefix, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (lines) {
			while (true) {
				for (int i = 0; i < lines.size(); i++) {
					if (!taken.get(i) && ((String)lines.get(i)).startsWith(prefix)) {
						taken.set(i);
						return (String)lines.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("No line \"" + prefix + "\" in " + timeoutMillis + " ms; printed: " + lines);
				}
				lines.wait(left);
			}
		}
	}


	public void send(String command) {
		commands.println(command);
	}


	/**
	 * Ends the JVM at once (as a crash would), and waits for it.
	 */
	public void close() throws InterruptedException {
		process.destroyForcibly().waitFor();
	}


	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

}
