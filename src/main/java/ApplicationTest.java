/*
 * Starts either a headless storage peer controlled from the command line or an interactive console
 * terminal. With "-sp" and at least one more argument, parseArgs sets the static starting/stopping
 * flags and collects key=value pairs. "start" builds a StoragePeer, optionally redirects output to
 * a log file, starts the peer and then a RemoteService on the chosen port (default 10427), while
 * "stop" calls stop on a RemoteService for that port. With fewer than two arguments, start() opens
 * a JConsole wrapped by a Terminal, and closing the window or a macOS quit starts the terminal's
 * shutdown service.
 */
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.caltavel.RemoteService;
import com.caltavel.ShutdownController;
import com.caltavel.StoragePeer;
import com.caltavel.event.ApplicationEvent;
import com.caltavel.event.ApplicationListener;
import com.caltavel.terminal.JConsole;
import com.caltavel.terminal.Terminal;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Shutdownable;
import com.caltavel.util.Utilities;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class ApplicationTest {
	private static Logger logger = Logger.getLogger(ApplicationTest.class);
	
	/**
	 * Static so the anonymous listeners and MacAppListener can reach it; start() assigns it before
	 * the console is shown and before any of those handlers are registered with the platform.
	 */
	static Terminal terminal;
	static StoragePeer storagePeer;
	/**
	 * Set only by parseArgs, and the last "start" or "stop" argument wins; both stay false if
	 * neither appears, and then main does nothing.
	 */
	static boolean starting = false;
	static boolean stopping = false;
	
	public static void main2(String[] args) {}
	
	/**
	 * Diagnostic entry point that reads two files from the directory named by the "user.app"
	 * system property and prints each file's signature bytes, its length and the byte counts read;
	 * any exception is only printed.
	 */
	public static void main1(String[] args) {		
		try {
			File xls = new File(System.getProperty("user.app"), "Bugs + Ers.xls");
			byte[] signature2 = Utilities.signature(xls);;
			System.out.println("length=" + signature2.length + ", length=" + xls.length() + ", string=" + signature2.toString());
			for (int i=0 ; i < signature2.length; i++) {
				System.out.print(signature2[i]  + " : ");
			}
			System.out.println("");
			byte[] bytes = Utilities.readBytesOf(xls);
			System.out.println("bytes=" + bytes.length);
			// Counts characters after decoding with the platform charset and trimming leading and
			// trailing characters at or below space, so it can differ from bytes.length.
			System.out.println("bytes=" + new String(bytes).trim().length());
			
			File wrd = new File(System.getProperty("user.app"), "wordtest.doc");
			byte[] signature3 = Utilities.signature(wrd);;
			System.out.println("length=" + signature3.length + ", length=" + wrd.length() + ", string=" + signature3.toString());
			for (int i=0 ; i < signature3.length; i++) {
				System.out.print(signature3[i]  + " : ");
			}
			System.out.println("");
			byte[] bytes1 = Utilities.readBytesOf(wrd);
			System.out.println("bytes=" + bytes1.length);
			System.out.println("bytes=" + new String(bytes1).trim().length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		Logger.getLogger("com.caltavel").setLevel(Level.DEBUG);
		Logger.getLogger("ApplicationTest").setLevel(Level.DEBUG);
		// A single argument, even "-sp", falls to the console branch; two or more arguments whose
		// first is not "-sp" do nothing.
		if (args.length > 1) {
			if (args[0].equals("-sp")) {
				
				// Must run before the flag checks below, since it is what sets starting and
				// stopping.
				Map props = parseArgs(args);
				if (starting) {
					logger.info("Starting");
					// The log name is taken from the command line here, before props may be
					// replaced by the config file's data.
					String path = (String)(props.get("config"));
					String logName = (String)(props.get("log"));
					logger.info("path=" + path);
		
					// A config path wins: props becomes the property list's data store, so the
					// port read later comes from the file, not the command line.
					if (path != null) {
						PropertyList plist = new PropertyList(path);
						storagePeer = new StoragePeer();
						props = plist.getDataStore();
					} else {
						String name = (String)(props.get("name"));
						String email = (String)(props.get("email"));
						// Without a config path both name and email are required; otherwise
						// storagePeer stays null and nothing is started.
						if (name != null && email != null) {
							storagePeer = new StoragePeer();
						}
					}
					
					logger.debug("LOG NAME=" + logName);
					// When a log name is given, log4j output goes to the file through a
					// WriterAppender, and System.out and System.err go to the same file; if
					// opening fails, the trace is printed and output stays on the console.
					if (logName != null) {
						try {
							FileOutputStream fso = new FileOutputStream(logName);
							PrintStream ps = new PrintStream(fso); 
				            Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout(), fso));
							System.setOut(ps);
							System.setErr(ps);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					logger.info("storagePeer=" + storagePeer);
					if (storagePeer != null) {
						// The controller answers true for every Shutdownable, and its shutdown()
						// disposes the network, then messaging, then exits with status 0.
						storagePeer.getShutdownService().setShutdownController( new ShutdownController() {
							public boolean shutdown(Shutdownable shutdownable) {
								return true;
							}
							public void shutdown() {
								System.out.println("-- ShutdownController Start Shutdown--");
								storagePeer.getNetwork().dispose();
								storagePeer.getMessaging().dispose();
								System.out.println("-- ShutdownController End Shutdown--");
								System.exit(0);
							}
						});
						storagePeer.start(props);
						
						String portStr = (String)(props.get("port"));
						
						// A missing port becomes "0" and then 10427; "port=9000" gives 9000; a
						// non-numeric value throws NumberFormatException, which is not caught
						// here.
						int port = Integer.valueOf(portStr==null ? "0" : portStr);
						port = (port == 0) ? 10427 : port;
						
						RemoteService remoteService = new RemoteService(port) {
							// Starts the peer's shutdown service when the remote service reports
							// it has stopped.
							public void stopped() {
								logger.info("Shutting down");
								storagePeer.getShutdownService().start();
							}
					    
					        // On macOS, if the app bundle's Contents folder exists under the
					        // working directory, an empty "running" file is created there and
					        // deleted on JVM exit, with errors ignored; otherwise the superclass
					        // marker is used.
					        protected void createRunningMarker() {
					        	if (Utilities.isMacOSX()) {
					        		// Inside an app bundle the marker goes into its Contents folder
					                File contentsDir = new File(System.getProperty("user.dir"), "CaltavelStorageService.app" + File.separator + "Contents");
					                if (contentsDir.exists()) {
					                    File tmpFile = new File(contentsDir, "running");
					                    try {
					                        tmpFile.createNewFile();
					                        tmpFile.deleteOnExit();
					                    }
					                    catch (Exception ex) {
					                    }
					                } else {
					                	super.createRunningMarker();
					                }
					        	} else {
					        		super.createRunningMarker();
					        	}
					        }
						};
						remoteService.start();
					}
				} else if (stopping) {
					logger.info("Shutting down");
					String portStr = (String)(props.get("port"));
					// Uses the same default as the start path, so start and stop meet on 10427
					// when neither gives a port.
					int port = Integer.valueOf(portStr==null ? "0" : portStr);
					port = (port == 0) ? 10427 : port;
					
					RemoteService remoteService = new RemoteService(port);
					remoteService.stop();
				}
			}
		} else {
			ApplicationTest test = new ApplicationTest();
			test.start();
		}
	}
	
	/**
	 * Skips args[0]; any other argument must split into exactly two parts on "=", so "a=b=c" and
	 * "log=" are dropped, and a repeated key keeps its last value.
	 */
	protected static Map parseArgs(String[] args) {
		Map map = new HashMap();
		for (int i=1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("start")) {
				starting = true;
				stopping = false;
			} else if (arg.equals("stop")) {
				starting = false;
				stopping = true;
			} else {
				String[] argParts = arg.split("=");
				if (argParts != null && argParts.length == 2) {
					map.put(argParts[0], argParts[1]);
				}
			}
		}
		logger.info("Args=" + map);
		return map;
	}

	
	/**
	 * On macOS, a quit request starts the terminal's shutdown service; it must be built after
	 * terminal is assigned.
	 */
	protected static class MacAppListener {
		Application fApplication;
		public MacAppListener() {
			fApplication = Application.getApplication();
			fApplication.addApplicationListener(
					new ApplicationAdapter() {
						public void handleQuit(com.apple.eawt.ApplicationEvent e) {
							terminal.getShutdownService().start();
						}
					}
			);
		}
	}
	
	/**
	 * Everything is wired before console.show() and terminal.start(): window listener, terminal,
	 * loaded listener, shutdown controller and, on macOS, the quit handler.
	 */
	public void start() {
		Logger.getLogger("com.caltavel").setLevel(Level.DEBUG);
		JConsole console = new JConsole(0);
	    console.addWindowListener(new WindowAdapter() {
	        public void windowClosing(WindowEvent e) {
	        	System.out.println("windowClosing [new-state=" + e.getNewState() + "]");
	        	// Closing the window starts an orderly shutdown instead of ending the process
	        	// directly.
	        	terminal.getShutdownService().start();
	        }
	        public void windowStateChanged(WindowEvent e) {
	        	System.out.println("windowStateChanged [new-state=" + e.getNewState() + "]");
	        }
	    }); 
		
		terminal = new Terminal(console);
		
		terminal.addApplicationListener( new ApplicationListener() {
			public void loaded(ApplicationEvent e) {
				// The network is started automatically unless the user property is set to false.
				boolean doit = PropertyList.forUser().get("com.caltavel.network.start.auto", true);
				if (doit)
					terminal.processCmd("network start");
			}
		});
		
		terminal.getShutdownService().setShutdownController( new ShutdownController() {
			public boolean shutdown(Shutdownable shutdownable) {
				return true;
			}
			public void shutdown() {
				System.out.println("-- ShutdownController Start Shutdown--");
				// Components are disposed first, then the network and messaging, before exiting
				// with status 0.
				terminal.getComponents().dispose();
				terminal.getNetwork().dispose();
				terminal.getMessaging().dispose();
				System.out.println("-- ShutdownController End Shutdown--");
				System.exit(0);
			}
		});
		
        if (Utilities.isMacOSX()) {
        	new MacAppListener();
        }

        console.show();
	    
		terminal.start();
	}
}
