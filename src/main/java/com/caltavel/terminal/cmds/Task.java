package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Project;
import com.caltavel.controllers.TaskController;
import com.caltavel.models.ConceptModel;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Called by Terminal when there is input that is an task management command.
 */
public class Task extends AbstractCmd {

  private static final String[] KEYWORDS = { "tasks" };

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

    // Save previous selected item in case it has been changed.
    Concept selectedNode = term.getSelectedNode();

    // Parse command string.
    parseCmdString(term.getInput());

    // Space out.
    term.getConsole().printString("");

    if (hasOption("l")) {      
      ConceptTemplate template = selectedNode.getTasks();
      if (hasOption("a")) {
        List allTasks = term.getDataServices().getDataAccess().select().query(
          com.caltavel.concept.Task.class, "");
        print(allTasks, term.getConsole());        
      } else {
        print(template.getConcepts(), term.getConsole());
        term.getConsole().printString("");        
      }
    } else if (isOption("n")) {
      String desc = getArg(0);
      
      if (desc == null) {
        term.getConsole().printString("A description of the task is required.");
        return;        
      }
      
      User p = term.getUserServices().getLocalUser();
      TaskController taskController = new TaskController(
        new ConceptModel(term.getDataServices(), selectedNode));
      // The new task is created with the local user and added directly under the selected node.
      taskController.addTask(ConceptFactory.createTask(desc, p));
    } else if (isOption("ns")) {
      String id = getArg(0);
      String desc = getArg(1);
      
      if (id == null) {
        term.getConsole().printString("An index-id is required.");
        return;
      }
      
      if (desc == null) {
        term.getConsole().printString("A description of the task is required.");
        return;        
      }
      
      ConceptTemplate template = selectedNode.getTasks();
      
      // The id names the parent among the selected node's tasks. The new task, created with the
      // local user, becomes that parent's subtask.
      Concept c = getTask(template.getConcepts(), id);
      if (c != null) {
        User p = term.getUserServices().getLocalUser();
        TaskController taskController = new TaskController(
          new ConceptModel(term.getDataServices(), c));
          taskController.addTask(ConceptFactory.createTask(desc, p));
        } else {
          term.getConsole().printString("Parent Task not found.");          
        }
    } else if (isOption("nsa")) {
      String id = getArg(0);
      String desc = getArg(1);
      
      if (id == null) {
        term.getConsole().printString("An index-id is required.");
        return;
      }
      
      if (desc == null) {
        term.getConsole().printString("A description of the task is required.");
        return;        
      }
      
      List allTasks = term.getDataServices().getDataAccess().select().query(
          com.caltavel.concept.Task.class, "");
      
      // Here the index-id counts positions in the Task query result rather than in the selected
      // node's task list, so the same id can name a different task than it does with "-ns".
      Concept c = getTask(allTasks, id);
      if (c != null) {
        User p = term.getUserServices().getLocalUser();
        TaskController taskController = new TaskController(
          new ConceptModel(term.getDataServices(), c));
          taskController.addTask(ConceptFactory.createTask(desc, p));
        } else {
          term.getConsole().printString("Parent Task not found.");          
        }
    }else if (isOption("i")) {
      ConceptTemplate template = selectedNode.getTasks();
      Concept c = getTask(template.getConcepts(), getArg(0));
      if (c != null) {
        println(c, term.getConsole(), 0, "");
      } else {
        term.getConsole().printString("Task not found.");
      }
    } else if (isOption("ia")) {
      List allTasks = term.getDataServices().getDataAccess().select().query(
          com.caltavel.concept.Task.class, "");

      Concept c = getTask(allTasks, getArg(0));
      if (c != null) {
        println(c, term.getConsole(), 0, "");
      } else {
        term.getConsole().printString("Task not found.");
      }      
    } else if (isOption("s") || isOption("sa") || isOption("us") || isOption("usa")) {
      Concept task = null;
      if (hasOption("a")) {
        List allTasks = term.getDataServices().getDataAccess().select().query(
          com.caltavel.concept.Task.class, "");
        
        task = getTask(allTasks, getArg(0));
      } else {
        ConceptTemplate template = selectedNode.getTasks();
        task = getTask(template.getConcepts(), getArg(0));
      }
      
      if (task == null) {
        term.getConsole().printString("Missing task");
        return;
      }
      
      if (selectedNode.getType() != 1001 &&
          selectedNode.getType() != 1008) {
          term.getConsole().printString("A task can only be shared with Projects.");
          return;
      }

      TaskController tc = new TaskController(
        new ConceptModel(term.getDataServices(), task));
      
      tc.shareWith((Project) selectedNode);
      
      if (hasOption("u")) {
        tc.unshareWith((Project) selectedNode);
      } else {
        tc.shareWith((Project) selectedNode);
      }
    } else if (isOption("us")) {
      ConceptTemplate template = selectedNode.getTasks();
      Concept c = getTask(template.getConcepts(), getArg(0));
      if (c != null && selectedNode.getType() == 1001
          || selectedNode.getType() == 1008) {
        TaskController tc = new TaskController(
          new ConceptModel(term.getDataServices(), c));
        tc.unshareWith((Project) selectedNode);
      } else {
        term.getConsole().printString("Task not found.");
      }
    }

    // Add some spacing.
    term.getConsole().printString("");
    
  }
  
  /**
   * Find the task with the given index-id among the tasks of the concept.
   * 
   * @param concept
   * @param id
   * @return the task, or null if not found
   */
  public static Concept getTask(Concept concept, String id) {    
    return getTask(concept.getTasks().getConcepts(), id);
  }
  
  /**
   * Find the task with the given index-id in the list of tasks or their subtasks.
   * 
   * @param concepts
   * @param id
   * @return the task, or null if not found
   */
  public static Concept getTask(List concepts, String id) {
    // Index-ids are positions in the list. A top-level task's id is its index, e.g. "1", and each
    // subtask appends "." and its own index, so "1.2" is subtask 2 of task 1 and "12" is top-level
    // task 12. The search is depth-first and finishes a task's subtree before the next sibling.
    int size = concepts.size();
    
    // No child tasks.
    if (size == 0) {
      // An empty list gives null, and so does a null id, since it never equals an index string.
      return null;
    }
    
    Concept task;
    for (int i = 0; i < size; i++) {
      task = (Concept) concepts.get(i);

      if (String.valueOf(i).equals(id))
        return task;
      
      Concept c = getTask(task, id, String.valueOf(i));
      
      if (c != null)
        return c;
    }
    
    return null;
  }
  
  /**
   * Find the task with the given index-id among the subtasks of the concept,
   * whose own index-id is currentId.
   * 
   * @param concept
   * @param id
   * @param currentId
   * @return the task, or null if not found
   */
  public static Concept getTask(Concept concept, String id, String currentId) {
    List concepts = concept.getTasks().getConcepts();
    int size = concepts.size();
    
    // No child tasks.
    if (size == 0) {
      return null;
    }
    
    Concept task;
    for (int i = 0; i < size; i++) {
      task = (Concept) concepts.get(i);
      // The parent id and the index are joined with a ".", e.g. currentId "3" and i 4 give "3.4".
      // print builds ids the same way, so a listed number can be typed back as an index-id.
      String newId = new String(currentId + "." + i);
      
      if (newId.equals(id)) {
        return task;
      }
      
      Concept c = getTask(task, id, newId);
      if (c != null) {
        return c;
      }
    }
    
    return null;
  }
  
  // List of tasks already printed out by top most concept.
  protected List printedTasks = new ArrayList();

  /**
   * Print or list all the tasks of the parent concepts.  Keep
   * track of tasks already printed.
   * 
   * @param concepts
   * @param out
   */
  protected void print(List concepts, Console out) {
    // Cleared on every call, so tasks recorded by an earlier listing on this instance are not
    // skipped.
    printedTasks.clear();
    
    int size = concepts.size();
    
    if (size == 0) {
      out.printString("No tasks.");
      return;
    }
    
    Concept task;
    List locations;
    for (int i = 0; i < size; i++) {
      task = (Concept) concepts.get(i);
      
      // A task already printed as a descendant of an earlier entry is not printed again at top
      // level. i still advances, so the printed ids stay equal to the positions getTask counts.
      if (!printedTasks.contains(task)) {
        printedTasks.add(task);
        print(task, out, 0, String.valueOf(i));
        
        // Locations are numbered from 0 on their own, independent of task ids, and are indented
        // six levels.
        locations = task.getLocations().getConcepts();
        out.printString("      Locations:");
        out.printString("      ----------");
        for (int j = 0; j < locations.size(); j++) {
          printLocation((Concept) locations.get(j), out, 6, String.valueOf(j));
        }
        
        out.printString(""); 
      }                   
    }    
  }
  
  /**
   * Print or list all the tasks of the parent concept.  
   * 
   * @param concept
   * @param out
   */
  protected void print(Concept concept, Console out, int indentLength, String id) {    
    println(concept, out, indentLength, id);   
    
    List concepts = concept.getTasks().getConcepts();
    int size = concepts.size();
    
    Concept task;
    // Subtasks go one level deeper, which createIndent turns into two more spaces.
    indentLength++;
    
    for (int i = 0; i < size; i++) {
      task = (Concept) concepts.get(i);

      // Every descendant is recorded so that print(List) does not repeat it as a top-level entry.
      printedTasks.add(task);
      
      print(task, out, indentLength, id + "." + String.valueOf(i));
    }    
  }
  
  /**
   *  Print out or list attributes of the concept where
   *  the parameters determine the formatting.
   *  
   *  @param concept
   *  @param out
   *  @param indentLength
   *  @param id
   */
  protected void println(Concept concept, Console out, int indentLength, String id) {
    
    // An empty id drops the "id) " prefix. A concept without an ACL shows "--" as owner, and a
    // null or empty document path shows "--".
    out.printString(
      createIndent(indentLength)
        + (id.length() > 0 ? id + ") " : "")
        + formatTime(concept.getModifiedDate()) 
        + "  " + concept.getID() 
        + "  " + concept.getType() 
        + "  " + concept.getSize()
        + "  " + (concept.getAcl() == null ? "--" : concept.getAcl().getOwner().getName())
        + "  " + concept.getTitle() 
        + "   " + concept.getDescription()
        + "   " + (concept.getDocumentPath() == null 
                        || concept.getDocumentPath().length() == 0 
                      ? "--" 
                      : concept.getDocumentPath()));
    
    
  }
  
  /**
   * Create an indentation string of the desired length.
   * @param length
   * @return
   */
  protected String createIndent(int length) {
    // Two spaces per level, e.g. length 6 gives 12 spaces.
    String indent = "";
    
    for (int i = 0; i < length; i++) {
      indent += "  ";
    }
    
    return indent;
  }
  
  protected void printLocation(Concept concept, Console out, int indentLength, String id) {
    out.printString(
      createIndent(indentLength)
        + (id.length() > 0 ? id + ") " : "")
        + concept.getTitle()
        + " "
        + "[owner: " 
        + (concept.getAcl() == null 
            ? "--" 
            : concept.getAcl().getOwner().getName()) + "]");
  }
  
}
