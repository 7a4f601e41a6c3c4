package com.caltavel.terminal.cmds;

import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;

import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;

/**
 * cmd:
 * <pre>
 * usage:
 *   reguser            Registers a new user.
 */

public class RegUser extends AbstractCmd
{
	private static final String[] KEYWORDS = {"reguser"};
	private static ManPage manPage;

	/**
	 * @return the keywords
	 */
	@Override
	public String[] getKeywords() {
		return KEYWORDS;
	}

	@Override
	public void execute(Terminal term) {
		// Final, because the anonymous callback handler below captures it.
		final Console console = term.getConsole();
		console.printString("Starting Registration Service.");

		com.caltavel.components.registration.RegistrationService rs = term.getRegistrationService();
		// A console-backed handler is installed only when none is set, so an existing handler is
		// kept.
		if (rs.getCallbackHandler() == null) {
			rs.setCallbackHandler(new javax.security.auth.callback.CallbackHandler() {
				@Override
				public void handle(javax.security.auth.callback.Callback[] callbacks) {
					// A refused key or e-mail is shown with its choice: Quit (0) or Try again (1).
					if (callbacks[0] instanceof ConfirmationCallback) {
						ConfirmationCallback choice = (ConfirmationCallback)callbacks[0];
						console.printString(choice.getPrompt());
						choice.setSelectedIndex("1".equals(console.readLine("0) " + choice.getOptions()[0] + "  1) " + choice.getOptions()[1]).trim()) ? 1 : 0);
						return;
					}
					// The handler depends on this fixed callback order: two messages, name, email,
					// password, auto-login, then the licence key (Account ID) last. Any other order
					// or count fails with a cast or index exception.
					console.printString(((TextOutputCallback)callbacks[0]).getMessage());
					console.printString(((TextOutputCallback)callbacks[1]).getMessage());

					TextInputCallback name = (TextInputCallback)callbacks[2];
					name.setText(console.readLine(name.getPrompt()));

					TextInputCallback email = (TextInputCallback)callbacks[3];
					email.setText(console.readLine(email.getPrompt()));

					PasswordCallback pass = (PasswordCallback)callbacks[4];
					pass.setPassword(console.readLine(pass.getPrompt()).toCharArray());

					TextInputCallback autologin = (TextInputCallback)callbacks[5];
					autologin.setText(console.readLine(autologin.getPrompt()));

					TextInputCallback key = (TextInputCallback)callbacks[7];
					key.setText(console.readLine(key.getPrompt()));
				}
			});
		}
		rs.start();

		// Printed once start() returns, whatever it did.
		console.printString("Registration Complete.");
	}

	@Override
	public ManPage getManPage() {
		// Built once on first request and then shared by all instances.
		if (manPage == null) {
			String name = KEYWORDS[0] + " - Regiaters a new user.";
			String synopsis = KEYWORDS[0] + "";
			String description = "";
			java.util.ArrayList options = new java.util.ArrayList();
			options.add("");
			java.util.ArrayList examples = new java.util.ArrayList();
			examples.add("");

			manPage = new ManPage(name, synopsis, description, options, examples);
		}
		return manPage;
	}
}
