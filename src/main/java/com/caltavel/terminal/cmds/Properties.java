/*
 * Shows or changes one property of the terminal's selected concept, and the command word itself
 * picks the property. execute parses the input, then stores the selected concept, the data access
 * and the local user in fields shared by every handler. It then dispatches on the command word to
 * one handler. Most handlers print the value through the concept's getters, or with option c write
 * a new one through da.change() on behalf of the local user. Handlers rely on execute having
 * filled those fields first.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.security.acl.AclUser;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.User;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * cmd:
 * <pre>
 *    vp
 * usage:
 *    vp [property-name]
 *    vp -c [property-name] [property-value]
 */

public class Properties extends AbstractCmd
{
    /**
     * Command words this class answers to; each has a branch in execute, and a word added here
     * without a branch would print only the two blank lines.
     */
    private static final String[] KEYWORDS = { "owner", "layout", "createddate", "modifieddate", "title", "vp", "description", "startdate", "completiondate", "lastviewdate", 
                                               "duedate", "recurrence", "prioritylevel", "size", "trashed" };
    private static ManPage manPage;
    /**
     * Overwritten on every execute call and read by all handlers, so a handler called before
     * execute sees null.
     */
    private Concept selectedConcept;
    private DataAccess da;
    private User localUser;
    /**
     * @return the keywords
     */
    public String[] getKeywords() {
        return KEYWORDS;
    }

    public void execute(Terminal term){
        // Must run before dispatch because isOption and getArg in the handlers read what this
        // parse stored.
        parseCmdString( term.getInput() );
        String cmd = term.getCommand();
        selectedConcept = term.getSelectedNode();
        da = term.getDataServices().getDataAccess();
        localUser = term.getUserServices().getLocalUser();
        term.getConsole().printString("");
       
        // Exact, case-sensitive string comparison; a command word that matches no branch does
        // nothing between the two blank lines.
        if ( cmd.equals( "vp" ) ){
            visualProperty( term );    
        } else if ( cmd.equals( "title" ) ){
            title( term );
        } else if ( cmd.equals( "description" ) ){
            description( term );
        } else if ( cmd.equals( "startdate" ) ){
            startdate( term );
        } else if ( cmd.equals( "completiondate" ) ){
            completiondate( term );
        } else if ( cmd.equals( "lastviewdate" ) ){
            lastviewdate( term );
        } else if ( cmd.equals( "duedate" ) ){
            duedate( term );
        } else if ( cmd.equals( "recurrence" ) ){
            recurrence( term );
        } else if ( cmd.equals( "prioritylevel" ) ){
            prioritylevel( term );
        } else if ( cmd.equals( "size" ) ){
            size( term );
        } else if ( cmd.equals( "trashed" ) ){
            trashed( term );
        } else if ( cmd.equals( "modifieddate" ) ){
            modifieddate( term );
        } else if ( cmd.equals( "createddate" ) ){
            createddate( term );
        } else if ( cmd.equals( "layout" ) ){
            layout( term );
        } else if ( cmd.equals( "owner" ) ){
            owner( term );
        }
        term.getConsole().printString("");
    }
    
    /**
     * With c, reassigns ownership of the selected concept, recorded as done by the local user;
     * otherwise prints the current owner's name taken from the concept's ACL.
     */
    public void owner( Terminal term ){
        if ( isOption( "c" ) ){
            // The new owner is named by id or e-mail address.
            User value = da.select().user( getArg( 0 ) );
            da.change().owner( localUser, selectedConcept, value );
        } else {
            term.getConsole().printString( "owner = " + selectedConcept.getAcl().getOwner().getName() );
        }        
    }
    
    /**
     * With sc, moves a named child of the selected project to new coordinates; with c, prints that
     * child's layout; with no option, prints the selected concept's own layout.
     */
    public void layout( Terminal term ){
        if ( isOption( "sc" ) ){
            String name = getArg( 0 );
            String location = getArg( 1 );
            Child child = childLookup( name );
            if ( child != null ){
                // Location is "x,y"; a value without a comma yields one part, and parts[1] then
                // throws ArrayIndexOutOfBoundsException, which nothing here catches.
                String[] parts = location.split( "," );
                // intValue truncates before widening back to double, e.g. "12.7,40.2" is stored as
                // 12.0 and 40.0.
                double x  =  new Double( parts[0] ).intValue();
                double y  =  new Double( parts[1] ).intValue();                    
                // The Project cast is reached only when childLookup found a child, which it does
                // only for type codes 1001, 1008 and 1007.
                da.change().layout( localUser, (Project)selectedConcept, child, new double[]{ x, y } );
            }
        } else if ( isOption( "c" ) ){
            String name = getArg( 0 );
            Child child = childLookup( name );
            if ( child != null ){
                term.getConsole().printString( "layout (" + child.getTitle() + ") = " + child.getLayout().toString() );
            }
        } else if ( isOption( "c" ) ){
            term.getConsole().printString( "Not supported." );
        } else {
            // No option: the layout of the selected concept itself rather than one of its
            // children.
            term.getConsole().printString( "layout = " + selectedConcept.getLayout().toString() );
        }        
    }

    /**
     * Read-only regardless of options; the stored value is treated as milliseconds since the epoch
     * by new Date(long).
     */
    public void createddate( Terminal term ){
        term.getConsole().printString( "created date = " + new Date( selectedConcept.getCreatedDate() ) );
    }

    public void modifieddate( Terminal term ){
        if ( isOption( "c" ) ){
            // The no-argument SimpleDateFormat uses the default locale's short date-and-time
            // pattern, so the argument needs both a date and a time; a date alone, or a missing
            // argument, lands in the catch and prints the format message.
            SimpleDateFormat value = new SimpleDateFormat();
            try {
                Date date = value.parse( getArg( 0 ) );
                da.change().modifiedDate( localUser, selectedConcept, date.getTime() );
            } catch( Exception e ){
                term.getConsole().printString( "Incorrect date format." );                    
            }
        } else {
            term.getConsole().printString( "modified date = " + new Date( selectedConcept.getModifiedDate() ) );
        }        
    }
    
    public void trashed( Terminal term ){
        term.getConsole().printString( "trashed = " + selectedConcept.inTrash() );    
    }

    /**
     * With c, sets the size by hand for any type except 1002; with r, recomputes it for type 1002
     * from the linked file's length on disk; otherwise prints it. Because c does not satisfy the r
     * test, a c call also prints the size after the change.
     */
    public void size( Terminal term ){
        if ( isOption( "c" ) ){
            if ( selectedConcept.getType() != 1002 ){
                // A non-numeric argument throws NumberFormatException here, which this method does
                // not catch.
                Long value = new Long( getArg( 0 ) );
                da.change().size( localUser, selectedConcept, value );
            }
        } 
        if ( isOption( "r" ) ){
            if ( selectedConcept.getType() == 1002 ){
                // The size comes only from a file that resolves and exists; otherwise nothing is
                // written and nothing is printed.
                File file = com.caltavel.util.Utilities.resolveLink( selectedConcept.getDocumentPath() );
                if ( file != null && file.exists() ){
                   // The recomputed size is written in the name of the concept's owner, not the
                   // local user, so the owner's ACL entry must be an AclUser or this cast throws.
                   User owner = ((AclUser)selectedConcept.getAcl().getOwner()).getUser();
                   da.change().size( owner, selectedConcept, file.length() );
                }
            }
           
        } else {
            term.getConsole().printString( "size = " + selectedConcept.getSize() );    
        }
    }
    
    public void prioritylevel( Terminal term ){
        if ( isOption( "c" ) ){
            // Same rule as size: a non-numeric argument throws NumberFormatException out of this
            // method.
            Integer value = new Integer( getArg( 0 ) );
            da.change().priority( localUser, selectedConcept, value );
        } else {
            term.getConsole().printString( "priority level = " + selectedConcept.getPriorityLevel() );
        }        
    }
    
    public void recurrence( Terminal term ){
        if ( isOption( "c" ) ){
            // new Boolean(String) is true only for "true" in any letter case; every other text,
            // and a missing argument, gives false.
            Boolean value = new Boolean( getArg( 0 ) );
            da.change().isRecurring( localUser, selectedConcept, value );
        } else {
            term.getConsole().printString( "recurrence = " + selectedConcept.isRecurrence() );
        }        
    }
    
    public void lastviewdate( Terminal term ){
        if ( isOption( "c" ) ){
            // Same parse rule as modifieddate; the parsed time in milliseconds becomes the last
            // viewed date.
            SimpleDateFormat value = new SimpleDateFormat();
            try {
                Date date = value.parse( getArg( 0 ) );
                da.change().lastViewedDate( localUser, selectedConcept, date.getTime() );
            } catch( Exception e ){
                term.getConsole().printString( "Incorrect date format." );                    
            }
        } else {
            term.getConsole().printString( "last view date = " + new Date( selectedConcept.getLastViewedDate() ) );
        }        
    }
    
    public void completiondate( Terminal term ){
        if ( isOption( "c" ) ){
            // Same parse rule as modifieddate, applied to the completion date.
            SimpleDateFormat value = new SimpleDateFormat();
            try {
                Date date = value.parse( getArg( 0 ) );
                da.change().completionDate( localUser, selectedConcept, date.getTime() );
            } catch( Exception e ){
                term.getConsole().printString( "Incorrect date format." );                    
            }
        } else {
            term.getConsole().printString( "completion date = " + new Date( selectedConcept.getCompletionDate() ) );
        }
    }
    
    public void startdate( Terminal term ){
        if ( isOption( "c" ) ){
            // Same parse rule as modifieddate, applied to the start date.
            SimpleDateFormat value = new SimpleDateFormat();
            try {
                Date date = value.parse( getArg( 0 ) );
                da.change().startDate( localUser, selectedConcept, date.getTime() );
            } catch( Exception e ){
                term.getConsole().printString( "Incorrect date format." );                    
            }
        } else {
            term.getConsole().printString( "start date = " + new Date( selectedConcept.getStartDate() ) );
        }        
    }
 
    public void duedate( Terminal term ){
        if ( isOption( "c" ) ){
            // Same parse rule as modifieddate, applied to the due date.
            SimpleDateFormat value = new SimpleDateFormat();
            try {
                Date date = value.parse( getArg( 0 ) );
                da.change().dueDate( localUser, selectedConcept, date.getTime() );
            } catch( Exception e ){
                term.getConsole().printString( "Incorrect date format." );                    
            }
        } else {
            term.getConsole().printString( "due date = " + new Date( selectedConcept.getDueDate() ) );
        }        
    }
    
    public void description( Terminal term ){
        if ( isOption( "c" ) ){
            String oldValue = selectedConcept.getDescription();
            String value = getArg( 0 );
            // Null, empty and whitespace-only text are refused before anything is written.
            if ( value == null || value.trim().length() <= 0 ){
                term.getConsole().printString( "Please enter a description" );        
                return;
            }
            da.change().description( localUser, selectedConcept, value );
            // The new value is read back from the concept after the change, so it shows what the
            // data layer stored.
            term.getConsole().printString( "description = [old-value=" + oldValue + ", new-value=" + selectedConcept.getDescription() + "]" );
        } else {
            term.getConsole().printString( "description = " + selectedConcept.getDescription() );
        }        
    }
    
    public void title( Terminal term ){
        if ( isOption( "c" ) ){
            String oldValue = selectedConcept.getTitle();
            String value = getArg( 0 );
            // Same refusal rule as description: blank or missing titles are never written.
            if ( value == null || value.trim().length() <= 0 ){
                term.getConsole().printString( "Please enter a title" );        
                return;
            }
            da.change().title( localUser, selectedConcept, value );
            term.getConsole().printString( "title = [old-value=" + oldValue + ", new-value=" + selectedConcept.getTitle() + "]" );
        } else {
            term.getConsole().printString( "title = " + selectedConcept.getTitle() );
        }        
    }
    
    /**
     * Linear scan of the selected concept's children for an exact, case-sensitive title match, and
     * the first match wins when titles repeat. It returns null for any type other than 1001, 1008
     * or 1007, or when no title matches.
     */
    protected Child childLookup( String name ){
        Project project = null;
        if ( selectedConcept.getType() == 1001 ||
             selectedConcept.getType() == 1008 ||
             selectedConcept.getType() == 1007 ){
            project = (Project)selectedConcept;  
            List childern = project.getChildren().getConcepts();
            int size = childern.size();
            for ( int i = 0; i < size; i++ ){
                Child c = (Child)childern.get( i  );
                if ( c.getTitle().equals( name ) ){
                    return c;
                }
            }           
        }
        return null;
    }
    
    public void visualProperty( Terminal term ){
        parseCmdString( term.getInput() );
        term.getSelectedNode();               
        // Argument 0 is the property name and argument 1 the new value; with c and no second
        // argument, null is passed through as the value.
        String name = getArg( 0 );
        String value = getArg( 1 );
        if ( name  != null ){
            if ( isOption( "c" ) ){
                // Old and new values are both read from the concept around the change so the
                // printed pair shows the effect.
                String oldValue = selectedConcept.getVisualProperty( name );
                term.getDataServices().getDataAccess().change().visualProperty( localUser, selectedConcept, name, value );
                String newValue = selectedConcept.getVisualProperty( name );
                term.getConsole().printString(  name + " [old-value=" + oldValue + ", new-value="  + newValue + "]" );
            } else {
                term.getConsole().printString( name + " = " + selectedConcept.getVisualProperty( name ));
            }
        } else {
            term.getConsole().printString( "Missing property name." ); 
        }
    }
   
    @Override
    public ManPage getManPage(){
        return manPage;
    } 
}
