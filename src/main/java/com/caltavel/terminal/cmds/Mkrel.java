/*
 * Runs the mkrel command, which links two existing concepts with one Relationship. Both names are
 * resolved through Cd.conceptLookup, and each must be found and be of type 1001. Otherwise a
 * message names the first argument that fails, and nothing is written. The relationship is
 * inserted, then added to the primary and the secondary concept, each time as the terminal's local
 * user.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.terminal.Terminal;

import java.util.ArrayList;

public class Mkrel extends AbstractCmd
{
	private static final String[] KEYWORDS = { "mkrel" };

	@Override
	public String[] getKeywords()
	{
		return KEYWORDS;
	}

	@Override
	public void execute(Terminal term)
	{
		parseCmdString(term.getInput());

		DataAccess da = term.getDataServices().getDataAccess();

		String primaryName = getArg(0);
		String secondaryName = getArg(1);

		// Both arguments are required. If either is missing, only "Incorect format" is printed.
		if(primaryName != null && secondaryName != null)
		{
			// Both names are looked up before either is checked, so a missing secondary is
			// reported only after the primary has been found.
			Concept primary = Cd.conceptLookup(term, primaryName);
			Concept secondary = Cd.conceptLookup(term, secondaryName);

			// The checks run in a fixed order (primary found, secondary found, primary type,
			// secondary type), so only the first failure is reported.
			if(primary == null)
			{
				term.getConsole().printString("\"" + primaryName + "\" is missing.");
				return;
			}

			else if(secondary == null)
			{
				term.getConsole().printString("\"" + secondaryName + "\" is missing.");
				return;
			}
			else if(primary.getType() != 1001)
			{
				term.getConsole().printString("\"" + primaryName + "\" is not a project.");
				return;
			}
			else if(secondary.getType() != 1001)
			{
				term.getConsole().printString("\"" + secondaryName + "\" is not a project.");
				return;
			}

			Relationship r = ConceptFactory.createRelationship(primary, secondary);

			// The relationship is inserted before it is attached to either end. Nothing here
			// catches a failure, and nothing is printed on success.
			da.insert().relationship(term.getUserServices().getLocalUser(), r);
			da.add().relationship(term.getUserServices().getLocalUser(), primary, r);
			da.add().relationship(term.getUserServices().getLocalUser(), secondary, r);
		}
		else
			term.getConsole().printString("Incorect format");
	}

	// -------------------------------------------------------------------------
	// manpages
	// -------------------------------------------------------------------------
	static private ManPage manPage = null;

	@Override
	public ManPage getManPage()
	{
		if(manPage == null)
		{
			String name = KEYWORDS[0] + " - creates a Relationship.";
			String synopsis = KEYWORDS[0] + " [name]";
			String description = "";

			ArrayList options = new ArrayList();

			options.add("");

			ArrayList examples = new ArrayList();

			examples.add("  Create a default relationship between ProjectA and ProjectB.");
			examples.add("      " + KEYWORDS[0] + " ProjectA ProjectB");

			manPage = new ManPage(name, synopsis, description, options, examples);


		}
		return manPage;
	}
}
