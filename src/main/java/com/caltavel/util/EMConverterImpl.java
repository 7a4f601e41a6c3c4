/*
 * Turns data-access and invitation events into outgoing messages, choosing recipients through a
 * shared EMRecipientsGen that a switch on event type fills. Most cases only gather recipient IDs,
 * and one message is built at the end from a body chosen by the event's group plus an optional
 * document attachment; REMOVE_USER and REMOVE_ACL_USERS build theirs inside the switch. Single ACL
 * additions and removals are not sent one by one: two inner monitors buffer them. After five quiet
 * seconds, or when the other kind arrives, each monitor fires one combined ADD_ACL_USERS or
 * REMOVE_ACL_USERS event through the data access. Failures while converting a data-access event
 * are logged and give a null message.
 */
package com.caltavel.util;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.MessageDataProcessor;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.message.Body;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.body.AddBody;
import com.caltavel.message.body.ChangeBody;
import com.caltavel.message.body.CompoundMDPBody;
import com.caltavel.message.body.InsertBody;
import com.caltavel.message.body.InvitationBody;
import com.caltavel.message.body.RemoveBody;
import com.caltavel.message.body.RestoreBody;
import com.caltavel.security.acl.AccessControlledItem;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class EMConverterImpl implements EMConverter, DataAccessConstants {
	private static Logger LOG = Logger.getLogger(EMConverterImpl.class);
	/**
	 * Shared recipient collector; each data-access conversion resets it and then fills it, so what
	 * it holds belongs to the event being converted.
	 */
	private EMRecipientsGen emRecipientsGen;
	/**
	 * Buffers single ACL additions; the removal monitor below does the same for removals, each
	 * with its own timer thread.
	 */
	private AddAclUsersStandoffMonitor standoffishness = new AddAclUsersStandoffMonitor();
	private RemoveAclUsersStandoffMonitor standoffishnessRemove = new RemoveAclUsersStandoffMonitor();
	
	public EMConverterImpl() {
	}
	
	public EMConverterImpl(EMRecipientsGen emRecipientsGen) {
		this.emRecipientsGen = emRecipientsGen;
	}
	
	/**
	 * Only INVITE and ANSWER give a message: the sender is the party who acted (the inviter for
	 * INVITE, the invitee for ANSWER) and the recipient is the other party. Both parties are cast
	 * to Person, so a party of another type throws.
	 */
	public Message eventToMsg(final InvitationEvent event) {
		int type = event.getType();
		if (type != InvitationEvent.INVITE && type != InvitationEvent.ANSWER)
			return null;
		Invitation i = event.getInvitation();
		Body body = new InvitationBody(i);
		String senderID = getMessageSenderID((Person)i.getInviter());
		if(type == InvitationEvent.ANSWER) senderID = getMessageSenderID((Person)i.getInvitee());
		if(type == InvitationEvent.INVITE)
			emRecipientsGen.generate(new String[] {getMessageSenderID((Person)i.getInvitee())}, null, senderID);
		if(type == InvitationEvent.ANSWER)
			emRecipientsGen.generate(new String[] {getMessageSenderID((Person)i.getInviter())}, null, senderID);
		final String[] recipients = emRecipientsGen.getOnlineRecipients();
		final Message msg = MessageFactory.createMsg("INVITATION", senderID, recipients, body.toString(), body);
		return msg;
	}
	
	public Message eventToMsg(final DataAccessEvent e) {
		return eventToMsg(e, null);
	}
	
	/**
	 * With recipients null, the switch fills the generator and its online recipients are used;
	 * with recipients given, the switch is skipped and those IDs are used as they are.
	 */
	public Message eventToMsg(final DataAccessEvent e, final String [] recipients) {
		try {
			Message msg = null;
			User sender = e.getRequester();
			// Reset first so IDs gathered for an earlier event never carry over into this one.
			emRecipientsGen.reset();
			// With no requester nothing is built and null is returned.
			if (sender != null) {
				String uid = sender.getPublicID();
				String[] theRecipients = recipients;
				if(theRecipients == null) {
					theRecipients = new String[0];
					int type = e.getType();
					switch (type) {
					case ADD_CHILD:
						// Recipients come from both the parent concept and the added child's
						// concept.
						emRecipientsGen.generate((Concept)e.getSource(), ((Child)e.getValue()).getConcept(), uid);
						break;
					case ADD_USER:
						emRecipientsGen.generate(new String[] {((User)e.getValue()).getPublicID()}, null, uid);
						break;
					case ADD_TO_TRASH:
					case REMOVE_FROM_TRASH:
						// Recipients come from the concept whose ID the trash reports, fetched
						// through the event's data access.
						String beingUsedBy = ((Trash)e.getSource()).getBeingUsedBy();
						
						Concept beingUsedByConcept = e.getDataAccess().select().concept(beingUsedBy);
						emRecipientsGen.generate(beingUsedByConcept, null, uid);
						break;
					case ADD_TO_LOCATION:
						Concept value = (Concept)e.getValue();
						// Only a value of concept type 1000 is announced; any other type returns
						// null at once and leaves the generator reset.
						if(value.getType() != 1000) { 
							emRecipientsGen.reset();
							return null;
						}						
						emRecipientsGen.generate((Concept)e.getSource(), null, uid);
						break;
					//Batched; the monitor fires the combined event later.
					case ADD_ACL_USER:
						// Pending removals are sent right away on this thread through fire, so
						// they go out ahead of this addition; the addition itself is only queued
						// and builds no message now.
						standoffishnessRemove.fire();
						standoffishness.add(e);
						msg = null;
						break;
					case ADD_ACL_USERS:
						{
							standoffishnessRemove.fire();
							// The source is a batch built by the addition monitor; null slots are
							// skipped, and the ACL users of each named concept are merged by UNION
							// into those already gathered.
							AclToAdd [] acls = (AclToAdd [])e.getSource();
							for(int i = 0; i < acls.length; i++) {
								if(acls[i] == null) continue;
								emRecipientsGen.generate(emRecipientsGen.getRecipients(), getRecipientsForAccessControlledItem(e.getDataAccess().select().concept(acls[i].getWhat())), uid, EMRecipientsGen.UNION);
							}
								
							LOG.debug("ADD_ACL_USERS: "+emRecipientsGen);
						}
						break;
					case REMOVE_CHILD:	
						emRecipientsGen.generate((Concept)e.getSource(), ((Child)e.getValue()).getConcept(), uid);
						break;
					case REMOVE_RELATIONSHIP:
						emRecipientsGen.generate((AccessControlledItem)e.getSource(), null, uid);
						break;
					case REMOVE_USER:
						// The body is built before the generator is fed, and the message is made
						// here, so the final check does not build another one.
						Body rbody = createBody(e);
						emRecipientsGen.generate(new String[] {((User)e.getValue()).getPublicID()}, null, uid);
						msg = createMsg(emRecipientsGen.getOnlineRecipients(), uid, rbody, "");
						break;
					//Batched; the monitor fires the combined event later.
					case REMOVE_ACL_USER:						
						// Pending additions are flushed first and this thread waits for the add
						// timer to finish, so they are sent before this removal, which is only
						// queued.
						standoffishness.fireNow();
						standoffishnessRemove.add(e);
						msg = null;
						break;						
					case REMOVE_ACL_USERS:
						{
							LOG.debug(" --- REMOVE_ACL_USERS --- ");
							standoffishness.fireNow();												
							// Each batched removal adds its source's ACL users to the recipients
							// and its own body to one compound body, so the whole batch travels as
							// one message.
							CompoundMDPBody compoundMDPBody = new CompoundMDPBody();
												
							DataAccessEvent [] events = (DataAccessEvent [])e.getSource();
							for(int i = 0; i < events.length; i++) {
								
								DataAccessEvent event = events[i];
								emRecipientsGen.generate(emRecipientsGen.getRecipients(), getRecipientsForAccessControlledItem(event.getSource()), uid, EMRecipientsGen.UNION);
								compoundMDPBody.addElement((MessageDataProcessor)createBody(event));
							}
							msg = createMsg(emRecipientsGen.getOnlineRecipients(), uid, compoundMDPBody, "");
						}
						break;
					case INSERT_RELATIONSHIP:
						// Recipients come from both ends of the relationship.
						Relationship r = (Relationship)e.getSource();
						emRecipientsGen.generate(r.getPrimary(), r.getSecondary(), uid);
						break;						
					//Falls through to the default handling when the value is not access controlled.
					case CHANGE_CHILD_LAYOUT:
						// The ACL users of the source and then of the value are merged into the
						// recipients.
						if(e.getValue() instanceof AccessControlledItem) {
							emRecipientsGen.generate(emRecipientsGen.getRecipients(), getRecipientsForAccessControlledItem(e.getSource()), uid, EMRecipientsGen.UNION);
							emRecipientsGen.generate(emRecipientsGen.getRecipients(), getRecipientsForAccessControlledItem(e.getValue()), uid, EMRecipientsGen.UNION);
							break;
						}
						default :
							// A User source makes that user the only recipient; otherwise the
							// source supplies the recipients, together with the value when the
							// value is access controlled. Errors are only logged, so the event
							// still reaches the final check.
							try {
								if (e.getSource() instanceof User) {
									User user = (User)e.getSource();
									emRecipientsGen.generate(new String[] { getMessageSenderID(user) }, null, uid);
								} else
									if (e.getValue() instanceof AccessControlledItem) {
										emRecipientsGen.generate((AccessControlledItem)e.getSource(), (AccessControlledItem)e.getValue(), uid);
									} else {
										emRecipientsGen.generate((AccessControlledItem)e.getSource(), null, uid);
									}
							} catch (Exception ex) {
								LOG.error("Convert To Message Issue", ex);
							}
						break;
						//Ignore these!
					case CHANGE_ROLE:
						break;
					}
					//If the recipients is null, then assign the generated recipients.
					theRecipients = emRecipientsGen.getOnlineRecipients();
				}
				LOG.debug("MSG="+msg);
				LOG.debug("emRecipientsGen="+emRecipientsGen);
				LOG.debug("recipients="+theRecipients);
				// A message is built only when none exists yet and there is someone to address;
				// for example, an empty getOnlineRecipients with two IDs in getRecipients still
				// creates a message with an empty recipient array.
				if(msg == null && theRecipients != null && (theRecipients.length > 0 || emRecipientsGen.getRecipients().length > 0)) {
					msg = createMsg(e, theRecipients);	
				}
			}
			return msg;		
		}
		 catch(Exception x) { LOG.error("An error ocurred while trying to generate a message for an event [event-type="+e.getType()+"]", x); }
		return null;
	}
	
	/**
	 * If reading the ACL fails, the error is logged and an empty array is returned, so a UNION
	 * goes on with what it already has.
	 */
	private String [] getRecipientsForAccessControlledItem(AccessControlledItem item) {
		try {
			return item.getAcl().getUserPublicIDs(); 
		} catch(Exception e) {
			LOG.error("", e);
		}
		return new String[0];
	}
	
	/**
	 * Overloads are picked by the argument's static type; this one checks at run time, forwards
	 * access-controlled items and gives an empty array for anything else.
	 */
	private String [] getRecipientsForAccessControlledItem(Object item) {
		if(item instanceof AccessControlledItem)
			return getRecipientsForAccessControlledItem((AccessControlledItem)item);
		else
			LOG.error("The item requesting to access the recipients of its acl is not an AccessControlledItem [returned an empty value]");
		return new String [0];
	}
	
	private String getMessageSenderID(User user)  {
		return user.getPublicID();
	}
	
	/**
	 * The sender is the requester's public ID, the body depends on the event's group and the
	 * attachment on the source concept's document.
	 */
	private Message createMsg(DataAccessEvent e, String [] recipients) {
		Body body = createBody(e);

		String attachmentPath = getAttachmentPath(e);

		Message m = createMsg(recipients, getMessageSenderID(e.getRequester()), body, attachmentPath);
		
		LOG.debug("Message:"+m);
		LOG.debug("Message attachment:'"+m.getAttachment().getPath()+"'");
		
		return m;
	}
	
	/**
	 * A null body means this event kind makes no message; otherwise a CONTENT message carries the
	 * body as text and as an object, plus an attachment whose path may be empty.
	 */
	private Message createMsg(String [] recipients, String sender, Body body, String attachmentPath) {
		if (body == null) {
			return null;
		}
		
		return MessageFactory.createMsg("CONTENT", sender, recipients, body.toString(), body, MessagePartFactory.createAttachment(attachmentPath));
	}
	
	/**
	 * The path is empty for group 200, for group 300 unless the type is CHANGE_DOCUMENT, and for
	 * ADD_ACL_USER; otherwise a Concept source's document path is resolved and kept only if it
	 * names a Mac package or a regular file.
	 */
	private String getAttachmentPath(DataAccessEvent e) {
		String attachmentPath = "";
		
		if (e.getGroup() == 200)
			return attachmentPath;
		if (e.getGroup() == 300 &&
				e.getType() != CHANGE_DOCUMENT)
			return attachmentPath;
		if (e.getType() == ADD_ACL_USER)
			return attachmentPath;
		
		try {
			if (e.getSource() instanceof Concept) {
				String _attachment = ((Concept)e.getSource()).getDocumentPath();
				// A blank document path means no attachment, and resolveLink is not called for it.
				if (_attachment.trim().length() > 0) {
					File attachment = Utilities.resolveLink(_attachment);
					if(Utilities.isMacPackage(attachment) || attachment.isFile()) {
						attachmentPath = attachment.getAbsolutePath();
					}
				}
			}
		} catch (Exception x) {
			// A failure while resolving falls back to no attachment instead of losing the message.
			LOG.error("Setting attachment path to \"\"", x);
			attachmentPath = "";
		}
		
		LOG.debug("Attachment Path:'"+attachmentPath+"'");
		return attachmentPath;
	}
	
	/**
	 * A body is built only when the event asks to be converted; groups 700 and 800, and any
	 * unknown group, give null, which later means no message.
	 */
	private Body createBody(DataAccessEvent e) {
		if (e.convertToMsg()) {
			Body body = null;
			int group = e.getGroup();
		
			switch (group) {
				case 100 :
					body = new AddBody(e);
					break;
				case 200 :
					body = new RemoveBody(e);
					break;
				case 300 :
					body = new ChangeBody(e);
					break;
				case 400 :
					body = new RestoreBody(e);
					break;
				case 600 :
					body = new InsertBody(e);
					break;
				case 700 :
				case 800 :
					break;
				default :
					LOG.debug("A msg body was not created.");
			}
			return body;
		}
		return null;
	}
	/**
	 * Copies the non-null entries in order into an array of exact size; a 1000-slot buffer with 3
	 * filled gives a 3-element array.
	 */
	private AclToAdd [] trimAclToAddArray(AclToAdd [] array) {
		ArrayList trimedArray = new ArrayList();
		for(int i = 0; i<array.length; i++) {
			if(array[i] == null) continue;
			trimedArray.add(array[i]);
		}
		AclToAdd [] newarray = new AclToAdd[trimedArray.size()];
		trimedArray.toArray(newarray);
		return newarray;
	}
	/**
	 * Same as the AclToAdd version, for the buffered removal events.
	 */
	private DataAccessEvent[] trimDataAccessEventArray(DataAccessEvent [] array) {
		ArrayList trimedArray = new ArrayList();
		for(int i = 0; i<array.length; i++) {
			if(array[i] == null) continue;
			trimedArray.add(array[i]);
		}
		DataAccessEvent [] newarray = new DataAccessEvent[trimedArray.size()];
		trimedArray.toArray(newarray);
		return newarray;
	}
	//Collects ACL additions and fires them as one event after a quiet period.
	private class AddAclUsersStandoffMonitor {
		/**
		 * Quiet period in milliseconds, counted from the latest addition to the batch.
		 */
		public int WAIT_TIME = 5000;		
		/**
		 * Deadline that yet() compares against; add moves it forward and fireNow pulls it into the
		 * past.
		 */
		private Date at;
		/**
		 * Capacity of one batch; reaching it flushes before the next entry is stored.
		 */
		public int MAX_ADDITIONS = 1000; 
		/**
		 * Requester of the current batch, compared by reference in add.
		 */
		User requestor;
		/**
		 * Data access of the latest event, used to fire the combined event.
		 */
		DataAccess anyDataAccess = null;
		
		private AclToAdd [] acls = new AclToAdd[MAX_ADDITIONS];
		private int numAcls = 0;
		
		/**
		 * Timer thread for the current batch; null when none is running, which is what fireNow
		 * waits for.
		 */
		private AddAclUsersStandoffTask standoffer = null;
		
		AddAclUsersStandoffMonitor() {
			at = new Date();		
		}
		
		public Date getAt() { return at; }
		
		public synchronized void add(DataAccessEvent addAclUserness) {
			//First figure out if we need to kick the current AT
			User next_requestor = addAclUserness.getRequester();
			anyDataAccess = addAclUserness.getDataAccess();
			
			// The very first call, with requestor still null, also flushes here.
			if(next_requestor != requestor || numAcls == MAX_ADDITIONS) {
				//That means that we have to dump any pending AT's and create a new AT to act on this.
				fireNow();
				// fireNow waits for the timer thread's fire, which resets numAcls; anything left
				// means the batch was not sent.
				if(numAcls > 0) throw new AssertionError("Add reset failed");
			}
			
			// A fresh buffer after every flush, including the first.
			if(numAcls == 0) 
				acls = new AclToAdd[MAX_ADDITIONS];
			
			//Now do the add then the set at if there isn't one.
			acls[numAcls++] = new AclToAdd((User)addAclUserness.getValue(), (Concept)addAclUserness.getSource(), (Permissions)addAclUserness.getData());
			// Each addition pushes the deadline WAIT_TIME past now: adds at 0 ms and 3000 ms set
			// it to 8000 ms, and the timer, checking once a second, fires on its first check after
			// that.
			at.setTime((new Date().getTime()+WAIT_TIME));
			// A timer starts for a batch's first entry, or when none runs; the batch's requester
			// is recorded at the same time.
			if((numAcls == 1) || (numAcls > 0 && standoffer == null)) {
				LOG.debug("CREATE NEW ADD TIMER");
				requestor = next_requestor;
				standoffer = new AddAclUsersStandoffTask();
				standoffer.start();
			}
		}
		//One of two incidents could happen.  One could be that the user just waits 5 seconds, or that this method is called.
		public void fireNow() {
			synchronized(this) {
				// A deadline 1 ms in the past makes yet() true, and the interrupt cuts the timer's
				// sleep short so it fires at once.
				at.setTime((new Date().getTime()-1));
				try {
					// wait, unlike join, lets go of this monitor (add holds it), so the timer
					// thread can run fire, which clears standoffer and wakes this one; with no
					// timer thread the exception is ignored.
					standoffer.interrupt();
					while(standoffer != null) {
						try {
							wait();
						} catch(InterruptedException ie) { }
					}
				} catch(Exception e) { }
			}
		}
		
		//Fire will process whatever is in the acls array (well, try to) then reset the acls array;
		private synchronized void fire() {
			if(numAcls > 0) {
				try {
				
					anyDataAccess.fireDataAccessEvent(new DataAccessEvent(anyDataAccess, requestor, trimAclToAddArray(acls), ADD_ACL_USERS, null,null));
				} catch (Exception e) { LOG.error("", e); }
			}
			
			numAcls = 0;
			standoffer = null;
			notifyAll();
		}
		
		/**
		 * True once the current time is strictly after the deadline.
		 */
		private boolean yet() {
			return (new Date()).after(at);
		}
		
		private long remainingTime() {
			return at.getTime() - (new Date()).getTime();
		}		
		
		/**
		 * One thread per batch; its name carries the deadline in milliseconds at creation.
		 */
		class AddAclUsersStandoffTask extends Thread {
			
			AddAclUsersStandoffTask() {
				super("AddAclUsersStandoffTask"+String.valueOf(getAt().getTime()));
			}
			public void run() {
				// Polls each second until the deadline passes; an interrupt only shortens a sleep.
				// It then fires the converter's standoffishness monitor.
				while(!standoffishness.yet()) {
					try {
						sleep(1000);
					} catch (InterruptedException e) { }
				}
				LOG.debug("AddAclUsersStandoffTask Run");
				standoffishness.fire();
				}
		}
	}	
	//Collects ACL removals and fires them as one event after a quiet period.
	private class RemoveAclUsersStandoffMonitor {
		/**
		 * Quiet period and capacity match the addition monitor's.
		 */
		public int WAIT_TIME = 5000;		
		private Date at;
		public int MAX_ADDITIONS = 1000; 
		User requestor;
		DataAccess anyDataAccess = null;
		
		/**
		 * Whole removal events are kept because the REMOVE_ACL_USERS case builds a body from, and
		 * reads the source ACL of, each one.
		 */
		private DataAccessEvent [] events = new DataAccessEvent[MAX_ADDITIONS];
		public int numEvents = 0;
		
		private RemoveAclUsersStandoffTask standoffer = null;
		
		RemoveAclUsersStandoffMonitor() {
			at = new Date();		
		}
		
		public Date getAt() { return at; }
		
		public synchronized void add(DataAccessEvent removeAclUserness) {
			//First figure out if we need to kick the current AT
			User next_requestor = removeAclUserness.getRequester();
			anyDataAccess = removeAclUserness.getDataAccess();
			
			// A requester change or a full buffer flushes first, as in the addition monitor.
			if(next_requestor != requestor || numEvents == MAX_ADDITIONS) {
				//That means that we have to dump any pending AT's and create a new AT to act on this.
				fireNow();
				if(numEvents > 0) throw new AssertionError("Add reset failed");
			}
			
			if(numEvents == 0) 
				events = new DataAccessEvent[MAX_ADDITIONS];
			
			//Now do the add then the set at if there isn't one.
			events[numEvents++] = removeAclUserness;
			// Each new removal moves the deadline WAIT_TIME past now.
			at.setTime((new Date().getTime()+WAIT_TIME));
			if((numEvents == 1) || (numEvents > 0 && standoffer == null)) {
				requestor = next_requestor;
				LOG.debug("CREATE NEW REMOVE TIMER");
				standoffer = new RemoveAclUsersStandoffTask();
				standoffer.start();
			}
		}
		
		//One of two incidents could happen.  One could be that the user just waits 5 seconds, or that this method is called.
		public void fireNow() {
			synchronized(this) {
				// The deadline is set just past so the interrupted timer fires at once.
				at.setTime((new Date().getTime()-1));
				try {
					// waits as the addition monitor's does, letting go of this monitor
					standoffer.interrupt();
					while(standoffer != null) {
						try {
							wait();
						} catch(InterruptedException ie) { }
					}
				} catch(Exception e) { }
			}
		}
		
		//Fire will process whatever is in the events array (well, try to) then reset the events array;
		private synchronized void fire() {
			// Sends the buffer as one REMOVE_ACL_USERS event, then resets and wakes any fireNow
			// waiter, even when sending failed.
			LOG.debug("NUMBER OF EVENTS: "+numEvents);
			if(numEvents > 0) {
				try {				
					anyDataAccess.fireDataAccessEvent(new DataAccessEvent(anyDataAccess, requestor, trimDataAccessEventArray(events), REMOVE_ACL_USERS, null,null));
				} catch (Exception e) { LOG.error("", e); }
			}
			
			numEvents = 0;
			standoffer = null;
			notifyAll();
		}
		
		private boolean yet() {
			return (new Date()).after(at);
		}
		
		private long remainingTime() {
			return at.getTime() - (new Date()).getTime();
		}		
		
		class RemoveAclUsersStandoffTask extends Thread {
			
			RemoveAclUsersStandoffTask() {
				super("RemoveAclUsersStandoffTask"+String.valueOf(getAt().getTime()));
			}
			public void run() {
				// Polls the removal monitor each second until its deadline passes.
				while(!standoffishnessRemove.yet()) {
					try {
						sleep(1000);
					} catch (InterruptedException e) { }
				}
				LOG.debug("RemoveAclUsersStandoffTask Run");
				standoffishnessRemove.fire();
				}
		}
	}	
	
}
