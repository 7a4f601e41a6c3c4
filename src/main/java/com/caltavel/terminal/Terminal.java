package com.caltavel.terminal;

import com.caltavel.AccountService;
import com.caltavel.Application;
import com.caltavel.Components;
import com.caltavel.DataServices;
import com.caltavel.Messaging;
import com.caltavel.Network;
import com.caltavel.Notifications;
import com.caltavel.ShutdownService;
import com.caltavel.UserServices;
import com.caltavel.components.registration.RegistrationService;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.event.ApplicationEvent;
import com.caltavel.event.ApplicationListener;
import com.caltavel.security.auth.LoginService;
import com.caltavel.terminal.cmds.Acl;
import com.caltavel.terminal.cmds.Alarms;
import com.caltavel.terminal.cmds.Alerts;
import com.caltavel.terminal.cmds.Cd;
import com.caltavel.terminal.cmds.Doc;
import com.caltavel.terminal.cmds.Invite;
import com.caltavel.terminal.cmds.Lcd;
import com.caltavel.terminal.cmds.Lln;
import com.caltavel.terminal.cmds.Lls;
import com.caltavel.terminal.cmds.Ln;
import com.caltavel.terminal.cmds.Locations;
import com.caltavel.terminal.cmds.Login;
import com.caltavel.terminal.cmds.Ls;
import com.caltavel.terminal.cmds.Mailbox;
import com.caltavel.terminal.cmds.Mkdir;
import com.caltavel.terminal.cmds.Mkrel;
import com.caltavel.terminal.cmds.Open;
import com.caltavel.terminal.cmds.Ping;
import com.caltavel.terminal.cmds.Properties;
import com.caltavel.terminal.cmds.RegUser;
import com.caltavel.terminal.cmds.Remark;
import com.caltavel.terminal.cmds.Rm;
import com.caltavel.terminal.cmds.Share;
import com.caltavel.terminal.cmds.Task;
import com.caltavel.terminal.cmds.Utilities;
import com.caltavel.terminal.cmds.Ver;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements the main logic loop of a caltavelTerminal
 */
public class Terminal extends Thread implements Application {
	private static transient Logger LOG=Logger.getLogger(Terminal.class);

	protected DataServices dataServices;
	protected Messaging messaging;
	protected Network network;
	protected Notifications notifications;
	protected Components components;
	protected UserServices userServices;
	protected RegistrationService registrationService;
	protected LoginService loginService;
	protected ShutdownService shutdownService;

	/**
	 * Delimiter is a space.
	 */
	private String delimiter = " ";

	/**
	 * Map of command handling classes keyed by their keyword.
	 */
	private Map cmds;

	/**
	 * ArrayList version of the map so it can be returned in the getCmds method.
	 */
	private ArrayList uniqueCmds;

	/**
	 * Set to true to indicate that we should quit and return.
	 */
	private boolean quit = false;

	/**
	 * Start and end of the prompt string.
	 */
	private String PROMPT_PREFIX = "caltavel:[";
	private String PROMPT_SUFFIX = "]>";

	/**
	 * The string currently being parsed.
	 */
	private String input;

	/**
	 * Array of all parts of the command string
	 */
	private String[] parts;

	/**
	 * The i/o class associated with this Terminal.
	 * This is a simulation of the STDIO device
	 */
	private Console console;

	private boolean started=false;

	/**
	 * The name of the database in the user's data folder, or null for the
	 * com.caltavel.data.database setting.
	 */
	private String database;

	/**
	 * The currently selected node
	 */
	private Concept selectedNode;

	/**
	 * The current working local directory for local file manipulation
	 */
	private File localDirectory = new File(System.getProperty("user.home"));

	/**
	 * Registered application listeners.
	 */
	private List appListeners;



	/**
	 * Constructs a headless Terminal with no Console.
	 */
	public Terminal() {
		// This is a headless terminal, because console is null.
		this(null,null);
	}

	/**
	 * Constructs a headless Terminal with no Console. Sets the current node
	 * to selectedNode.
	 */
	public Terminal(Concept selectedNode) {
		// The delegating constructor call must come first, so the node is assigned after full
		// setup.
		this(null,null);
		this.selectedNode = selectedNode;
	}

	/**
	 * Constructs a Terminal with the given Console and no database name.
	 */
	public Terminal(Console console) {
		this(console,null);
	}

	/**
	 * Constructs a Terminal.
	 */
	public Terminal(Console console,String database) {

		// keep handle on console
		this.console = console;
		this.database = database;

		// init command vectors
		cmds = new HashMap();
		uniqueCmds = new ArrayList();

		// load commands
		loadCmds();

		// load services
		loadServices();

		// Messaging, Notifications and Components all share these same DataServices, UserServices
		// and Network instances.
		dataServices = new DataServices();
		userServices = new UserServices(dataServices);
		network = new Network();
		messaging = new Messaging(network,dataServices,userServices);
		notifications = new Notifications(network,dataServices,userServices);
		components = new Components(network,dataServices,userServices);
	}


	/**
	 * Loads the System services for this context.
	 */
	protected void loadServices() {
		registrationService = new  RegistrationService();
		loginService = new LoginService();
		shutdownService  = new ShutdownService();
	}

	/**
	 * Adds all command handlers.  This is called once during initialization.
	 */
	protected void loadCmds() {

		// Registration order matters, because on a shared keyword the command added last wins.
		addCmd(new Utilities());
		addCmd(new Login());
		addCmd(new RegUser());
		addCmd(new Ls());
		addCmd(new Cd());
		addCmd(new Mkdir());
		addCmd(new Lcd());
		addCmd(new Lls());
		addCmd(new Lln());
		addCmd(new Invite());
		addCmd(new Acl());
		addCmd(new Ln());
		addCmd(new Rm());
		addCmd(new Mailbox());
		addCmd(new Ping());
		addCmd(new Locations());
		addCmd(new Alarms());
		addCmd(new Alerts());
		addCmd(new Ver());
		addCmd(new Open());
		addCmd(new Remark());
		addCmd(new Task());
		addCmd(new Mkrel());
		addCmd(new Properties());
		addCmd(new Share());
		addCmd(new Doc());

	}

	/**
	 * Returns the full list of handled command objects, based on the mappings
	 * to keywords.
	 *
	 * @See Cmd
	 */
	public Cmd[] getCmds() {
		// This returns a new array in registration order on each call.
		Cmd[] cmd = new Cmd[uniqueCmds.size()];
		uniqueCmds.toArray(cmd);
		return cmd;
	}

	/**
	 * Returns a comand given the keyword.  You can use this method to return
	 * a command handler.  Once you have a handler, you just call:
	 * myCommand.execute(terminal);
	 *
	 * @See Cmd
	 */
	public Cmd getCmd(String keyword) {
		return (Cmd)cmds.get(keyword);
	}

	/**
	 * Adds the command to the map.  If the keyword already exists, it is overwritten.
	 *
	 * @see Cmd
	 */
	public void addCmd(Cmd cmd) {
		// Each command is listed once here however many keywords it has. In the map, a later
		// command that shares a keyword replaces the earlier one.
		uniqueCmds.add(cmd);
		String[] keywords = cmd.getKeywords();
		for (int i=0; i < keywords.length; i++)
			cmds.put(keywords[i], cmd);
	}

	/**
	 * Returns the Class for IO, a simulation of STDIO.  The Console may be
	 * interactive or not.  It depends on how Terminal is started.
	 *
	 * @See Console
	 */
	public Console getConsole() {
		return console;
	}

	/**
	 * Sets the Console of the current Terminal.
	 *
	 * @See Console
	 */
	public void setConsole(Console console) {
		this.console = console;
	}

	/**
	 * Returns the keyword of the input.
	 */
	public String getCmdKeyword(String input) {
		return getInputPart(0);
	}

	/**
	 * Returns the keyword of the input.
	 */
	public String getCommand() {
		return getCmdKeyword(getInput());
	}


	/**
	 * Returns the input part at the given index, or null if there is none.
	 */
	public String getInputPart(int index) {
		// An index out of range, or parts not yet set, returns null instead of throwing.
		try {
			return parts[index];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets up the current terminal for command handling.
	 */
	public void setInput(String input) {
		this.input = input;
		// This splits on a single space, so "cd  5" gives ["cd", "", "5"]. Trailing empty parts
		// are dropped by split.
		parts = input.split(delimiter);
	}

	/**
	 * Returns the input string.
	 */
	public String getInput() {
		return input;
	}

	/**
	 * Returns the parsed command parts.  This is valid either from the initial command
	 * or from interactive calls to console.readLine().
	 */
	public String[] getInputParts() {
		return parts;
	}

	/**
	 * Processes a command string.  Calls the command's execute method.
	 */
	public void processCmd(String input) {
		// Null or blank input is ignored and leaves the previous input and parts in place.
		if (input != null && input.trim().length() > 0) {
			setInput(input);
			String cmd = getCmdKeyword(input);
			System.out.println("Caltavel Terminal process input [input="+input+"]");
			Cmd c = (Cmd)cmds.get(cmd);
			if (c != null) {
				try {
					// Command exceptions go to the console stream rather than to the caller, so
					// one failing command does not stop the loop.
					c.execute(this);
				} catch (Exception e) {
					e.printStackTrace(console.getPrintStream());
				}
			} else {
				console.printString("The \"" + cmd + "\" command could not be found.");
			}
		}
	}

	/**
	 * Gets the currently selected node
	 */
	public Concept getSelectedNode() {
		return selectedNode;
	}

	/**
	 * Sets the currently selected node
	 */
	public void setSelectedNode(Concept concept) {
		// A null concept is ignored and the current selection is kept.
		if (concept != null) {
			this.selectedNode = concept;

			// Notify data access listeners that we have changed nodes
			if (getDataServices()!=null && getDataServices().isRunning()) {
				getDataServices().getDataAccess().fireDataAccessEvent(
						new DataAccessEvent(getDataServices().getDataAccess(),
								null,
								concept,
								DataAccessConstants.SELECT_NODE,
								concept,
								null,
								false));
			}
		}
	}

	/**
	 * Gets the currently selected local directory
	 */
	public File getLocalDirectory() {
		return localDirectory;
	}

	/**
	 * Sets the currently selected local directory
	 */
	public void setLocalDirectory(File localDirectory) {
		this.localDirectory = localDirectory;
	}

	/**
	 * Is this a detached terminal.
	 */
	public boolean isHeadless() {
		return (console==null);
	}

	/**
	 * Quits the Terminal and tells the Console to quit.
	 */
	public void quit() {

		// The flag is set first so the loop ends once the current read returns. Errors from the
		// console are printed, not rethrown.
		quit = true;

		try {
			console.quit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats the selected node title.
	 */
	private String formatNodeTitle(Concept concept) {
		String title = concept.getTitle();
		// Titles longer than 25 characters are cut. A 30-character title shows its first 25
		// characters plus "...", 28 in all. A title of exactly 25 is unchanged.
		if (title.length() > 25)
			title = title.substring(0,25) + "...";
		return title;
	}

	/**
	 * Starts the services and runs the command loop until quit is called,
	 * then shuts the services down.
	 *
	 * @see Terminal#processCmd
	 */
	@Override
	public void run() {

		try {

			// Start the data service
			console.printString("\nStarting Caltavel.");
			// Registration runs before the data service starts. Data access must be given to
			// loginService before "login" runs.
			processCmd("reguser");
			dataServices.start(getDatabasePath());
			dataServices.getDataAccess().addDataAccessErrorListener(
					new DataAccessErrorListener() {
						public void dataAccessErrorCallback(DataAccessError e) {
							LOG.error(e);
						}
					}
			);

			// Login
			loginService.setDataAccess(dataServices.getDataAccess());
			processCmd("login");

			// Start the UserServices
			userServices.start();
			// Migrate older data stores
			checkForDataStoreUpdates();
			// The account service is built from the local user, so this comes after userServices
			// has started.
			network.setAccountService(new AccountService(userServices.getLocalUser()));

			// Start Messaging
			messaging.start();

			// Start the Notifications
			notifications.start();

			// Start the Components
			components.start();

			// Notify registered listeners that we are loaded and ready
			notifyApplicationListeners();

			// Set the initial node
			processCmd("cd " + selectedNode.getID());

			// Process commands
			while (!quit) {
				// Errors inside one iteration are printed and the loop goes on. Only quit() ends
				// it, or the end of the console's input, which quits as "quit" does.
				try {
					// There is a half-second pause before each prompt.
					sleep(500L);
					processCmd(console.readLine(PROMPT_PREFIX + formatNodeTitle(selectedNode) + PROMPT_SUFFIX));
					if (console.isEnded())
						quit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Shut down services
			getShutdownService().start();

		} catch (Exception e) {
			// Any failure during startup or shutdown is logged as fatal and ends the JVM with
			// status 1.
			LOG.fatal("",e);
			System.exit(1);
		}
	}

	/**
	 * Restarts everything with the current account.
	 */
	public void restart() {
		// shut down
		getShutdownService().start();
		// Services are shut down and the user logged out before Env and the property cache are
		// cleared. That way the database name below is read from the reset Env.
		getLoginService().logout();
		Env.reset();
		PropertyList.clearCache();

		// restart
		processCmd("reguser");
		getDataServices().start(getDatabasePath());
		dataServices.getDataAccess().addDataAccessErrorListener(
				new DataAccessErrorListener() {
					public void dataAccessErrorCallback(DataAccessError e) {
						System.out.println(e);
					}
				}
		);

		// Login
		loginService.setDataAccess(dataServices.getDataAccess());
		processCmd("login");

		// Start the UserServices
		getUserServices().start();

		// Start Messaging
		getMessaging().start();

		// Start the Notifications
		getNotifications().start();

		// Start the Components
		getComponents().start();

		// Notify registered listeners that we are loaded and ready
		notifyApplicationListeners();

	}



	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// ApplicationListener registration / notification
	//

	/**
	 * Add an ApplicationLister that will be notified of events
	 * at the Application level.
	 *
	 * @param listener an ApplicationListener
	 */
	public void addApplicationListener(ApplicationListener listener) {
		// The listener list is created on first add, so every use elsewhere checks for null.
		if (appListeners==null)
			appListeners = new ArrayList();
		appListeners.add(listener);
	}

	/**
	 * Removes an ApplicationListener from the list of objects that will
	 * be notified on Application level Events
	 *
	 * @param listener an ApplicationListener
	 */
	public void removeApplicationListener(ApplicationListener listener) {
		if (appListeners!=null)
			appListeners.remove(listener);
	}

	/**
	 * Notifies all registered ApplicationListeners that the application
	 * is loaded and ready for use
	 */
	protected void notifyApplicationListeners() {
		if (appListeners!=null) {
			for (int i=0; i<appListeners.size(); i++) {
				ApplicationListener listener = (ApplicationListener)appListeners.get(i);
				// Each listener gets its own ApplicationEvent.
				listener.loaded(new ApplicationEvent(this));
			}
		}
	}

	/**
	 * Gets the application DataServices
	 */
	public DataServices getDataServices() {
		return dataServices;
	}

	/**
	 * Gets the application Messaging service
	 */
	public Messaging getMessaging() {
		return messaging;
	}

	/**
	 * Gets the application Network
	 */
	public Network getNetwork() {
		return network;
	}

	/**
	 * Gets the application Notifications
	 */
	public Notifications getNotifications() {
		return notifications;
	}

	/**
	 * Gets the application Components
	 */
	public Components getComponents() {
		return components;
	}

	/**
	 * Gets the application UserServices
	 */
	public UserServices getUserServices() {
		return userServices;
	}

	/**
	 * Gets the RegistrationService
	 */
	public RegistrationService getRegistrationService() {
		return registrationService;
	}

	/**
	 * Gets the LoginService
	 */
	public LoginService getLoginService() {
		return loginService;
	}

	/**
	 * Gets the ShutdownService
	 */
	public ShutdownService getShutdownService() {
		return shutdownService;
	}

	public void started() {
		// The network starts automatically unless the user property is set to false. It defaults
		// to true.
		if (PropertyList.forUser().get("com.caltavel.network.start.auto",true))
			processCmd("network start");
	}

	/**
	 * The database file: the named one in the user's data folder, else the setting.
	 */
	private String getDatabasePath() {
		return database == null ? Env.get("com.caltavel.data.database") : new File(Env.get("com.caltavel.data.home"), database).getPath();
	}

	private void checkForDataStoreUpdates() {

		int currentVersion = dataServices.getDataStoreVersion();
		LOG.debug("Current Data Store Version: "+currentVersion);
		// Only the presence of the new_reg system property matters; its value is never read.
		boolean isNewRegistration = (System.getProperty("new_reg") != null);

		// The migration runs only for a store still at version 0 that was not just registered. The
		// version is written as 1 below whether this block committed or rolled back, so it is not
		// attempted again on a later start.
		if(!(isNewRegistration) && currentVersion == 0){

			try {
				//Make three new root Concepts, 'Work' 'Play' and 'School'
				//Also make an 'Old Home' concept to contain the previously selected
				//Project.  We will also make the new 'Collections'.
				Project roots = ConceptFactory.createRootBundle("Collections",userServices.getLocalUser());
				Project work  = ConceptFactory.createRoot("Work",userServices.getLocalUser());
				Project personal   = ConceptFactory.createRoot("Play",userServices.getLocalUser());

				// Layouts place the children inside Collections. Work is at (200,200) and Play at
				// (300,200). School at (250,125) and Old Home at (250,275) sit above and below
				// their midpoint, since x = (200+300)/2 = 250.
				roots.addChild(ConceptFactory.createChild(work, new Layout(200.0,200.0)));
				work.addLocation(roots);
				roots.addChild(ConceptFactory.createChild(personal, new Layout(300.0,200.0)));
				personal.addLocation(roots);

				Project school   = ConceptFactory.createRoot("School",userServices.getLocalUser());
				roots.addChild(ConceptFactory.createChild(school, new Layout(250.0, 125.0)));
				school.addLocation(roots);

				// The cast needs the current selection to be a Project. Any other Concept throws
				// ClassCastException, which the catch below logs.
				Project oldHomeProjects = (Project)getSelectedNode();
				Project oldHome = ConceptFactory.createRoot("Old Home", userServices.getLocalUser());
				roots.addChild(ConceptFactory.createChild(oldHome, new Layout(250.0, 275.0)));
				oldHome.addLocation(roots);
				oldHome.addChild(ConceptFactory.createChild(oldHomeProjects, new Layout(25.0, 25.0)));

				// This is the shared lock around the one transaction, so no other thread can begin
				// or commit between these calls.
				synchronized (DataAccessTool.transactionLock) {

					dataServices.getDataAccess().getTransaction().begin();

					// The title is wrapped, so "Home" becomes "Old Home Project".
					oldHomeProjects.setTitle("Old " + oldHomeProjects.getTitle() + " Project");
					oldHomeProjects.addLocation(oldHome);

					dataServices.getDataAccess().getPersistenceManager().makePersistent(roots);

					// The type and the new home ID are set inside the transaction, so they are
					// committed together with the persisted roots or not at all.
					oldHomeProjects.setType(1008);
					loginService.getUser().setHomeID(roots.getID());

					dataServices.getDataAccess().getTransaction().commit();

				}

				// The selection moves only after the commit, so the change event refers to the
				// stored roots.
				this.setSelectedNode(roots);

			} catch (Exception e) {
                LOG.error("",e);

            	// A failure can happen before begin, while the concepts are built, so rollback is
            	// called only when a transaction is open.
            	if (dataServices.getDataAccess().getTransaction().isActive())
            		dataServices.getDataAccess().getTransaction().rollback();
            }

		}

		// Now set the new version
		synchronized (DataAccessTool.transactionLock) {
			dataServices.getDataAccess().getTransaction().begin();
			dataServices.setDataStoreVersion(1);
			dataServices.getDataAccess().getTransaction().commit();
		}
		
	}

	/**
	 * Starts a Terminal with a new Console, taking an optional database name
	 * as the first argument.
	 */
	public static void main(String[] args) {
		// The first argument, if given, is the database name in the user's data folder. It
		// defaults to "default.odb", the default store.
		Terminal term = new Terminal(new Console(),args.length>0?args[0]:"default.odb");
		term.run();
	}
}
