package com.caltavel;

import com.caltavel.comm.JxtaComm;
import com.caltavel.components.registration.RegistrationService;
import com.caltavel.event.NetworkEvent;
import com.caltavel.event.NetworkListener;
import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.security.auth.LoginService;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * A peer of the program in its own JVM, for tests (Env is static, so each peer needs one); started
 * by PeerProcess. It logs to stderr. Arguments: home name email [key=value ...]. It registers
 * the profile in the home (the step after an accepted licence key), logs in, starts the data, user and messaging
 * services as the program does, and starts the comm itself (Network.start() refuses without an
 * account in good standing). Keys: com.caltavel.* settings of the user; knows=a@x,b@y puts
 * those people in the data before messaging starts.
 * <p>
 * Prints: READY email; NETWORK code text; ONLINE email; OFFLINE email; RECEIVED type sender
 * subject attachment-path; OUTBOX event owner message-id (Added, Sent, Failed).
 * Reads commands: SEND to type subject file (into the outbox of to, path B; answers QUEUED id);
 * SIZE to (answers SIZE to n, the outbox size); STOP (stops the comm); EXIT.
 */
public class TestPeer {

	public static void main(String[] args) throws Exception {
		System.setProperty("user.home", args[0]);
		BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n"), "System.err"));
		Logger.getRootLogger().setLevel(Level.INFO);
		final String email = args[2];
		Map properties = new HashMap();
		properties.put("name", args[1]);
		properties.put("email", email);
		properties.put("password", "secret");
		Env.initialize(args[0], "Caltavel");
		new RegistrationService() {
			{
				registar(properties);
			}
		};
		Map options = new HashMap();
		for (int i = 3; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			options.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			if (args[i].startsWith("com.caltavel.")) {
				PropertyList.forUser().put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}

		DataServices ds = new DataServices();
		ds.start();
		if (new LoginService(ds).login("secret".getBytes()) != LoginService.SUCCESS) {
			throw new IllegalStateException("login failed");
		}
		UserServices users = new UserServices(ds, true);
		if (options.get("knows") != null) {
			String[] known = ((String)options.get("knows")).split(",");
			for (int i = 0; i < known.length; i++) {
				users.addNewUser(UserFactory.createPerson(known[i], known[i]));
			}
		}

		Network network = new Network();
		network.addNetworkListener(new NetworkListener() {
			public void networkChanged(NetworkEvent e) {
				say("NETWORK " + e.getType() + " " + e.getMessage());
			}
		});
		final Messaging messaging = new Messaging(network, ds, users);
		messaging.start();
		messaging.getPresenceManager().addPresenceListener(new PresenceListener() {
			public void presenceEvent(PresenceEvent e) {
				boolean online = e.getType() != PresenceEvent.REMOVE && "Online".equals(e.getPresenceData().getStatus());
				say((online ? "ONLINE " : "OFFLINE ") + e.getPresenceData().getEmail());
			}
		});
		messaging.addMessageListener(null, new MessageAdapter() {
			public void messageReceived(MessageEvent e) {
				say("RECEIVED " + e.getType() + " " + e.getSender() + " " + e.getMessage().getHeader().getSubject() + " "
						+ (e.hasAttachment() ? e.getAttachmentPath() : "-"));
			}
		});
		messaging.addMailboxEventListener("outbox", new MailboxListener() {
			public void mailboxEvent(MailboxEvent e) {
				if (e.getType().equals("Added") || e.getType().equals("Sent") || e.getType().equals("Failed")) {
					say("OUTBOX " + e.getType() + " " + e.getMailbox().getID() + " "
							+ (e.getMessage() == null ? "-" : e.getMessage().getHeader().getMessageID()));
				}
			}
		});
		network.getComm().start();
		say("READY " + email);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.equals("EXIT"); line = in.readLine()) {
			String[] command = line.split(" ");
			if (command[0].equals("SEND")) {
				Message msg = MessageFactory.createMsg(command[2], email, new String[] {command[1]}, command[3],
						MessagePartFactory.createBody(command[3]), MessagePartFactory.createAttachment(command[4]));
				messaging.getUserMessagingController(command[1], true).getMailboxes().getOutbox().addMsg(msg);
				say("QUEUED " + msg.getHeader().getMessageID());
			} else if (command[0].equals("SIZE")) {
				say("SIZE " + command[1] + " " + messaging.getUserMessagingController(command[1], true).getMailboxes().getOutbox().size());
			} else if (command[0].equals("STOP")) {
				((JxtaComm)network.getComm()).stop();
			}
		}
		System.exit(0);
	}


	static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}

}
