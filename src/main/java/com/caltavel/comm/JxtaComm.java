package com.caltavel.comm;

import com.caltavel.message.InnerMessage;
import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.util.Env;
import com.cluck.jxta.presence.PeerPresence;
import com.cluck.jxta.presence.PresenceData;
import com.cluck.jxta.presence.PresenceListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.WorldPeerGroupFactory;
import net.jxta.pipe.PipeService;
import net.jxta.platform.NetworkConfigurator;
import net.jxta.platform.NetworkManager;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;
import net.jxta.socket.JxtaSocket;

import org.apache.log4j.Logger;

/**
 * The JXTA comm. Each peer listens on a JXTA server socket whose pipe id is derived from its
 * user's public id, so a sender reaches a recipient by its public id alone. A message travels
 * as its Java serialization, followed by the name and bytes of its attached file, and the
 * receiver answers with one byte once it has read them. The receiver writes the file into a new
 * folder under received/ of its user's documents folder and points the attachment at it.
 * <p>
 * Settings (user settings first, then application settings):
 * com.caltavel.jxta.home (the JXTA home folder; default the folder jxta of the user's home),
 * com.caltavel.jxta.mode ("rendezvous", "edge" or "auto": a rendezvous when nothing answers at
 * the first seed, else an edge; default auto), com.caltavel.jxta.address (default 127.0.0.1),
 * com.caltavel.jxta.port (default the first seed's port for a rendezvous, a free port for an
 * edge), com.caltavel.jxta.seeds (rendezvous URIs joined by ','; default tcp://127.0.0.1:9701),
 * com.caltavel.jxta.connect.timeout (ms, default 10000), com.caltavel.jxta.presence.interval
 * (ms between presence announcements, default 2000), com.caltavel.jxta.presence.timeout (ms of
 * silence after which a peer is gone, default 7000).
 */
public class JxtaComm extends AbstractComm {

	private static Logger LOG = Logger.getLogger(JxtaComm.class);

	/** JXSE logs through java.util.logging; the reference keeps the level from being lost */
	private static final java.util.logging.Logger JXTA_LOG = java.util.logging.Logger.getLogger("net.jxta");

	static {
		JXTA_LOG.setLevel(Level.OFF);
	}

	private static final String DEFAULT_ADDRESS = "127.0.0.1";
	private static final int DEFAULT_PORT = 9701;
	private static final int READ_TIMEOUT = 60000;

	private List queues = new ArrayList();
	private PeerPresence peerPresence = new PeerPresence();
	private ExecutorService receivers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "JXTA receiver");
		t.setDaemon(true);
		return t;
	});
	private AtomicInteger sending = new AtomicInteger();

	private volatile boolean running = false;
	private boolean starting = false;
	private NetworkManager manager;
	private PeerGroup group;
	private JxtaServerSocket server;
	private int connectTimeout;
	private String localID;
	private File receivedFolder;


	/**
	 * Does no I/O: the identity and the settings are read by start().
	 */
	public JxtaComm() {
		peerPresence.addPresenceListener(new PresenceListener() {
			public void bulkPeerAdd(HashMap peers) {
			}

			public void peerRemoved(PresenceData presenceData) {
				fireCommEvent("SESSION_CLOSED", null, presenceData.getEmail());
			}

			public void peerPresenceChanged(PresenceData presenceData) {
			}
		});
	}


	public PeerPresence getPeerPresence() {
		peerPresence.setPresenceFile(Env.get("JXTA_PRESENCE_DATA"));
		return peerPresence;
	}


	/**
	 * Reads the identity that login left and the settings, then starts the network in the
	 * background. Fires "STARTING", then "STARTED" or "FAILED_TO_START".
	 */
	public void start() {
		synchronized (this) {
			if (running || starting) {
				return;
			}
			starting = true;
		}
		fireCommEvent("STARTING", "Starting the JXTA network", null);
		try {
			final String publicID = Env.get("com.caltavel.user.public.id");
			if (publicID == null) {
				throw new IllegalStateException("No user is logged in");
			}
			final PresenceData presence = new PresenceData(publicID, publicID, Env.get("com.caltavel.user.id"), "Online");
			peerPresence.setPresenceFile(Env.get("JXTA_PRESENCE_DATA"));
			localID = publicID;
			String documents = Env.get("com.caltavel.documents.home");
			receivedFolder = (documents != null) ? new File(documents, "received") : new File(System.getProperty("java.io.tmpdir"), "caltavel-received");

			String userHome = Env.get("com.caltavel.user.home");
			final File home = new File(setting("com.caltavel.jxta.home", userHome != null ? new File(userHome, "jxta").getPath()
					: new File(System.getProperty("java.io.tmpdir"), "caltavel-jxta-" + publicID).getPath()));
			final String address = setting("com.caltavel.jxta.address", DEFAULT_ADDRESS);
			final String[] seeds = setting("com.caltavel.jxta.seeds", "tcp://" + address + ":" + DEFAULT_PORT).split(",");
			String mode = setting("com.caltavel.jxta.mode", "auto");
			URI seed = URI.create(seeds[0].trim());
			if (mode.equals("auto")) {
				mode = answers(seed) ? "edge" : "rendezvous";
			}
			final boolean rendezvous = mode.equals("rendezvous");
			String port = setting("com.caltavel.jxta.port", null);
			final int tcpPort = (port != null) ? Integer.parseInt(port) : (rendezvous ? seed.getPort() : freePort(address));
			connectTimeout = Integer.parseInt(setting("com.caltavel.jxta.connect.timeout", "10000"));
			final long interval = Long.parseLong(setting("com.caltavel.jxta.presence.interval", "2000"));
			final long timeout = Long.parseLong(setting("com.caltavel.jxta.presence.timeout", "7000"));

			new Thread("JXTA start") {
				public void run() {
					startNetwork(presence, home, rendezvous, address, tcpPort, seeds, interval, timeout);
				}
			}.start();
		} catch (Exception e) {
			LOG.error("Unable to start the JXTA network", e);
			synchronized (this) {
				starting = false;
			}
			fireCommEvent("FAILED_TO_START", e.toString(), null);
		}
	}


	private void startNetwork(PresenceData presence, File home, boolean rendezvous, String address, int port, String[] seeds, long interval, long timeout) {
		NetworkManager nm = null;
		try {
			home.mkdirs();
			nm = new NetworkManager(rendezvous ? NetworkManager.ConfigMode.RENDEZVOUS : NetworkManager.ConfigMode.EDGE, presence.getEmail(), home.toURI());
			NetworkConfigurator config = nm.getConfigurator();
			config.setTcpEnabled(true);
			config.setTcpIncoming(true);
			config.setTcpOutgoing(true);
			config.setTcpInterfaceAddress(address);
			config.setTcpPort(port);
			config.setTcpStartPort(-1);
			config.setTcpEndPort(-1);
			config.setTcpPublicAddress(address + ":" + port, true);
			config.setHttpEnabled(false);
			config.setHttp2Enabled(false);
			config.setUseMulticast(false);
			config.clearRendezvousSeeds();
			config.clearRendezvousSeedingURIs();
			config.clearRelaySeeds();
			config.clearRelaySeedingURIs();
			if (!rendezvous) {
				for (int i = 0; i < seeds.length; i++) {
					config.addSeedRendezvous(URI.create(seeds[i].trim()));
				}
				config.setUseOnlyRendezvousSeeds(true);
			}
			PeerGroup pg = nm.startNetwork();
			JxtaServerSocket serverSocket = new JxtaServerSocket(pg, pipeAdvertisement(pg, presence.getEmail()), 50, 0);
			synchronized (this) {
				manager = nm;
				group = pg;
				server = serverSocket;
				running = true;
				starting = false;
			}
			Thread acceptor = new Thread("JXTA accept") {
				public void run() {
					accept(serverSocket);
				}
			};
			acceptor.setDaemon(true);
			acceptor.start();
			peerPresence.start(pg, presence, interval, timeout);
			LOG.info("JXTA network started [" + (rendezvous ? "rendezvous" : "edge") + ", tcp://" + address + ":" + port + ", home=" + home + "]");
			fireCommEvent("STARTED", (rendezvous ? "rendezvous" : "edge") + " on " + address + ":" + port, null);
		} catch (Exception e) {
			LOG.error("Unable to start the JXTA network", e);
			JxtaServerSocket serverSocket;
			synchronized (this) {
				running = false;
				starting = false;
				group = null;
				serverSocket = server;
				server = null;
			}
			if (serverSocket != null) {
				close(serverSocket);
			}
			if (nm != null) {
				nm.stopNetwork();
				forgetWorldPeerGroup(nm.getInstanceHome());
			}
			fireCommEvent("FAILED_TO_START", e.toString(), null);
		}
	}


	/**
	 * Says goodbye to the other peers and stops the network. Fires "STOPPING" and "STOPPED".
	 */
	public void stop() {
		NetworkManager nm;
		JxtaServerSocket serverSocket;
		synchronized (this) {
			if (!running) {
				return;
			}
			running = false;
			nm = manager;
			serverSocket = server;
		}
		fireCommEvent("STOPPING", "Stopping the JXTA network", null);
		peerPresence.stop();
		close(serverSocket);
		nm.stopNetwork();
		forgetWorldPeerGroup(nm.getInstanceHome());
		synchronized (this) {
			manager = null;
			group = null;
			server = null;
		}
		fireCommEvent("STOPPED", "The JXTA network stopped", null);
	}


	/**
	 * Stops the network when it runs. Threads left are daemons that end when idle.
	 */
	public void dispose() {
		stop();
	}


	/**
	 * @return true when no message is being sent
	 */
	public boolean canStop() {
		return sending.get() == 0;
	}


	/**
	 * Delivers the message to each recipient in turn, by its public id, and waits for each to
	 * confirm. Stamps the sent date.
	 * @return true when every recipient got it
	 */
	public boolean sendMsg(Message msg) {
		String[] recipients = msg.getHeader().getRecipients();
		if (!running || recipients == null || recipients.length == 0) {
			fireCommEvent("FAILED_TO_SEND", (running ? "No recipients for message " : "The network is not running; message ")
					+ msg.getHeader().getMessageID(), null);
			return false;
		}
		sending.incrementAndGet();
		fireCommEvent("SENDING", msg.getHeader().getMessageID(), null);
		try {
			msg.getHeader().setSentDate(new Date());
			File file = msg.hasAttachment() ? new File(msg.getAttachment().getPath()) : null;
			boolean sent = true;
			for (int i = 0; i < recipients.length; i++) {
				sent = sendTo(recipients[i], msg, (file != null && file.isFile()) ? file : null) && sent;
			}
			return sent;
		} finally {
			sending.decrementAndGet();
			fireCommEvent("IDLE", msg.getHeader().getMessageID(), null);
		}
	}


	private boolean sendTo(String recipient, Message msg, File file) {
		fireCommEvent("CONNECTING_TO_PEER", null, recipient);
		Socket socket;
		try {
			PeerGroup pg = group;
			socket = new JxtaSocket(pg, null, pipeAdvertisement(pg, recipient), connectTimeout, true);
		} catch (Exception e) {
			LOG.info("Unable to connect to " + recipient + ": " + e);
			fireCommEvent("FAILED_TO_CONNECT_TO_PEER", null, recipient);
			return false;
		}
		try {
			socket.setSoTimeout(READ_TIMEOUT);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeObject(msg);
			out.writeUTF(file == null ? "" : file.getName());
			out.writeLong(file == null ? -1 : file.length());
			if (file != null) {
				try (InputStream in = new FileInputStream(file)) {
					copy(in, out, file.length());
				}
			}
			out.flush();
			if (socket.getInputStream().read() == 1) {
				return true;
			}
			throw new EOFException("No confirmation");
		} catch (Exception e) {
			LOG.warn("Unable to send message " + msg.getHeader().getMessageID() + " to " + recipient, e);
			fireCommEvent("FAILED_TO_SEND", "Message " + msg.getHeader().getMessageID() + " to " + recipient + ": " + e, null);
			return false;
		} finally {
			close(socket);
		}
	}


	private void accept(JxtaServerSocket serverSocket) {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				receivers.execute(() -> receive(socket));
			} catch (SocketTimeoutException e) {
				// wait again
			} catch (IOException e) {
				if (running) {
					LOG.error("Unable to receive messages", e);
					fireCommEvent("UNABLE_TO_RECEIVE_MESSAGES", null, localID);
				}
				return;
			}
		}
	}


	private void receive(Socket socket) {
		try {
			socket.setSoTimeout(READ_TIMEOUT);
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			Message msg = (Message)in.readObject();
			String name = in.readUTF();
			long length = in.readLong();
			if (length >= 0) {
				File file = receivedFile(name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out, length);
				}
				msg.getAttachment().setPath(file.getAbsolutePath());
			} else if (msg.hasAttachment() && !(msg instanceof InnerMessage)) {
				// the sender's path means nothing here (a wrapper unpacks its own bytes)
				msg.getAttachment().setPath("");
			}
			OutputStream out = socket.getOutputStream();
			out.write(1);
			out.flush();
			fireCommEvent("RECEIVING", msg.getHeader().getMessageID(), null);
			deliver(msg);
		} catch (Exception e) {
			LOG.warn("Unable to receive a message", e);
		} finally {
			close(socket);
		}
	}


	private void deliver(Message msg) {
		msg = processMsg(msg);
		if (msg != null) {
			Object[] targets;
			synchronized (this) {
				targets = queues.toArray();
			}
			for (int i = 0; i < targets.length; i++) {
				((MessageQueue)targets[i]).putMsg(msg);
			}
		}
	}


	/**
	 * The receive-side processing of a message, also run on the inner messages of "stored" and
	 * "COMPOUND" messages: checks the basic security and stamps the received date.
	 * @return the message to deliver, or null to drop it
	 */
	public Message processMsg(Message msg) {
		msg = SecurityFactory.checkBasicSecurity(msg);
		if (msg != null) {
			msg.getHeader().setReceivedDate(new Date());
		}
		return msg;
	}


	public synchronized void addMessageQueue(MessageQueue queue) {
		queues.add(queue);
	}


	/**
	 * The pipe of the server socket of the peer whose user has this public id.
	 */
	private static PipeAdvertisement pipeAdvertisement(PeerGroup pg, String publicID) {
		PipeAdvertisement adv = (PipeAdvertisement)AdvertisementFactory.newAdvertisement(PipeAdvertisement.getAdvertisementType());
		adv.setPipeID(IDFactory.newPipeID(pg.getPeerGroupID(), ("com.caltavel.peer:" + publicID.toLowerCase()).getBytes(StandardCharsets.UTF_8)));
		adv.setType(PipeService.UnicastType);
		adv.setName("com.caltavel.peer:" + publicID.toLowerCase());
		return adv;
	}


	/**
	 * A file in a new folder under the user's documents folder (received/), so that the
	 * receiver may move it.
	 */
	private File receivedFile(String name) throws IOException {
		receivedFolder.mkdirs();
		name = new File(name).getName();
		return new File(Files.createTempDirectory(receivedFolder.toPath(), "in").toFile(), name.length() > 0 ? name : "attachment");
	}


	private static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[65536];
		while (length > 0) {
			int n = in.read(buffer, 0, (int)Math.min(buffer.length, length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			length -= n;
		}
	}


	/**
	 * JXSE 2.7's stopNetwork leaves the World peer group of the home running, with its TCP
	 * listener, in a static map, and refuses a second one for that home. Stopping and forgetting
	 * it frees the port and lets the network start again in this process (the terminal's
	 * "network stop", then "network start").
	 */
	private static void forgetWorldPeerGroup(URI home) {
		try {
			Field field = WorldPeerGroupFactory.class.getDeclaredField("worldPeerGroups");
			field.setAccessible(true);
			Map groups = (Map)field.get(null);
			PeerGroup world;
			synchronized (groups) {
				world = (PeerGroup)groups.remove(home.toString());
			}
			if (world != null) {
				world.stopApp();
			}
		} catch (Exception e) {
			LOG.warn("The JXTA network may not start again in this process", e);
		}
	}


	private static void close(Closeable socket) {
		try {
			socket.close();
		} catch (IOException e) {
			LOG.debug("", e);
		}
	}


	private static boolean answers(URI seed) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(seed.getHost(), seed.getPort()), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}


	private static int freePort(String address) throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(address))) {
			return socket.getLocalPort();
		}
	}

}
