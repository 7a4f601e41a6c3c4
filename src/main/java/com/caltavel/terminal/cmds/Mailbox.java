/*
 * Defines the outbox, inbox and sentbox keywords, but execute only prints a notice that mailbox
 * commands are not supported. The private helpers format mailbox listings: a count header, a
 * per-mailbox banner, and numbered message lines whose recipients come from getRecipients. The man
 * page is built lazily and shared through a static field.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.message.Message;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;

import java.util.ArrayList;

public class Mailbox extends AbstractCmd
{
	private static final String[] KEYWORDS = { "outbox", "inbox", "sentbox" };
	@Override
	public String[] getKeywords()
	{
		return KEYWORDS;
	}

	@Override
	public void execute(Terminal term)
	{
		term.getConsole().printString("Mailbox commands are not supported at this time.");
	}

	private void printHeader(Console console, int boxes, int size)
	{
		console.printString("");
		// boxes is the mailbox count shown in brackets, and size is printed on its own line below.
		console.printString("--------------- Mailbox(s) [" + boxes + "] ---------------");
		console.printString("Size = " + size);
		console.printString("");
	}

	private void printHeaders(Console console, com.caltavel.mailbox.Mailbox mailbox)
	{
		console.printString("--------------- " + mailbox.getID() + " Mailbox ---------------");

			console.printString("COMMAND TEMPORARILY UNSUPPORTED");

		console.printString(" ");
	}

	/**
	 * num is the label of the first message and goes up by one per message, including null
	 * entries, so a caller can continue numbering across mailboxes. An empty array prints nothing.
	 */
	private void printContent(Console console, Message[] msgs, int num, String mailboxid)
	{
		if(msgs.length > 0)
		{
			for(int i = 0; i < msgs.length; i++)
			{
				Message msg = msgs[i];
				String lbl = "";

				// Numbers above 9 get one leading space, and all others get two. For example, 5
				// becomes "  5" and 12 becomes " 12".
				if(num < 10)
					lbl = "  " + num;

				if(num > 9)
					lbl = " " + num;

				else if(num > 100)
					lbl = "" + num;
				else
					lbl = "  " + num;

				num++;

				String line = "";

				// Fields are joined with " | ". A received or sent date that is null or equal to
				// epoch zero prints as "<null>". A null message prints the line "Msg is null" but
				// still uses up a number.
				if(msg != null)
					line = lbl + ") " + msg.getHeader().getMessageID() + " | " + ((msg.getHeader().getReceivedDate() != null && msg.getHeader().getReceivedDate().getTime() != 0) ? msg.getHeader().getReceivedDate().toString() : "<null>") + " | "
							+ ((msg.getHeader().getSentDate() != null && msg.getHeader().getSentDate().getTime() != 0) ? msg.getHeader().getSentDate().toString() : "<null>") + " | " + msg.getHeader().getSubject() + " | " + getRecipients(msg, mailboxid) + " | " + msg.getHeader().getSender()
							+ " | " + msg.getHeader().getMessageType() + " | " + msg.getBody().getType();

				else
					line = "Msg is null";

				console.printString(line);
			}
		}
	}

	/**
	 * Each recipient is followed by ", ", so ["a","b"] gives "a, b, ". A null or empty recipient
	 * array gives the mailbox id instead.
	 */
	private String getRecipients(Message msg, String mailboxid)
	{
		String[] recipients = msg.getHeader().getRecipients();
		String line = "";

		if(recipients != null)
		{
			for(int i = 0; i < recipients.length; i++)
			{
				line = line + recipients[i] + ", ";
			}
		}
		return (line.length() > 0 ? line : mailboxid);
	}

	// -------------------------------------------------------------------------
	// manpages
	// -------------------------------------------------------------------------

	static private ManPage manPage = null;

	@Override
	public ManPage getManPage()
	{
		if(manPage == null)
		{
			// KEYWORDS[0] is "outbox", so the page is named and titled after that keyword even
			// when it is reached through inbox or sentbox.
			String name = KEYWORDS[0] + " - displays the contents of a mailbox.";
			String synopsis = KEYWORDS[0] + " [name]";
			String description = "";

			ArrayList options = new ArrayList();

			options.add("");

			ArrayList examples = new ArrayList();

			examples.add("  Lists the contents of the Outbox");
			examples.add("      " + KEYWORDS[0] + " outbox");

			examples.add("");
			examples.add("  Lists the contents of the Inbox");
			examples.add("      " + KEYWORDS[0] + " inbox");

			manPage = new ManPage(name, synopsis, description, options, examples);
		}
		return manPage;
	}
}
