/*
 * Groups a peer's inbox, outbox and sentbox, each rooted in its own directory under the
 * com.caltavel.peers.home setting and the peer id. The constructor creates all three boxes;
 * removeMailbox deletes one box's directory by type name, and close closes each box in turn.
 */
package com.caltavel.mailbox;

import com.caltavel.util.Env;
import com.caltavel.util.Utilities;

import java.io.File;

public class Mailboxes
{
	protected String	id;
	protected Inbox		inbox;
	protected Outbox	outbox;
	protected Sentbox	sentbox;
	
	/**
	 * Each mailbox lives under <com.caltavel.peers.home>/<id>/inbox, outbox or sentbox.
	 */
	public Mailboxes(String id)
	{
		this.id = id;
		String mailboxes_dir = Env.get("com.caltavel.peers.home");
		inbox = new Inbox(id, mailboxes_dir + File.separator + id
				+ File.separator + "inbox");
		outbox = new Outbox(id, mailboxes_dir + File.separator + id
				+ File.separator + "outbox");
		sentbox = new Sentbox(id, mailboxes_dir + File.separator + id
				+ File.separator + "sentbox");
	}
	
	public Inbox getInbox()
	{
		return inbox;
	}
	
	public Outbox getOutbox()
	{
		return outbox;
	}
	
	public Sentbox getSentbox()
	{
		return sentbox;
	}
	
	public String getID()
	{
		return id;
	}
	
	public void removeAllMailboxes()
	{
		removeMailbox("inbox");
		removeMailbox("outbox");
		removeMailbox("sentbox");
	}
	
	public void removeMailbox(String type)
	{
		// Rebuilds the same home/id/type path the constructor uses, so "inbox", "outbox" and
		// "sentbox" select the directories of the three boxes.
		File f = new File(new File(Env.get("com.caltavel.peers.home"), id), type);
		Utilities.recursiveDelete(f);
	}
	
	public void close()
	{
		outbox.close();
		inbox.close();
		sentbox.close();
	}
	
}
