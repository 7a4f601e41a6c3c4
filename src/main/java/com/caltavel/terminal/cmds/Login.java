/*
 * Runs the login command: before the first login it gives the terminal's LoginService a
 * CallbackHandler that asks for the user's input and prints messages through this terminal's
 * console. It then calls login() once and handles three outcomes. If the user is already logged
 * in, a note is printed. On success, the terminal moves to the service's default node. Any other
 * result ends the terminal session. The handler is installed only while none is set, so later runs
 * keep the console captured the first time.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.security.auth.LoginService;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;

import java.util.ArrayList;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;

public class Login extends AbstractCmd
{
	private static final String[] KEYWORDS = { "login" };

	@Override
	public String[] getKeywords()
	{
		return KEYWORDS;
	}

	@Override
	public void execute(final Terminal term)
	{
		final Console console = term.getConsole();
		LoginService loginService = term.getLoginService();

		// set callback
		if(loginService.getCallbackHandler() == null)
			loginService.setCallbackHandler(new CallbackHandler()
				{
					// Callbacks are matched by count and position, not by searching the array.
					// With two callbacks, index 0 must be a TextInputCallback and index 1 a
					// PasswordCallback. With one, it is either a message to print or a
					// PasswordCallback. Any other shape leaves all three null, so nothing is read
					// or printed.
					@Override
					public void handle(Callback[] callbacks)
					{
						TextInputCallback tic = null;
						PasswordCallback pc = null;
						TextOutputCallback toc = null;

						// setup the callbacks
						if(callbacks.length == 2)
						{
							tic = (TextInputCallback) callbacks[0];
							pc = (PasswordCallback) callbacks[1];
						}
						else if(callbacks.length == 1)
						{
							// A single callback that is not a TextOutputCallback is cast to
							// PasswordCallback, so any other single type throws
							// ClassCastException.
							Callback c = callbacks[0];

							if(c instanceof TextOutputCallback)
								toc = (TextOutputCallback) c;

							else
								pc = (PasswordCallback) callbacks[0];
						}

						if(toc == null)
						{
							if(tic != null)
							{
								// The text prompt is read before the password, so in the
								// two-callback case the user sees them in array order.
								String result = console.readLine(tic.getPrompt());
								tic.setText(result);
							}

							if(pc != null)
							{
								String result = console.readLine(pc.getPrompt());
								pc.setPassword(result.toCharArray());
							}
						}
						else
							console.printString(toc.getMessage());
					}
				});

		console.printString("Starting Login Service.");

		int result = loginService.login();

		// Each login() code gets its own branch, and the final else catches every code other than
		// LOGGED_IN and SUCCESS.
		if(result == LoginService.LOGGED_IN)
			console.printString("\nYou are already logged in.\n");

		else if(result == LoginService.SUCCESS)
		{
			// The node is selected before the welcome banner, so commands that run next start from
			// the default node.
			term.setSelectedNode(loginService.getDefaultNode());

			console.printString("Login Successful.");
			console.printString("\n------------------");
			console.printString("Welcome to Caltavel.");
			console.printString("------------------\n");
		}
		else
		{
			console.printString("Login failed.");
			console.printString("\nGood-bye.");
			// quit() runs after the farewell lines are printed, so they reach the console first.
			term.quit();
		}
	}

	// -------------------------------------------------------------------------
	// manpages
	// -------------------------------------------------------------------------

	static private ManPage manPage = null;

	@Override
	public ManPage getManPage()
	{
		// The page is built once and kept in a static field shared by all instances.
		if(manPage == null)
		{
			String name = KEYWORDS[0] + " - login a user in.";
			String synopsis = KEYWORDS[0] + "";
			String description = "< to do >";

			ArrayList options = new ArrayList();

			options.add("");

			ArrayList examples = new ArrayList();

			examples.add("");

			manPage = new ManPage(name, synopsis, description, options, examples);
		}
		return manPage;
	}
}
