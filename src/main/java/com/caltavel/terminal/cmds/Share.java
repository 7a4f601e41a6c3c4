/*
 * Implements three terminal commands, keyed by the words in KEYWORDS and told apart in execute
 * through term.getCommand(). With -la or -l it queries every concept whose isPublic() holds and
 * prints each one's type with its description or title; the -l form keeps only those located at
 * the selected node. Otherwise the selected node must be of type 1001, and the first argument is
 * resolved by getConcept according to -d, -r or -t. share or unshare then hands that concept to
 * the document, remark or task controller, while shared reports whether the concept's ACL has an
 * entry for the project.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.DocumentController;
import com.caltavel.controllers.RemarkController;
import com.caltavel.controllers.TaskController;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.DocumentModel;
import com.caltavel.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares, unshares and lists shared concepts of the selected project.
 */
public class Share extends AbstractCmd {
  /**
   * getKeywords returns this array, execute compares term.getCommand() against these strings, and
   * index 0 names the man page.
   */
  private static final String[] KEYWORDS = { "share", "unshare", "shared" };

  /* (non-Javadoc)
   * @see com.caltavel.terminal.cmds.Cmd#getKeywords()
   */
  public String[] getKeywords() {
    return KEYWORDS;
  }

  /* (non-Javadoc)
   * @see com.caltavel.terminal.cmds.Cmd#execute(com.caltavel.terminal.Terminal)
   */
  public void execute(Terminal term) {
    Concept project;
    term.getConsole().printString("");

    // parse command string
    parseCmdString(term.getInput());
    
    // We operate on the selected concept
    term.getDataServices().getDataAccess();
    project = term.getSelectedNode();

    // Because && binds tighter than ||, this branch runs for "shared -la" and for any of the
    // commands given -l.
    if (term.getCommand().equals("shared") && isOption("la") || isOption("l")) {
      if (isOption("la")) {      
        List sharedConcepts = term.getDataServices().getDataAccess()
            .select().query(Concept.class, "isPublic()");
        
        // -la prints every public concept regardless of its locations or ACL.
        for (int i = 0; i < sharedConcepts.size(); i++) {
          Concept c = (Concept) sharedConcepts.get(i);

          // tasks (1005) and remarks (1006) are shown by their description
          if (c.getType() == 1005 || c.getType() == 1006) {
            term.getConsole().printString(c.typeToString() + " - " + c.getDescription());
          } else {
            term.getConsole().printString(c.typeToString() + " - " + c.getTitle());
          }
        }
      } else if (isOption("l")) {
        List sharedConcepts = term.getDataServices().getDataAccess()
            .select().query(Concept.class, "isPublic()");
        
        for (int i = 0; i < sharedConcepts.size(); i++) {
          Concept c = (Concept) sharedConcepts.get(i);
          // -l keeps only public concepts whose locations include the selected node.
          if (!c.getLocations().contains(project)) {
            continue;
          }
          
          // A concept with no ACL, or whose ACL lacks the node's ID, is still printed when its own
          // type is 1001, 1008 or 1007; any other type is skipped.
          if (c.getAcl() == null || !c.getAcl().hasEntry(project.getID())) {
            if (c.getType() != 1001
                && c.getType() != 1008
                && c.getType() != 1007) {
              continue;
            }
          }
          
          if (c.getType() == 1005
              || c.getType() == 1006) {
            term.getConsole().printString(c.typeToString() + " - " + c.getDescription());
          } else {
            term.getConsole().printString(c.typeToString() + " - " + c.getTitle());
          }
        }
      }
      term.getConsole().printString("");       
      return;
    } else {
      String input = getArg(0);
      
      // Only a node of type 1001 passes; every other type, 1008 and 1007 included, gets the
      // message, which also limits the Project casts below to that type.
      if (project.getType() != 1001
          || project.getType() == 1008
          || project.getType() == 1007) {
        term.getConsole().printString("Selected concept must be a project.");
        return;
      } else {
        if (input == null) {
          term.getConsole().printString("Missing concept name.");
          return;
        }

        // getConcept returns null when none of -d, -r or -t is given, so a bare name reaches the
        // not-found message below.
        Concept concept = getConcept((Project) project, input);

        if (concept == null) {
          term.getConsole().printString("Unable to located named concept.");
          return;
        }
          
        // share command
        if (term.getCommand().equals("share")) {
          // share a doc
          if (concept.getType() == 1002) {
            // Type 1002 is cast to Document and wrapped in a DocumentModel, while remarks and
            // tasks use a plain ConceptModel; a concept of any other type is left unchanged with
            // no message.
            DocumentController documentController = new DocumentController(
              new DocumentModel(term.getDataServices(), (Document) concept));
            documentController.shareWith((Project) project);
          } else if (concept.getType() == 1006) {
            // share a remark/note
            RemarkController remarkController = new RemarkController(
              new ConceptModel(term.getDataServices(), concept));
            remarkController.shareWith((Project) project);            
          } else if (concept.getType() == 1005) {
            // share a task
            TaskController taskController = new TaskController(
              new ConceptModel(term.getDataServices(), concept));
            taskController.shareWith((Project) project);           
          }
        } else if (term.getCommand().equals("unshare")) {
          // Unshare uses the same type dispatch as share, with unshareWith in place of shareWith.
          if (concept.getType() == 1002) {
            DocumentController documentController = new DocumentController(
              new DocumentModel(term.getDataServices(), (Document) concept));
            documentController.unshareWith((Project) project);
          } else if (concept.getType() == 1005) {
            TaskController taskController = new TaskController(
              new ConceptModel(term.getDataServices(), concept));
            taskController.unshareWith((Project) project);            
          } else if (concept.getType() == 1006) {
            RemarkController remarkController = new RemarkController(
              new ConceptModel(term.getDataServices(), concept));
            remarkController.unshareWith((Project) project);
          }          
        } else if (term.getCommand().equals("shared")) {
          // Only the ACL entry for the project's ID is checked, not the locations, and a concept
          // without an ACL counts as not shared; documents are named by title and everything else
          // by description.
          if (concept.getAcl() != null && concept.getAcl().hasEntry(project.getID())) {
            term.getConsole().printString(
              (concept.getType() == 1002 ? "\"" + concept.getTitle() + "\""
                : "\"" + concept.getDescription() + "\"")
                + " is being shared with this project.");
          } else {
            term.getConsole().printString(
              (concept.getType() == 1002 ? "\"" + concept.getTitle() + "\""
                  : "\"" + concept.getDescription() + "\"")
                 + " is not being shared with this project.");
          }
        } 
      }
      
      term.getConsole().printString("");
    }
  }
  
  /**
   * Get a Concept by name or id within a folder.
   * @param project
   * @param id
   * @return Concept
   */
  public Concept getConcept(Project project, String id) {
    // Options are tested in the order d, r, t, so when several are given the first one wins; each
    // branch delegates to that class's static lookup.
    if (isOption("d")) {
      return Doc.getDocument(project, id);
    } else if (isOption("r")) {
      return Remark.getRemark(project, id);
    } else if (isOption("t")) {
      return Task.getTask(project, id);
    }
    
    return null;
  }
  
  private static ManPage manPage;

  @Override
  public ManPage getManPage() {
    // Built on the first call and kept in a static field, so every Share instance returns the same
    // ManPage.
    if (manPage == null) {
      String name = KEYWORDS[0] + " - shares a concept.";
      String synopsis = KEYWORDS[0] + "";
      String description = "";
      ArrayList options = new ArrayList();
      options.add("");
      ArrayList examples = new ArrayList();
      examples.add("  To Do");
      manPage = new ManPage(name, synopsis, description, options, examples);
    }
    return manPage;
  }
}
