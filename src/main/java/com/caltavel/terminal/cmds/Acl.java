/*
 * Terminal command that shows and edits a concept's access control list. sharetest grants Read
 * through the inheritance component directly. acl works on the selected node, while acltask and
 * aclremark first swap in the task or remark numbered by the first arg. That item is searched
 * among all stored ones with -la, or among the selected node's own otherwise. Option -r removes a
 * user, -a adds one or changes their permissions, and -l or -la lists entries. Before a change can
 * reach enclosed items, an AclInheritanceListener is put on the shared Inheritance component so
 * the console can confirm each affected item.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.components.inheritance.Inheritance;
import com.caltavel.components.inheritance.InheritanceListener;
import com.caltavel.components.naming.NamingService;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.controllers.ConceptController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.models.ConceptModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.Person;
import com.caltavel.util.Env;

import java.util.ArrayList;
import java.util.List;

public class Acl extends AbstractCmd
{
   private static final String[] KEYWORDS = { "sharetest", "acl", "acltask", "aclremark" };
   
   public String[] getKeywords()
   {
      return KEYWORDS;
   }
   
   public void execute(Terminal term)
   {
      term.getConsole().printString("");
      // sharetest returns before the general parse below and parses the input itself.
      if(term.getCmdKeyword(term.getInput()).equals("sharetest"))
      {
         sharetest(term);
         return;
      }
      
      String cmdKeyword = term.getCmdKeyword(term.getInput());
      
      parseCmdString(term.getInput());
      
      // For acltask and aclremark the first arg is the item number, so the remaining args are read
      // from index 1. For acl they start at 0.
      int startingIndex = 0;
      // Starts as the terminal's selection, which the task and remark branches replace with the
      // numbered item.
      Concept currentSelNode = term.getSelectedNode();
      if(cmdKeyword.equals("acltask"))
      {
         startingIndex = 1;
         // locate task
         String number = getArg(0);
         if(number == null || number.trim().length() == 0)
         {
            term.getConsole().printString("Formatted incorrectly");
            return;
         }
         // -la searches every stored task. Otherwise only the selected node's task list is
         // searched, and with no selection the node stays null and "Missing concept" is printed.
         if(isOption("la"))
         {
            List allTasks = term.getDataServices().getDataAccess().select().query(com.caltavel.concept.Task.class,"");
            currentSelNode = Task.getTask(allTasks,number);
         }
         else if(currentSelNode != null)
         {
            currentSelNode = Task.getTask(currentSelNode.getTasks().getConcepts(),number);
         }
      }
      else if(cmdKeyword.equals("aclremark"))
      {
         startingIndex = 1;
         // locate remark
         String number = getArg(0);
         if(number == null || number.trim().length() == 0)
         {
            term.getConsole().printString("Formatted incorrectly");
            return;
         }
         if(isOption("la"))
         {
            List allRemarks = term.getDataServices().getDataAccess().select().query(com.caltavel.concept.Remark.class,"");
            currentSelNode = Remark.getRemark(allRemarks,number);
            System.out.println("REMARK = "+(currentSelNode == null ? null : currentSelNode.getDescription()));
         }
         else if(currentSelNode != null)
         {
            // This path passes the node itself to getRemark, while the -la path passes a list of
            // every stored remark.
            currentSelNode = Remark.getRemark(currentSelNode,number);
         }
      }
      
      // Null here means nothing was selected, or the numbered task or remark was not found.
      if(currentSelNode == null)
      {
         term.getConsole().printString("Missing concept");
         return;
      }
      
      // defaults
      String pstring = null;
      String userid = null;
      String conceptid = null;
      
      // isOption needs the whole options string to equal the letters, so "-r" matches but "-ra"
      // matches no branch and only blank lines print.
      if(isOption("r"))   // find user id and remove according to user input
      {
         userid = getArg(startingIndex);
         if(userid == null)
         {
            term.getConsole().printString("Incorrect format.");
            return;
         }
         // locate the user
         DataAccess da = term.getDataServices().getDataAccess();
         NamingService ns = new NamingService(da,null);
         Person person = ns.lookupPerson(userid);
         if(person == null)
         {
            term.getConsole().printString("Can't find user.");
            return;
         }
         // check with user for folders that contain the current concept
         Inheritance inheritance = term.getComponents().getInheritance();
         // Put in place before the removal so that, if the removal reaches enclosed items through
         // the shared Inheritance component, each one is confirmed at the console with this
         // prefix.
         inheritance.setInheritanceListener(new AclInheritanceListener(term.getConsole(), "Also remove the user from: "));

         // remove the user from the current concept
         da.remove().user(da.select().user(Env.get("com.caltavel.user.id")),currentSelNode,person);
      }
      else if(isOption("c") || isOption("o"))   // change owner
      {
         // NOTE: This command does not exist
      }
      else if(isOption("a"))   // find user and permissions add to user input
      {
         // -a takes the permissions first and the user second: "acl -a write bob" gives pstring
         // "write" and userid "bob".
         pstring = getArg(startingIndex);
         userid = getArg(startingIndex+1);
         if(pstring == null || userid == null)
         {
            term.getConsole().printString("Incorrect format.");
            return;
         }
         // check permissions
         Permissions p = null;
         // A number is passed straight to Permissions as its value. Otherwise the names read,
         // write, leader (mapped to Control) and owner are accepted, and anything else leaves p
         // null.
         try
         {
            Integer integer = new Integer(pstring);
            p = new Permissions(integer.intValue());
         }
         catch(Exception e)
         {
            try
            {
               if(pstring.equals("read"))
               {
                  p = Permissions.Read();
               }
               else if(pstring.equals("write"))
               {
                  p = Permissions.Write();
               }
               else if(pstring.equals("leader"))
               {
                  p = Permissions.Control();
               }
               else if(pstring.equals("owner"))
               {
                  p = Permissions.Owner();
               }
               else
               {
                  p = null;
               }
            }
            catch(Exception ee) { }
         }
         if(p == null)
         {
            term.getConsole().printString("Incorrect permissions.");
            return;
         }
         // locate the user
         DataAccess da = term.getDataServices().getDataAccess();
         NamingService ns = new NamingService(da,null);
         Person person = ns.lookupPerson(userid);
         if(person == null)
         {
            term.getConsole().printString("Can't find user.");
            return;
         }
         // check with user for folders and tasks that contain the current concept
         int eventType = 0;
         String txt = "";
         Inheritance inheritance = term.getComponents().getInheritance();
         // apply to enclosed
         String in = term.getConsole().readLine("Apply to enclosed items? [y/n]:");
         boolean applyToEnclosed = (in.equals("y"));
         boolean applyToSharedOnly = true;

         // An existing ACL entry for the person means their permissions are changed. Otherwise the
         // person is added. The codes CHANGE_PERMISSIONS and ADD_USER match the types
         // AclInheritanceListener prompts for.
         if(currentSelNode.getAcl().hasEntry(person.getID()))
         {
            txt = "Also change the users permission for: ";
            eventType = DataAccessConstants.CHANGE_PERMISSIONS;   // change permissions of enclosed items
            inheritance.setInheritanceListener(new AclInheritanceListener(term.getConsole(),txt));
            ConceptController controller = new ConceptController(new ConceptModel(term.getDataServices(),currentSelNode));
            controller.setUserPermissions(person,p,applyToEnclosed,applyToSharedOnly);
         }
         else
         {
            txt = "Also add the users to: ";
            eventType = DataAccessConstants.ADD_USER;   // add user
            inheritance.setInheritanceListener(new AclInheritanceListener(term.getConsole(),txt));
            // set user permissions on the current concept
            ConceptController controller = new ConceptController(new ConceptModel(term.getDataServices(),currentSelNode));
            controller.addUser(person,p,applyToEnclosed,applyToSharedOnly);
         }
      }
      else if(isOption("l") || isOption("la"))   // list acl info
      {
         // setup
         Concept csel = currentSelNode;
         // Each line shows the permissions value and then the principal's name. A null ID array
         // prints "No users detected.", and any exception is printed as a stack trace rather than
         // on the terminal.
         try
         {
            String[] pids = csel.getAcl().getPrincipalIDs();
            if(pids != null)
            {
               for(int i=0; i<pids.length; i++)
               {
                  term.getConsole().printString(csel.getAcl().getPermissions(pids[i])+"  "+csel.getAcl().getPrincipal(pids[i]).getName());
               }
            }
            else
            {
               term.getConsole().printString("\nNo users detected.\n");
            }
         }
         catch(Exception x)
         {
            x.printStackTrace();
         }
      }
      term.getConsole().printString("");
   }
   
   /**
    * Gives the person found by public id Read permission on the selected node through
    * Inheritance.applyTo with type CHANGE_PERMISSIONS. The node's owner is passed as the acting
    * person.
    */
   public void sharetest(Terminal term)
   {
      parseCmdString(term.getInput());
      // find the user
      String publicID = getArg(0);
      if(publicID == null)
      {
         term.getConsole().printString("Missing user's public id.");
         return;
      }
      NamingService ns = new NamingService(term.getDataServices().getDataAccess(),null);
      Person person = ns.lookupPerson(publicID);
      if(person == null)
      {
         term.getConsole().printString("Unable to locate a person with the public id ["+publicID+"]");
         return;
      }
      // Needs a selected node. Its ACL owner's ID is looked up again through the naming service to
      // get the acting person passed to applyTo.
      Person owner = ns.lookupPerson(term.getSelectedNode().getAcl().getOwner().getID());
      // share the concept
      AclInheritanceListener aclInheritanceListener = new AclInheritanceListener(term.getConsole(),"Also add the users to: ");
      Inheritance inheritance = term.getComponents().getInheritance();
      inheritance.setInheritanceListener(aclInheritanceListener);
      inheritance.applyTo(DataAccessConstants.CHANGE_PERMISSIONS,term.getDataServices().getDataAccess(),owner,term.getSelectedNode(),person,Permissions.Read(),true);
   }

   /**
    * Holds the console used for prompts and the prefix placed before each item's title. Each
    * operation creates its own instance, so the question names what is being done.
    */
   class AclInheritanceListener implements InheritanceListener
   {
      Console out;
      String prefix;
      public AclInheritanceListener(Console out, String prefix) { this.out = out; this.prefix = prefix; }
      
      /**
       * Returns Inheritance.YES_TO_ALL to apply and CANCEL to skip. "y" and "a" apply, "n" and "c"
       * skip. Any other reply is reported and the call repeats.
       */
      public int applyAclChangeTo(Concept concept, int type)
      {
         Concept c = concept;
         // child wrappers point to the real concept
         if(concept.getType() == 1004) c = ((Child)concept).getConcept();
         // For any type other than the three below, r stays "", which matches no accepted reply.
         String r = "";
         // The prompt names the item asked about after the prefix, for example
         // "Also add the users to: report.txt? [y/n]:".
         if(type == DataAccessConstants.CHANGE_PERMISSIONS)
         {
            r = out.readLine(prefix+c.getTitle()+"? [y/n]:");
         }
         else if(type == DataAccessConstants.ADD_USER)
         {
            r = out.readLine(prefix+c.getTitle()+"? [y/n]:");
         }
         else if(type == DataAccessConstants.REMOVE_USER)
         {
            r = out.readLine(prefix+c.getTitle()+"? [y/n]:");
         }
         if(r.equals("y")) return Inheritance.YES_TO_ALL;
         if(r.equals("n")) return Inheritance.CANCEL;
         if(r.equals("c")) return Inheritance.CANCEL;
         if(r.equals("a")) return Inheritance.YES_TO_ALL;
         // At the end of the input the question ends as "n" does.
         if(out.isEnded()) return Inheritance.CANCEL;
         out.printString(r+": invalid option.");
         // Asks again by calling itself, one call per invalid reply, until a valid answer arrives
         // or the console ends.
         return applyAclChangeTo(concept,type);
      }
      
   }
   
   // MAN PAGE

   private static ManPage manPage = null;

   /**
    * Built on first request and cached in the static field, so all Acl instances share it.
    */
   public ManPage getManPage()
   {
      if(manPage == null)
      {
         String name = KEYWORDS[0]+" - displays and minipulates the acl of an object.";
         String synopsis = KEYWORDS[0]+" [] or [-a] or [-r] <permissions> [name of object]";
         String description = "If no operands are given, the acl of the current page is displayed. " +
                              "If no operands are give and the name of an acl object is, the acl for that object is displayed.";
         ArrayList options = new ArrayList();
         options.add("-a     Adds a user to the acl of the object.");
         options.add("-r     Removes a user to the acl of the object.");
         options.add("<permissions>");
         options.add("       read");
         options.add("       write");
         options.add("       leader");
         ArrayList examples = new ArrayList();
         examples.add("Adds a user.");
         examples.add("  - Selected object.");
         examples.add("      "+KEYWORDS[0]+" -a write someone@mail.example");
         examples.add("          - The number 1 represents the task's postion in the task list.");
         examples.add("      "+KEYWORDS[1]+" -a  1 write someone@mail.example");
         examples.add("          - The number 1 represents the remark's postion in the remark list.");
         examples.add("      "+KEYWORDS[2]+" -a  1 write someone@mail.example");
         examples.add("");
         examples.add("Removes a user.");
         examples.add("  - Selected object .");
         examples.add("      "+KEYWORDS[0]+" -r someone@mail.example");
         examples.add("  - Provided object.");
         examples.add("");
         examples.add("Displays.");
         examples.add("  - Selected object.");
         examples.add("      "+KEYWORDS[0]);
         examples.add("  - Provided object.");
         examples.add("      "+KEYWORDS[0]+" ProjectA");
         manPage = new ManPage(name,synopsis,description,options,examples);
      }
      return manPage;
   }
   
}
