/*
 * Terminal command that selects a project or file by name. The words after the keyword are joined
 * into one name and resolved through the naming service, and a hit becomes the terminal's selected
 * node. When the naming service asks its listener to choose among candidates, the listener prints
 * each one with date, size, owner, type, title and path and stars those in the current selection.
 * It then reads the user's number. conceptLookup runs the same lookup for other commands and
 * returns the concept instead of selecting it.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.components.naming.NamingService;
import com.caltavel.components.naming.NamingServiceListener;
import com.caltavel.concept.Concept;
import com.caltavel.terminal.Terminal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Cd extends AbstractCmd
{
   private static final String[] KEYWORDS = { "cp", "cd" };
   /**
    * Static, so every Cd and conceptLookup share it; kk prints hours 1–24.
    */
   private static SimpleDateFormat dateFormater = new SimpleDateFormat("dd MMM yyyy kk:mm");

   private ArrayList matches = new ArrayList();
   
   public String[] getKeywords()
   {
      return KEYWORDS;
   }
   
   public void execute(Terminal term)
   {
      term.getDataServices().getDataAccess();
      
      matches.clear();
      // Joining from index 1 drops the keyword and keeps a name with spaces whole, e.g. parts [cd,
      // Project, A] give "Project A". With no name the selection stays as it was.
      String name = assembleInputParts(term.getInputParts(),1);

      if(name != null)
      {
      
         NamingService ns = new NamingService(term.getDataServices().getDataAccess(),new NamingServiceListener()
         {
            public int selectItem(List items)
            {
               // print names
               int size = items.size();
               term.getConsole().printString("\nFound "+size+" matches. Please select one or enter '0' to cancel. ('*' = located in current dir)");
               String prefix = " ";
               for(int j=0; j<size; j++)
               {
                  // look for items located in the current dir and print '*'
                  Concept concept = (Concept)items.get(j);
                  
                  // The current selection is the key into the candidate's locations, and a
                  // non-null entry means the candidate sits in the current dir.
                  if(concept.getLocations().get(term.getSelectedNode()) != null)
                  {
                     prefix = " * ";
                  }
                  else
                  {
                     prefix = "   ";
                  }
                  term.getConsole().printString(prefix+" "+(j+1)+")  "+dateFormater.format(new Date(concept.getModifiedDate()))+"  "+concept.getSize()+"  "+concept.getAcl().getOwner().getName()+"  "+concept.getType()+"   "+concept.getTitle()+"   "+concept.getDocumentPath());
               }
               int result = term.getConsole().readInt("\nSelect number: ");
               // Turns the 1-based choice into a 0-based index. 0 (or below) cancels: no item has a
               // negative index, so the lookup finds nothing.
               return result - 1;
            }
         });
      
         // Returns null on no match or a cancelled choice, which leaves the selection unchanged
         // and prints the miss.
         Concept concept = ns.lookupNode(name);
         if(concept != null)
         {
            term.setSelectedNode(concept);
         }
         else
         {
            term.getConsole().printString(name+": No such project or file.");
         }
      
      }
      
   }
   
   /**
    * Same lookup and prompt as execute, but the node is returned rather than selected. Returns
    * null for a null name, no match or a cancelled choice, and prints a message on a miss.
    */
   public static Concept conceptLookup(Terminal term, String name)
   {
      if(name != null)
      {
         NamingService ns = new NamingService(term.getDataServices().getDataAccess(),new NamingServiceListener()
         {
            public int selectItem(List items)
            {
               // print names
               int size = items.size();
               term.getConsole().printString("\nFound "+size+" matches. Please select one or enter '0' to cancel. ('*' = located in current dir)");
               String prefix = " ";
               for(int j=0; j<size; j++)
               {
                  // look for items located in the current dir and print '*'
                  Concept concept = (Concept)items.get(j);
                  if(concept.getLocations().get(term.getSelectedNode()) != null)
                  {
                     prefix = " * ";
                  }
                  else
                  {
                     prefix = "   ";
                  }
                  term.getConsole().printString(prefix+" "+(j+1)+")  "+dateFormater.format(new Date(concept.getModifiedDate()))+"  "+concept.getSize()+"  "+concept.getAcl().getOwner().getName()+"  "+concept.getType()+"   "+concept.getTitle()+"   "+concept.getDocumentPath());
               }
               int result = term.getConsole().readInt("\nSelect number: ");
               return result - 1;
            }
         });
      
         // The listener's reply is turned into a 0-based index the same way as in execute.
         Concept concept = ns.lookupNode(name);
         if(concept != null)
         {
            return concept;
         }
         else
         {
            term.getConsole().printString(name+": No such project or file.");
         }
      }
      return null;
   }
   
   // MAN PAGE

   private static ManPage manPage = null;

   public ManPage getManPage()
   {
      if(manPage == null)
      {
         String name = KEYWORDS[0]+" - changes the selected object.";
         String synopsis = KEYWORDS[0]+" [name of object]";
         String description = "Changes the selected object, " +
                              "If the provied name is found multiple times a list will be "+
                              "presented and a selection of the correct name will be required.";
         ArrayList options = new ArrayList();
         options.add("");
         ArrayList examples = new ArrayList();
         examples.add("cd ProjectA");
         manPage = new ManPage(name,synopsis,description,options,examples);
      }
      return manPage;
   }

}
