/*
 * Runs the ls command, which lists what the selected node holds. When the node is a Trash, it
 * prints one row per trashed item. Otherwise the t, r and d options (alone or combined with a)
 * hand off to the tasks, remarks or docs command through term.processCmd. With no such option,
 * nodes of type 1001, 1008 or 1007 are listed in five sections (children, documents, remarks,
 * tasks, relationships) through printDetails. The a option turns on a header line and the detailed
 * per-item format. removeNewLines and getOwner keep each printed row on one line and fill in a
 * missing owner.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.concept.Trash;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ls extends AbstractCmd
{
	private static final String[] KEYWORDS = { "ls" };

	@Override
	public String[] getKeywords()
	{
		return KEYWORDS;
	}

	/**
	 * Used only for the modified date in detailed rows; it is per instance, so each Ls object
	 * formats with its own copy.
	 */
	private SimpleDateFormat dateFormater = new SimpleDateFormat("dd MMM yyyy kk:mm");

	@Override
	public void execute(Terminal term)
	{
		// Must run before any isOption or argument check, because those read what this call parsed
		// from the terminal input.
		parseCmdString(term.getInput());

		Concept selectedConcept = term.getSelectedNode();

		term.getConsole().printString("");

		// A Trash never reaches the option dispatch, so options such as t or a have no effect
		// while the trash is selected.
		boolean isTrash = (selectedConcept instanceof Trash);

		if(!isTrash)
		{
			// The checks run in order and stop at the first that matches. For example, option "ta"
			// is not "t", so it is tested against "at" || "ta" and forwards "tasks -la".
			if(isOption("t"))
				term.processCmd("tasks -l");
			else if(isOption("at") || isOption("ta"))
				term.processCmd("tasks -la");
			else if(isOption("r"))
				term.processCmd("remarks -l");
			else if(isOption("ar") || isOption("ra"))
				term.processCmd("remarks -la");
			else if(isOption("d"))
				term.processCmd("docs -l");
			else if(isOption("ad") || isOption("da"))
				term.processCmd("docs -la");
			else
			{
				boolean showDetail = false;

				// With a, the column header is printed once above all five sections, and every row
				// uses the long format.
				if(isOption("a"))
				{
					term.getConsole().printString("Date Created  |  Id  |  Num. of Sub-Projects  |  Primary Owner  |  Name  |  Path");
					term.getConsole().printString("---------------------------------------------------------------------------------");

					showDetail = true;
				}

				// Only these three types are cast to Project and listed. A non-trash node of any
				// other type prints just the surrounding blank lines.
				if(selectedConcept.getType() == 1001 || selectedConcept.getType() == 1008 || selectedConcept.getType() == 1007)
				{
					Project project = (Project) selectedConcept;

					term.getConsole().printString("Children");
					term.getConsole().printString("--------");
					printDetails(project.getChildren().toArray(), term.getConsole(), showDetail);

					term.getConsole().printString("");
					term.getConsole().printString("Documents");
					term.getConsole().printString("--------");
					printDetails(project.getDocuments().toArray(), term.getConsole(), showDetail);

					term.getConsole().printString("");
					term.getConsole().printString("Remarks");
					term.getConsole().printString("--------");
					printDetails(project.getRemarks().toArray(), term.getConsole(), showDetail);

					term.getConsole().printString("");
					term.getConsole().printString("Tasks");
					term.getConsole().printString("--------");
					printDetails(project.getTasks().toArray(), term.getConsole(), showDetail);

					term.getConsole().printString("");
					term.getConsole().printString("Relationships");
					term.getConsole().printString("--------");
					printDetails(project.getRelationships().toArray(), term.getConsole(), showDetail);
				}
			}
		}
		else
		{
			// Trash rows use Date.toString() for the creation date, not dateFormater, and fall
			// back to "<no acl>" for the owner through getOwner.
			Trash trash = (Trash) selectedConcept;

			List items = trash.getItems();

			term.getConsole().printString("Items in trash = " + items.size());
			term.getConsole().printString("");
			term.getConsole().printString("Type | Date Created  |  Id  |  Owner  |  Name  | Description |  Path");
			term.getConsole().printString("--------------------------------------------------------------------");

			for(int i = 0; i < items.size(); i++)
			{
				// The title and description have newlines flattened and are passed through
				// truncateString with a limit of 25, so each item stays on one console line.
				Concept c = (Concept) items.get(i);

				//@formatter:off
				term.getConsole().printString(c.getType() + "   " + new Date(c.getCreatedDate()) + "   " + c.getID() + "   " 
											  				+ getOwner(c) + "   " 
											  				+ com.caltavel.util.Utilities.truncateString(removeNewLines(c.getTitle()), 25) + "   " 
											  				+ com.caltavel.util.Utilities.truncateString(removeNewLines(c.getDescription()), 25) + "   "
											  				+ c.getDocumentPath());
				//@formatter:on
			}
		}
		term.getConsole().printString("");
	}

	// replaces new lines with spaces so the output is more legible
	private String removeNewLines(String text)
	{
		// The pattern matches only "\n", so a carriage return in the text stays as it is.
		return text.replaceAll("\n", " ");
	}

	/**
	 * Returns the ACL owner's name, or the literal "<no acl>" when the concept has no ACL.
	 */
	private String getOwner(Concept c)
	{
		com.caltavel.security.acl.Acl acl = c.getAcl();

		if(acl != null)
			return acl.getOwner().getName();
		else
			return "<no acl>";
	}

	private void printDetails(Concept[] concepts, Console console, boolean detail)
	{
		int size = concepts.length;

		if(detail == false)
		{
			for(int i = 0; i < size; i++)
			{
				Concept concept = concepts[i];
				// Concepts of type 1006 or 1005 are shown by their description, and all other
				// types by their title.
				console.printString((concept.getType() == 1006 || concept.getType() == 1005) ? concept.getDescription() : concept.getTitle());
			}
		}
		else
		{
			for(int i = 0; i < size; i++)
			{
				Concept concept = concepts[i];
				console.printString(dateFormater.format(new Date(concept.getModifiedDate())) + "  " + concept.getID() + "  " + concept.getSize() + "  " + concept.getAcl().getOwner().getName() + "  " + "\"" + com.caltavel.util.Utilities.truncateString(removeNewLines(concept.getTitle()), 25) + "\"  " + com.caltavel.util.Utilities.truncateString(removeNewLines(concept.getDescription()), 25) + "\"  " + (concept.getDocumentPath().equals("") ? "<none>" : concept.getDocumentPath().toString()));
			}
		}
	}

	// -------------------------------------------------------------------------
	// manpages
	// -------------------------------------------------------------------------

	static private ManPage manPage = null;

	@Override
	public ManPage getManPage()
	{
		// Built on first call and cached statically. Only the examples are filled in, and the two
		// blank option entries print as empty indented lines.
		if(manPage == null)
		{
			String name = KEYWORDS[0] + " - lists the contents of a Project.";
			String synopsis = KEYWORDS[0] + " [-l] [acl object]";
			String description = "";

			ArrayList options = new ArrayList();

			options.add("");

			ArrayList examples = new ArrayList();

			examples.add("  Lists the contents of the selected Project.");
			examples.add("      " + KEYWORDS[0]);

			options.add("");

			examples.add("  Lists the contents of ProjectA.");
			examples.add("      " + KEYWORDS[0] + " ProjectA");

			manPage = new ManPage(name, synopsis, description, options, examples);
		}
		return manPage;
	}
}
