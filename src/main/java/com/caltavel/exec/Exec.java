package com.caltavel.exec;

import java.io.IOException;

/**
 * Opens documents with the operating system's default application.
 */
public class Exec {
	private String[] command;

	public Exec(String[] command) {
		this.command = command;
	}

	/**
	 * Starts the command with the path as its last argument.
	 */
	public Process execDocument(String path) throws IOException {
		String[] cmd = new String[command.length + 1];
		System.arraycopy(command, 0, cmd, 0, command.length);
		cmd[command.length] = path;
		return Runtime.getRuntime().exec(cmd);
	}
}
