package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.User;
import com.caltavel.util.Env;

import java.io.File;
import java.util.ArrayList;

/**
 * Links a local file to an IdeaPage.
 * <p/>
 * 
 * @see com.caltavel.terminal.cmds.AbstractCmd
 */
public class Lln extends AbstractCmd {

	/** Keywords that are associated with this command. */
	private static final String[] KEYWORDS = { "lln" };
	
	/** The man page for the command. */
	private static ManPage manPage;

	/**
	 * Assigned at the start of each execute. importFile relies on it being set first.
	 */
	DataAccess da;
	
	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getKeywords()
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}

	public void execute(Terminal term) {
		da = term.getDataServices().getDataAccess();
		Concept concept = term.getSelectedNode();
		File dir = term.getLocalDirectory();
		User user = da.select().user(Env.get("com.caltavel.user.id"));
		String name = assembleInputParts(term.getInputParts(), 1);
		File file = new File(dir, name);
		// Only a project takes the file, as a document or child.
		if (!(concept instanceof Project))
			term.getConsole().printString("Only support linking to a project");
		else if (file.exists())
			importFile(file, user, (Project) concept, term.getConsole());
		else
			term.getConsole().printString(file.getName() + ": No such file");
	}

	private void importFile(File file, User user, Project concept,
			Console console) {
		if (file.isFile()) {
			// A document already stored with the same normalized path is reused, so one file is
			// stored once. Only the first query result is taken. The path is the query's parameter.
			Document doc = (Document) da
					.select()
					.getResult(
							da
									.select()
									.query(
											Document.class,
											"getDocumentPath().equals(path)",
											"String path",
											normalizePath(file
															.getAbsolutePath())), 0);
			if (doc == null) {
				doc = ConceptFactory.createDocument(file, user);
				da.insert().document(user, doc);
			}
			// The document is linked to the concept whether it was just created or found.
			da.add().document(user, concept, doc);
			console.printString(file.getName()
					+ ": Added file to the concept - " + concept.getTitle());
		} else if (file.isDirectory()) {
			Project n = (Project) da
					.select()
					.getResult(
							da
									.select()
									.query(
											Concept.class,
											"getDocumentPath().equals(path)",
											"String path",
											normalizePath(file
															.getAbsolutePath())), 0);
			if (n == null) {
				n = ConceptFactory.createProject(file, user);
				da.insert().concept(user, n);
				da.add()
						.child(user, concept, n,
								new double[] { 1.0, 0.0, 0.0, 1.0, 0.0, 0.0 });
				console.printString(file.getName()
						+ ": Added directory to the concept - "
						+ concept.getTitle());
				// Directory entries are imported only when the project is newly created, with
				// hidden entries skipped. An existing project is linked again without rescanning.
				// Recursion goes as deep as the directory tree.
				String files[] = file.list();
				for (int i = 0; i < files.length; i++) {
					File f = new File(file, files[i]);
					if (f.exists() && !f.isHidden())
						importFile(f, user, n, console);
				}
			} else
				da
						.add()
						.child(user, concept, n,
								new double[] { 1.0, 0.0, 0.0, 1.0, 0.0, 0.0 });
		}
	}

	private String normalizePath(String path) {
		if (System.getProperty("os.name").indexOf("Mac OS X") >= 0 || File.separatorChar == '/')
			return path;
		// Forward slashes become the system's backslashes, as stored paths have them. For
		// example, C:\a/b becomes C:\a\b.
		return path.replace('/', '\\');
	}
	
	@Override
	public ManPage getManPage() {
		if (manPage == null) {
			// The command name and a short summary.
			String name = KEYWORDS[0] + " - Links a local file to an IdeaPage";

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
