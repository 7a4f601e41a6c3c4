/*
 * Runs the messaging side of the application: start() builds a map from user ID to a per-user
 * MessagingController, each owning an outbox, inbox and sentbox and a transmitter, and wires
 * presence, comm, invitation and data-access listeners. Local data changes are converted into
 * messages. Each copy goes into an online recipient's outbox or is stored through the Synchronizer
 * for offline and email-delivered recipients. Incoming messages from the shared queue are
 * dispatched by message type, and some are re-dispatched after unwrapping. Presence events create
 * controllers and schedule sync requests, and a storage-peer path wraps messages as "store" so
 * another peer can hold them. start() must run before almost every other method, since the map,
 * queue and converters stay null until then.
 */
package com.caltavel;

import com.caltavel.comm.Comm;
import com.caltavel.comm.EmailComm;
import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.controllers.InvitationController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.MessageDataProcessor;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.invitation.event.InvitationEventListener;
import com.caltavel.mailbox.Mailbox;
import com.caltavel.mailbox.MailboxMsgQueue;
import com.caltavel.mailbox.Mailboxes;
import com.caltavel.mailbox.Outbox;
import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.Attachment;
import com.caltavel.message.CompoundMessage;
import com.caltavel.message.Header;
import com.caltavel.message.InnerMessage;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.StoreableMessage;
import com.caltavel.message.WrappedMessage;
import com.caltavel.message.body.InvitationBody;
import com.caltavel.message.body.email.EmailMessageAddtionalComments;
import com.caltavel.message.body.email.ProjectPageImageCreator;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.event.MessageListener;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.messaging.MessagingController;
import com.caltavel.messaging.NonCaltavelUserMessagingController;
import com.caltavel.messaging.UserMessagingController;
import com.caltavel.models.InvitationModel;
import com.caltavel.presence.PresenceManager;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.sync.Synchronizer;
import com.caltavel.sync.event.SynchronizeEvent;
import com.caltavel.sync.event.SynchronizeListener;
import com.caltavel.transmitter.TransmitterFactory;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.EMConverter;
import com.caltavel.util.EMConverterImpl;
import com.caltavel.util.EMNonCaltavelUserConverter;
import com.caltavel.util.EMRecipientsGen;
import com.caltavel.util.Env;
import com.caltavel.util.GUIDFactory;
import com.caltavel.util.Utilities;
import com.caltavel.versioning.DocVersioning;
import com.caltavel.versioning.UnsupportedDocumentType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A Facade for the messaging subsystem.
 */

public class Messaging {

	private static transient Logger 	LOG = Logger.getLogger(Messaging.class);
	private Network 					network;
	private DataServices 				ds;
	private UserServices 				userServices;
	private PresenceManager 			presenceManager;
	private PresenceEventListener 		presenceEventListener;
	private InvitationController 		invitationController;
	/**
	 * Converts events into messages for peer-connected users. It is built in init around the same
	 * emRecipientsGen instance that the routing code reads right after each conversion.
	 */
	private EMConverter 				emConverter;//for caltavel users
	private EMConverter 				emNonCaltavelUserConverter;
	/**
	 * Shared recipient source: after an event is converted, its online, offline and
	 * email-delivered recipient lists are read from this object.
	 */
	private EMRecipientsGen 			emRecipientsGen;
	private Synchronizer 				synchronizer;
	private MailboxMsgQueue 			mailboxMsgQueue;
	/**
	 * Keys are user public IDs. init wraps the map with Collections.synchronizedMap; entries are
	 * added only by createMessagingControllerForUser and removed by destroyUserMessagingController
	 * or the storage cleaner.
	 */
	private Map                         messagingControllers;
	private EventToMessageConverterController    eventToMessageConverterController;
	private EmailComm 					emailComm;
	
	/**
	 * Captured when a controller of type NON_CALTAVEL_PERSON is constructed, so setting it affects
	 * only controllers created afterwards.
	 */
	private EmailMessageAddtionalComments additionalCommentsCallback;
	private ProjectPageImageCreator pageImageCreator;
	
	private NonCaltavelUserConverter  nonCaltavelUserConverter;


	/**
	 * Constructor.
	 */
	public Messaging(Network network, DataServices ds, UserServices userServices) {
		// Only stores the collaborators; nothing else exists until start() runs init.
		this.network = network;
		this.ds = ds;
		this.userServices = userServices;
	}


	/**
	 * Start the messaging subsystem.
	 */
	public void start() {
		// Each call rebuilds the controller map, queue and listeners, so a second call drops the
		// controllers held before.
		init();
	}


	/**
	 * Stop the messaging subsystem.
	 */
	public void dispose() {
		LOG.info("Stopping Messaging");
		// The values are copied into a list so each controller is stopped without iterating the
		// live synchronized map; the entries themselves stay in the map.
		ArrayList list = new ArrayList(messagingControllers.values());
		for (int i=0; i<list.size(); i++) {
			System.out.println("-- Stopping MessagingController ["+i+"] --");
			MessagingController umc = (MessagingController) list.get(i);
			umc.stop();
		}
		LOG.info("Messaging Stopped");
	}

	
	public boolean canStop() {
		// True only when the incoming message queue is empty and the converter reports no pending
		// events; it throws if start() never ran or the network had no comm.
		return mailboxMsgQueue.getLength() == 0 && !eventToMessageConverterController.hasEventsToConvert();
	}

	
	/**
	 * Return a reference to the the Email Communication API.
	 * @return a reference to the Email Communication API.
	 */
	public Comm getEmailComm() {
		return emailComm;
	}
	

	/**
	 * Return a reference to the PresenceManager.
	 * 
	 * @return a reference to the PresenceManager.
	 */
	public PresenceManager getPresenceManager() {
		return presenceManager;
	}


	/**
	 * Return a reference to the InvitationController.
	 * 
	 * @return A reference to the InvitationController.
	 */
	public InvitationController getInvitationController() {
		return invitationController;
	}

	public NonCaltavelUserConverter getNonCaltavelUserConverter() {
		return nonCaltavelUserConverter;
	}
	
	public UserServices getUserServices() {
		return userServices;
	}

	/*
	 * Adds a listener for mailbox events
	 */
	LocalMailboxEventDispatcher localMailboxEventDispatcher = new LocalMailboxEventDispatcher();
	/**
	 * Listeners registered here receive events from the matching mailbox of every user's
	 * controller, because one dispatcher instance is attached to all of them.
	 */
	public void addMailboxEventListener(String mailboxType, MailboxListener l) {
		localMailboxEventDispatcher.addMailboxEventListener(mailboxType, l);
	}

	/**
	 * A single instance is attached to the outbox, inbox and sentbox of each controller at
	 * creation and forwards each event only to listeners registered for that mailbox's type.
	 */
	class LocalMailboxEventDispatcher implements MailboxListener{
		private List outboxEventListeners;
		private List inboxEventListeners;
		private List sentboxListeners;

		public void mailboxEvent(MailboxEvent e) {
			fireMailboxEvent(e);
		}

		/**
		 * Each list is created on first use. Adding the same listener twice makes it fire twice,
		 * and any type other than "outbox", "inbox" or "sentbox" is silently ignored.
		 */
		public void addMailboxEventListener(String mailboxType, MailboxListener l) {
	        if (mailboxType.equals("outbox")) {
	            if (outboxEventListeners == null) {
	            	outboxEventListeners = new ArrayList();
	            }
	            outboxEventListeners.add(l);
	        }else if (mailboxType.equals("inbox")) {
	            if (inboxEventListeners == null) {
	            	inboxEventListeners = new ArrayList();
	            }
	            inboxEventListeners.add(l);
	        }else if (mailboxType.equals("sentbox")) {
	            if (sentboxListeners == null) {
	            	sentboxListeners = new ArrayList();
	            }
	            sentboxListeners.add(l);
		    }
		}

		/**
		 * The mailbox type of the event chooses the list. Listeners run on the firing thread in
		 * registration order, and null entries are skipped.
		 */
		protected void fireMailboxEvent(MailboxEvent event) {
		    if (event.getMailbox().getType().equals("outbox")) {
		        if (outboxEventListeners != null) {
		            for (int i=0; i<outboxEventListeners.size(); i++) {
		                MailboxListener l = (MailboxListener)outboxEventListeners.get(i);
		                if (l != null) {
		                    l.mailboxEvent(event);
		                }
		            }
		        }
		    }else if (event.getMailbox().getType().equals("inbox")) {
		        if (inboxEventListeners != null) {
		            for (int i=0; i<inboxEventListeners.size(); i++) {
		                MailboxListener l = (MailboxListener)inboxEventListeners.get(i);
		                if (l != null) {
		                    l.mailboxEvent(event);
		                }
		            }
		        }
		    }else if (event.getMailbox().getType().equals("sentbox")) {
		        if (sentboxListeners != null) {
		            for (int i=0; i<sentboxListeners.size(); i++) {
		                MailboxListener l = (MailboxListener)sentboxListeners.get(i);
		                if (l != null) {
		                    l.mailboxEvent(event);
		                }
		            }
		        }
		    }
		}
	}//end LocalMailboxEventDispatcher

	
	public boolean convertNonCaltavelUserToCaltavelUser(User nonCaltavelUser, AccountService acct) {
		return nonCaltavelUserConverter.convertNonCaltavelUser(nonCaltavelUser, acct);
	}
	
	public boolean convertNonCaltavelUserToCaltavelUser(User nonCaltavelUser) {
		return nonCaltavelUserConverter.convertNonCaltavelUser(nonCaltavelUser);
	}
	
	
	/**
	 * Two passes: every email-delivered user's outbox is converted before any of them is sent, and
	 * each pass creates a missing controller for that user.
	 */
	public void sendMessagesToAllNonCaltavelUsers() {
		List nonCaltavelUsers = userServices.getAllNonCaltavelUsers(); 
		for (int i=0;i<nonCaltavelUsers.size();i++) {
			convertNonCaltavelUserOutbox((User)nonCaltavelUsers.get(i));
		}
		for (int i=0;i<nonCaltavelUsers.size();i++) {
			sendMessagesToNonCaltavelUser((User)nonCaltavelUsers.get(i));
		}
		
	}
	
	/**
	 * Stops at the first email-delivered user whose outbox holds at least one message. For
	 * example, with users A (0 messages) and B (2), it returns true after checking B. Controllers
	 * missing for users it checks are created as a side effect.
	 */
	protected boolean nonCaltavelOutboxMessagesNeedToBeSent() {
		List nonCaltavelUsers = userServices.getAllNonCaltavelUsers(); 
		for (int i=0;i<nonCaltavelUsers.size();i++) {
			LOG.debug("nonCaltavelUsers: "+((User)nonCaltavelUsers.get(i)).getPublicID());
			MessagingController umc = getUserMessagingController(((User)nonCaltavelUsers.get(i)).getPublicID(), true);
			LOG.debug("umc id null: "+(umc==null));
			if (umc != null) {
				LOG.debug("umc.getMailboxes().getOutbox().size(): "+ umc.getMailboxes().getOutbox().size());
				if (umc.getMailboxes().getOutbox().size()>0) 
					return true;
			}
		}
		return false;
	}
	
	protected void convertNonCaltavelUserOutbox(User user) {
		// The cast requires the controller stored under this ID to be a
		// NonCaltavelUserMessagingController, which createMessagingControllerForUser builds only
		// for users of type NON_CALTAVEL_PERSON.
		NonCaltavelUserMessagingController umc = (NonCaltavelUserMessagingController)getUserMessagingController(user.getPublicID(), true);
		if (umc != null) {
			umc.convertMessages();
		}
	}
	
	public void sendMessagesToNonCaltavelUser(User user) {
		// Messages are sent only when the conversion to a full user returns false. Auto-sync is
		// switched on just for this send and then switched back off.
		if (!convertNonCaltavelUserToCaltavelUser(user)) {
			MessagingController umc = getUserMessagingController(user.getPublicID(), true);
			if (umc != null) {
				umc.setAutoSync(true);
				umc.sendMessages();
				umc.setAutoSync(false);
			}
		}
	}

	
	/**
	 * Add a MessageListener for the given message type.
	 * 
	 * @param l A MessageListener to add.
	 */
	public void addMessageListener(String msgType, MessageListener l) {
		// Delegates to the incoming queue, which only exists when init found a network comm.
		mailboxMsgQueue.addMessageListener(msgType, l);
	}


	/**
	 * Remove a MessageListener.
	 * 
	 * @param l A MessageListener to remove.
	 */
	public void removeMessageListener(String msgType, MessageListener l) {
		mailboxMsgQueue.removeMessageListener(msgType, l);
	}


	public Collection getUserMessagingControllers() {
		// Returns the live view of the synchronized map; callers that iterate it must synchronize
		// on messagingControllers, as Collections.synchronizedMap requires.
		return messagingControllers.values();
	}


	public List getAllUserMessagingControllers() {
		// First ensures a controller exists for every known user, then returns a fixed-size
		// snapshot list that later map changes do not affect.
		List allUsers = userServices.getAllUsers();
		for (int i = 0; i < allUsers.size(); i++) {
			User user = (User) allUsers.get(i);
			getUserMessagingController(user.getPublicID(), true);
		}
		return Arrays.asList(getUserMessagingControllers().toArray());
	}
	
	public void setAdditionalCommentsCallbackForEmails(EmailMessageAddtionalComments additionalCommentsCallback) {
		this.additionalCommentsCallback = additionalCommentsCallback;
	}
	
	public void setProjectPageImageCreatorForEmails(ProjectPageImageCreator pageImageCreator) {
		this.pageImageCreator = pageImageCreator;
	}


	////////////////  USER MESSAGE CONTROLLERS SPECIFIC CODE  ///////////////////
	protected MessagingController getUserMessagingController(String id, boolean create) {
		// Creation can still yield null, for example when the user is unknown locally, so callers
		// must check the result.
		MessagingController umc = getUserMessagingController(id);
		if (umc == null && create) {
			umc = createUserMessagingController(id);
		}
		return umc;
	}


	protected MessagingController getUserMessagingController(String id) {
		return (MessagingController) messagingControllers.get(id);
	}

	protected MessagingController removeUserMessagingController(String id) {
		return (MessagingController) messagingControllers.remove(id);
	}

	protected MessagingController createUserMessagingController(String id) {
		return createUserMessagingController(id , true);
	}

	/**
	 * Synchronized so that two threads cannot both miss the lookup and build two controllers for
	 * the same ID. Type NON_CALTAVEL_PERSON gets an email transmitter plus the data, user and
	 * email callback services. Any other type gets a transmitter on the network comm and shares
	 * the incoming queue.
	 */
	protected synchronized MessagingController createMessagingControllerForUser(String id, boolean store, String type) {
		MessagingController umc = getUserMessagingController(id);
		if (umc == null) {
			if (type.equals("NON_CALTAVEL_PERSON")) {
				umc = new NonCaltavelUserMessagingController(new Mailboxes(id), TransmitterFactory.createTransmitter(id, "SIMPLE", emailComm), 
						presenceManager, ds, userServices, additionalCommentsCallback, pageImageCreator);
			} else {
				umc = new UserMessagingController(new Mailboxes(id), mailboxMsgQueue, TransmitterFactory.createTransmitter(id, "SIMPLE", network.getComm()), network, presenceManager);
			}
			// The flag is set to true here, so every newly built controller is put into the map
			// whatever value the caller passed.
			store = true;
			if (store) {
				messagingControllers.put(id, umc);
			}
			// The shared dispatcher is attached to all three mailboxes before start(), so events
			// raised by the running controller reach the listeners registered through
			// addMailboxEventListener.
			umc.getMailboxes().getOutbox().addMailboxListener(localMailboxEventDispatcher);
			umc.getMailboxes().getInbox().addMailboxListener(localMailboxEventDispatcher);
			umc.getMailboxes().getSentbox().addMailboxListener(localMailboxEventDispatcher);
			umc.start();
		}
		
		return umc;
		
	}
	/**
	 * Returns null when the user is not found locally. Otherwise the ID is replaced by the user's
	 * public ID and the controller is created with the user's own type, unlike callers that pass
	 * "PERSON" directly.
	 */
	protected MessagingController createUserMessagingController(String id, boolean store) {
		MessagingController umc = getUserMessagingController(id);
		if (umc == null) {
			LOG.info("Creating and starting a MessagingController for "
					+ id);

			User user = userServices.getUser(id);


			if (user != null) {

				if (user.getPublicID() != null || isStoragePeer(id)) {
					id = getPeerID(user);
					
					umc = createMessagingControllerForUser(id, store, user.getType());
				}
			}
		}

		return umc;

	}


	protected void destroyUserMessagingController(String id) {
		// The entry is removed before stop(), so any later lookup for this ID builds a fresh
		// controller.
		MessagingController umc = removeUserMessagingController(id);
		if (umc != null) {
			LOG.info("Stopping the MessagingController for "+id);
			umc.stop();
		}
	}


	protected boolean isStoragePeer(String id) { 
		return getStoragePeers().contains(id);
	}

	/**
	 * Only the first storage peer in the list is checked for presence; an empty list gives false.
	 */
	protected boolean isAStoragePeerOnline() {
		List sp = getStoragePeers();
		if (!sp.isEmpty()) {
			return getPresenceManager().isOnline((String)sp.get(0));
		} else {
			return false;
		}
	}
	
	protected String getStoragePeer(int index) {
		// Any exception, such as an index past the end, gives null; for example getStoragePeer(0)
		// on an empty list returns null.
		try {
			return (String)getStoragePeers().get(index);
		} catch (Exception e) {
			return null;
		}
	}
	protected List getStoragePeers() {
		return Utilities.getStoragePeers();
	}

	
	
	public void resetUserMessagingControllers() {
		// The values are taken as an array snapshot so reset() runs without iterating the live
		// synchronized map.
		Object[] controllers = messagingControllers.values().toArray();
		for (int i = 0; i < controllers.length; i++) {
			MessagingController controller = (MessagingController)controllers[i];
			controller.reset();
		}
	}

	/////////////// END USER MESSAGE CONTROLLERS SPECIFIC CODE  //////////////////

	protected void init() {

		// A synchronized map is used because controllers are created from listener callbacks and
		// timer tasks as well as from callers of the public methods.
		messagingControllers = Collections.synchronizedMap(new HashMap(1));
		
		synchronizer = new Synchronizer();
		synchronizer.addSynchronizeListener(new SyncListener(new StorageService()));

		DataAccess da = ds.getDataAccess();
		// The cast requires the network's comm to be a JxtaComm, or null.
		JxtaComm comm = (JxtaComm)network.getComm();

		// Without a comm, the presence manager, incoming queue and converter stay null, and the
		// code below passes a null presence manager to EMRecipientsGen.
		if (comm != null) {
			comm.addCommEventListener(new CommListener());
			presenceManager = new PresenceManager(da, comm.getPeerPresence());
			presenceEventListener = new PresenceEventListener();
			presenceManager.addPresenceListener(presenceEventListener);
			mailboxMsgQueue = new MailboxMsgQueue();
			mailboxMsgQueue.start();
			mailboxMsgQueue.addMessageListener(null, new MsgQueueListener(da));
			network.getComm().addMessageQueue(mailboxMsgQueue);  //register the queue that receives incoming messages
			nonCaltavelUserConverter = new NonCaltavelUserConverter(this, ds, presenceManager, userServices);
		}

		invitationController = new InvitationController(new InvitationModel(ds, null));
		invitationController.addInvitationEventListener(new InvitationListener());

		// Requires a local user; getLocalUser() returning null would throw here and end init.
		emRecipientsGen = new EMRecipientsGen(presenceManager, userServices.getLocalUser().getPublicID(), userServices);

		emConverter = new EMConverterImpl(emRecipientsGen);
		emNonCaltavelUserConverter = new EMNonCaltavelUserConverter();

		eventToMessageConverterController = new EventToMessageConverterController();
		// From this point every data-access event goes through the converter, which turns it into
		// messages and runs versioning.
		da.addDataAccessListener(eventToMessageConverterController);
		
		emailComm = new EmailComm();
		emailComm.start();
	}
	

	/**
	 * Sends invitation events flagged for conversion and records accepted answers. ANSWER passes
	 * the inviter on and REMOTE_ANSWER the invitee, so the person on the other side of the
	 * invitation is the one added.
	 */
	class InvitationListener implements InvitationEventListener {

		public void invitationEvent(InvitationEvent e) {
			LOG.info(e);

			int type = e.getType();

			if (e.convertToMsg()) {
				sendInvitation(e);
			} else {
				if (type == InvitationEvent.LOADED) {
					LOG.info("Loaded the invitations from a file.");
				} else if (type == InvitationEvent.SAVED) {
					LOG.info("Saved the invitations to a file.");
				}
			}

			if (type == InvitationEvent.ANSWER) {
				LOG.debug("INVITATION MESSAGE EVENT [type=ANSWER]");
				Invitation invitation = e.getInvitation();
				int answer = invitation.getAnswer();
				Person person = (Person)invitation.getInviter();
				processAnswer(person, answer);
			} else if(type == InvitationEvent.REMOTE_ANSWER) {
				LOG.debug("INVITATION MESSAGE EVENT [type=REMOTE_ANSWER]");
				Invitation invitation = e.getInvitation();
				int answer = invitation.getAnswer();
				Person person = (Person)invitation.getInvitee();
				processAnswer(person, answer);
			}

		}

		/**
		 * Only ACCEPT changes data, adding the person as a buddy with a null first argument.
		 * DECLINE and BLOCK are only logged, and other values are ignored.
		 */
		public void processAnswer(Person person, int answer) {
			LOG.debug("INVITATION MESSAGE EVENT [processAnswer]");
			if (answer == Invitation.ACCEPT) {
				LOG.debug("--> ACCEPT");
				ds.getDataAccess().add().buddy(null, person);
			} else if (answer == Invitation.DECLINE) {
				LOG.debug("--> DECLINE");
			} else if (answer == Invitation.BLOCK) {
				LOG.debug("--> BLOCK");
			}
		}

	}


	protected void sendInvitation(InvitationEvent e) {
		// Does nothing when the network is not running or the event converts to null. If any
		// recipient is online, the secured message is sent once. Otherwise it is stored only for
		// the first offline recipient: online [] and offline [a, b] stores it for a alone.
		if (network.isRunning()) {
			Message msg = emConverter.eventToMsg(e);
			if (msg != null) {
				String[] onlineRecipients = emRecipientsGen.getOnlineRecipients();
				if (onlineRecipients != null && onlineRecipients.length > 0) {
					msg = SecurityFactory.applyBasicSecurity(msg);
					network.getComm().sendMsg(msg);
				} else {
					String[] offlineRecipients = emRecipientsGen.getOfflineRecipients();
					if (offlineRecipients != null && offlineRecipients.length > 0) {
						synchronizer.store(offlineRecipients[0], msg);
					}
				}
			}
		}
	}


	public void sendInvitation(Invitation invite) {
		// Builds an INVITE event with the convert flag set to true, so the conversion path in
		// sendInvitation(InvitationEvent) is taken.
		sendInvitation(new InvitationEvent(invitationController, invite , InvitationEvent.INVITE, true));
	}

	/**
	 * Turns DataAccessEvents into messages for the recipients' outboxes and runs document versioning.
	 */
	class EventToMessageConverterController extends Thread implements DataAccessEventListener {
		private List events;
		private boolean halt;

		public EventToMessageConverterController() {
			events = Collections.synchronizedList(new ArrayList());
			start();
		}

		public boolean hasEventsToConvert() {
			return events.size() > 0;
		}

		public void run() {
		}

		/**
		 * Either path runs document versioning exactly once: events flagged for conversion go
		 * through _dataAccessCallback, which versions at its end, and the rest are only versioned.
		 */
		public void dataAccessCallback(DataAccessEvent e) {
			if (e.convertToMsg())
				_dataAccessCallback(e);
			else
				runVersioningForEvent(e);
		}

		public void _dataAccessCallback(DataAccessEvent e) {
			int type = e.getType();
			// Converting first is required, because the recipient lists read next come from the
			// emRecipientsGen instance that emConverter was built with.
			Message msg = emConverter.eventToMsg(e);
			
			LOG.info("Recipient = "+emRecipientsGen.toString());
			LOG.info("DataAccessType = "+DataUtilities.typeToString(type)+", Convert to Msg = "+e.convertToMsg()+", Created Msg = "+(msg != null));
			if (msg != null) {
				// Peer-connected recipients share one converted message, cloned per recipient,
				// while email-delivered recipients each get their own conversion of the event.
				addToUsersOutboxes(msg, emRecipientsGen);
				addToNonCaltavelUsersOutboxes(e, emRecipientsGen);
			}
			
			runVersioningForEvent(e);
		}
		
		protected void runVersioningForEvent(DataAccessEvent e) {
			int type = e.getType();
			// Inserts and changes of documents and added users are always considered; title and
			// path changes count only when the source is a Document. For the other types the
			// source must still be a Concept, or the cast below throws.
			if (type == DataAccessConstants.INSERT_DOCUMENT ||type == DataAccessConstants.CHANGE_DOCUMENT || type == DataAccessConstants.ADD_USER ||  
					((type == DataAccessConstants.CHANGE_TITLE || type == DataAccessConstants.CHANGE_DOCUMENT_PATH) && (e.getSource() instanceof Document))) {				
				Concept n = (Concept)e.getSource();
				// Only concepts whose getType() is 1002 are versioned; UnsupportedDocumentType is
				// logged and not rethrown.
				if (n.getType() == 1002) {
					try {
						LOG.info("Run Document Versioning [event-type="+type+"] on:"+n.getDocumentPath());
						DocVersioning docVersioning = new DocVersioning(e);
						docVersioning.commit(type);
					} catch (UnsupportedDocumentType x) {
						LOG.warn("DocVersioning: UnsupportedDocumentType[url]");
					}					
				}
			}
		}

		public void addToUsersOutboxes(Message msg, EMRecipientsGen emRecipientsGen) {
			if (msg != null) {
	
				// Both recipient arrays are read without null checks, so the recipient generator
				// must return empty arrays rather than null.
				String[] offlineRecipients = emRecipientsGen.getOfflineRecipients();
	
				//********** STORE FOR OFFLINE RECIPIENTS **********//
				if (offlineRecipients.length > 0) {
					// Offline recipients are stored through the synchronizer whether or not the
					// network is running, each with its own clone.
					for (int i=0; i<offlineRecipients.length; i++) {
						Message clone = (Message)msg.clone();
						synchronizer.store(offlineRecipients[i], clone);
					}
				}
	
				String[] onlineRecipients = emRecipientsGen.getOnlineRecipients();
	
				// Online recipients get a clone in their outbox only while the network runs. With
				// offline [x], online [y, z] and a running network, there is one store, two outbox
				// additions and three clones.
				if (network.isRunning() && onlineRecipients.length > 0) {
	
					//********* ADD TO OUTBOX  ********** //
					for (int i=0; i<onlineRecipients.length; i++) {
						Message clone = (Message)msg.clone();
						MessagingController umc = getUserMessagingController(onlineRecipients[i], true);
						umc.getMailboxes().getOutbox().addMsg(clone);
					}
					
				}
			} else {
				LOG.info("The message was dropped because the EventToMessageConverter returned a null message.");
			}
		}
		
		public void addToNonCaltavelUsersOutboxes(DataAccessEvent e, EMRecipientsGen emRecipientsGen) {
			String[] nonCaltavelUsers = emRecipientsGen.getNonCaltavelRecipients();
			
			//********* ADD TO Outbox for non-caltavel users ********//
			if (nonCaltavelUsers.length > 0) {
				for (int i=0; i<nonCaltavelUsers.length; i++) {
					// Each recipient gets a separate conversion with a one-element recipient
					// array, so every stored message addresses one user; null conversions are
					// skipped.
					Message msg = emNonCaltavelUserConverter.eventToMsg(e, new String[]{nonCaltavelUsers[i]});
					LOG.debug(msg);
					if (msg != null) {
						synchronizer.store(nonCaltavelUsers[i], msg);
					}
				}
			}
		}


	}//end EventToMessageConverterController


	/**
	 * Maps comm lifecycle events onto local presence. SESSION_CLOSED tears down that user's
	 * controller, and ADDED is ignored.
	 */
	class CommListener implements CommEventListener {
		public void commEventCallback(CommEvent e) {

			String type = e.getType();

			if (type.equals("ADDED")) {

			} else if(type.equals("STARTED")) {
				getPresenceManager().setLocalPresence("Online");
			} else if(type.equals("STOPPED")) {
				getPresenceManager().setLocalPresence("Offline");		
			} else if (type.equals("SESSION_CLOSED")) {
				LOG.info("====== SESSION STOPPPED FOR "+e.getUserID()+" [No Connection] ======");
				destroyUserMessagingController(e.getUserID());
			}

		}
	}


	/**
	 * Dispatches every message taken from the incoming queue, by body class first and then by type
	 * string. The "stored" and "COMPOUND" branches feed unwrapped messages back into
	 * messageReceived.
	 */
	class MsgQueueListener extends MessageAdapter {
		DataAccess da;
		public MsgQueueListener(DataAccess da) {
			this.da = da;
		}

		public void messageReceived(MessageEvent e) {
			LOG.info("======== Received Message. [type="+e.getType()+"] ========");
			
			String type = e.getType();
			if (e.getBody() instanceof MessageDataProcessor) {
				da.convertToMsg(false); //turn off events temporarily so processing the message does not turn its own DataAccessEvents into messages
				MessageDataProcessor p = (MessageDataProcessor)e.getBody();
				LOG.info("MessageDataProcessor = "+p.getClass());
				try {
					p.process(da, e);
				} finally {
					da.convertToMsg(true);
				}
			} else if (type.equals("INVITATION")) {
				// The INVITATION branch requires the body to be an InvitationBody.
				Invitation i = ((InvitationBody)e.getBody()).getInvitation();
				LOG.info("INVITATION [invitee="+i.getInvitee().getPublicID()+", intviter="+i.getInviter().getPublicID()+"]");
				invitationController.invitationReceived(i);
			} else if (type.equals("CONTENT")) {
				LOG.info("Content Message = "+e.getBody().getContent());				
			} else if (type.equals("sync")) {
				LOG.info("Received a sync msg from ["+e.getSender()+"]");
				User sender = da.select().user(e.getSender());
				// && binds tighter than ||, so a local storage peer syncs with any sender, even
				// one unknown locally. Otherwise the sender must exist and must not be
				// NON_CALTAVEL_PERSON; for example, a known sender of type PERSON syncs.
				if (sender != null && !sender.getType().equals("NON_CALTAVEL_PERSON") || userServices.isLocalUserAStoragePeer()) {
					synchronizer.sync(e.getBody().getContent());
				} else {
					LOG.info("Did not sync with user becuase the user was not found in the db or the user is a non-caltavel user");
				}
			} else if (type.equals("store")) {
				LOG.info("Received a store msg from ["+e.getSender()+"]");
				// A peer asks this peer to hold a message; SyncListener.store checks authorization
				// and queues it for the recipients.
				synchronizer.store(e.getSender(), e.getMessage());
			} else if (type.equals("stored")) {
				LOG.info("Received a stored msg from ["+e.getSender()+"]");
				// A "stored" message carries the original inside it. The inner message is run
				// through the comm's processing and dispatched as if it had arrived directly, and
				// a null at either step drops it.
				if (e.getMessage() instanceof InnerMessage) {
					Message msg = ((InnerMessage)e.getMessage()).getInnerMessage();
					if (msg != null) {
						msg = ((JxtaComm)network.getComm()).processMsg(msg);
						if (msg != null) {
							messageReceived(new MessageEvent(e.getSource(), msg));
						}										
					}
				}
			} else if (type.equals("COMPOUND")) {
				// Each part of a compound message is processed and dispatched on its own; parts
				// that process to null are skipped.
				Message[] messages = ((CompoundMessage)e.getMessage()).getMessages();
				for (int i=0; i<messages.length; i++) {
					Message msg = ((JxtaComm)network.getComm()).processMsg(messages[i]);
					if (msg != null) {
						messageReceived(new MessageEvent(e.getSource(), msg));
					}
				}

			} else if (type.equals("TEMP_FILE")) {
				Message msg = e.getMessage();

				File temp = new File(Env.get("com.caltavel.documents.home"), "temp");
				if (!temp.exists()) {
					temp.mkdirs();
				}

				File file = new File(msg.getAttachment().getPath());

				// The target name comes from the subject, which sendFile sets to the file's name.
				// A subject that resolves outside the temp folder, such as "../x", is rejected.
				File target = new File(temp, msg.getHeader().getSubject());
				if (isInsideFolder(temp, target)) {
					file.renameTo(target);
				} else {
					LOG.warn("Temp file name is outside the temp folder. The file was not stored.");
				}
			} else if (type.equals("TEMPLATE")) {
				Message msg = e.getMessage();

				File templatesHome = new File(Env.get("com.caltavel.templates.home"));

				File file = new File(msg.getAttachment().getPath());

				File target = new File(templatesHome, msg.getHeader().getSubject());
				// The same containment check applies to templates. On success the file is moved
				// and a TEMPLATE_RECEIVED event is fired, naming a temporary person for the sender
				// and the target file.
				if (!isInsideFolder(templatesHome, target)) {
					LOG.warn("Template file name is outside the templates folder. The template was not stored.");
					return;
				}

				file.renameTo(target);

				Messaging.this.ds.getDataAccess().fireDataAccessEvent( new DataAccessEvent(Messaging.this.ds.getDataAccess(), UserFactory.createTemporaryPerson(msg.getHeader().getSender()), target, DataAccessConstants.TEMPLATE_RECEIVED, null, null, false));
			} else {
				LOG.info("Message was not processed by the default message processor.");
			}
		}
	}


	public Message sendTextMsg(String recipient, String text) {
		User localUser = userServices.getLocalUser();
		
		if (localUser != null) {	
			// Single-recipient text uses type "kimsg", while the array overload uses "kim". Both
			// return the secured message, or null when there is no local user.
			Message msg =  MessageFactory.createMsg("kimsg", localUser.getPublicID(), new String[] {recipient}, "", text, "");
			msg = SecurityFactory.applyBasicSecurity(msg);

			network.getComm().sendMsg(msg);
			return msg;
		}
		
		return null;
	}

	
	public Message sendTextMsg(String recipients[], String text) {
		User localUser = userServices.getLocalUser();
		if (localUser != null) {
			Message msg =  MessageFactory.createMsg("kim", localUser.getPublicID(), recipients, "", text, "");
			msg = SecurityFactory.applyBasicSecurity(msg);
			
			network.getComm().sendMsg(msg);
			return msg;
		}
		
		return null;
	}


	public Message sendFile(String recipient, File file) {
		User sender = userServices.getLocalUser();
		if (sender != null) {
			// The subject is the file name, which the receiving TEMP_FILE handler uses as the
			// target name in its temp folder.
			Message msg = MessageFactory.createMsg("TEMP_FILE", sender.getPublicID(), new String[]{recipient}, file.getName(), MessagePartFactory.createBody(file.getName()), MessagePartFactory.createAttachment(file.getAbsolutePath()));

			msg = SecurityFactory.applyBasicSecurity(msg);

			network.getComm().sendMsg(msg);
			
			return msg;
		}
		return null;
	}

	public String[] sendTemplate(String[] recipients, File template, String comment) {
		// Returns the recipients the template could not be delivered or relayed to. Null entries
		// are skipped and never returned. When there is no local user or the network is down, the
		// result is empty even though nothing was sent.
		List unableToSendTemplateTo = new ArrayList();
		User sender = userServices.getLocalUser();
		if (sender != null && network.isRunning()) {
			
			String templateFileName = template.getName().replaceAll(".ktemplate", "") + " - " + sender.getPublicID() + ".ktemplate";
			
			if (recipients != null) {
				for (int i = 0;i<recipients.length;i++) {
					String recipient = recipients[i];
					if (recipient != null) {
						LOG.info("Registered User:["+recipient+"]"+userServices.isRegisteredCaltavelUser(recipient));
						if (userServices.isRegisteredCaltavelUser(recipient)) {
							LOG.info("Is Online:["+recipient+"]"+presenceManager.isOnline(recipient));
							// Online recipients get the template directly. If a recipient is
							// offline but the first storage peer is online, the template is
							// relayed through that peer. Otherwise the recipient is reported back.
							if (presenceManager.isOnline(recipient)) {
								Message msg = MessageFactory.createMsg("TEMPLATE", sender.getPublicID(), new String[]{recipient}, templateFileName, MessagePartFactory.createBody(comment), MessagePartFactory.createAttachment(template.getAbsolutePath()));
								msg = SecurityFactory.applyBasicSecurity(msg);
								network.getComm().sendMsg(msg);
							} else if (isAStoragePeerOnline()) {
								String storagePeerid = getStoragePeer(0);
								// The recipients are left null here because
								// sendMessageToStoragePeer overwrites them with the target user.
								Message msg = MessageFactory.createMsg("TEMPLATE", sender.getPublicID(), null, templateFileName, MessagePartFactory.createBody(comment), MessagePartFactory.createAttachment(template.getAbsolutePath()));
								sendMessageToStoragePeer(storagePeerid, recipient, msg);
							} else {
								unableToSendTemplateTo.add(recipient);
							}
						} else {
							unableToSendTemplateTo.add(recipient);
						}
					}
				}
			}
		}
		return (String[]) unableToSendTemplateTo.toArray(new String[0]);
	}

	
	/**
	 * Syncs with peer buddies and stores messages for them.
	 */
	class SyncListener implements SynchronizeListener {

		StorageService storageService; 
		public SyncListener(StorageService storageService) {
			this.storageService = storageService;
		}

		/**
		 * Gets or builds a "PERSON" controller for the peer and attaches the sync watcher before
		 * sending, so the watcher sees the outbox's Sent and Done events. Any exception is logged
		 * and swallowed.
		 */
		public void sync(SynchronizeEvent e) {
			try {
				LOG.info("Synchronizing with ["+e.getID()+"]");
				boolean removePeerDirectoryAndStopUmcAfterSync = false;
				MessagingController umc = getUserMessagingController(e.getID());
				if (umc == null) {
					umc = createMessagingControllerForUser(e.getID(), true, "PERSON");
				}
				if (umc == null) {
					LOG.warn("Synchronizing with ["+e.getID()+"]: A MessageController was not created. Will not sync with peer.");
					return;
				}
				// When the peer is not in the local data, the whole peer directory is deleted
				// after its outbox empties; otherwise only the attachments are removed.
				removePeerDirectoryAndStopUmcAfterSync = (ds.getDataAccess().select().user(e.getID()) == null);	
				
				// The constructor attaches itself to the outbox, so the object needs no other
				// reference.
				new UserMessagingControllerSyncController(umc, removePeerDirectoryAndStopUmcAfterSync);

				umc.setAutoSync(true);
				
				LOG.info("Sending Messages [size="+umc.getMailboxes().getOutbox().size()+"]");
				
				umc.sendMessages();

			} catch (Exception x) {
				LOG.error("", x);
			}
		}
		
		/**
		 * Two paths. A message of type "store" means this peer is acting as a storage service and
		 * queues the message for its recipients. Any other message is relayed through the first
		 * storage peer when possible, and otherwise kept in the target's local outbox.
		 */
		public void store(SynchronizeEvent e) {
			LOG.info("Storing msg for ["+e.getID()+"]");
			Message msg = e.getMessage();
			
			if (msg.getHeader().getMessageType().equals("store")) {
				if (storageService.isAuthorizedToStoreLocally(e.getID())) {
					if (msg instanceof StoreableMessage) {
						String[] recipients = ((StoreableMessage)msg).getRecipients();
						
						Header header = msg.getHeader();
						// The header is rewritten once to "stored", sent from the local user with
						// no recipients, and that same message object is added to each recipient's
						// outbox.
						header.setSender(userServices.getLocalUser().getPublicID());
						header.setRecipients(null);
						header.setMessageType("stored");
						
						File attachedFile = null;
						if (msg.hasAttachment()) {
							Attachment attachment = msg.getAttachment();
							attachedFile = new File(attachment.getPath());
						}
						
						for (int i = 0;i<recipients.length;i++) {
							
							String recipient = recipients[i];
							MessagingController umc = getUserMessagingController(recipient, true);
							if (umc==null && userServices.isLocalUserAStoragePeer()) {
								umc = createMessagingControllerForUser(recipient, true, "PERSON");
							}
							if (umc == null) {
								LOG.warn("MessageController is null. The message sent by '"+recipient+"' will not be stored on this peer.");
								// Returning here skips every remaining recipient, not just this
								// one.
								return;
							}
							umc.getMailboxes().getOutbox().addMsg(msg);
							
							/// ** copy attachment to peer's outbox
							try {
								if (attachedFile != null && attachedFile.exists()) {	
									// The peers.home value is joined without a separator, so it
									// must already end with one.
									File attachmentsDir = new File(Env.get("com.caltavel.peers.home")+recipient+File.separator+"outbox"+File.separator+"attachments");
									if (!attachmentsDir.exists()) {
										attachmentsDir.mkdirs();
									}
									File attachmentsDirFile = new File(attachmentsDir, attachedFile.getName());
									Utilities.copy(attachedFile, attachmentsDirFile);
								} 
							}catch (Exception ioe) {
								LOG.error("", ioe);
							}
							/// END ** copy attachment to peer's outbox
						}
						
					}
					
					
				} else {
					LOG.warn("Sender is un-authorized to store locally ["+e.getID()+"]");
				}
				return;
			}
			
			LOG.info("isCaltavelUser:"+userServices.isCaltavelUser(e.getID())+" isRunning:"+network.isRunning()+" isAStoragePeerOnline:"+isAStoragePeerOnline());
				if (userServices.isCaltavelUser(e.getID()) && network.isRunning() && isAStoragePeerOnline()) {
					String firstStorageServicePeer = getStoragePeer(0);
					LOG.info("Storage Peer ["+firstStorageServicePeer+"]");
					if (presenceManager.isOnline(firstStorageServicePeer)) {
						LOG.info("Using Storage Peer ["+firstStorageServicePeer+"]");
						MessagingController umc = getUserMessagingController(e.getID(), true);
						Mailbox mailbox = umc.getMailboxes().getOutbox();
						// An empty outbox means the message goes straight to the storage peer.
						// Otherwise it is appended and the whole outbox is drained, so it leaves
						// after the messages queued before it.
						if (mailbox.isEmpty()) {
							sendMessageToStoragePeer(firstStorageServicePeer, e.getID(), msg);
						} else {
							mailbox.addMsg(msg);
							sendOutboxToStoragePeer(firstStorageServicePeer, e.getID(), (Outbox)mailbox);
						}
						// Marks the message as handled so it is not also stored locally below.
						msg = null;
					}
				}

			if (msg != null) {
				/// ** store locally for the peer
				storeMessageLocally(e.getID(), msg);
			}
		}

	}//end SyncListener

	/**
	 * The inner message is readdressed to the target user and secured, then wrapped under a new
	 * "store" header with no recipients and queued in the storage peer's outbox. The receiving
	 * peer's store handler then sees it as a store request. Failures are logged, not thrown.
	 */
	protected void sendMessageToStoragePeer(String storagePeerid, String userid, Message msg) {
		try {
			msg.getHeader().setRecipients(new String[]{userid});  //overwrite the recipient of the msg to be the recipient (the peer of the StorageService)
			msg = SecurityFactory.applyBasicSecurity(msg);
			
			WrappedMessage wrappedMessage = new WrappedMessage(msg);
			Header header = MessagePartFactory.createHeader(GUIDFactory.createGUID(), "store", userServices.getLocalUser().getPublicID(), null, "STORE MSG");
			wrappedMessage.setHeader(header);
			
			MessagingController umc = createMessagingControllerForUser(storagePeerid, true, "PERSON");
			Mailboxes mailboxes = umc.getMailboxes();
			Outbox outbox = mailboxes.getOutbox();
			outbox.addMsg(wrappedMessage); //recipient = storagePeerid; msg's recipient  = userid ;
		} catch (Exception e) {
			LOG.error("Unable to send message to storage peer.",e);
		}
	}
	
	protected void sendOutboxToStoragePeer(String storagePeerid, String userid, Outbox outbox) {
		// Removing index 0 each time keeps the original order.
		while (outbox.size() > 0) {
			Message msg = outbox.removeMsg(0);
			sendMessageToStoragePeer(storagePeerid, userid, msg);
		}
		outbox.clear();
	}
	
	protected void storeMessageLocally(String userid, Message msg) {
		LOG.info("STORING MESSAGE LOCALLY msg-type:"+msg.getHeader().getMessageType());
		// Creates the user's controller if it is missing, so the message waits in that outbox for
		// a later send.
		MessagingController umc = getUserMessagingController(userid, true);
		umc.getMailboxes().getOutbox().addMsg(msg);
	}
	
	/**
	 * Watches one outbox during a sync. When a Sent or Done event leaves it empty, this deletes
	 * files under peers.home named by the outbox ID.
	 */
	class UserMessagingControllerSyncController implements MailboxListener {
		private MessagingController umc;
		private boolean removePeerDirectoryAndStopUmcAfterSync;
		
		public UserMessagingControllerSyncController(MessagingController umc, boolean removePeerDirectoryAndStopUmcAfterSync) {
			this.umc = umc;
			this.removePeerDirectoryAndStopUmcAfterSync = removePeerDirectoryAndStopUmcAfterSync;
			umc.getMailboxes().getOutbox().addMailboxListener(this);
		}
		
		public void mailboxEvent(MailboxEvent e) {
			String type = e.getType();
			LOG.info("StoragePeerSyncOutboxListener mailboxEvent event type = "+type);
			if (type.equals("Sent") || type.equals("Done")) {
				LOG.info("Outbox size="+umc.getMailboxes().getOutbox().size());
				if (umc.getMailboxes().getOutbox().size() == 0) {
					File f = new File(Env.get("com.caltavel.peers.home"), umc.getMailboxes().getOutbox().getID());

					// Deletes the whole peer directory when the user is unknown locally. Otherwise
					// only the attachments folder goes and the watcher detaches.
					if (removePeerDirectoryAndStopUmcAfterSync) {
						LOG.info("Stopping Message Controller");
						Utilities.recursiveDelete(f);
					} else {
						f = new File(f,"attachments");
						Utilities.recursiveDelete(f);
						umc.getMailboxes().getOutbox().removeMailboxListener(this);
					} 
					
					// On Done the watcher also detaches in the delete-all case, so it stops
					// reacting once the sync has finished.
					if (type.equals("Done")) {
						umc.getMailboxes().getOutbox().removeMailboxListener(this);
					}
				}
			}
		}
	}
	

	/*
	 * This class will create a UserMessagingController when a peer has appeared and it is of interest to the local series of peers (local user, storage service peers).  A peer of interest is one of the following:
	 * 		1) one of the storage service peers
	 * 		2) a buddy (but not the local user)	
	 */
	class PresenceEventListener implements PresenceListener {

		/**
		 * A sync request is scheduled on BULK_ADD for any peer that is neither local nor a
		 * rendezvous service, before the worthiness check. Controllers are then created only for
		 * worthy users, on BULK_ADD, ADD or a CHANGE to "Online".
		 */
		public void presenceEvent(PresenceEvent e) {
			String email = e.getPresenceData().getEmail();
			int type = e.getType();
			String status = e.getPresenceData().getStatus();
			
			LOG.debug("IS LOCAL USER ["+email+"]: "+userServices.isLocalUser(email));
			
			if (type == PresenceEvent.BULK_ADD && isUserWorthyToSyncWith(email)) {
				scheduleSnycMsg(email);
			}
			
			if (!isUserWorthy(email)) {
				return;
			}
			
			if (type == PresenceEvent.BULK_ADD) {
				createUserMessagingController(email);
			} else if (type == PresenceEvent.ADD) {
				createUserMessagingController(email);
			} else if (type == PresenceEvent.REMOVE) {
			} else if (type == PresenceEvent.CHANGE) {
					if (status.equals("Online")) {
						createUserMessagingController(email);
					} else if (status.equals("Offline")){
					}
			}
		}
		
		public void scheduleSnycMsg(String to) {
			LOG.info("Schedule a snyc msg to be sent to \""+to+"\"");
			// Each call creates its own Timer; the sync message goes out after a 5000 ms delay,
			// carrying the local user's public ID as sender.
			Timer timer = new Timer();
			timer.schedule(new SyncTask(to, getPeerID(userServices.getLocalUser())), 5000);
		}
		
		public boolean isUserWorthy(String id) {   //not the local user, and either a storage peer or a user known to the local data
			if (!userServices.isLocalUser(id)) {
				if (isStoragePeer(id)) {
					return true;
				} else {
					return ds.getDataAccess().select().user(id) != null;
				}
			}
			return false;
		}

		public boolean isUserWorthyToSyncWith(String id) {
			if (!userServices.isLocalUser(id) && !Utilities.isPeerRendezvousService(id)) {
				return true;
			}
			return false;
		}
		
		public boolean userHasAnInviteWaiting(String id) {
			Invitation invite = invitationController.getSentInvitation(id);
			LOG.debug(" HAS INVITE ("+id+"): "+(invite != null));
			if (invite != null) {
				// True only when an invitation to this ID exists and has not been sent yet.
				boolean waiting = !invite.sent();
				LOG.debug(" INVITATION WAS ALREADY SENT: "+waiting);
				return waiting;
			} else {
				return false;
			}
		}
		
		

	}
	
	public void sendMessagesToStoragePeer(String id) {
		// Only the first storage peer is used. If it is offline, or the list is empty and
		// getStoragePeer returns null, nothing is sent and the outbox is left as it is.
		String firstStorageServicePeer = getStoragePeer(0);
		LOG.info("Storage Peer ["+firstStorageServicePeer+"]");
		if (presenceManager.isOnline(firstStorageServicePeer)) {
			LOG.info("Using Storage Peer ["+firstStorageServicePeer+"]");
			MessagingController umc = getUserMessagingController(id, true);
			sendOutboxToStoragePeer(firstStorageServicePeer, id, umc.getMailboxes().getOutbox());
		}
	}
	
	class SyncTask extends TimerTask {

		private String to;
		private String from;
		
		public SyncTask(String to, String from) {
			this.to = to;
			this.from = from;
		}
		
		public void run() {
			try {
				// The body content is the sender ID, which the receiving "sync" handler passes to
				// synchronizer.sync.
				Message msg = MessageFactory.createMsg("sync", from, new String[]{to}, "Sync Request", from, "");
				LOG.info("Sending a sync msg to: "+to+", from: "+from+".");
				msg = SecurityFactory.applyBasicSecurity(msg);

				network.getComm().sendMsg(msg);
				
				MessagingController umc = getUserMessagingController(to);
				
				if (umc == null) {
					umc = createMessagingControllerForUser(to, true, "PERSON");
				}
				if (umc != null) {
					// The sent sync message is recorded in the target's sentbox after it goes out.
					umc.getMailboxes().getSentbox().addMsg(msg);
				} else {
					LOG.warn("MessageController for "+to+" is null. The sync message can't be sent.");
				}
			} catch (Exception e) {
				// Exceptions are caught because one escaping a TimerTask would end that Timer's
				// thread.
				LOG.error("", e);
			}
		}

	}
	
	
	
	private String getPeerID(User user) {
		if (user != null) {
			return user.getPublicID();
		}
		return null;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links. The trailing separator keeps a
			// sibling folder such as "/docs/temp2" from matching the base "/docs/temp".
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			LOG.error("", e);
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
	
	
	class MessageControllerStorageCleaner extends TimerTask {
		
		public void run() {
			// Holds the map's lock while iterating, as Collections.synchronizedMap requires, so no
			// controller is added or removed meanwhile.
			synchronized (messagingControllers) {

				try {
					
					Iterator itr = messagingControllers.values().iterator();
				    MessagingController mc = null;
				    LOG.info("Start UWMCC");
				    while (itr.hasNext()) {
				    	mc = (MessagingController)itr.next();
				    	String userid = mc.getID();
				    	// A controller is kept only if its user is online and either has a local
				    	// reference or is a storage peer. Locked controllers are always skipped.
				    	if (!(presenceManager.isOnline(userid) && (userServices.hasLocalReferenceForUser(userid) || isStoragePeer(userid))) && !mc.isLocked()) {
				    		LOG.warn("UWMCC - Stopping MC because id is not found locally. [id:"+userid+"]");
				    		mc.stop();
				    		// The mailboxes are deleted only when the outbox is empty, so queued
				    		// messages stay on disk after the controller is stopped and dropped
				    		// from the map.
				    		if (mc.getMailboxes().getOutbox().size() == 0) {	
				    			LOG.warn("UWMCC - Deleting MC because it's empty. [id:"+userid+"]");
				    			mc.getMailboxes().removeAllMailboxes();
				    		}
				    		itr.remove();
				    	}
				    }
				    LOG.info("End UWMCC");

				} catch (Exception e) {
					LOG.error("", e);
				}
			}
		}
	}
	
	
}//end Messaging
