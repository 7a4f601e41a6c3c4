/*
 * Terminal command that lists, adds, shares and unshares remarks. execute parses the options, then
 * either prints remarks (the selected node's, or every stored remark with a), creates a remark
 * from the argument text owned by the local user, or picks a remark by its list position and
 * shares or unshares it with the selected project through a RemarkController. Positions printed by
 * the listing are the same zero-based indexes that getRemark accepts, and rm -r reuses getRemark
 * for its lookups.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Project;
import com.caltavel.controllers.RemarkController;
import com.caltavel.models.ConceptModel;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.User;

import java.util.List;

/**
 * cmd:
 * <pre>
 * usage:
 *   remarks -l
 *   remarks -s
 *   remarks -l -a
 *   remarks -s -a
 *   remarks -n
 *   remarks -us -a
 *   remarks -us
 */

public class Remark extends AbstractCmd
{
    private static final String[] KEYWORDS = { "remarks"};

    /**
     * @return the keywords
     */
    public String[] getKeywords() {
        return KEYWORDS;
    }

    public void execute(Terminal term){
        Concept selectedNode = term.getSelectedNode();
        parseCmdString( term.getInput() );        
        term.getConsole().printString( "" );
            // With l, adding a chooses every stored remark over the selected node's own remarks.
            if ( hasOption( "l" ) ){
                if ( hasOption("a") ){
                    List allRemarks = term.getDataServices().getDataAccess().select().query( com.caltavel.concept.Remark.class, "" );
                    print( allRemarks, term.getConsole() );
                } else {  
                    ConceptTemplate template = selectedNode.getRemarks(); 
                    print( template.getConcepts(), term.getConsole() );                    
                }
            } else if( isOption( "n") ){
                    String desc = getArg( 0 );
                    // Only a missing argument is refused; an empty or blank text still creates a
                    // remark.
                    if ( desc == null ){
                        term.getConsole().printString( "There was no text for the remark.");                        
                        return;
                    }
                    User p = term.getUserServices().getLocalUser();                                               
                    // The local user is both the author given to the factory and the user recorded
                    // for the add.
                    term.getDataServices().getDataAccess().add().remark( p, selectedNode, ConceptFactory.createRemark(desc, p) );                 
            } else if( isOption( "s" ) || isOption( "sa" ) || isOption( "us" ) || isOption( "usa" ) ){
                    String number = getArg( 0 );
                    // A blank index is refused here, but a non-numeric one reaches Integer.valueOf
                    // and throws NumberFormatException.
                    if ( number == null || number.trim().length() == 0 ){
                        term.getConsole().printString( "Formatted incorrectly");
                        return;
                    }
                    Concept remark = null;
                    // With a, the index refers to the all-remarks list, so it matches the numbers
                    // printed by the l and a listing rather than the node's own list.
                    if ( hasOption("a") ){  
                         List allRemarks = term.getDataServices().getDataAccess().select().query( com.caltavel.concept.Remark.class, "" );
                         remark = getRemark( allRemarks, number );
                    } else {
                         remark = getRemark( selectedNode.getRemarks().getConcepts(), number );  
                    }
                    if ( remark == null ){
                         term.getConsole().printString( "Missing remark");
                         return;
                    } else {
                    	if(selectedNode.getType() != 1001 || selectedNode.getType() == 1008){
                    		term.getConsole().printString( "A remark can only be shared with Projects.");
                    		return;
                    	}	
                        RemarkController rc = new RemarkController( new ConceptModel( term.getDataServices(), remark ) );
                         // u selects unshare; every other accepted spelling shares.
                         if ( hasOption( "u" ) ){
                            rc.unshareWith( (Project)selectedNode );
                         } else { 
                             rc.shareWith( (Project)selectedNode );                           
                         }
                    }                    
            }
            term.getConsole().printString( "" );    
    }
    
    /**
     * Looks the index up in the given concept's own remarks.
     */
    public static Concept getRemark( Concept concept, String index ){
        return getRemark( concept.getRemarks().getConcepts(), index );
    }
    
    /**
     * Zero-based lookup: with three remarks, "2" returns the third, while "3" or "-1" return null;
     * a non-numeric index throws NumberFormatException.
     */
    public static Concept getRemark( List remarks, String index ){        
        int i = Integer.valueOf( index ).intValue();
        if ( i >= 0 && i < remarks.size() ){
          return (Concept)remarks.get( i );  
        }
        return null;
    }
    
    /**
     * Each remark is printed with its list index, followed by its locations indented six spaces
     * and numbered from zero.
     */
    protected void print(List concepts, Console out ){
        int size = concepts.size();
        // An empty list prints a notice instead of headers.
        if ( size == 0 ){
            out.printString( "No remarks." );
            return;
        }
        for ( int i = 0; i < size; i++ ){
           print( (Concept)concepts.get( i ), out, i, "" );
           List locations = ((Concept)concepts.get( i )).getLocations().getConcepts();
           out.printString( "      Locations:" );  
           out.printString( "      ----------" );  
           for ( int j = 0; j < locations.size(); j++ ){
               printLocation( (Concept)locations.get( j ), out, j , "      " );
           }
           out.printString( "" );  
        }
    }
    
    protected void print( Concept concept, Console out, int index, String spacer ){
        // Fields in order: index, modified time, id, type, size, owner name or "--" without an
        // ACL, title, description, and document path or "--" when it is null or empty.
        out.printString( spacer + index + ") " + formatTime( concept.getModifiedDate() ) + "  " + concept.getID() + "  " + concept.getType() + "  " + concept.getSize() + "  " + 
                ( concept.getAcl() == null ? "--" : concept.getAcl().getOwner().getName()) + "  " + concept.getTitle() + "   "  + concept.getDescription() + "   " + 
                ( ( concept.getDocumentPath() != null && concept.getDocumentPath().length() != 0 ) ? concept.getDocumentPath() : "--" ) );
    }
    
    protected void printLocation( Concept concept, Console out, int index, String spacer ){
        out.printString( spacer + index + ") " + concept.getTitle() + " ["  + "owner: " + (
                        concept.getAcl() == null ? "--" : concept.getAcl().getOwner().getName()) + "]");
    }   
}
