/*
 * Links a concept, found by name, to the selected project as a document or a child, or sets a file
 * path on a selected concept of type 1002. execute parses the input and checks the selected node's
 * type. It then finds the target through Cd.conceptLookup and runs a chain of refusals, each of
 * which prints a message and returns. A link is added through DataAccess under the user whose id
 * Env holds. Any exception prints its stack trace and a general error line.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.User;
import com.caltavel.util.Env;

import java.io.File;
import java.util.ArrayList;

/**
 * Links one IdeaPage to another.
 * <p/>
 * 
 * @see com.caltavel.terminal.cmds.AbstractCmd
 */
public class Ln extends AbstractCmd {

	/** Keywords that are associated with this command. */
	private static final String[] KEYWORDS = { "ln" };
	
	/** The man page for the command. */
	private static ManPage manPage;
	
	/**
	 * Set at the start of each execute call, so it holds whatever data access the most recent
	 * terminal gave.
	 */
	DataAccess da;
	
	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getKeywords()
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}

	public void execute(Terminal term) {
		try {
			parseCmdString(term.getInput());
			da = term.getDataServices().getDataAccess(); 
			// A selected concept of type 1002 is not linked: if the first argument names an
			// existing file, that path becomes its document path under the terminal's local user;
			// otherwise nothing is printed.
			if (term.getSelectedNode().getType() == 1002) {
				File f = new File(getArg(0));
				if (f.exists()) {
					da.change().documentPath(term.getUserServices().getLocalUser(), term.getSelectedNode(), f.getPath());
				}
				return;
			}			
            // Only a selected node of type 1001 goes past this check to the Project cast below.
            if ((term.getSelectedNode().getType() != 1001)
                    || (term.getSelectedNode().getType() == 1008)) {
                term.getConsole().printString("Only support linking to a project");
                return;
            }
            Project p = (Project) term.getSelectedNode();
			Concept c = Cd.conceptLookup(term, getArg(0));
			if (c == null) {
				term.getConsole().printString(
						"Unable to locate the object \"" + getArg(0) + "\"");
				return;
			}
			if (c.getType() == 1003) {
				term.getConsole().printString(
						"A relationship can't be linked.");
				return;
			}
			// Refuses a target that is already one of the project's own locations.
			if (p.getLocations().get(c) != null) {
				term.getConsole()
						.printString(
								"This concept can't be linked to another concept that's directly contained within itself.");
				return;
			}
			if (p.equals(c)) {
				term.getConsole().printString("This concept can't be linked to itself.");
				return;
			}			
			if (p.getChildren().get(c) != null || p.getDocuments().get(c) != null) {
				term.getConsole().printString("A link already exists.");
				return;
			}
			// The linking user is looked up by the id in Env, not taken from the terminal's user
			// services as above.
			User u = da.select().user(Env.get("com.caltavel.user.id"));
			if (u == null) {
				term.getConsole().printString("Missing local user refernce.");
				return;
			}
			// Targets of type 1002 go in as documents; any other type becomes a child, with the
			// same six-value array that Lln passes for directories.
			if (c.getType() == 1002)
				da.add().document(u, p, (Document) c);
			else
				da.add().child(u, p, c, new double[] { 1.0, 0.0, 0.0, 1.0, 0.0, 0.0 });
			term.getConsole().printString("A link for \"" + c.getTitle() + "\" has been created.");
		} catch(Exception x) {
			x.printStackTrace();
			term.getConsole().printString("\nError trying to create link.\n");
		}
	}
	
	@Override
	public ManPage getManPage() {
		// Built on the first call only and kept in the static field for every later instance.
		if (manPage == null) {
			// The command name and a short summary.
			String name = KEYWORDS[0] + " - Links an IdeaPage to another IdeaPage";

			// The command usage.
			String synopsis = KEYWORDS[0] + " [object]";

			// The description of the command, what it does and when it is used.
			String description = "< to do >";

			// The command line options that are supported.
			ArrayList options = new ArrayList();
			options.add("");
		
			// Command examples.
			ArrayList examples = new ArrayList();
			examples.add("  Links an ProjectA with the selected page.");
			examples.add("      " + KEYWORDS[0] + " ProjectA");
			options.add("");						
			examples.add("  Links an ProjectA with the ProjectB.");			
			examples.add("      " + KEYWORDS[0] + " ProjectA ProjectB");			
			manPage = new ManPage(name, synopsis, description, options, examples);		
		}
				
		return manPage;		
	}
}
