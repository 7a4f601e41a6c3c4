package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;

import java.util.List;

/**
 * List documents for the project.
 * 
 * @see com.caltavel.terminal.cmds.AbstractCmd
 */
public class Doc extends AbstractCmd {

	/** Keywords that are associated with this command. */
	private static final String[] KEYWORDS = { "docs" };

	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getKeywords()
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}

	/**
	 * Lists the documents.
	 * <p/>
	 * 
	 * @see com.caltavel.terminal.Command#execute(Terminal)
	 */
	public void execute(Terminal term) {

		// Read before the options are parsed. It is only used in the branch without option "a".
		Concept selectedNode = term.getSelectedNode();

		// Parse the options
		parseCmdString(term.getInput());
		term.getConsole().printString("");

		// Without option "l" nothing is listed, and only the two blank lines are printed.
		if (hasOption("l")) {
			if (hasOption("a")) {
				// List all the documents in the data store.
				List allDocuments = term.getDataServices().getDataAccess()
						.select().query(Document.class, "");
				print(allDocuments, term.getConsole());
			}

			else if ((selectedNode.getType() == 1001)
					|| (selectedNode.getType() == 1008)) {

				// Get the selected projects documents.
				ConceptTemplate template = ((Project) selectedNode)
						.getDocuments();
				print(template.getConcepts(), term.getConsole());
			}
		}
		term.getConsole().printString("");
	}

	/**
	 * Returns the first document whose title equals name exactly (case-sensitive), or null if none
	 * matches. getDocuments() is called again on every pass.
	 */
	public static Concept getDocument(Project project, String name) {
		for (int i = 0; i < project.getDocuments().size(); i++) {
			if (project.getDocuments().get(i).getTitle().equals(name)) {
				return project.getDocuments().get(i);
			}
		}
		return null;
	}

	/**
	 * Prints the data.
	 * <p/>
	 * 
	 * @param concepts
	 *            The data to print.
	 * @param out
	 *            The console to print to.
	 */
	protected void print(List concepts, Console out) {

		int size = concepts.size();
		// An empty list prints one message and no location blocks.
		if (size == 0) {
			out.printString("No documents.");
			return;
		}

		// Print out the roots entries.
		for (int i = 0; i < size; i++) {
			// Entries are numbered from 0 by their position in the list.
			print((Concept) concepts.get(i), out, i, "");
			// Print out each location.
			List locations = ((Concept) concepts.get(i)).getLocations()
					.getConcepts();

			out.printString("      Locations:");
			out.printString("      ----------");
			for (int j = 0; j < locations.size(); j++) {
				printLocation((Concept) locations.get(j), out, j, "      ");
			}
			out.printString("");
		}
	}

	/**
	 * Format Concept output.
	 * 
	 * @param concept
	 *            The concept to print.
	 * @param out
	 *            The console to print to.
	 * @param index
	 *            The index of the entry.
	 * @param spacer
	 *            The indentation prefix.
	 */
	protected void print(Concept concept, Console out, int index, String spacer) {
		// A null ACL prints "--" instead of an owner. A null or empty document path also prints
		// "--".
		out.printString(spacer 
				+ index
				+ ") "
				+ formatTime(concept.getModifiedDate())
				+ "  "
				+ concept.getID()
				+ "  "
				+ concept.getType()
				+ "  "
				+ concept.getSize()
				+ "  "
				+ (concept.getAcl() == null ? "--" : concept.getAcl().getOwner().getName())
				+ "  "
				+ concept.getTitle()
				+ "   "
				+ concept.getDescription()
				+ "   "
				+ ((concept.getDocumentPath() == null) || concept.getDocumentPath().length() == 0 ? "--" : concept.getDocumentPath()));				

	}

	protected void printLocation(Concept concept, Console out, int index,
			String spacer) {

		out.printString(spacer + index + ") " + concept.getTitle() + " "
				+ "[owner: " + (concept.getAcl() == null ? "--" : concept.getAcl().getOwner().getName()) + "]");
	}
	
	
}
