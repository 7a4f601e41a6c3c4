/*
 * Runs the open command, which hands the first argument as a path to the platform executor from
 * ExecFactory and waits for the started process to finish. An exception from starting or waiting
 * prints a short console message. The exit value is checked afterwards only when a process was
 * started.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.exec.ExecFactory;
import com.caltavel.terminal.Terminal;

import java.util.ArrayList;

public class Open extends AbstractCmd
{
	private static final String[] KEYWORDS = { "open" };

	@Override
	public String[] getKeywords()
	{
		return KEYWORDS;
	}

	@Override
	public void execute(Terminal term)
	{
		parseCmdString(term.getInput());

		// With no argument, path is null and is passed on unchanged to execDocument.
		String path = getArg(0);

		System.out.println("OPEN FILE: " + path);

		Process p = null;

		try
		{
			p = ExecFactory.getExec().execDocument(path);
			// waitFor blocks this command, and the terminal with it, until the opened program
			// exits.
			p.waitFor();
		}
		catch(Exception x)
		{
			term.getConsole().printString("Could not open file or project.");
		}
		// p stays null when execDocument threw, so exitValue is called only on a process that was
		// started and waited for.
		if(p != null && p.exitValue() == 0)
			System.out.println("BAD PATH=" + path);
	}

	// -------------------------------------------------------------------------
	// manpages
	// -------------------------------------------------------------------------
	static private ManPage manPage = null;

	@Override
	public ManPage getManPage()
	{
		// Built once, cached statically, and left as a placeholder with a single empty option and
		// example.
		if(manPage == null)
		{
			String name = KEYWORDS[0] + " - Open.";
			String synopsis = KEYWORDS[0] + "";
			String description = "<to do>";

			ArrayList options = new ArrayList();

			options.add("");

			ArrayList examples = new ArrayList();

			examples.add("");

			manPage = new ManPage(name, synopsis, description, options, examples);
		}
		return manPage;
	}
}
