/*
 * Runs the ping command: execute reads the second input token as an id, calls term.getNetwork()
 * and checks whether the id has an "@" after its first character. Nothing is printed in any case.
 * The inner MsgQueue is an empty MessageQueue, and getManPage returns null where other commands
 * return a page.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;
import com.caltavel.terminal.Terminal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

//
// Terminal pings network connected clients
//

public class Ping extends AbstractCmd
{
	private static final String[] KEYWORDS = { "ping" };

	@Override
	public String[] getKeywords()
	{
		return KEYWORDS;
	}

	private SimpleDateFormat dateFormater = new SimpleDateFormat("dd MMM yyyy kk:mm");

	private ArrayList attributes = new ArrayList();
	private String name;

	@Override
	public void execute(Terminal term)
	{
		// Index 1 is the token after the keyword, so a bare "ping" gives a null id and skips the
		// check.
		String id = term.getInputPart(1);

		term.getNetwork();

		int tries = 5;

		if(id != null)
		{
			// indexOf > 0 needs the "@" to be present and not at the first position. For example,
			// "user@host" passes, while "@host" does not.
			if(id.indexOf("@") > 0)
			{
			}
		}
	}

	/**
	 * putMsg drops every message, getMsg always returns null, and getLength always reports 0.
	 */
	class MsgQueue implements MessageQueue
	{
		@Override
		public void putMsg(Message msg)
		{}

		@Override
		public Message getMsg()
		{
			return null;
		}

		@Override
		public int getLength()
		{
			return 0;
		}
	}

	// -------------------------------------------------------------------------
	// manpages
	// -------------------------------------------------------------------------

	@Override
	public ManPage getManPage()
	{
		// Unlike the other commands, no page is built, so anything asking this command for its man
		// page gets null.
		return null;
	}

}
