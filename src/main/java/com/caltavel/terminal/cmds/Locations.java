package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.terminal.Terminal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * List the locations of the project.
 * <p/>
 * 
 * @see com.caltavel.terminal.cmds.AbstractCmd
 */
public class Locations extends AbstractCmd {

	/** Keywords that are associated with this command. */
	private static final String[] KEYWORDS = { "locations" };

	/** Date format. */
	private SimpleDateFormat dateFormater = new SimpleDateFormat(
			"dd MMM yyyy kk:mm");
	
	/** The man page for the command. */
	private static ManPage manPage;

	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getKeywords()
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}

	/**
	 * List the project locations.
	 * <p/>
	 * 
	 * @see com.caltavel.terminal.Command#execute(Terminal)
	 */
	public void execute(Terminal term) {

		// Parse the options.
		parseCmdString(term.getInput());
		
		// Nothing is printed unless option "l" is given.
		if (isOption("l")) {
			
			Concept csel = term.getSelectedNode(); 
			Concept sel = csel; 
			String projectName = getArg(0);
			if(projectName != null)
			{
				// Temporarily select the named project; stop if it could not be selected.
				term.processCmd("cp " + projectName);
				sel = term.getSelectedNode();
				if( csel.equals(sel) )
				{
					return;
				}
			}
			// Copies the locations into an array before printing.
			Concept[] locs = new Concept[sel.getLocations().size()];
			sel.getLocations().toArray(locs);
			
			term.getConsole().printString("");
			term.getConsole().printString(
					"Date Created  |  Id  |  Size |  Primary Owner  |  Type  |  Name  |  Path");
			term.getConsole().printString(
					"---------------------------------------------------------------------------------");
			term.getConsole().printString("");
			
			for (int i = 0; i < locs.length; i++) {
				Concept concept = locs[i];
				term.getConsole().printString(
						dateFormater.format(new Date(concept.getModifiedDate()))
								+ "  "
								+ concept.getID()
								+ "  "
								+ concept.getSize()
								+ "  "
								+ concept.getAcl().getOwner().getName()
								+ "  "
								+ concept.getType()
								+ "  "
								+ "\""
								+ concept.getTitle()
								+ "\"  "
								+ (concept.getDocumentPath().equals("") ? "<none>"
										: concept.getDocumentPath().toString()));
			}

			term.getConsole().printString("");
			// Restores the selection saved at entry, so the "cp" above has no lasting effect once
			// listing finishes.
			term.setSelectedNode(csel);
		}
	}

	@Override
	public ManPage getManPage() {
		if (manPage == null) {
			// The command name and a short summary.
			String name = KEYWORDS[0] + " - lists the locations of a Project.";

			// The command usage.
			String synopsis = KEYWORDS[0] + " [project name]";

			// The description of the command, what it does and when it is used.
			String description = "";

			// The command line options that are supported.
			ArrayList options = new ArrayList();
			options.add("");

			// Command examples.
			ArrayList examples = new ArrayList();
			examples.add("  Lists the locations of the selected Project.");
			examples.add("      " + KEYWORDS[0]);
			options.add("");						
			examples.add("  Lists the locations of ProjectA.");			
			examples.add("      " + KEYWORDS[0] + " ProjectA");
			manPage = new ManPage(name, synopsis, description, options, examples);		
		}
		
		return manPage;
	}
}
