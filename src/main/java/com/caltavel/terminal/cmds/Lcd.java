package com.caltavel.terminal.cmds;

import com.caltavel.terminal.Terminal;

import java.io.File;
import java.util.ArrayList;

/**
 * Changes the directory from the real file system. If the path is an absolute path,
 * then it will change the directory to the absolute path. If the path is not absolute,
 * relative path, then the path will be appended to the current directory path. 
 * <p/>
 * Some examples, for a directory in my document folder on Windows Os:
 * <p/>
 * <pre>
 * lcd c:\documents and settings\jdoe\rebuild
 * </pre>
 * <p/>
 * This changes the local directory to "c:\documents and settings\jdoe\rebuild".  
 * This last example uses a relative path to a directory called "greenPath" 
 * in the "\documents and settings\jdoe\rebuild" directory
 * <p/>
 * <pre>
 * lcd c:\documents and settings\jdoe\rebuild
 * lcd greenPath
 * </pre>
 * <p/>
 * The local directory is then "c:\documents and settings\jdoe\rebuild\greenPath".
 * <p/>
 * 
 * @see com.caltavel.terminal.cmds.AbstractCmd
 */
public class Lcd extends AbstractCmd {

	/** Keywords that are associated with this command. */
	private static final String[] KEYWORDS = { "lcd" };
	
	/** The man page for the command. */
	private static ManPage manPage;

	/**
	 * Both branches give "..", so the value is ".." on every OS.
	 */
	private static final String BACK_DIR_CMD = System.getProperty("os.name").indexOf("Mac OS X") >= 0? "..": "..";

	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getKeywords()
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}

	public void execute(Terminal term) {

		// Get the file name.
		String path = assembleInputParts(term.getInputParts(), 1);

		try {

			File ld = term.getLocalDirectory();
			String dir = ld.getAbsolutePath(); 
			File f = null;
			
			// Move up one directory for each leading "..", taking the separator after it too, so
			// "../a" goes on with "a".
			while(path.startsWith(BACK_DIR_CMD)) {
				path = path.substring(BACK_DIR_CMD.length()).replaceFirst("^[/\\\\]", "");
				if (dir != null) {
					f = new File(dir);
					dir = f.getParentFile().getAbsolutePath();
				}
			}
			
			// A path starting with "/" or with ":\" at index 1 is used as given. For example,
			// "c:\docs" is treated as absolute. Anything else resolves against dir.
			if ((dir == null) || path.startsWith("/") || (path.indexOf(":\\") == 1))
				f = new File(path);
			else {
				f = new File(dir, path);
			}
				
			// Check if the change was successful.  
			if (f.isDirectory()) {
				dir = f.getAbsolutePath();
				term.setLocalDirectory(f);
				term.getConsole().printString("Changed local directory to: " + dir);
			}
			else {
				term.getConsole().printString(path + ": No such concept");				
			}					
          
		} catch (Exception e) {
			term.getConsole().printString(path + ": No such concept");
		}
	}
	
	@Override
	public ManPage getManPage() {
		if (manPage == null) {
			// The command name and a short summary.
			String name = KEYWORDS[0] + " - changes the directory of the local file system.";

			// The command usage.
			String synopsis = KEYWORDS[0] + " [file]";

			// The description of the command, what it does and when it is used.
			String description = "< to do >";

			// The command line options that are supported.
			ArrayList options = new ArrayList();
			options.add("");
		
			// Command examples.
			ArrayList examples = new ArrayList();
			examples.add("");
			
			manPage = new ManPage(name, synopsis, description, options, examples);		
		}
				
		return manPage;
	}
}
