/*
 * Drives the terminal end to end. Each test types command lines into a terminal started by
 * TerminalFixture on a temporary home and compares what the console prints, either exactly or
 * against a pattern. start makes the fixture and a separate folder of local files, then calls
 * restart. restart quits a running terminal before starting a new one, so checks made after it
 * read only what was stored. plans imports a local folder and selects it as a project to work in.
 * until repeats a command while work finishes on another thread. A line holding "\n" carries the
 * answers to the command's questions.
 */
package com.caltavel.terminal;

import static org.junit.Assert.*;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The terminal's commands on the concept graph, the local folder and the store, typed on a
 * terminal started on a registered profile (TerminalFixture), read from what the console prints.
 * The fresh store holds Collections (the home, selected at the start) with Work, Play, School and
 * Old Home, and the registration's own Collections, now "Old Collections Project", with a second
 * Work, Play and School. Projects made with mkproject need a project (1001) selected: the tests
 * import the local folder Plans into Old Home with lln and work inside it.
 */
public class TerminalCommandsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TerminalFixture fixture;
    /**
     * True from a successful start until quit; quit and restart test it so the fixture is not quit
     * twice or quit before starting.
     */
    private boolean running;
    /**
     * The folder that lcd, lls and lln work on, kept apart from the terminal's home folder.
     */
    private File files;

    @Before
    public void start() throws Exception
    {
        fixture = new TerminalFixture(tmp.newFolder("home"));
        files = tmp.newFolder("files");
        restart();
    }

    @After
    public void quit() throws Exception
    {
        if (running)
            fixture.quit();
        running = false;
    }

    /**
     * user (-a, -l, -cn, -i, -ce, -r, -b and their messages), lu, env, sys, clear, man, sync and
     * profile. -ce and -r check their input and change nothing.
     */
    @Test
    public void sessionAndHelp() throws Exception
    {
        // A command that prints nothing still returns "\n\n". -b adds the person as a buddy, as lu
        // later shows with isBuddy=true.
        assertEquals("\n\n", send("user -a \"Bob Stone\" bob@example.com -b"));
        send("user -a \"Cy Tan\" cy@example.com");
        assertEquals("\nInvalid format\n\n", send("user -a"));
        // People are listed in the order they were added, with the local user first.
        assertEquals("\nP    Ann Lee  ann@example.com\nP    Bob Stone  bob@example.com\nP    Cy Tan  cy@example.com\n\n", send("user -l"));
        assertEquals("\n\n", send("user -cn bob@example.com Robert Stone"));
        // -cn needs a well-formed id followed by both a first and a last name; a bare "bob" is
        // rejected as an id.
        assertEquals("\nPlease enter a first and last name.\n\n", send("user -cn bob@example.com Robert"));
        assertEquals("\nPlease enter a correct users id.\n\n", send("user -cn bob Robert Stone"));
        assertEquals("\nPERSON  Robert Stone  bob@example.com\n\n", send("user -i bob@example.com"));
        // An unknown id prints "???".
        assertEquals("\n???\n\n", send("user -i nobody@example.com"));
        assertEquals("\nPlease enter a email address.\n\n", send("user -ce bob@example.com"));
        // The output of -ce and -r is not checked; lu below still lists bob under the same
        // address, so neither changed the store.
        send("user -ce bob@example.com robert@example.com");
        send("user -r bob@example.com");
        assertEquals("\nPlease enter a users id.\n\n", send("user -r"));
        send("user -b cy@example.com");
        assertEquals("\nMissing User.\n\n", send("user -b nobody@example.com"));
        assertEquals("\nInvalid format.\n\n", send("user -b"));
        assertEquals("\nInvalid command.\n\n", send("user -x"));
        String users = send("lu");
        // \S+ stands for each person's id, which is not known in advance; only the local user has
        // isBuddy=false.
        assertTrue(users, users.matches("(?s)\n\nP    \\S+  Ann Lee  ann@example.com isBuddy=false\nP    \\S+  Robert Stone  bob@example.com isBuddy=true\nP    \\S+  Cy Tan  cy@example.com isBuddy=true\n\n\n"));

        // The user's home lies under the fixture's home folder, named by the user's address.
        assertTrue(send("env").contains("com.caltavel.user.home=" + fixture.home.getPath() + "/Caltavel/users/ann@example.com/\n"));
        assertTrue(send("sys").contains("\njava.version=" + System.getProperty("java.version") + "\n"));
        assertEquals("\nThis console does not support this feature.\n\n", send("clear"));
        String all = send("man");
        assertTrue(all, all.contains(">>>>>>>> All commands <<<<<<<<") && all.contains("\n   mkproject\n") && all.contains("\n   lln\n"));
        assertTrue(send("man ls").contains("ls - lists the contents of a Project."));
        String user = send("man user");
        assertTrue(user, user.contains("quit - exits the terminal.") && user.contains("user [-r] or [-cn] or [-ce] [-i] [user id]"));
        // For "title" man prints null, while an unknown command gets the message on the next line.
        assertEquals("\nnull\n\n", send("man title"));
        assertEquals("\nNo man page for the command: nosuch\n\n", send("man nosuch"));
        assertEquals("\n\n", send("sync"));
        assertEquals("\n\n", send("profile"));
    }

    /**
     * cd, ls (plain, -a, -t, -r, -d), locations -l, lc, lp, lrel, lvp, docs -l [-a], tasks (add,
     * subtask, list, inspect) and remarks (add, list), with their messages.
     */
    @Test
    public void navigatingAndListing() throws Exception
    {
        plans();
        assertTrue(fixture.output().endsWith("caltavel:[Plans]> "));
        // The fresh Plans holds only the imported notes.txt; the hidden file was skipped.
        assertEquals("\nChildren\n--------\n\nDocuments\n--------\nnotes.txt\n\nRemarks\n--------\n\nTasks\n--------\n\nRelationships\n--------\n\n", send("ls"));
        String path = new File(files, "Plans").getAbsolutePath();
        send("cd Old Home");
        // ls -a shows the local path Plans was imported from.
        assertTrue(send("ls -a").contains("  Ann Lee  \"Plans\"  \"  " + path + "\n"));
        send("cd Plans");
        // Plans lies in Old Home (1007), which has no local path, and notes.txt lies in Plans
        // (1001). Without -l, locations prints nothing.
        assertTrue(send("locations -l").contains("  Ann Lee  1007  \"Old Home\"  <none>\n"));
        assertTrue(send("locations -l notes.txt").contains("  Ann Lee  1001  \"Plans\"  " + path + "\n"));
        assertTrue(fixture.output().endsWith("caltavel:[Plans]> "));
        assertEquals("", send("locations"));

        String concepts = send("lc");
        // The 6 after notes.txt's id is its size: "hello\n" is six bytes.
        assertTrue(concepts, concepts.contains("  1001  0  Ann Lee  Plans      " + path + "\n") && concepts.contains("  1002  6  Ann Lee  notes.txt   "));
        String projects = send("lp");
        assertTrue(projects, projects.contains("Plans") && !projects.contains("notes.txt"));
        assertEquals("\nVisual Properties: {}\n\n", send("lvp"));
        String documents = send("docs -l");
        assertTrue(documents, documents.matches("(?s)\n0\\) .*  1002  6  Ann Lee  notes.txt   .*\n      Locations:\n      ----------\n      0\\) Plans \\[owner: Ann Lee\\]\n\n\n"));
        // docs -l -a prints the same as docs -l here, ls -d wraps it in one more pair of newlines,
        // and docs without -l prints nothing.
        assertEquals(documents, send("docs -l -a"));
        assertEquals("\n" + documents + "\n", send("ls -d"));
        assertEquals("\n\n", send("docs"));

        assertTrue(send("tasks -l").contains("No tasks."));
        send("tasks -n \"write report\"");
        // -ns 0 adds a subtask under top task 0, which is then numbered 0.0.
        send("tasks -ns 0 \"draft outline\"");
        send("tasks -n \"call Bob\"");
        assertEquals("\nA description of the task is required.\n", send("tasks -n"));
        // There is no top task 9 to hold a subtask.
        assertEquals("\nParent Task not found.\n\n", send("tasks -ns 9 x"));
        String tasks = send("tasks -l");
        assertTrue(tasks, tasks.matches("(?s)\n0\\) .*  write report   write report   --\n  0\\.0\\) .*  draft outline   draft outline   --\n      Locations:\n.*\n1\\) .*  call Bob   call Bob   --\n.*"));
        assertTrue(send("tasks -i 0.0").contains("  draft outline   draft outline   --"));
        assertEquals("\nTask not found.\n\n", send("tasks -i 7"));
        // -ia 1 reaches the subtask that -i calls 0.0.
        assertTrue(send("tasks -ia 1").contains("  draft outline   draft outline   --"));
        assertTrue(send("ls -t").contains("write report"));

        assertTrue(send("remarks -l").contains("No remarks."));
        send("remarks -n \"looks good\"");
        assertEquals("\nThere was no text for the remark.\n", send("remarks -n"));
        String remarks = send("remarks -l");
        assertTrue(remarks, remarks.contains("  1006  0  Ann Lee  looks good   looks good   --\n      Locations:\n      ----------\n      0) Plans [owner: Ann Lee]\n"));
        // ls -r shows the same listing as remarks -l inside one more pair of newlines.
        assertEquals("\n" + remarks + "\n", send("ls -r"));
        assertEquals("\nChildren\n--------\n\nDocuments\n--------\nnotes.txt\n\nRemarks\n--------\nlooks good\n\nTasks\n--------\nwrite report\ncall Bob\n\nRelationships\n--------\n\n", send("ls"));

        Concept plans = fixture.terminal.getSelectedNode();
        User ann = fixture.terminal.getUserServices().getLocalUser();
        DataAccess da = fixture.terminal.getDataServices().getDataAccess();
        // Tasks are added straight through DataAccess so that indexes reach two digits. Three
        // steps go under "call Bob" (index 1), giving 1.2 for step 2. Top tasks 2 to 12 follow the
        // two typed ones, so "task 12" lands at index 12.
        for (int i = 0; i < 3; i++)
            da.add().task(ann, (Concept) plans.getTasks().getConcepts().get(1), ConceptFactory.createTask("step " + i, ann));
        for (int i = 2; i <= 12; i++)
            da.add().task(ann, plans, ConceptFactory.createTask("task " + i, ann));
        assertTrue(send("tasks -i 12").contains("  task 12   task 12   --"));
        assertTrue(send("tasks -i 1.2").contains("  step 2   step 2   --"));

        send("cd Old Collections Project");
        send("tasks -n \"pack boxes\"");
        // tasks -s 0 prints nothing, and afterwards the task's list holds an entry under the
        // selected project's own id.
        assertEquals("\n\n", send("tasks -s 0"));
        Concept bundle = fixture.terminal.getSelectedNode();
        assertTrue(((Concept) bundle.getTasks().getConcepts().get(0)).getAcl().hasEntry(bundle.getID()));
    }

    /**
     * mkproject, mkrel, ln, lln and rm with their questions and messages; after quit and a new
     * start, ls and the listings show the changes.
     */
    @Test
    public void creatingLinkingAndRemovingAreStored() throws Exception
    {
        plans();
        // mkproject takes an optional x and y, which become the child's place (see the layout
        // test).
        assertEquals("\"Alpha\" created.\n", send("mkproject Alpha"));
        assertEquals("\"Beta\" created.\n", send("mkproject Beta 10 20"));
        // A title differing only in case counts as taken. The "n" answer creates nothing, and
        // after the restart lp shows no "alpha".
        String asked = send("mkproject alpha\nn");
        assertEquals("\"Plans\" already contains a concept called \"alpha\". Continue? (y/n):  ", asked);
        send("cd Old Home");
        // From Old Home, mkproject fails with this message.
        assertEquals("Failed to create the project. Only a project can can hold another project.\n", send("mkproject Gamma"));
        send("cd Alpha");
        // Gamma is made inside Alpha and linked into Plans below, so it ends up with both as
        // locations.
        send("mkproject Gamma");

        send("cd Plans");
        // mkrel prints nothing on success, and it reports a missing name, a document or a lone
        // argument.
        assertEquals("", send("mkrel Alpha Beta"));
        assertEquals("nosuch: No such project or file.\n\"nosuch\" is missing.\n", send("mkrel Alpha nosuch"));
        assertEquals("\"notes.txt\" is not a project.\n", send("mkrel Alpha notes.txt"));
        assertEquals("Incorect format\n", send("mkrel Alpha"));
        assertEquals("nosuch: No such project or file.\nUnable to locate the object \"nosuch\"\n", send("ln nosuch"));
        // ln refuses a concept that contains the selected node, the node itself, and a concept
        // already linked there.
        assertEquals("This concept can't be linked to another concept that's directly contained within itself.\n", send("ln \"Old Home\""));
        assertEquals("This concept can't be linked to itself.\n", send("ln Plans"));
        assertEquals("A link already exists.\n", send("ln Alpha"));
        assertEquals("A link for \"Gamma\" has been created.\n", send("ln Gamma"));
        // The relationship mkrel made is found by query so that its id can be given to ln.
        Concept relationship = (Concept) fixture.terminal.getDataServices().getDataAccess().select().query(Relationship.class, "").get(0);
        assertEquals("A relationship can't be linked.\n", send("ln " + relationship.getID()));
        send("cd Beta");
        assertEquals("A link for \"notes.txt\" has been created.\n", send("ln notes.txt"));
        write(new File(files, "say \"hi\".txt"), "hi");
        // The rest of the line, spaces and quotes included, is taken as the file name.
        assertEquals("say \"hi\".txt: Added file to the concept - Beta\n", send("lln say \"hi\".txt"));
        send("cd Plans");
        assertEquals("nosuch: No such file\n", send("lln nosuch"));
        write(new File(files, "more.txt"), "more");
        assertEquals("more.txt: Added file to the concept - Plans\n", send("lln more.txt"));
        send("cd notes.txt");
        // With the document notes.txt selected, lln refuses to link.
        assertEquals("Only support linking to a project\n", send("lln more.txt"));
        send("cd Plans");

        send("tasks -n one");
        send("tasks -n two");
        send("remarks -n first");
        // rm asks first; "n" cancels, and "y" removes task 1 ("two"), so after the restart only
        // "one" is left.
        assertEquals("Permanently remove this item and all enclosed items? [y/n]: canceled\n", send("rm -t 1\nn"));
        assertEquals("Permanently remove this item and all enclosed items? [y/n]: Remark task\n", send("rm -t 1\ny"));
        assertEquals("Missing task\n", send("rm -t 5"));
        assertEquals("Permanently remove this item and all enclosed items? [y/n]: Remark removed\n", send("rm -r 0\ny"));
        assertEquals("Missing remark\n", send("rm -r 0"));
        assertEquals("Permanently remove this item and all enclosed items? [y/n]: Document removed\n", send("rm -d more.txt\ny"));
        assertEquals("Missing document\n", send("rm -d nosuch"));
        assertEquals("nosuch: No such project or file.\nCould not find the concept \"nosuch\"\n", send("rm -p nosuch"));
        // "Old Home" is a location of Plans, not a child of it, so rm -p refuses it.
        assertEquals("parent is not a location of child\n", send("rm -p \"Old Home\""));
        // rm -p removes on a timer thread, so the test waits until ls no longer shows Beta and
        // only then checks the progress line.
        assertTrue(send("rm -p Beta\ny").startsWith("Permanently remove this item and all enclosed items? [y/n]: "));
        until("ls", printed -> !printed.contains("Beta"));
        assertTrue(fixture.output().contains("Removed 1 of 1: Beta\n"));

        restart();
        send("cd Plans");
        assertEquals("\nChildren\n--------\nAlpha\nGamma\n\nDocuments\n--------\nnotes.txt\n\nRemarks\n--------\n\nTasks\n--------\none\n\nRelationships\n--------\n\n", send("ls"));
        send("cd Beta");
        // Beta, taken from its only location, is trashed but can still be reached with cd.
        assertEquals("\ntrashed = true\n\n", send("trashed"));
        assertTrue(send("docs -l").contains("  notes.txt   "));
        send("cd Alpha");
        assertTrue(send("lrel").contains("  1003  0  Ann Lee  "));
        assertTrue(send("ls").contains("\nChildren\n--------\nGamma\n"));
        send("cd Gamma");
        String locations = send("locations -l");
        assertTrue(locations, locations.contains("\"Alpha\"") && locations.contains("\"Plans\""));
        String projects = send("lp");
        // lp still lists the trashed Beta, and no "alpha" was ever made.
        assertTrue(projects, projects.contains("  Alpha  ") && projects.contains("  Beta  ") && !projects.contains("  alpha  "));
    }

    /**
     * Each property keyword reads the selected node's property and, where the code offers it,
     * changes it with -c; the changes are stored.
     */
    @Test
    public void propertiesOfTheSelectedNode() throws Exception
    {
        plans();
        assertEquals("\ntitle = Plans\n\n", send("title"));
        // -c prints the old value and the new one.
        assertEquals("\ntitle = [old-value=Plans, new-value=Big Plans]\n\n", send("title -c \"Big Plans\""));
        assertEquals("\nPlease enter a title\n\n", send("title -c"));
        // A new project's description is empty.
        assertEquals("\ndescription = [old-value=, new-value=for the year]\n\n", send("description -c \"for the year\""));
        assertEquals("\nPlease enter a description\n\n", send("description -c"));
        // vp reads a named visual property; one that was never set is null.
        assertEquals("\ncolor = null\n\n", send("vp color"));
        assertEquals("\ncolor [old-value=null, new-value=red]\n\n", send("vp -c color red"));
        assertEquals("\nMissing property name.\n\n", send("vp"));
        assertEquals("\nowner = Ann Lee\n\n", send("owner"));
        assertEquals("\npriority level = 0\n\n", send("prioritylevel"));
        send("prioritylevel -c 5");
        assertTrue(send("createddate").startsWith("\ncreated date = "));
        // Each date keyword gets a different day, written in the default SimpleDateFormat pattern
        // that the commands accept. After the restart each one can then be matched to the value it
        // was given.
        String[] dates = { "modifieddate", "startdate", "completiondate", "lastviewdate", "duedate" };
        for (int i = 0; i < dates.length; i++)
            assertEquals(dates[i], "\n\n", send(dates[i] + " -c \"" + new SimpleDateFormat().format(date(i)) + "\""));
        assertEquals("\nIncorrect date format.\n\n", send("startdate -c bad"));
        send("recurrence -c TRUE");
        // For a project, size -c prints the new size.
        assertEquals("\nsize = 42\n\n", send("size -c 42"));
        assertEquals("\ntrashed = false\n\n", send("trashed"));

        restart();
        // The renamed project is found by its new title typed in lower case.
        send("cd big plans");
        assertEquals("\ntitle = Big Plans\n\n", send("title"));
        assertEquals("\ndescription = for the year\n\n", send("description"));
        assertEquals("\ncolor = red\n\n", send("vp color"));
        assertEquals("\npriority level = 5\n\n", send("prioritylevel"));
        // The default pattern keeps only minutes, so date() sets no seconds; that lets the stored
        // value equal date(i) exactly.
        assertEquals("\nmodified date = " + date(0) + "\n\n", send("modifieddate"));
        assertEquals("\nstart date = " + date(1) + "\n\n", send("startdate"));
        assertEquals("\ncompletion date = " + date(2) + "\n\n", send("completiondate"));
        assertEquals("\nlast view date = " + date(3) + "\n\n", send("lastviewdate"));
        assertEquals("\ndue date = " + date(4) + "\n\n", send("duedate"));
        assertEquals("\nrecurrence = true\n\n", send("recurrence"));
        assertEquals("\nsize = 42\n\n", send("size"));

        send("cd notes.txt");
        // For the document, size stays 6, the byte count of its file, although -c 3 was given;
        // size -r prints nothing.
        assertEquals("\nsize = 6\n\n", send("size -c 3"));
        assertEquals("\n\n", send("size -r"));

        send("user -a \"Bob Stone\" bob@example.com");
        // Ownership of notes.txt passes to the newly added person. Its priority level is 0, apart
        // from the 5 given to its parent.
        send("owner -c bob@example.com");
        assertEquals("\nowner = Bob Stone\n\n", send("owner"));
        assertEquals("\npriority level = 0\n\n", send("prioritylevel"));
    }

    /**
     * lcd (relative, up, absolute, missing), lpwd, lls with -a and -l as whole words or of a named
     * folder, and open, whose failure to start an opener is reported.
     */
    @Test
    public void localFolder() throws Exception
    {
        // The local folder starts at the fixture's home.
        assertEquals("\n" + fixture.home.getAbsolutePath() + "\n\n", send("lpwd"));
        new File(files, "sub").mkdir();
        write(new File(files, "sub/b.txt"), "b");
        write(new File(files, "a.txt"), "a");
        write(new File(files, ".hidden"), "h");
        String folder = files.getAbsolutePath();
        // Moves to the parent of files first, so the next lcd is relative to it.
        send("lcd " + files.getParent());
        assertEquals("Changed local directory to: " + folder + "\n", send("lcd " + files.getName()));
        assertEquals("Changed local directory to: " + folder + "/sub\n", send("lcd sub"));
        // "../sub" taken from sub leads back to sub, and the printed path is normalised.
        assertEquals("Changed local directory to: " + folder + "/sub\n", send("lcd ../sub"));
        assertEquals("Changed local directory to: " + folder + "\n", send("lcd .."));
        assertEquals("nosuch: No such concept\n", send("lcd nosuch"));
        // A missing name prints the name given, or null when there is none.
        assertEquals("null: No such concept\n", send("lcd"));
        assertEquals("\n" + folder + "\n\n", send("lpwd"));

        String plain = send("lls");
        // Plain lls marks folders with " d" and leaves out names starting with a dot; -a shows
        // them.
        assertTrue(plain, plain.startsWith("Local directory name: " + files.getName() + "\n") && plain.contains("\n d   sub\n") && plain.contains("\n     a.txt\n") && !plain.contains(".hidden"));
        assertTrue(send("lls -a").contains("\n     .hidden\n"));
        assertEquals("Local directory name: sub\n     b.txt\n", send("lls sub"));
        String detail = send("lls -l");
        assertTrue(detail, detail.matches("(?s).*\n d    \\d\\d \\w+ \\d{4} \\d\\d:\\d\\d +1   sub\n.*") && !detail.contains(".hidden"));
        // "-al" is not split into -a and -l: the output has the same length as plain lls.
        assertEquals(plain.length(), send("lls -al").length());
        // open with no target reports that nothing could be opened.
        assertEquals("Could not open file or project.\n", send("open"));
    }

    /**
     * updateremarks, makethingsrightwiththedatabase, iwishnottoreadanymore, emptytrash and
     * ithinkallpeopleareidiots, each after its question: only "y" goes ahead.
     */
    @Test
    public void maintenance() throws Exception
    {
        plans();
        DataAccess da = fixture.terminal.getDataServices().getDataAccess();
        User ann = fixture.terminal.getUserServices().getLocalUser();
        send("remarks -n \"call back\"");
        Concept remark = (Concept) fixture.terminal.getSelectedNode().getRemarks().getConcepts().get(0);
        // The remark's title is blanked directly through DataAccess, so updateremarks, which
        // prints how many remarks it looked at, has a changed remark to work on.
        da.change().title(ann, remark, "");
        assertEquals("\nREMARKS SIZE=1\n\n", send("updateremarks"));
        assertTrue(send("remarks -l").contains("  1006  0  Ann Lee  call back      --\n"));
        assertEquals("\nShall we ? \n", send("makethingsrightwiththedatabase\ny"));

        // "n" stops after the question. "y" trashes every document and prints its trashed state
        // before and after.
        assertEquals("\nShall we remove all documents then? \n", send("iwishnottoreadanymore\nn"));
        assertEquals("\nShall we remove all documents then? START [notes.txt] is trashed: false\n     Removed [notes.txt] from [Plans]\nEND [notes.txt] is trashed: true\n\n",
                send("iwishnottoreadanymore\ny"));
        send("cd Trash");
        assertTrue(send("ls").startsWith("\nItems in trash = 1\n"));
        // "n" leaves the one trashed item; "y" empties the trash, and lc no longer lists
        // notes.txt.
        send("emptytrash\nn");
        assertTrue(send("ls").startsWith("\nItems in trash = 1\n"));
        assertEquals("\nDo you really want to empty the trash? \n", send("emptytrash\ny"));
        assertTrue(send("ls").startsWith("\nItems in trash = 0\n"));
        assertFalse(send("lc").contains("notes.txt"));

        send("user -a \"Bob Stone\" bob@example.com");
        Person bob = (Person) da.select().user("bob@example.com");
        send("cd Plans");
        Concept plans = fixture.terminal.getSelectedNode();
        send("mkproject Bobs");
        send("cd Bobs");
        Concept bobs = fixture.terminal.getSelectedNode();
        // Bob gets Write on both projects and becomes owner of Bobs directly through DataAccess,
        // so the command below has something to undo.
        da.add().user(ann, plans, bob, Permissions.Write());
        da.add().user(ann, bobs, bob, Permissions.Write());
        da.change().owner(ann, bobs, bob);
        assertEquals("\nowner = Bob Stone\n\n", send("owner"));
        send("ithinkallpeopleareidiots\nn");
        assertTrue(plans.getAcl().hasEntry(bob.getID()));
        // After "y" the command reports the users and the concepts in Bob's profile, removes him
        // from both lists and gives Bobs back to the local user.
        String removed = send("ithinkallpeopleareidiots\ny");
        assertTrue(removed, removed.contains("Number of users: 2\nIs local user: true\nIs local user: false\nType of user: PERSON[person=PERSON]\nNumber of concepts in their profile: 2\n"));
        assertTrue(removed, removed.contains("Removed user [Bob Stone] from concept [Plans]\nChanged ownership of concept to localuser\nRemoved user [Bob Stone] from concept [Bobs]\n"));
        assertEquals("\nowner = Ann Lee\n\n", send("owner"));
        assertFalse(plans.getAcl().hasEntry(bob.getID()) || bobs.getAcl().hasEntry(bob.getID()));
    }

    /**
     * cd and cp find a concept by its title in any case, or by its id. Several matches are listed
     * ('*' for those located in the selected node) and one is chosen by number, 0 cancelling (as
     * in ln's lookup); a Child, which only places a concept in a project, is not a match.
     */
    @Test
    public void aNameIsLookedUpByTitleOrId() throws Exception
    {
        // "WORK" matches both Work projects whatever the case. "*" marks the one located in the
        // selected Collections, and the answer 2 picks that one.
        String found = send("cd WORK\n2");
        assertTrue(found, found.matches("(?s)\nFound 2 matches\\. Please select one or enter '0' to cancel\\. \\('\\*' = located in current dir\\)\n    1\\)  .*  0  Ann Lee  1007   Work   \n \\*  2\\)  .*  0  Ann Lee  1007   Work   \n\nSelect number:  "));
        assertTrue(send("locations -l").contains("  1009  \"Collections\"  "));
        // Answering 0 cancels, and cp then reports the name as not found while the selection
        // stays.
        assertTrue(send("cp work\n0").endsWith("\nSelect number:  work: No such project or file.\n"));
        assertTrue(send("locations -l").contains("  1009  \"Collections\"  "));
        // Choice 1 is the other Work, which lies in Old Collections Project (1008).
        send("cp work\n1");
        assertTrue(send("locations -l").contains("  1008  \"Old Collections Project\"  "));
        plans();
        assertTrue(send("ln work\n0").endsWith("\nSelect number:  work: No such project or file.\nUnable to locate the object \"work\"\n"));
        String id = fixture.terminal.getSelectedNode().getID();
        send("cd Collections");
        assertEquals("", send("cd pLaNs"));
        assertTrue(fixture.output().endsWith("caltavel:[Plans]> "));
        send("cd Collections");
        // cp also accepts an id, and both cd and cp print nothing on success.
        assertEquals("", send("cp " + id));
        assertTrue(fixture.output().endsWith("caltavel:[Plans]> "));
        assertEquals("", send("cd"));
        // An unquoted name with spaces is looked up whole; on failure the selection stays.
        assertEquals("no such thing: No such project or file.\n", send("cd no such thing"));
        assertTrue(fixture.output().endsWith("caltavel:[Plans]> "));
    }

    /**
     * A concept taken from its last location goes to the trash of that location, one still placed
     * elsewhere does not; each location has its own trash, which cd finds by its title.
     */
    @Test
    public void anOrphanGoesToTheTrashOfItsLastLocation() throws Exception
    {
        plans();
        send("mkproject Alpha");
        send("cd Alpha");
        // notes.txt is linked into Alpha before it is removed from Plans, so it keeps a location
        // and is not trashed.
        send("ln notes.txt");
        send("tasks -n one");
        // Task "one" leaves its only location, Alpha, and goes to Alpha's trash; "two" goes to
        // Plans's trash.
        send("rm -t 0\ny");
        send("cd Plans");
        send("rm -d notes.txt\ny");
        send("cd notes.txt");
        assertEquals("\ntrashed = false\n\n", send("trashed"));
        send("cd Plans");
        send("tasks -n two");
        send("rm -t 0\ny");
        // Two concepts are titled Trash. Each ls shows one item, and the tasks are checked on the
        // joined text because the order of the two trashes is not fixed.
        String trashes = send("cd Trash\n1");
        assertTrue(trashes, trashes.contains("  0  Ann Lee  1000   Trash   \n") && trashes.contains("2)  "));
        String first = send("ls");
        send("cd Trash\n2");
        String second = send("ls");
        assertTrue(first + second, first.startsWith("\nItems in trash = 1\n") && second.startsWith("\nItems in trash = 1\n"));
        assertTrue(first + second, (first + second).contains("   Ann Lee   one   one   ") && (first + second).contains("   Ann Lee   two   two   "));
        send("cd Alpha");
        // Alpha still holds the document that Plans gave up.
        assertTrue(send("ls").contains("\nDocuments\n--------\nnotes.txt\n"));
    }

    /**
     * emptytrash deletes a removed concept with what it held and no other location held, and with
     * its relationships; a new start lists what is left. mkrel's relationship is owned by its maker.
     */
    @Test
    public void emptyingTheTrashDeletesWhatTheItemsHeld() throws Exception
    {
        plans();
        send("mkproject Red");
        send("mkproject Blue");
        send("mkrel Red Blue");
        send("cd Blue");
        String listed = send("ls -a");
        // The relationship mkrel made is listed in Blue and owned by the local user.
        assertTrue(listed, listed.matches("(?s).*\nRelationships\n--------\n[^\n]*  0  Ann Lee  [^\n]*\n\n"));
        send("cd Plans");
        send("tasks -n \"plan trip\"");
        send("tasks -ns 0 \"book hotel\"");
        // Removing the task also takes its subtask "book hotel", which lc must not list after the
        // trash is emptied.
        send("rm -t 0\ny");
        // rm -p runs on a timer thread; the wait makes sure Red is in the trash before it is
        // emptied.
        send("rm -p Red\ny");
        until("ls", printed -> !printed.contains("Red"));
        send("emptytrash\ny");
        restart();
        send("cd Plans");
        assertEquals("\nNo tasks.\n\n", send("tasks -l -a"));
        String all = send("lc");
        assertFalse(all, all.contains("book hotel") || all.contains("  1003  "));
        send("cd Blue");
        // Blue's relationship with Red was deleted along with Red.
        assertEquals("\n\n", send("lrel"));
    }

    /**
     * A child's layout is its place in the project: mkproject x y, ln and lln place it, layout -sc
     * moves it (whole numbers), layout -c shows it, and it is stored.
     */
    @Test
    public void aChildsLayoutIsItsPlaceInTheProject() throws Exception
    {
        plans();
        send("mkproject Alpha 5 6");
        // The x and y from mkproject are the last two layout values.
        assertEquals("\nlayout (Alpha) = Layout[1.0, 0.0, 0.0, 1.0, 5.0, 6.0] arrange-as=default\n\n", send("layout -c Alpha"));
        // 12.7 is kept as whole number 12, so after the restart the layout reads 12.0, not 13.0.
        assertEquals("\n\n", send("layout -sc Alpha 12.7,30"));
        // For a document, layout -c prints nothing.
        assertEquals("\n\n", send("layout -c notes.txt"));
        send("cd Old Home");
        // lln placed Plans at 0, 0.
        assertEquals("\nlayout (Plans) = Layout[1.0, 0.0, 0.0, 1.0, 0.0, 0.0] arrange-as=default\n\n", send("layout -c Plans"));
        restart();
        send("cd Plans");
        assertEquals("\nlayout (Alpha) = Layout[1.0, 0.0, 0.0, 1.0, 12.0, 30.0] arrange-as=default\n\n", send("layout -c Alpha"));
        // layout with no name prints the selected node's own layout.
        assertEquals("\nlayout = Layout[1.0, 0.0, 0.0, 1.0, 0.0, 0.0] arrange-as=default\n\n", send("layout"));
    }

    private String send(String line)
    {
        // Returns what the console printed in answer to the line.
        return fixture.send(line);
    }

    private void restart() throws Exception
    {
        // Only a running terminal is quit, and running is set only after start returns.
        if (running)
            fixture.quit();
        fixture.start();
        running = true;
    }

    /**
     * Imports the local folder Plans (notes.txt, and a hidden file that is skipped) into Old Home
     * and selects it.
     */
    private void plans() throws IOException
    {
        File plans = new File(files, "Plans");
        plans.mkdir();
        write(new File(plans, "notes.txt"), "hello\n");
        // The hidden file checks that lln skips it: only notes.txt is reported.
        write(new File(plans, ".hidden"), "h");
        // lln then resolves "Plans" against the folder of local files.
        send("lcd " + files.getAbsolutePath());
        send("cd Old Home");
        assertEquals("Plans: Added directory to the concept - Old Home\nnotes.txt: Added file to the concept - Plans\n", send("lln Plans"));
        send("cd Plans");
    }

    /**
     * Sends the line until what it prints passes the test: rm -p removes on a timer thread.
     */
    private String until(String line, Predicate<String> done)
    {
        // Each failing round asserts that the deadline has not passed, so a timeout fails with the
        // last output as its message.
        long end = System.currentTimeMillis() + TerminalFixture.TIMEOUT;
        String printed;
        while (!done.test(printed = send(line)))
            assertTrue(printed, System.currentTimeMillis() < end);
        return printed;
    }

    private static Date date(int day)
    {
        // Month 0 is January, day is added to the day of the month, and seconds are left at zero
        // to match the minute precision of the date commands.
        return new GregorianCalendar(2024, 0, 10 + day, 15, 45).getTime();
    }

    private static void write(File file, String text) throws IOException
    {
        // FileWriter uses the platform charset; the ASCII texts written here give one byte per
        // character, which the size checks on notes.txt rely on.
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }
}
