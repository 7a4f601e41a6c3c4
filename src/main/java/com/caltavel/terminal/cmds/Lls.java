package com.caltavel.terminal.cmds;

import com.caltavel.terminal.Terminal;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Displays the contents of a local directory.
 * <p/>
 * Displays the following information:
 * 
 * <p/>
 * <pre>
 * Type | Date modified | Number of children | Name
 * </pre>
 * 
 * <p/>
 * Types are:
 * 
 * <pre>
 *  d for directory
 * </pre>
 * 
 * <p/>
 * The following options are supported:
 * <p/>
 * <pre>
 * -l Shows extra details
 * -a Shows hidden files
 * </pre>
 * 
 * @see com.caltavel.terminal.cmds.AbstractCmd
 */
public class Lls extends AbstractCmd {

	/** Keywords that are associated with this command. */
	private static final String[] KEYWORDS = {"lls"};

	/** Date format. */
	private SimpleDateFormat dateFormater = new SimpleDateFormat(
			"dd MMM yyyy kk:mm");

	/**
	 * Holds the dash tokens found by parseCmdString. It is cleared on each call.
	 */
	private ArrayList attributes = new ArrayList();

	private String path;
	
	/** The man page for the command. */
	private static ManPage manPage;

	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getKeywords()
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}

	/**
	 * List the directory content.
	 * <p/>
	 * 
	 * @see com.caltavel.terminal.Command#execute(Terminal)
	 */
	public void execute(Terminal term) {

		// Parse the options.
		parseCmdString(term.getInputParts());
		Date date = new Date();

		String name = "";
		boolean showDetail = false;
		boolean showHidden = false;

		// Check what attributes were specified on the command line.
		if (!attributes.isEmpty()) {
			// Options match only as whole tokens. "-al" enables neither option.
			if (attributes.contains("-a"))
				showHidden = true;

			if (attributes.contains("-l"))
				showDetail = true;
		}

		File ld = term.getLocalDirectory();
		// A directory named after the options is listed instead, a relative one from the local
		// directory.
		if (path != null)
			ld = new File(path).isAbsolute() ? new File(path) : new File(ld, path);
		if (!ld.isDirectory()) {
			term.getConsole().printString(path + ": No such directory");
			return;
		}
		term.getConsole().printString("Local directory name: " + ld.getName());

		String[] list = ld.list();
		for (int i = 0; i < list.length; i++) {
			File f = new File(ld, list[i]); 
			// Hidden entries are shown only with "-a". All other entries are always shown.
			if ((f.isHidden() && showHidden) || !f.isHidden()) {
				if (showDetail) {
					date.setTime(f.lastModified());
					term.getConsole().printString(
							(f.isDirectory() ? " d " : "   ") + "   "
									+ dateFormater.format(new Date(f
											.lastModified())) + " "
									+ formatNumber(getChildrenCount(f)) + "   "
									+ f.getName());
				} else {
					term.getConsole().printString(
							(f.isDirectory() ? " d " : "   ") + "  "
									+ f.getName());
				}
			}
		}
	}

	/**
	 * Gets the number of children contained.
	 * <p/>
	 * 
	 * @param f
	 *            The root of the contained children.
	 * @return The number children.
	 */
	private int getChildrenCount(File f) {
		// A plain file counts as 1. A directory counts its direct entries, hidden ones included.
		if (!f.isDirectory())
			return 1;
		return f.list().length;
	}

	/**
	 * Right-aligns a number in a field of five characters.
	 * 
	 * @param number
	 *            The number to format.
	 * @return The padded number.
	 */
	private String formatNumber(int number) {

		String str = "";
		String sNumber = String.valueOf(number);

		// Pads on the left to a width of five. For example, 42 becomes "   42", and numbers of
		// five or more digits get no padding.
		for (int i = sNumber.length(); i < 5; i++) {
			str = str + " ";
		}
		str = str + sNumber;
		return str;
	}

	/**
	 * Parse the command string.
	 * <p/>
	 * 
	 * @param input
	 *            The commands input parts.
	 */
	public void parseCmdString(String input[]) {

		// Data local to this block.
		attributes.clear();
		// Part 0 is the command word, so scanning starts at index 1.
		path = null;

		// Parse the command.
		for (int i = 1; i < input.length; i++) {
			
			// Get the next string.
			String part = input[i];

			// Look for attributes.
			if (part.startsWith("-")) {
				attributes.add(part);
			}

			// Once we find one none attribute, then all the rest of the input
			// line is the path.
			else {
				// Options are read only before the first non-dash token. Everything from that
				// token on, dashes included, is joined as the path.
				path = assembleInputParts(input, i);
				break;
			}
		}
	}
	@Override
	public ManPage getManPage() {
		if (manPage == null) {
			// The command name and a short summary.
			String name = KEYWORDS[0] + " - displays the contents of a local directory.";

			// The command usage.
			String synopsis = KEYWORDS[0] + " [-a][-l] [file]";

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
