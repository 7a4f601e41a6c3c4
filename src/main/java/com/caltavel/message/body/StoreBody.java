/*
 * Carries one message, or every message of a mailbox, together with the bytes of their attachment
 * files, so that they can be written out under a per-id storage folder. Setting the message or
 * mailbox reads each attachment into the attachments map, keyed by its path. writeExternal and
 * readExternal move the id, the stored object and that map in a fixed order, and readExternal
 * refuses ids that resolve outside the home folder. store then writes each attachment under
 * <home>/<storageId>/Attachments, points the message at the new file and hands the message to an
 * Outbox built for the same id and home.
 */
package com.caltavel.message.body;

import com.caltavel.mailbox.Mailbox;
import com.caltavel.mailbox.Outbox;
import com.caltavel.message.Message;
import com.caltavel.util.Env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

	public class StoreBody extends AbstractBody {
	
		private static transient Logger LOG = Logger.getLogger(AbstractBody.class);
		
		private static final long serialVersionUID = 1L;
		private static final long localSerialVersionUID = 1L;
		
		/**
		 * Maps an attachment's path string to the file's bytes. writeInAttachment fills it and
		 * storeMessage reads it back; a second file with the same path replaces the earlier bytes.
		 */
		private Map attachments = new HashMap();
		
		/**
		 * Holds either a Mailbox or a Message. store picks its branch by the runtime type and does
		 * nothing for anything else, including null after the no-argument constructor.
		 */
		private Object objToStore;
		private String storageId;
		
		
		public StoreBody() {}
		
		public StoreBody(String storageId, Message msg) {
			this.storageId = storageId;
			setMessage(msg);
		}
	
		public StoreBody(String storageId, Mailbox outbox) {
			this.storageId = storageId;
			setMailbox(outbox);
		}
		
	    public int getType() {
	        return 10008;
	    }
	
	    public void setMailbox(Mailbox outbox) {
	    	objToStore = outbox;
	
			// A failing attachment is logged and skipped, so the remaining messages still get
			// their bytes read; the failed one simply has no map entry.
			Message[] msgs = outbox.getMsgs();
			for (int i = 0; i < msgs.length; i++) {
				Message msg = msgs[i];
				
				if (msg.hasAttachment()) {
					File f = new File(msg.getAttachment().getPath());
					try {
						writeInAttachment(f);
					} catch (Exception e) {
						LOG.error("The attachment " + f + " could not be read", e);
					}
				}
			}
	    }
	    
	    public void setMessage(Message msg) {
	    	objToStore = msg;
	
			if (msg.hasAttachment()) {
				File f = new File(msg.getAttachment().getPath());
				try {
					writeInAttachment(f);
				} catch (Exception e) {
					LOG.error("The attachment " + f + " could not be read", e);
				}
			}		
	    }
		
		protected void writeInAttachment(File f) throws IOException{
			int lenFile = (int) f.length();
			byte[] bytes = new byte[lenFile];
	        FileInputStream fis = new FileInputStream(f);
	        try {
	        	fis.read(bytes);
	        } finally {
	        	fis.close();
	        }
	        
	        attachments.put(f.getPath(), bytes);
		}
	
		public void store() {
			if (objToStore instanceof Mailbox) {
				storeMailbox((Mailbox) objToStore);
			} else if (objToStore instanceof Message) {
				storeMessage((Message) objToStore);
			}
		}
	
		protected void storeMailbox(Mailbox outbox) {
			Message[] msgs = outbox.getMsgs();
			for (int i = 0; i < msgs.length; i++) {
				storeMessage(msgs[i]);
			}
		}
		
		protected void storeMessage(Message msg) {
			if (msg.hasAttachment()) {
				File file = new File(msg.getAttachment().getPath());
				// The stored name puts the original name's hash code in front of it, so a.txt
				// becomes <hash>_a.txt inside the Attachments folder; storeAttachment picks
				// another name if that one is taken.
				File f = new File(getAttachmentStorageDirectory(), file.getName().hashCode() + "_" + file.getName());
				try {
					String newAttachmentPath = storeAttachment(f, (byte[]) attachments.get(msg.getAttachment().getPath()));
					// The message is repointed at the copy only on success. If writing fails, the
					// exception is printed and the message keeps its old path, but it is still
					// added to the outbox below.
					msg.getAttachment().setPath(newAttachmentPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
	
			// A new Outbox is built for each message, from the storage id and the absolute storage
			// folder.
			String home = getStorageDirectory().getAbsolutePath();
			Outbox outbox = new Outbox(storageId, home);
			outbox.addMsg(msg);
		}
	
		protected File getStorageDirectory() {
			// Resolves to <home>/<storageId> and creates the folders on first use; readExternal
			// has already checked that this path stays inside home.
			File f = new File(Env.get("com.caltavel.peers.home"), storageId);
			if (!f.exists()) {
				f.mkdirs();
			}
			return f;
		}
	
		protected File getAttachmentStorageDirectory() {
			File f = getStorageDirectory();
			f = new File(f, "Attachments");
			if (!f.exists()) {
				f.mkdirs();
			}
			return f;
		}
	
		/**
		 * Creates <home>/<storageId>/outbox but returns the mailbox entry inside it without
		 * creating that entry.
		 */
		protected File getOutboxFile() {
			File f = getStorageDirectory();
			f = new File(f, "outbox");
			if (!f.exists()) {
				f.mkdirs();
			}
			f = new File(f, "mailbox");
			return f;
		}
	
		protected String storeAttachment(File f, byte[] bytes) throws IOException {
			// An existing file is never overwritten; createUniqueFile yields the first free
			// numbered name instead.
			if (f.exists()) {
				f = createUniqueFile(f);
			}
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bytes);
			fos.close();
	
			return f.getPath();
		}
	
		/**
		 * The first of <n>_<name> (n = 1, 2, ...) in the attachment folder that does not exist yet.
		 */
		protected File createUniqueFile(File file) {
	        File f = file;
			// The passed file is tested first, so when it does not exist it is returned as is
			// rather than as a numbered name.
			for (int i = 1; f.exists(); i++) {
				f = new File(getAttachmentStorageDirectory(), i + "_" + file.getName());
			}
			return f;
		}
	
		/**
		 * The field order here must match readExternal exactly, with the local version number
		 * written right after the superclass data.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeLong(localSerialVersionUID);
			out.writeUTF(storageId);
			out.writeObject(objToStore);
			out.writeObject(attachments);
		}
	
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			// The version written by writeExternal is read and discarded, but it must still be
			// consumed to keep the stream aligned.
			in.readLong();
			storageId = in.readUTF();
			// This check runs before anything else is read, so an object with a bad id never gets
			// its message or attachments.
			if (!isInsideHome(storageId)) {
				throw new InvalidObjectException("Invalid storage id: " + storageId);
			}
			objToStore = in.readObject();
			attachments = (Map) in.readObject();
		}
	
		/**
		 * Compares canonical paths, so .. is resolved before the check. With home /data/peers, id
		 * x gives /data/peers/x and passes, while id ../peers2 gives /data/peers2 and fails
		 * because the prefix test appends a separator. A null home compares against the current
		 * working folder.
		 */
		private static boolean isInsideHome(String id) throws IOException {
			String home = Env.get("com.caltavel.peers.home");
			File base = new File(home == null ? "" : home);
			String basePath = base.getCanonicalPath();
			String path = new File(home, id).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		}
	}
