/*
 * Runs the mkproject command, which makes a new project under the selected node. The arguments are
 * a name and optional x and y coordinates, which become the Layout of the new child. Only a
 * selected node of type 1001 is accepted. A case-insensitive name clash asks the user before going
 * on. The project is created by ConceptFactory, saved, and then linked as a child, all as the user
 * named in the com.caltavel.user.id setting.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.User;
import com.caltavel.util.Env;

import java.util.ArrayList;

public class Mkdir extends AbstractCmd
{
	private static final String[] KEYWORDS = { "mkproject" };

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

		// Missing arguments come back as null. A missing name makes the whole command do nothing,
		// while a missing coordinate defaults to 0.
		String name = getArg(0);
		String stringX = getArg(1);
		String stringY = getArg(2);

		// new Integer throws NumberFormatException for a non-numeric coordinate. This happens
		// outside the try block, before the name or the node is checked.
		int x = (stringX == null) ? 0 : new Integer(stringX).intValue();
		int y = (stringY == null) ? 0 : new Integer(stringY).intValue();

		System.out.println("Name=" + name + ", x=" + x + ", y=" + y);

		if(name != null)
		{
			Concept selNode = term.getSelectedNode();

			// Only a node whose type is exactly 1001 gets past this test. A type of 1008 fails the
			// first clause as well, so the second clause never changes the result.
			if(selNode.getType() != 1001 || selNode.getType() == 1008)
			{
				term.getConsole().printString("Failed to create the project. Only a project can can hold another project.");
				return;
			}

			Concept[] children = ((Project) selNode).getChildren().toArray();
			int size = children.length;

			for(int i = 0; i < size; i++)
			{
				// Matching ignores case, so "Alpha" clashes with "alpha". The loop stops at the
				// first clash, so the user is asked at most once.
				if(children[i].getTitle().equalsIgnoreCase(name))
				{
					String result = term.getConsole().readLine("\"" + selNode.getTitle() + "\" already contains a concept called \"" + name + "\". Continue? (y/n): ");

					// Only "n" (in either case) cancels. Any other answer, including an empty one,
					// goes on and creates a second concept with the same name.
					if(result.equalsIgnoreCase("n"))
						return;

					break;
				}
			}

			try
			{
				// The acting user comes from the "com.caltavel.user.id" setting, not from the
				// terminal.
				User user = da.select().user(Env.get("com.caltavel.user.id"));

				Project newNode = ConceptFactory.createProject(name, user);

				// The project is inserted before it is linked, so child() receives a node that is
				// already saved. If the link fails, the inserted project stays saved and the error
				// is reported below.
				da.insert().project(user, newNode);
				da.add().child(user, (Project) selNode, newNode, new Layout(x, y));

				term.getConsole().printString("\"" + name + "\" created.");
			}
			catch(Exception e)
			{
				// Every exception from the lookup, the factory or the data access calls ends here,
				// and the user sees only its message.
				term.getConsole().printString("Failed to create the concept. [" + e.getMessage() + "]");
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
		if(manPage == null)
		{
			// The page text describes the command in terms of an IdeaPage, while execute creates a
			// Project.
			String name = KEYWORDS[0] + " - creates an IdeaPage.";
			String synopsis = KEYWORDS[0] + " [name]";
			String description = "";

			ArrayList options = new ArrayList();

			options.add("");

			ArrayList examples = new ArrayList();

			examples.add("  Add an ProjectA to the selected IdeaPage.");
			examples.add("      " + KEYWORDS[0] + " ProjectA");

			manPage = new ManPage(name, synopsis, description, options, examples);

		}
		return manPage;
	}
}
