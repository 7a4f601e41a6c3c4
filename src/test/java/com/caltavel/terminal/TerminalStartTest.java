package com.caltavel.terminal;

import static org.junit.Assert.*;

import com.caltavel.ChildJava;
import com.caltavel.PeerProcess;
import com.caltavel.concept.Child;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Project;
import com.caltavel.user.Person;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Terminal.run(): the start on a registered default profile, the data store migration it runs
 * once, and the registration of a new user on the console, which needs a licence key.
 */
public class TerminalStartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Registration finds the profile, login goes through without a question, the services start,
     * and the prompt shows the home project until quit.
     */
    @Test
    public void aRegisteredProfileStartsAtThePromptAndQuits() throws Exception
    {
        TerminalFixture fixture = new TerminalFixture(tmp.getRoot());
        String started = fixture.start();
        assertTrue(started, started.startsWith("\nStarting Caltavel.\nStarting Registration Service.\nRegistration Complete.\nStarting Login Service.\nLogin Successful."));
        assertTrue(started, started.contains("Welcome to Caltavel."));
        assertTrue(fixture.output(), fixture.output().endsWith("caltavel:[Collections]> "));
        assertEquals("The \"nosuch\" command could not be found.\n", fixture.send("nosuch"));
        fixture.quit();
    }

    /**
     * A store at version 0 gets a new Collections holding Work, Play, School and Old Home, which
     * holds the old home; the next start finds it stored, as the home, and does not migrate again.
     */
    @Test
    public void theMigrationBuildsCollectionsOnce() throws Exception
    {
        TerminalFixture fixture = new TerminalFixture(tmp.getRoot());
        fixture.start();
        String collections = fixture.terminal.getSelectedNode().getID();
        fixture.quit();

        fixture.start();
        assertTrue(fixture.output(), fixture.output().endsWith("caltavel:[Collections]> "));
        Terminal terminal = fixture.terminal;
        assertEquals(1, terminal.getDataServices().getDataStoreVersion());
        Project home = (Project) terminal.getSelectedNode();
        assertEquals(collections, home.getID());
        assertEquals(collections, ((Person) terminal.getUserServices().getLocalUser()).getHomeID());
        ConceptTemplate children = home.getChildren();
        assertEquals(4, children.size());
        String[] titles = { "Work", "Play", "School", "Old Home" };
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], children.get(i).getTitle());
        ConceptTemplate old = ((Project) ((Child) children.get(3)).getConcept()).getChildren();
        assertEquals(1, old.size());
        assertEquals("Old Collections Project", old.get(0).getTitle());
        assertEquals(1008, ((Child) old.get(0)).getConcept().getType());
        fixture.quit();
    }

    /**
     * A database named at the start (Terminal.main's argument) is the store opened, in the user's
     * data folder.
     */
    @Test
    public void aDatabaseNamedAtTheStartIsTheStoreOpened() throws Exception
    {
        TerminalFixture fixture = new TerminalFixture(tmp.getRoot());
        File data = new File(tmp.getRoot(), "Caltavel/users/ann@example.com/data");
        Files.copy(new File(data, "default.odb").toPath(), new File(data, "copy.odb").toPath());
        fixture.start("copy.odb");
        assertEquals(new File(data, "copy.odb").getPath(), fixture.terminal.getDataServices().getPath());
        fixture.quit();
    }

    /**
     * The end of the input ends a question for a number as 0 does, which cancels, and then the
     * terminal, as quit does.
     */
    @Test
    public void theEndOfTheInputEndsTheQuestionAndTheTerminal() throws Exception
    {
        TerminalFixture fixture = new TerminalFixture(tmp.getRoot());
        fixture.start();
        fixture.end("cd work\n");
        assertTrue(fixture.output(), fixture.output().endsWith("\nSelect number:  work: No such project or file.\n"));
    }

    /**
     * The console asks for the licence key and hands it to the check. The account service is not
     * reachable (its setting points at a closed port here), so the key is refused: the program
     * says so, and Quit ends it with status 1.
     */
    @Test
    public void aLicenceKeyThatIsNotAcceptedEndsTheProgram() throws Exception
    {
        File home = tmp.newFolder("home");
        new File(home, "Caltavel").mkdirs();
        new PropertyList(new File(home, "Caltavel/app.plist")).put("com.caltavel.aacountservice.url", "http://127.0.0.1:" + PeerProcess.freePort() + "/");
        ChildJava terminal = new ChildJava(tmp.newFolder("run"), home, Terminal.class.getName());
        try
        {
            terminal.waitFor("Name ");
            terminal.type("Ann Lee");
            terminal.type("ann@example.com");
            terminal.type("secret");
            terminal.type("y");
            terminal.waitFor("Account ID");
            terminal.type("not-a-key");
            String refused = terminal.waitFor("0) Quit  1) Try again");
            assertTrue(refused, refused.contains("There was an error in trying to validate the key."));
            terminal.type("0");
            assertEquals(1, terminal.exit());
            assertFalse(terminal.output(), terminal.output().contains("Login"));
        }
        finally
        {
            terminal.destroy();
        }
    }
}
