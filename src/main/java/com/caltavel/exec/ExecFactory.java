/*
 * Chooses the open command from the lower-cased os.name property, falling back to xdg-open.
 */
package com.caltavel.exec;

/**
 * Gives the Exec of this operating system.
 */
public class ExecFactory {

	public static Exec getExec() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows")) {
			// start treats a first quoted argument as the window title, hence the empty one.
			return new Exec(new String[] { "cmd", "/c", "start", "\"\"" });
		}
		if (os.startsWith("mac")) {
			return new Exec(new String[] { "open" });
		}
		return new Exec(new String[] { "xdg-open" });
	}
}
