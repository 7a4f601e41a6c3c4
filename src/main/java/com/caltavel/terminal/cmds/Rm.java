/*
 * Terminal command that removes something from the selected node. p deletes a named concept
 * through a DeleteController subclass that asks for confirmation and prints progress; d removes a
 * named document from the selected project; r removes a remark by index; t removes a task by name.
 * Every branch asks a y/n question, and only the exact answer "n" cancels. Any exception is caught
 * at the bottom, its stack trace is printed, and a generic error line goes to the console.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.DeleteController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.User;
import com.caltavel.util.Env;

/**
 * cmd:
 * <pre>
 * usage:
 *   rm -p [name]
 *   rm -d [document-name]
 *   rm -r [remark-index]
 *   rm -t [tasks-name]
 * </pre>
 */

public class Rm extends AbstractCmd
{
    private static final String[] KEYWORDS = { "rm" };
    private static ManPage manPage;
    /**
     * Refreshed from the terminal on every execute call.
     */
    DataAccess da;

    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public void execute(final Terminal term) {
        try {
            parseCmdString( term.getInput() );
            da = term.getDataServices().getDataAccess();
            if (isOption("p"))
            {
                Concept parent = null;
                Concept child = null;
                parent = term.getSelectedNode();
                String conceptToRemove = getArg(0);
                if (conceptToRemove != null)
                {
                    // The name is resolved relative to the terminal by Cd's lookup; an unknown
                    // name stops here with a message.
                    Concept concept = Cd.conceptLookup( term, conceptToRemove );
                    if (concept==null)
                    {
                        term.getConsole().printString("Could not find the concept \""+conceptToRemove+"\"");
                        return;
                    }
                    child = concept;
                }
                boolean forceRemove = hasOption("f");
                // The selected node counts as a location of the child only when the child's
                // location set has an entry for it. With no name argument, child is still null
                // here, so this line throws and the outer catch prints the error line.
                boolean hasLocation = child.getLocations().get( parent ) != null;
                if (!hasLocation && !forceRemove)
                {
                    term.getConsole().printString("parent is not a location of child");
                    return;
                }
                // Refuses to remove a node from itself.
                if (parent.equals(child))
                {
                    term.getConsole().printString("parent == child");
                    return;
                }
                // The requester is read from the environment property holding the user id; without
                // a matching user the removal stops.
                User requester = da.select().user( Env.get("com.caltavel.user.id") );
                if (requester==null)
                {
                    term.getConsole().printString("Missing local user refernce.");
                    return;
                }            
                if (!hasLocation&&forceRemove)
                {
                    System.out.println("Force Remove. [Deactivated]");
                    return;
                }
                // The anonymous subclass supplies the confirmation prompt and a per-item progress
                // callback; counter belongs to this instance, so numbering starts at 1 for each
                // rm.
                DeleteController deleteController = new DeleteController( term.getDataServices(), parent, child )
                {
                    int counter = 1;

                    @Override
                    public boolean confirm(){
                        // Only the exact text "n" cancels; "N", "no" or an empty answer all
                        // proceed.
                        String result = term.getConsole().readLine( "Permanently remove this item and all enclosed items? [y/n]:");
                        if( result.equals("n") ){
                            term.getConsole().printString( "canceled" );
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void removing(Concept concept){
                        // For example, deleting three items prints "Removed 1 of 3: ...", then 2
                        // and 3.
                        term.getConsole().printString( "Removed " + counter + " of " + numberOfItemsToDelete() + ": " + this.getText(concept) );
                        counter++;
                    }
                };
                deleteController.delete();
                return;    
            } else if ( isOption( "d" ) ){
                // The document branch needs the selected node to be a project, since the lookup
                // and the controller below both cast it to Project.
                if( term.getSelectedNode().getType() != 1001 || term.getSelectedNode().getType() == 1008 ){
                    term.getConsole().printString( "An item can only be removed from a project." );                    
                    return; 
                } else if(getArg( 0 ) == null){
                    term.getConsole().printString( "Formatted Incorectly" );
                    return;
                }
                // The document is found by name within the selected project; a name that matches
                // nothing stops with a message.
                Document doc = (Document)Doc.getDocument((Project)term.getSelectedNode(), getArg( 0 ));
                if ( doc == null ){
                    term.getConsole().printString( "Missing document");    
                    return;
                }
                // Same confirmation rule as the p branch: only "n" cancels.
                String result = term.getConsole().readLine( "Permanently remove this item and all enclosed items? [y/n]:");
                if( result.equals("n") ){
                    term.getConsole().printString( "canceled" );
                    return;
                }
                // Removal goes through a ProjectController built on a model of the selected
                // project.
                ProjectController projectController = new ProjectController( new ProjectModel( term.getDataServices(), (Project)term.getSelectedNode() ) );
                projectController.removeConcept( doc);
                term.getConsole().printString( "Document removed" );
                return; 
            } else if ( isOption( "r" ) ){
                if(getArg( 0 ) == null){
                    term.getConsole().printString( "Formatted Incorectly" );
                    return;
                }
                // Index into the selected node's own remarks, the same numbering that remarks -l
                // prints.
                com.caltavel.concept.Remark remark = (com.caltavel.concept.Remark)com.caltavel.terminal.cmds.Remark.getRemark(term.getSelectedNode(), getArg( 0 ));
                if ( remark == null ){
                    term.getConsole().printString( "Missing remark");    
                    return;
                }
                    String result = term.getConsole().readLine( "Permanently remove this item and all enclosed items? [y/n]:");
                    if( result.equals("n") ){
                        term.getConsole().printString( "canceled" );
                        return;
                    }
                // The remark is removed from the selected node through a ConceptController wrapped
                // around it.
                ConceptController conceptController = new ConceptController( new ConceptModel( term.getDataServices(), term.getSelectedNode() ) );
                conceptController.removeConcept( remark );
                term.getConsole().printString( "Remark removed" );
                return;
            } else if ( isOption( "t" ) ){
                if(getArg( 0 ) == null){
                    term.getConsole().printString( "Formatted Incorectly" );
                    return;
                }
                // The task is found through Task.getTask on the selected node; none found stops
                // with a message.
                com.caltavel.concept.Task task = (com.caltavel.concept.Task)com.caltavel.terminal.cmds.Task.getTask(term.getSelectedNode(), getArg( 0 ));
                    if ( task == null ){
                        term.getConsole().printString( "Missing task");    
                        return;
                    }
                    String result = term.getConsole().readLine( "Permanently remove this item and all enclosed items? [y/n]:");
                    if( result.equals("n") ){
                        term.getConsole().printString( "canceled" );
                        return;
                    }
                    ConceptController conceptController = new ConceptController( new ConceptModel( term.getDataServices(), term.getSelectedNode() ) );
                    conceptController.removeConcept( task );
                    term.getConsole().printString( "Remark task" );
                    return;
            } else {
                return;
            }
        } catch (Exception x) {
            x.printStackTrace();
            term.getConsole().printString("\nError occured when trying to remove the object.\n");
        }
    }

    @Override
    public ManPage getManPage() {
        // Built once on first request and kept in a static field, so every Rm instance shares the
        // same page.
        if (manPage == null) {
            String name = KEYWORDS[0] + " - Removes an IdeaPage.";
            String synopsis = KEYWORDS[0] + " [name]";
            String description = "";
            java.util.ArrayList options = new java.util.ArrayList();
            options.add("");
            java.util.ArrayList examples = new java.util.ArrayList();
            examples.add("");

            manPage = new ManPage(name, synopsis, description, options, examples);
        }
        return manPage;
    }
}
