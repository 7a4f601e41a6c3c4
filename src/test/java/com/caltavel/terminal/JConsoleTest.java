/*
 * Drives a JConsole as a user would: key events sent to its text area must come back from
 * readLine, and text written through printString and the print stream must follow the prompt and
 * the echoed line.
 */
package com.caltavel.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import org.junit.Test;

public class JConsoleTest {

	/**
	 * readLine blocks until Enter arrives, so the timeout ends a run in which typing fails.
	 */
	@Test(timeout = 10000)
	public void typedLineReachesReadLineAndOutputShowsInTheTextArea() {
		JConsole console = new JConsole();
		console.printPrompt("caltavel>");
		type(console.textArea, "ls -l");
		assertEquals("ls -l", console.readLine());

		console.printString("naïve café ✓");
		// A character whose bytes come in two writes
		byte[] bytes = "é".getBytes();
		console.getPrintStream().write(bytes[0]);
		console.getPrintStream().write(bytes[1]);
		assertTrue(console.textArea.getText().endsWith("caltavel> ls -l\nnaïve café ✓\né"));
	}

	/** Key events as the keyboard sends them to the focused text area. */
	private static void type(JConsoleArea area, String text) {
		KeyboardFocusManager keyboard = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		for (int i = 0; i < text.length(); i++) {
			keyboard.redispatchEvent(area, new KeyEvent(area, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
		}
		// The characters go in as KEY_TYPED events, and the line is ended by a KEY_PRESSED Enter.
		keyboard.redispatchEvent(area, new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
	}
}
