package com.caltavel.mailbox;

import com.caltavel.Cache;
import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.Message;
import com.caltavel.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.log4j.Logger;

/**
 * An abstract class defining the interface for the Mailbox
 */
public abstract class AbstractMailbox implements Mailbox, Externalizable {
    /**
     * Shared by all mailbox types; the subclasses declare their own loggers.
     */
    private static Logger LOG = Logger.getLogger(AbstractMailbox.class);

    static final long serialVersionUID = 1L;

    static final long localSerialVersionUID = 1L;

    /**
     * Nothing in this class synchronizes on this object; methods lock the mailbox instance itself.
     */
    protected Object lock = new Object() {
    };

    private transient List listeners;

    protected String id;

    protected transient String home;

    private transient MailboxController mailboxController;

    protected transient List messages;       // List( ) of com.caltavel.message

    // Object( ) of File
    protected transient File file;

    /**
     * Duplicates are removed in MailboxController.add only when this is false.
     */
    protected boolean allowDuplicateMsgs = true;

    /**
     * Constructor.
     */
    public AbstractMailbox() {

    }

    /**
     * Constructor.
     * @param id
     * @param home
     */
    public AbstractMailbox(String id, String home) {
        this.id = id;
        this.home = home;
        // Must exist before the conversions below, because addMsg fires events to this list.
        this.listeners = new Vector();

        File homeDir = new File(home);
        // Must be created before the conversions below, since they store messages through it. It
        // also creates the home directory if it is missing.
        this.mailboxController = new MailboxController(homeDir);

        // Migrate and delete the old mailbox files
        File oldMailboxFile = new File(homeDir, "mailbox");
        // Old formats are imported and then removed, so on later starts these checks find nothing.
        if (oldMailboxFile.exists()) {
            convertMailboxFile(oldMailboxFile);
        }

        File oldMessagesDir = new File(homeDir, "Messages");
        if (oldMessagesDir.exists()) {
            convertMailboxMessageDirectory(oldMessagesDir);
        }

        File oldMessageDirHeaders = new File(homeDir, "table_of_contents.xml");
        if (oldMessageDirHeaders.exists()) {
            oldMessageDirHeaders.delete();
        }
    }


    /**
     * Convert the old mailbox file
     * @param oldMailboxFile
     */
    protected void convertMailboxFile(File oldMailboxFile)  {
        // Only the message list of the loaded object is used. The file is deleted afterwards even
        // if loading failed, so a bad file is dropped rather than retried.
        try {
            AbstractMailbox mailbox = (AbstractMailbox)Utilities.loadObjectFromFile(oldMailboxFile);
            List messages = mailbox.messages;
            mailbox = null;

            for (int i = 0; i < messages.size(); i++) {
                Message msg = (Message)messages.get(i);
                // Null entries in the old list are skipped.
                if (msg != null) {
                    addMsg(msg);
                }
            }
        }
        catch (Exception e) {
            LOG.error("", e);
        }
        oldMailboxFile.delete();
    }

    /**
     * Convert the Messages folder
     * @param oldMessagesDir
     */
    protected void convertMailboxMessageDirectory(File oldMessagesDir)  {
        try {
            // listFiles returns null when the path is not a directory; the outer catch then logs
            // it, and the directory is still deleted.
            File[] msgs = oldMessagesDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    if (pathname.getName().endsWith(".kmsg")) {
                        return true;
                    } else {
                        return false;
                    }
                }});

                for (int i = 0; i < msgs.length; i++) {
                    // Each .kmsg file is loaded on its own, so one unreadable file does not stop
                    // the rest.
                    try {
                        Message msg = (Message)Utilities.loadObjectFromFile(msgs[i]);
                        addMsg(msg);
                    }
                    catch (Exception io) {
                        LOG.error("", io);
                    }
                }
        }
        catch (Exception e) {
            LOG.error("", e);
        }
        Utilities.recursiveDelete(oldMessagesDir);
    }


    public MailboxController getMailboxController() {
        return this.mailboxController;
    }


    /**
     * Set the ID of this mailbox
     * @param id
     */
    public synchronized void setID(String id) {
        this.id = id;
    }

    /**
     * Return the ID of this mailbox
     * @return
     */
    public String getID() {
        return this.id;
    }



    /**
     * Removes every stored record and empties the message cache before the "Clear" event.
     */
    public synchronized void clear() {
        mailboxController.removeAll();
        mailboxController.closePM();
        fireMailboxEvent(new MailboxEvent(this, null, "Clear"));
    }

    public synchronized void close() {
        mailboxController.closePM();
    }

    public synchronized int size() {
        // Each public operation opens the persistence manager lazily and closes it afterwards,
        // unless a transaction is still active.
        int size = mailboxController.size();
        mailboxController.closePM();
        return size;
    }

    /**
     * Add a message to the mailbox
     * @param msg The message
     */
    public synchronized void addMsg(Message msg) {
        try {
            mailboxController.add(msg);
            mailboxController.closePM();
            fireMailboxEvent(new MailboxEvent(this, msg, "Added"));
        } catch( Exception e ) {
            // Also closed on failure, so a failed add does not leave the persistence manager open.
            mailboxController.closePM();
            LOG.error("", e);
        }
    }

    /**
     * Indicates if the mailbox is empty
     * @return true if the mailbox is empty
     */
    public synchronized boolean isEmpty() {
        boolean empty = mailboxController.size() == 0;
        mailboxController.closePM();
        return empty;
    }

    /**
     * Remove a message from the mailbox
     * @param msg
     * @return
     */
    public synchronized boolean removeMsg(Message msg) {
        boolean result = mailboxController.remove(msg.getHeader().getMessageID());
        mailboxController.closePM();

        LOG.debug("REMOVED MESSAGE = " + result);

        if (result) {
            fireMailboxEvent(new MailboxEvent(this, msg, "Removed"));
        }

        return result;
    }

    /**
     * Remove a message from the mailbox
     * @param id
     * @return
     */
    public synchronized boolean removeMsg(String id) {
        // Read before removing, because the removal evicts the cache entry and deletes the record;
        // the event then carries the removed message.
        Message msg = mailboxController.get(id);
        boolean result = mailboxController.remove(id);
        mailboxController.closePM();

        LOG.debug("REMOVED MESSAGE = " + result);

        if (result) {
            fireMailboxEvent(new MailboxEvent(this, msg, "Removed"));
        }

        return result;
    }

    /**
     * Remove a message from the mailbox
     * @param index
     * @return
     */
    public synchronized Message removeMsg(int index) {
        // The index is a position in the query result order, as in getMsg(int).
        Message msg = mailboxController.remove(index);

        LOG.debug("REMOVED MESSAGE = " + (msg != null));

        if (msg != null) {
            fireMailboxEvent(new MailboxEvent(this, msg, "Removed"));
        }

        mailboxController.closePM();
        return msg;
    }

    /**
     * Return a list of messages in the mailbox
     * @return a list of messages
     */
    public synchronized Message[] getMsgs() {
        Message[] msgs = mailboxController.getAll();
        mailboxController.closePM();
        return msgs;
    }

    /**
     * Return a message stored in the mailbox
     * @param index the index of the message
     * @return
     */
    public synchronized Message getMsg(int index) {
        Message msg = mailboxController.get(index);
        mailboxController.closePM();
        return msg;
    }

    /**
     * Return a message stored in the mailbox
     * @param id the ID of the message
     * @return
     */
    public synchronized Message getMsg(String id) {
        Message msg = mailboxController.get(id);
        mailboxController.closePM();
        return msg;
    }

    /**
     * Indicates if the mailbox is allowed to have duplicate messages
     * @return true if duplicate messages are allowed
     */
    public boolean allowDuplicateMsgs() {
        return this.allowDuplicateMsgs;
    }

    /**
     * Set the allow duplicate messages flag
     * @param allowDuplicateMsgs
     */
    public synchronized void allowDuplicateMsgs(boolean allowDuplicateMsgs) {
        this.allowDuplicateMsgs = allowDuplicateMsgs;
    }

    /**
     * A listener is registered only once.
     */
    public synchronized void addMailboxListener(MailboxListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public synchronized void removeMailboxListener(MailboxListener listener) {
        this.listeners.remove(listener);
    }

    public synchronized void fireMailboxEvent(MailboxEvent event) {

        int i = 0;
        // The size is read once. A listener that unregisters itself during the callback shrinks
        // the list, and the resulting index error is logged rather than stopping delivery to the
        // others.
        int size = this.listeners.size();

        for (i = 0; i < size; i++) {
            try {
                MailboxListener listener = (MailboxListener)this.listeners.get(i);
                LOG.debug("Call Mailbox Event Listener [listener=" + listener + "]");
                listener.mailboxEvent(event);
            } catch( IndexOutOfBoundsException e ) {
                LOG.error("IndexOutOfBoundsException [i=" + i + "; size=" + size + " (" + listeners.size() + ")]");
            }
        }
    }

    /**
     * Return the file storing the mailbox
     * @return
     */
    public synchronized File getFile() {
        return this.file;
    }

    /**
     * Load a mailbox object from a file
     * @param file the file containing the mailbox object
     */
    private synchronized void loadFromFile(File file) {
        this.file = file;

        try {
            AbstractMailbox mailbox = (AbstractMailbox)Utilities.loadObjectFromFile(file);

            // writeExternal stores only the message list, so the loaded object's other fields hold
            // no data worth copying.
            this.messages = mailbox.messages;									// IMPORTANT: Don't copy over all attributes. Only copy this one.
            mailbox       = null;												// Null out the mailbox so that the garbage collector can clean it up.

            fireMailboxEvent(new MailboxEvent(this, null, "Loaded"));
        } catch( FileNotFoundException fnfe ) {
            LOG.error("UNABLE TO LOAD MAILBOX FROM FILE.");
        } catch(Exception e) {
            LOG.error("", e);
        }
    }

    /**
     * MailboxController
     */
    protected class MailboxController {

        private File home;

        private File mailbox;

        private MessageCache messageCache;

        private PersistenceManager pm;

        /**
         * MailboxController
         * @param home
         */
        public MailboxController(File home) {
            this.home = home;

            if (!home.exists()) {
                home.mkdirs();
            }

            this.messageCache = new MessageCache();

            LOG.debug("home=" + home);
            mailbox = new File(home, "mailbox.odb");
        }

        /**
         * Close the persistence manager unless a transaction is active
         */
        public void closePM() {
            try {
                // Closing while a transaction is active is skipped, so a begin/commit pair never
                // loses its manager midway.
                if (pm != null && !pm.isClosed() && !pm.currentTransaction().isActive()) {
                    pm.close();
                }
            }
            catch (Exception e) {
                LOG.error("", e);
            }
        }

        /**
         * Return the persistence manager, opening a new one if needed
         * @return
         */
        public PersistenceManager getPM() {

            // Also reopens when the database file has vanished, for example after its directory
            // was deleted.
            if (pm == null || pm.isClosed() || !mailbox.exists()) {
                try {
                    pm = com.objectdb.Utilities.getPersistenceManager(mailbox.getAbsolutePath());
                }
                catch (Exception e) {
                    LOG.error("", e);
                }
            }

            return pm;
        }

        public int size() {
            // The count comes from fetching every stored record.
            Object obj = getPM().newQuery(MailboxMsg.class).execute();
            return ((Collection)obj).size();
        }

        /**
         *
         * @param msg
         * @throws FileNotFoundException
         * @throws IOException
         */
        public void add(Message msg) throws FileNotFoundException, IOException {
            LOG.debug("Adding msg to mailbox [type=" + getType() + ", id=" + AbstractMailbox.this.getID()  + "]");

            // The message is stored as Java-serialized bytes. Reading it back always yields a new
            // deserialized object.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(msg);
            out.close();

            String msgId     = msg.getHeader().getMessageID();
            String msgType   = msg.getHeader().getMessageType();
            // Duplicates are judged by Message.hashCode, not by message ID. Two messages with
            // equal hash codes count as duplicates even if their IDs differ.
            int    signature = msg.hashCode();
            int    action    = msg.getBody().getType();

            // Remove a dupe message
            if (!allowDuplicateMsgs()) {
                // Every stored record with the same signature is deleted, each in its own
                // transaction, with one "Removed Dupe" event per record.
                Object obj = getPM().newQuery(MailboxMsg.class, "getSignature( ) == " + signature).execute();

                if (!((Collection)obj).isEmpty()) {
                    Object[] results = ((Collection)obj).toArray();

                    for (int i = 0; i < results.length; i++) {
                        MailboxMsg mbmsg = (MailboxMsg)results[i];
                        // Fetched before the delete, because afterwards the record can no longer
                        // be read.
                        Message msgToRemove = get(mbmsg.getID());

                        LOG.debug("Removing Dupe Message [signature=" + signature + ", msg-id=" + mbmsg.getID() + "]");

                        getPM().currentTransaction().begin();
                        getPM().deletePersistent(mbmsg);
                        getPM().currentTransaction().commit();
                        messageCache.remove(mbmsg.getID());

                        fireMailboxEvent(new MailboxEvent(AbstractMailbox.this, msgToRemove, "Removed Dupe"));
                    }
                }
            }

            MailboxMsg mailboxMsg = new com.caltavel.mailbox.MailboxMsg();
            mailboxMsg.setBytes(bout.toByteArray());
            mailboxMsg.setID(msgId);
            mailboxMsg.setSignature(signature);
            mailboxMsg.setAction(action);
            mailboxMsg.setType(msgType);

            getPM().currentTransaction().begin();
            getPM().makePersistent(mailboxMsg);
            getPM().currentTransaction().commit();

            bout.close();
        }

        /**
         * Remove all messages from the mailbox
         */
        public void removeAll() {
            Object obj = getPM().newQuery(MailboxMsg.class).execute();
            Object[] results = ((Collection)obj).toArray();

            for (int i = 0; i < results.length; i++) {
                MailboxMsg mbmsg = (MailboxMsg)results[i];
                remove(mbmsg.getID());
            }

            messageCache.removeAll();

            obj = getPM().newQuery(MailboxMsg.class).execute();
        }

        /**
         * Remove all messages with the given msgId
         * @param msgId
         * @return
         */
        public boolean remove(String msgId) {
            // Every record with this ID is deleted. The method returns true if at least one
            // matched.
            Query query = getPM().newQuery(MailboxMsg.class, "getID( ).equals( msgIdParam )");
            query.declareParameters("String msgIdParam");
            Object obj = query.execute(msgId);

            if (!((Collection)obj).isEmpty()) {
                Object[] results = ((Collection)obj).toArray();

                for (int i = 0; i < results.length; i++) {
                    MailboxMsg mbmsg = (MailboxMsg)results[i];

                    LOG.debug("Removing Message [msg-id=" + mbmsg.getID() + "]");

                    messageCache.remove(msgId);

                    getPM().currentTransaction().begin();

                    try {
                        getPM().deletePersistent(mbmsg);
                    }
                    catch( Exception e ) {
                        LOG.error("", e);
                    }

                    getPM().currentTransaction().commit();
                }

                return true;
            }

            return false;
        }

        /**
         * Remove a message at the specified index
         * @param index
         * @return
         */
        public Message remove(int index) {
            // Returns null for an index out of range; the resulting exception is logged and null
            // is returned.
            Message msg = get(index);

            try {
                remove(msg.getHeader().getMessageID());
                return msg;
            } catch( Exception e ) {
                LOG.error("", e);
                return null;
            }
        }

        /**
         * Return a list of messages in this mailbox
         * @return Array[ ] of message objects
         */
        public Message[] getAll() {
            Object obj = getPM().newQuery(MailboxMsg.class).execute();

            if (!((Collection)obj).isEmpty()) {
                Object[] results = ((Collection)obj).toArray();
                // The array has one slot per record. A record whose bytes cannot be deserialized
                // leaves its slot null.
                Message[] messages = new Message[results.length];

                for (int i = 0; i < results.length; i++) {
                    try {
                        MailboxMsg mbmsg = (MailboxMsg)results[i];

                        ByteArrayInputStream instream = new ByteArrayInputStream(mbmsg.getBytes());
                        ObjectInputStream in = new ObjectInputStream(instream);
                        Object msg = in.readObject();
                        instream.close();
                        in.close();

                        messages[i] = (Message)msg;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return messages;
            }

            return new Message[0];
        }

        /**
         * Get a message from this mailbox
         * @param index the message index
         * @return the message object at this index, null otherwise
         */
        public Message get(int index) {
            Object obj = getPM().newQuery(MailboxMsg.class).execute();

            if (!((Collection)obj).isEmpty()) {
                Collection col = (Collection)obj;

                // Valid indexes run from 0 to size - 1; any other index yields null.
                if (index > -1 && index < col.size()) {
                    MailboxMsg mbmsg = (MailboxMsg)col.toArray()[index];
                    return get(mbmsg.getID());
                }
            }

            return null;
        }

        /**
         * Return first message in this mailbox with given message id
         * @param msgId the message id
         * @return the message object with this id, null otherwise
         */
        public Message get(String msgId)
        {
            // Reads through the message cache. A miss is answered by getActualResource.
            return (Message)messageCache.get(msgId);
        }

        /**
         * Cache for the messages
         */
        class MessageCache extends Cache {

            public void removeAll() {
                this.cacheMap.clear();
            }

            public void remove(Object key) {
                this.cacheMap.remove(key);
            }

            @Override
            public Object getActualResource(Object key) {

                LOG.debug("GET MESSAGE FROM DB [id=" + key + "]");

                Query query = getPM().newQuery(MailboxMsg.class, "getID( ).equals( msgIdParam )");
                query.declareParameters("String msgIdParam");
                Object obj = query.execute(String.valueOf(key));

                if (!((Collection)obj).isEmpty()) {
                    try {
                        // Only the first record with the ID is read, even when several share it.
                        MailboxMsg mbmsg = (MailboxMsg)((Collection)obj).toArray()[0];

                        ByteArrayInputStream instream = new ByteArrayInputStream(mbmsg.getBytes());
                        ObjectInputStream in = new ObjectInputStream(instream);
                        Object msg = in.readObject();
                        instream.close();
                        in.close();

                        return (Message)msg;
                    }
                    catch (Exception e) {
                        LOG.error("", e);
                    }
                }

                // Null when no record has the ID or its bytes cannot be read.
                return null;
            }
        }
    }

    /**
     * Return a string representing this object
     * @return The string representing this object
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[");
        buffer.append("serialVersionUID=");
        buffer.append(serialVersionUID);
        buffer.append(",");
        buffer.append("messages=");
        // Queries the database, so printing a mailbox opens and closes the persistence manager.
        buffer.append(size());
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Writes out the External version of the mailbox
     * @param out an ObjectOutput object
     * @throws IOException
     */
    public synchronized void writeExternal(ObjectOutput out) throws IOException {
        // Only the message list is written; all other members are ignored.
        out.writeLong(localSerialVersionUID);
        // Written format: a long version number, then the message list. readExternal reads both in
        // the same order.
        out.writeObject(messages);
    }

    /**
     * Read in the External version of the mailbox
     * @param in an ObjectInput object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version value is read to keep the stream aligned and is not checked.
        in.readLong();
        // Copied into a new Vector, so this mailbox owns its own list.
        this.messages = new Vector((List)in.readObject());
    }
}
