/*
 * Implements a terminal command group that maps a typed keyword to handlers for console
 * housekeeping, listing stored concepts, users and projects, bulk database maintenance, messaging
 * and network control. execute parses the input into options and arguments, reads the keyword and
 * routes to one handler, with a blank console line before and after its output. Handlers reach
 * stored data through the Terminal's data-access services and print through its console. The bulk
 * maintenance commands ask for an exact "y" before acting. Network start registers an inner event
 * listener once and starts the network on a timer thread; the listener then updates the shared
 * started flag.
 */
package com.caltavel.terminal.cmds;

import com.caltavel.Messaging;
import com.caltavel.Network;
import com.caltavel.ProfileService;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.components.UsersProfiles;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.terminal.Cmd;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class   Utilities
extends  AbstractCmd
{
    /**
     * getManPage refers to these entries by position (9 quit, 12 env, 13 lpwd, 14 network, 15
     * user, 18 lu, 19 lc), so inserting or reordering entries changes which names the manual page
     * shows.
     */
    private static final String[] KEYWORDS = new String[] {
            "profile",
            "updateremarks",
            "ithinkallpeopleareidiots",      // this removes users from Projects
            "iwishnottoreadanymore",         // this removes documents from Projects
            "emptytrash",                    // this deletes all nodes in the trash
            "makethingsrightwiththedatabase",// this does database integrity checking/fixing stuff
            "sys",
            "sync",
            "clear",
            "quit","exit","bye",
            "env",
            "lpwd",     // prints local directory
            "network",
            "user",
            "lrel",
            "lou",      // people online
            "lu",      // list users
            "lc",       // list concepts
            "man",
            "lp",      // list projects
            "lvp",     // list visual properties
            "sendmsg", // messaging: send a basic text message
            "sendfile", // messaging: send a basic file
            "syncdocs"
    };

    /**
     * Static, so one page is built on the first getManPage call and then shared by every instance
     * of this command.
     */
    private static ManPage manPage;

    /**
     * Used only by printDetails; the "kk" pattern prints hours 1 to 24, so midnight shows as 24
     * rather than 00.
     */
    private SimpleDateFormat dateFormater = new SimpleDateFormat("dd MMM yyyy kk:mm");
    /**
     * Written by CommListener when the network reports STARTED or STOPPED.
     */
    private boolean     networkStarted   = false;
    /**
     * Cleared when a network subcommand throws.
     */
    private boolean     wait = true;

    /**
     * Overwritten on every execute call with the first word of the current input.
     */
    private String      cmdKeyword ;
    /**
     * Created on the first "network start" and then kept, so later starts do not register a second
     * listener with the same Comm.
     */
    CommListener commListener;


    public
    String[]getKeywords()
    {
        // Returns the shared static array itself, not a copy.
        return KEYWORDS ;
    }

    public
    void execute(Terminal term)
    {
        // Fills the option and argument state that hasOption and getArg read later, for example in
        // the user -a and -b forms.
        parseCmdString(term.getInput());

        cmdKeyword = term.getCmdKeyword(term.getInput()) ;

        term.getConsole().printString("") ;

             // Matching is exact and case-sensitive; a keyword that matches no branch prints only
             // the two blank lines.
             if (cmdKeyword.equals("clear"))
                 term.getConsole().clearScreen();
        else if (cmdKeyword.equals("quit")||
                 cmdKeyword.equals("exit")||
                 cmdKeyword.equals("bye" ))
            term.quit();
        else if (cmdKeyword.equals("env"))
            env(term);
        else if (cmdKeyword.equals("lpwd")) {
            term.getConsole().printString(term.getLocalDirectory().getAbsolutePath());
        }
        else if (cmdKeyword.equals("network"))
            network(term);
        else if (cmdKeyword.equals("user"))
            users(term);
        else if (cmdKeyword.equals("lou"))
            listonlineusers(term);
        else if (cmdKeyword.equals("lu"))
            listusers(term);
        else if (cmdKeyword.equals("lp"))
            listprojects(term);
        else if (cmdKeyword.equals("lc"))
            listnodes(term);
        else if (cmdKeyword.equals("man"))
            man(term);
        else if (cmdKeyword.equals("lvp"))
            listvp(term);
        else if (cmdKeyword.equals("sendmsg"))
            sendmsg(term);
        else if (cmdKeyword.equals("sendfile"))
            sendfile(term);
        else if (cmdKeyword.equals("lrel"))
           listrelationships(term);
        else if (cmdKeyword.equals("syncdocs"))
            syncdocs(term);
        else if (cmdKeyword.equals("sync"))
            sync(term);
        else if (cmdKeyword.equals("sys")) {
            try {
                // Properties.store writes a timestamp comment line and then one key=value line per
                // system property; a null comment adds no further comment line. Any exception is
                // swallowed, so a failure prints nothing.
                System.getProperties().store(term.getConsole().getPrintStream(), null);
            }
            catch(Exception e)
            {
            }
        }
        else if (cmdKeyword.equals("iwishnottoreadanymore"))
            iwishnottoreadanymore(term);
        else if (cmdKeyword.equals("ithinkallpeopleareidiots"))
            ithinkallpeopleareidiots(term);
        else if (cmdKeyword.equals("emptytrash"))
            emptytrash(term);
        else if (cmdKeyword.equals("makethingsrightwiththedatabase"))
            makethingsrightwiththedatabase(term);
        else if (cmdKeyword.equals("updateremarks")) {
            // Fetches every concept with an empty title, then rewrites only the remark-type ones
            // inside a single transaction.
            DataAccess da = term.getDataServices().getDataAccess() ;
            List results = da.select().query(Concept.class, "title.length( ) == 0");
            // Holding the shared transaction lock keeps this begin/commit pair from interleaving
            // with other code that synchronizes on the same lock.
            synchronized(com.caltavel.dataaccess.DataAccessTool.transactionLock)
            {
                da.getTransaction().begin();
                // The printed count covers every empty-title concept of any type, not only the
                // remarks that get changed.
                term.getConsole().printString("REMARKS SIZE="+results.size());
                for(int i=0; i<results.size(); i++) {
                    Concept remark = (Concept)results.get(i);
                    // 1006 is the remark concept type
                    if(remark.getType() == 1006) {
                        // Copies the description into the title and then blanks the description,
                        // so the text is moved rather than duplicated.
                        remark.setTitle(remark.getDescription());
                        remark.setDescription("");
                    }
                }
                da.getTransaction().commit();
            }
        }
        else if (cmdKeyword.equals("profile")) {
        }

        term.getConsole().printString("") ;
    }

    /**
     * With -l, -a and -x, writes each profile's values into a PropertyList on an XML file, keyed
     * by public ID; with only -l and -a, writes a tab-separated listing to the file named by the
     * first argument. The -x test must come first, because the -l/-a test alone would also match.
     */
    protected
    void profile(Terminal term)
    {
        if(hasOption("l") && hasOption("a") &&
           hasOption("x")) {
           // we will create a file in xml format
           String path = getArg(0);
           // No argument, or one made only of blanks, falls back to profiles.xml in the current
           // working directory.
           if(path == null || path.trim().length() == 0)
              path = "profiles.xml";
           File file = new File(path);
           PropertyList plist   = new PropertyList(file);
           ProfileService ps    = new ProfileService();
           List           pList = ps.getProfiles();
           term.getConsole();
           for(int i=0; i<pList.size(); i++) {
               ProfileService.Profile p = (ProfileService.Profile)pList.get(i);
               // Profiles that share a public ID reuse one key.
               plist.put(p.getPublicID(), p.getValues());
           }
        }
        else if(hasOption("l") && hasOption("a")) {
           // we will list the profiles to a file
           PrintStream out  = null;
           String path = getArg(0);
           // Without a path nothing is opened or written.
           if(path != null && path.trim().length() > 0) {
              File file = new File(path);
              try {
                   // FileOutputStream with a single argument truncates an existing file rather
                   // than appending.
                   out = new PrintStream(new java.io.FileOutputStream(file));
              }
              catch(Exception e)
              {
                 // On failure the trace goes to the console and out stays null, so the null check
                 // below skips the listing.
                 e.printStackTrace(term.getConsole().getPrintStream());
              }
              ProfileService ps    = new ProfileService();
              List           pList = ps.getProfiles();
              if(out != null)
                 printProfileData(pList, out);
           }
        }
    }

    /**
     * Prints a header row of five tab-separated column names, then hands each profile to its own
     * list method to print its row.
     */
    private
    void printProfileData(List profiles, PrintStream out)
    {
        // print header
        out.print("kid"); out.print("\t");
        out.print("pid"); out.print("\t");
        out.print("name"); out.print("\t");
        out.print("last-modified"); out.print("\t");
        out.print("modified-count");
        out.println();

        for(int i=0; i<profiles.size(); i++) {
            ProfileService.Profile p = (ProfileService.Profile)profiles.get(i);
            p.list(out);
        }
    }

    /**
     * Gives every concept whose relationships pointer is null an empty ConceptTemplate. Each
     * repair is committed in its own transaction, so a failure partway leaves earlier repairs in
     * place.
     */
    protected
    void makethingsrightwiththedatabase(Terminal term)
    {
        String result = term.getConsole().readLine("Shall we ?");
        // Only the exact answer "y" proceeds; "Y", "yes" or an empty line cancels without output.
        if("y".equals(result)) {
           DataAccess da       = term.getDataServices().getDataAccess();
           List concepts =
                  da.select().query(Concept.class,"");
           for(int i=0; i<concepts.size(); i++) {
               Concept concept  = (Concept)concepts.get(i);
               ConceptTemplate relationships = concept.getRelationships();
               if(relationships == null) {
                  da.getTransaction().begin();
                  concept.setRelationships(new ConceptTemplate());
                  da.getTransaction().commit();
                  term.getConsole().printString("Created a concept template for a null relationship pointer [concept="+
                                                com.caltavel.util.Utilities.truncateString(concept.getTitle(), 50, true)+
                                                "]");
               }
           }

        }
    }

    protected
    void emptytrash(Terminal term)
    {
        // Any answer other than the exact string "y" leaves the trash untouched.
        String result = term.getConsole().readLine("Do you really want to empty the trash?");
        if("y".equals(result)) {
           DataAccess da = term.getDataServices().getDataAccess();
           // The deletion itself is done entirely by the data-access delete service.
           da.delete().trash();           
        }
    }

    /**
     * For each stored document, removes it, acting as the local user, from every project-type
     * concept listed among its locations. The trash flag is printed before and after each
     * document, so the console shows whether the removals changed it.
     */
    protected
    void iwishnottoreadanymore(Terminal term)
    {
        String result = term.getConsole().readLine("Shall we remove all documents then?");
        if("y".equals(result)) {
           DataAccess da     = term.getDataServices().getDataAccess();
           List allDocs =
                da.select().query(Document.class,"");
           for(int i=0; i<allDocs.size(); i++) {
               Document doc = (Document)allDocs.get(i);
               term.getConsole().printString("START ["+com.caltavel.util.Utilities.truncateString(doc.getTitle(), 50, true)+
                        "] is trashed: "+doc.inTrash());
               // The locations are read once per document; non-project concepts among them are
               // skipped.
               List    locations = doc.getLocations().getConcepts();
               for(int j=0; j<locations.size(); j++) {
                   Concept concept = (Concept)locations.get(j);
                   // 1001 and 1008 are the project concept types
                   if(concept.getType() == 1001 ||
                      concept.getType() == 1008) {
                      Project project = (Project)concept;
                      da.remove().document(term.getUserServices().getLocalUser(),
                                           project, doc);
                      term.getConsole().printString("     Removed ["+com.caltavel.util.Utilities.truncateString(doc.getTitle(), 50, true)+
                                                    "] from ["+com.caltavel.util.Utilities.truncateString(project.getTitle(), 50, true)+"]");
                   }
               }
               term.getConsole().printString("END ["+com.caltavel.util.Utilities.truncateString(doc.getTitle(), 50, true)+
                        "] is trashed: "+doc.inTrash());
           }
        }
    }

    /**
     * For every user other than the local one whose type is PERSON, walks the concepts in that
     * person's profile, hands ownership to the local user where the person owns the concept, and
     * then removes the person from it. Users of other types are only reported.
     */
    protected
    void ithinkallpeopleareidiots(Terminal term)
    {
        String result = term.getConsole().readLine("Shall we remove all users then?");
        if("y".equals(result)) {
           DataAccess da     = term.getDataServices().getDataAccess();
           List users =
                da.select().query(com.caltavel.user.User.class,"");
           term.getConsole().printString("Number of users: "+users.size());
           for(int i=0; i<users.size(); i++) {
               User user = (User)users.get(i);
               // The local user is identified by comparing IDs, not object references.
               boolean isLocalUser = user.getID().equals(term.getUserServices().getLocalUser().getID());
               term.getConsole().printString("Is local user: "+isLocalUser);
               if(!isLocalUser) {
                  // The bracketed "PERSON" is a fixed literal, shown next to the user's real type
                  // for comparison.
                  term.getConsole().printString("Type of user: "+user.getType() +"[person="+"PERSON"+"]");
                  if(user.getType().equals("PERSON")) {
                     // a human being, I guess
                     Person          person  = (Person)user;
                     List concepts = person.getProfile().getNodes();
                     term.getConsole().printString("Number of concepts in their profile: "+concepts.size());
                     for(int j=0; j<concepts.size(); j++) {
                         Concept concept = (Concept)concepts.get(j);
                         // Ownership moves first, so the concept still has an owner after the
                         // person is removed from it.
                         if(concept.isOwner(person.getID())) {
                            da.change().owner(person,
                                              concept,
                                              term.getUserServices().getLocalUser());
                            term.getConsole().printString("Changed ownership of concept to localuser");
                         }
                         da.remove().user(term.getUserServices().getLocalUser(), concept, person);
                         term.getConsole().printString("Removed user ["+person.getFormattedName()+"] from concept ["+
                              com.caltavel.util.Utilities.truncateString(concept.getTitle(), 50, true)+"]");
                     }
                  }
               }
           }
        }
    }

    public
    void sync(Terminal term)
    {
   }

   /**
    * Drains the queue of modified documents. Each queued id that resolves to a document-type
    * concept is pushed through change().document with its stored path. Every id, matched or not,
    * is then removed from Components, and the list is written back empty.
    */
   public
   void syncdocs(Terminal term)
   {
      // The queue that Components keeps (modified.xml, maps with an "id"). The Env value is joined
      // directly to the file name, so it must already end with a path separator.
      PropertyList plist =
         new PropertyList(com.caltavel.util.Env.get("com.caltavel.documents.home")+
                          com.caltavel.Components.MODIFIED_FILE_NAME);
      java.util.ArrayList modifiedList =
                          (java.util.ArrayList)plist.get("modified", new java.util.ArrayList());
      int  size = modifiedList.size();
      DataAccess da = term.getDataServices().getDataAccess();
      for(int i=0; i<size; i++) {
          // Each entry must be a Map whose "id" value is a String, otherwise the cast throws.
          String id = (String)((java.util.Map)modifiedList.get(i)).get("id");
          Concept c = da.select().concept(id);
          // 1002 is the document concept type
          if(c != null && c.getType() == 1002) {
             Document doc = (Document)c;
             da.change().document(term.getUserServices().getLocalUser(),
                                  doc, doc.getDocumentPath(),
                                  "ud");
          }
          term.getComponents().removeModifiedDocument(id); // keeps Components' caches in step
      }
      // Clearing and putting the list back empties the queue even for ids that were not documents
      // or no longer exist.
      modifiedList.clear();
      plist.put("modified", modifiedList);
   }

   /**
    * Lists the relationships in which the selected node is either the primary or the secondary
    * end; a node is required, since its ID is read straight away.
    */
   public
   void listrelationships(Terminal term)
   {
      // list immediate relationships
      DataAccess da   = term.getDataServices().getDataAccess();
      Concept    c    = term.getSelectedNode();
      String id       = c.getID();
      List concepts =
            da.select().query(Relationship.class, "getPrimary().getID().equals(\""+id+"\") || getSecondary().getID().equals(\""+id+"\")");
      Concept[] _nodes = new Concept[concepts.size()];
      // toArray into a Concept[] requires every returned Relationship to be a Concept, otherwise
      // Java throws ArrayStoreException.
      concepts.toArray(_nodes);
      printDetails(_nodes, term.getConsole());
   }

   public
   void sendmsg(Terminal term)
   {
       // send a text message
       parseCmdString(term.getInput());
       String recipient = getArg(0);
       String msg       = getArg(1);

       if(recipient != null) {
          // With no message argument the literal text "null" is sent; with no recipient nothing is
          // sent and nothing is printed.
          term.getMessaging().sendTextMsg(recipient, msg != null ? msg : "null");
       }
   }

   public
   void sendfile(Terminal term)
   {
       parseCmdString(term.getInput());
       String recipient = getArg(0);
       String name      = getArg(1);

       File localWorkingDirectory = term.getLocalDirectory() ;
       // The name is resolved against the terminal's local directory; with no second argument the
       // child name is null and the File constructor throws NullPointerException.
       File file = new File(localWorkingDirectory, name);
       // The file's existence is checked before the recipient, so a missing file is reported even
       // when the recipient is missing as well.
       if (!file.exists())
       {
           term.getConsole().printString("Missing File: "+file) ;
           return ;
       }

       if(recipient == null) {
          term.getConsole().printString("Missing Recipient");
          return;
       }

       term.getMessaging().sendFile(recipient, file);

       // Printed once sendFile returns.
       term.getConsole().printString("File Sent");
   }

   public
   void listvp(Terminal term)
   {
       // Needs a selected node; getSelectedNode's result is used without a null check.
       Concept concept = term.getSelectedNode();
       term.getConsole().printString("Visual Properties: "+concept.getVisualProperties());
   }

   public
   void man(Terminal term)
   {
       // "man NAME" prints that command's page, "man" alone lists every keyword of every command,
       // and "man -a" prints every full page.
       String cmd = term.getInputPart(1);

       if( cmd != null &&
          !cmd.equals("-a")) {
           Cmd cmdObj = term.getCmd(cmd);
           if( cmdObj != null )
               term.getConsole().printString(cmdObj.getManPage());
           else
               term.getConsole().printString("No man page for the command: " + cmd);
       }
       else if(cmd == null ||
           cmd.equals("-a")) {
           Cmd[] cmds = term.getCmds();
           term.getConsole().printString("") ;
           term.getConsole().printString(">>>>>>>> All commands <<<<<<<<") ;
           term.getConsole().printString("") ;
           for(int i=0; i<cmds.length; i++) {
               // Without an argument only keywords are listed, one per line, so a command with
               // several keywords shows up several times.
               if(cmd == null) {
                  String keywords[] = cmds[i].getKeywords();
                  for(int j=0; j<keywords.length; j++)
                      term.getConsole().printString("   "+keywords[j]);
               }
               else if(cmd.equals("-a")) {
                  // Each full page is followed by a blank line, a row of asterisks and another
                  // blank line.
                  term.getConsole().printString(cmds[i].getManPage()) ;
                  term.getConsole().printString("") ;
                  term.getConsole().printString("********************************************") ;
                  term.getConsole().printString("") ;
               }
           }
           term.getConsole().printString("") ;
       }
   }

    public
    void listnodes(Terminal term)
    {
        // Every concept in the store is printed, one line each, through printDetails.
        DataAccess da     = term.getDataServices().getDataAccess();
        List       concepts =
               da.select().query(Concept.class, "");
        Concept[] _nodes = new Concept[concepts.size()];
        concepts.toArray(_nodes);
        printDetails(_nodes, term.getConsole());
    }

    public
    void listprojects(Terminal term)
    {
        // Same listing as listnodes, restricted to Project objects.
        DataAccess da     = term.getDataServices().getDataAccess();
        List       concepts =
               da.select().query(Project.class, "");
        Concept[] _nodes = new Concept[concepts.size()];
        concepts.toArray(_nodes);
        printDetails(_nodes, term.getConsole());
    }

    public
    void listtasks(Terminal term)
    {
        // Same listing as listnodes, restricted to Task objects.
        DataAccess da     = term.getDataServices().getDataAccess();
        List       concepts =
               da.select().query(com.caltavel.concept.Task.class, "");
        Concept[] _nodes = new Concept[concepts.size()];
        concepts.toArray(_nodes);
        printDetails(_nodes, term.getConsole());
    }

    public
    void listremarks(Terminal term)
    {
        // Same listing as listnodes, restricted to Remark objects.
        DataAccess da     = term.getDataServices().getDataAccess();
        List concepts =
               da.select().query(com.caltavel.concept.Remark.class, "");
        Concept[] _nodes = new Concept[concepts.size()];
        concepts.toArray(_nodes);
        printDetails(_nodes, term.getConsole());
    }

    /**
     * Prints one line per concept: formatted modified date, ID, type, size, owner name, title,
     * description and document path. The owner becomes "--" when there is no ACL, and the path
     * becomes "--" when it is null; an empty array prints nothing.
     */
    private
    void printDetails(Concept[] concepts, Console console )
    {
        int size = concepts.length ;
        for( int i = 0 ; i < size ; i++ )
        {
            Concept concept = concepts[i] ;
            // The modified date is taken as milliseconds since the epoch, because it is passed to
            // new Date(long).
            console.printString(dateFormater.format(new Date(concept.getModifiedDate())) + "  " +
                                concept.getID() + "  " +
                                concept.getType() + "  " +
                                concept.getSize() + "  " +
                                (concept.getAcl() == null ? "--" : concept.getAcl().getOwner().getName()) + "  " +
                                concept.getTitle() + "   " +
                                concept.getDescription() +  "   " +
                                (concept.getDocumentPath() == null ? "--" : concept.getDocumentPath()));
        }
    }

    public
    void listusers(Terminal term)
    {

       // Users come from UsersProfiles over the current data access, not from a direct query.
       UsersProfiles up = new UsersProfiles(term.getDataServices().getDataAccess());
       List users = up.getUsers();

       String type;
       String publicID;
       boolean isBuddy;
       term.getConsole().printString("");

       for(int i=0; i<users.size(); i++) {
           User user = (User)users.get(i);
           // The type code defaults to "G". It is "P  " for PERSON and "NKP" for
           // NON_CALTAVEL_PERSON. The public ID and buddy flag are filled only for PERSON.
           type     = "G";
           publicID = "";
           isBuddy  = false;
           if(user.getType().equals("PERSON")) {
              type     = "P  ";
              Person p = (Person)user;
              publicID = p.getPublicID();
              isBuddy  = p.isBuddy();
           }
           if(user.getType().equals("NON_CALTAVEL_PERSON")) {
              type     = "NKP";
           }
           // Fields are separated by two spaces; for a non-PERSON user the public ID is empty and
           // the buddy flag is false.
           term.getConsole().printString(type +"  "+user.getID()+"  "+user.getFormattedName() + "  " +
                                         publicID+ " isBuddy="+isBuddy);
       }

       term.getConsole().printString("");
    }

    public
    void listonlineusers(Terminal term){

        Messaging messaging = term.getMessaging();
        // Only presence data from the messaging layer is used; nothing is read from storage here.
        java.util.List online = messaging.getPresenceManager().getOnlineUsers();

        if (online.size() > 0) {
            term.getConsole().printString("");
            for(int i=0; i<online.size(); i++)
                term.getConsole().printString(i + ") " + online.get(i));
            term.getConsole().printString("");
        } else {
            term.getConsole().printString("\nNo online users detected.\n");
        }
    }



    /**
     * Handles the user subcommands. The -l, -r, -cn, -ce and -i forms are matched on the second
     * input word, while adding (-a) and buddy changes (-b) fall back to the options that execute
     * parsed.
     */
    public
    void users(Terminal term)
    {
       String key =
           term.getInputPart(1);

       // Like listusers, but prints only the type code, formatted name and public ID, without the
       // ID or buddy flag.
       if(key.equals("-l")) {
          UsersProfiles up = new UsersProfiles(term.getDataServices().getDataAccess());
          List users = up.getUsers();

          for(int i=0; i<users.size(); i++) {
              User user = (User)users.get(i);
              String type = "G";
              String publicID = "";
              if(user.getType().equals("PERSON")) {
                 type = "P  ";
                 Person p = (Person)user;
                 publicID = p.getPublicID();
              }
              if(user.getType().equals("NON_CALTAVEL_PERSON")) {
                 type = "NKP";
              }
              term.getConsole().printString(type+"  "+user.getFormattedName()+"  "+publicID);
          }
       }
       else if(key.equals("-r")) {
    	  // The ID is built by joining the input parts from index 2 onward.
    	  String id = assembleInputParts(term.getInputParts(), 2);
          if(id != null) {
             UsersProfiles up = new UsersProfiles(term.getDataServices().getDataAccess());
             up.remove(id);
          }
          else {
             term.getConsole().printString("Please enter a users id.");
          }
       }
       else if(key.equals("-cn")) {
    	  String id = term.getInputPart(2);
          // An ID is accepted only if it contains "@"; anything else prints the correction
          // message.
          if(id.indexOf("@") >= 0) {

             String first = term.getInputPart(3);
             String last  = term.getInputPart(4);
             // Both first and last name are required; either one missing stops before
             // UsersProfiles is created.
             if(first == null || last == null) {
                term.getConsole().printString("Please enter a first and last name.");
                return;
             }

             UsersProfiles up = new UsersProfiles(term.getDataServices().getDataAccess());
             up.editName(id, first, last);
          }
          else {
             term.getConsole().printString("Please enter a correct users id.");
          }
       }
       else if(key.equals("-ce")) {
    	  String id = term.getInputPart(2);
          if(id.indexOf("@") >= 0) {

             String email = term.getInputPart(3);
             // A missing email argument is reported and the method returns.
             if(email == null) {
                term.getConsole().printString("Please enter a email address.");
                return;
             }

             new UsersProfiles(term.getDataServices().getDataAccess());
          }
          else {
             term.getConsole().printString("Please enter a correct users id.");
          }
       }
       else if(key.equals("-i")) {
          String id = term.getInputPart(2);
          if(id.indexOf("@") >= 0) {
             UsersProfiles up = new UsersProfiles(term.getDataServices().getDataAccess());
             // The attributes are joined with two spaces and trimmed; for example {"a","b"} gives
             // "a  b  " and then "a  b", while no attributes, or only blank ones, print "???".
             String[] attributes = up.getAttributes(id);
             String formattedAttr  = "";
             for(int i=0; i<attributes.length; i++)
                 formattedAttr += attributes[i]+"  ";
             formattedAttr = formattedAttr.trim();
             formattedAttr = formattedAttr.length() == 0 ? "???" : formattedAttr;
             term.getConsole().printString(formattedAttr.trim());
          }
       }
       else if(hasOption("a")) {
           // adding a new user

           String name = getArg(0);
           String email = getArg(1);

           // The -a form needs both a name and an email argument.
           if(name == null || email == null) {
              term.getConsole().printString("Invalid format");
              return ;
           }

           // The name is split on single spaces: "one two three" gives first "one" and last "two",
           // and "three" is dropped; a single word leaves the last name empty.
           String[] nameParts = name.split(" ");
           String first = nameParts.length > 0 ? nameParts[0] : "";
           String last  = nameParts.length > 1 ? nameParts[1] : "";

           Person user =
                  UserFactory.createPerson(first, last, email);

           // Giving -b together with -a marks the new person as a buddy before the insert.
           if(hasOption("b")) user.setIsBuddy(true);

           term.getDataServices().getDataAccess().insert().user(user);
       }
       else if(hasOption("b")) {
           // buddy action on a user.
           if(getArg(0) == null) {
              term.getConsole().printString("Invalid format.");
              return ;
           }

           // The -b form looks up the first argument as a user; the cast below throws
           // ClassCastException if that user is not a Person.
           User user = term.getDataServices().getDataAccess().select().user(getArg(0));
           if(user == null) {

              term.getConsole().printString("Missing User.");
              return;
           }
           Person p = (Person)user;

           // Adding -r removes the person from the local user's buddies; otherwise the person is
           // added, the local user again being cast to Person.
           if(hasOption("r"))
              term.getDataServices().getDataAccess().remove().buddy((Person)term.getUserServices().getLocalUser(),
                                                                    p);
           else
              term.getDataServices().getDataAccess().add().buddy((Person)term.getUserServices().getLocalUser(),
                                                                 p);
       }
       else {
           term.getConsole().printString("Invalid command.");
       }
    }

    public
    void network(Terminal term)
    {
       // The "start", "stop" and "peers" subcommands share one try block; err is set before each
       // risky step so the catch reports which step failed.
       Network      network    = term.getNetwork();
       term.getDataServices();
       Messaging    messaging  = term.getMessaging();
       String err ="";
       try{
               String key = term.getInputPart(1);

               if(key.equals("start")){
                          err = "Could not start network.";
                  // When the network is already running, start prints nothing and schedules
                  // nothing.
                  if(!network.isRunning()){
                      term.getConsole().printString("Starting network.");
                      if(commListener == null){
                          commListener = new CommListener(term);
                          network.getComm().addCommEventListener(commListener);
                      }

                      // The Timer runs network.start on its own thread after 1000 ms, so this
                      // method returns at once. An exception thrown inside that task is not caught
                      // here, and the "Network started." line arrives later from the listener.
                      java.util.Timer t = new java.util.Timer();
                      t.schedule(new java.util.TimerTask() {
                             @Override
                             public void run() {
                                 network.start();
                             }
                          }, 1000l);
                  }
               }
               else if(key.equals("stop")){
                          err = "Occured while stopping network.";

                          term.getConsole().printString("Stopping network. Please wait.");
                          // Stopping runs on the calling thread; the "Network stopped." line still
                          // comes from the listener callback.
                          network.stop();
               }
               else if(key.equals("peers")){
                  err = "Could not load Presences.";
                  term.getInputPart(2);
                          java.util.List online = messaging.getPresenceManager().getOnlineUsers();

                          if (online.size() > 0) {
                              term.getConsole().printString("");
                              for(int i=0; i<online.size(); i++)
                                  term.getConsole().printString(i + ") " + online.get(i));
                              term.getConsole().printString("");
                          } else {
                              // Unlike listonlineusers, there is no leading newline here.
                              term.getConsole().printString("No online users detected.\n");
                          }
               }
       }
       catch(Exception e){
           wait = false;
           term.getConsole().printString( "Error - "+err +"\n");
           e.printStackTrace();
        }
    }

    /**
     * An inner class, so its callbacks write the enclosing instance's networkStarted field. Event
     * types other than STARTED and STOPPED are ignored.
     */
    class
    CommListener
    implements CommEventListener
    {
       Terminal term;
       public
       CommListener(Terminal term)
       {
          this.term = term;
       }

       public void commEventCallback(CommEvent e)
       {
           if(e.getType().equals("STARTED"))
           {
                networkStarted = true;
                term.getConsole().printString("Network started.\n");
           }
           else if(e.getType().equals("STOPPED"))
           {
                networkStarted = false;
                term.getConsole().printString("Network stopped.\n");
           }
       }
    }

    public
    void env(Terminal term)
    {
       term.getDataServices().getDataAccess() ;

       // Prints whatever Env.getValues returns.
       term.getConsole().printString(Env.getValues());
    }

    @Override
    public
    ManPage getManPage()
    {
        // Built on first use and then cached; it documents only the subset of keywords that the
        // index references pick out of KEYWORDS.
        if( manPage == null )
        {
            String name = KEYWORDS[9]+" - exits the terminal.\n   "+
                          KEYWORDS[12]+" - displays the env properties.\n   "+
                          KEYWORDS[13]+" - displays the local selected directory.\n   "+
                          KEYWORDS[14]+" - starts and stops the network \n   "+
                          KEYWORDS[15]+" - modify users properties.\n   "+
                          KEYWORDS[18]+" - list users.\n   "+
                          KEYWORDS[19]+" - list all concepts";
            String synopsis = KEYWORDS[9]+"\n   "+
                             KEYWORDS[12]+"\n   "+
                             KEYWORDS[13]+"\n   "+
                             KEYWORDS[14]+" [start / stop]\n   "+
                             KEYWORDS[15]+" [-r] or [-cn] or [-ce] [-i] [user id]\n   "+
                             KEYWORDS[18]+" [] or [-o]\n   "+
                             KEYWORDS[19]+"";
            String description  = "";
            java.util.List options     = new java.util.ArrayList();
                   // Each option block is one header line naming the keyword, then indented lines,
                   // with empty strings as separators between blocks.
                   options.add(" "+KEYWORDS[14]);
                   options.add("   start       Starts the network.");
                   options.add("   stop        Stops the network.");

                   options.add("");
                   options.add(" "+KEYWORDS[15]);
                   options.add("   -r          Removes a user. (This does not remove a user from projects.)");
                   options.add("   -cn         Change a users name.");
                   options.add("   -ce         Change a users email.");
                   options.add("   -i          Lists information about a user.");

                   options.add("");
                   options.add(" "+KEYWORDS[18]);
                   options.add("               List all users.");
                   options.add("   -o          List all users online.");

            java.util.List examples    = new java.util.ArrayList();

            examples.add(" Change a users name.");
            examples.add("   "+KEYWORDS[15]+" jdoe@company.example Jane Doe");
            examples.add(" Change a users email.");
            examples.add("   "+KEYWORDS[15]+" jdoe@company.example jdoe@mail.example");

            options.add("");
            examples.add(" List all users in the db.");
            examples.add("   "+KEYWORDS[18]);

            // The description passed in is empty.
            manPage = new ManPage( name, synopsis, description, options, examples );
        }
        return manPage;
    }

}
