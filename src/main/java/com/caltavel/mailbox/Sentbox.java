/*
 * A mailbox of type "sentbox" whose two conversion hooks convert nothing. Each deletes the parent
 * directory of the given file or directory, treating it as the sentbox directory, and logs any
 * failure at info level.
 */
package com.caltavel.mailbox;

import com.caltavel.util.Utilities;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * @see Mailbox
 *
 */
public class Sentbox extends AbstractMailbox
{
	private static Logger LOG = Logger.getLogger(Inbox.class);

	private static final long serialVersionUID = 1L;

	public Sentbox()
	{
	}
	
	public Sentbox(String id, String dir)
	{
		super(id, dir);
	}

	public String getType()
	{
		return "sentbox";
	}
	
   protected void convertMailboxFile(File mailboxFile)
   {
       try
       {
           //Remove the sentbox directory
		   File sentboxDir = mailboxFile.getParentFile();
           // Any exception from the recursive delete is caught here, so a failed removal never
           // reaches the caller.
           Utilities.recursiveDelete(sentboxDir);
       }
       catch (Exception e)
       {
           LOG.info("Error trying to delete the sentbox directory.", e);
       }
   }

   protected void convertMailboxMessageDirectory(File msgsDir)
   {
       try
       {
           //Remove the sentbox directory
		   File sentboxDir = msgsDir.getParentFile();
           Utilities.recursiveDelete(sentboxDir);
       }
       catch (Exception e)
       {
           LOG.info("Error trying to delete the sentbox directory.", e);
       }
   }	
}
