package com.caltavel.mailbox;

import com.caltavel.util.Utilities;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Represents a mailbox that stores in-coming messages.
 */
public class Inbox extends AbstractMailbox {
    private static Logger LOG = Logger.getLogger(Inbox.class);

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public Inbox() {
        super();
    }

    /**
     * Constructor. Old inbox files found in the directory are deleted.
     * @param uid the mailbox id
     * @param inboxDir the directory to put the messages
     */
    public Inbox(String uid, String inboxDir) {
        super(uid, inboxDir);
    }

    /**
     * Return the type of this mailbox class.
     * @return Returns "inbox"
     */
    public String getType() {
        return Mailbox.INBOX;
    }

    //
    // Delete the mailbox and all messages
    //
    @Override
    protected void convertMailboxFile(File oldMailboxFile)  {
        try {
            File dir = oldMailboxFile.getParentFile();
            Utilities.recursiveDelete(dir);
        }
        catch(Exception e) {
            LOG.info("Error trying to delete the inbox directory.", e);
        }
    }

    @Override
    protected void convertMailboxMessageDirectory(File oldMessagesDir)   {
        try {
            File dir = oldMessagesDir.getParentFile();
            Utilities.recursiveDelete(dir);
        }
        catch(Exception e) {
            LOG.info("Error trying to delete the inbox directory.", e);
        }
    }
}
