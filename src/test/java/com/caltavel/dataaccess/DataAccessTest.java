/*
 * DefaultDataAccess runs on a fresh object store file in each test. The tests check that the
 * program's filter strings select what they say, and that a failed insert is rolled back and
 * reported. They also check the events fired after commits, trashing and restoring an orphan, and
 * that LinkFile stores a path only once. Opening a second DefaultDataAccess on the same path shows
 * what was committed, not what one instance holds in memory.
 */
package com.caltavel.dataaccess;

import static org.junit.Assert.*;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.LinkFile;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataAccessTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path;
    private DataAccess da;
    private Person ann = UserFactory.createPerson("Ann Lee", "ann@example.com");

    @Before
    public void open() throws Exception
    {
        // Each test has its own store in the temporary folder, so no data is carried between
        // tests.
        path = new File(tmp.getRoot(), "default.odb").getPath();
        da = new DefaultDataAccess(path);
    }

    /**
     * The filter strings the program writes, as it writes them.
     */
    @Test
    public void theProgramsFiltersSelectWhatTheySay() throws Exception
    {
        Person bob = UserFactory.createPerson("Bob Roe", "bob@example.com");
        Person eve = UserFactory.createNonCaltavelPerson("eve@example.com");
        bob.setIsBuddy(true);
        // Bob and Eve are buddies and Ann is not, so "isBuddy==true" counts two.
        eve.setIsBuddy(true);
        Project home = ConceptFactory.createProjectBundle("Home", ann);
        // The quotes in the file name test escaping in the title filter below, where the Java text
        // \\\" reaches the query as \" and matches the quote in the title.
        Document file = ConceptFactory.createDocument(new File(tmp.getRoot(), "notes \"a\".txt"), ann);
        Document link = ConceptFactory.createDocument(new URL("http://example.com/x"), "x", ann);
        // The empty title and null owner are what the "title.length( ) == 0" filter must find.
        Project untitled = ConceptFactory.createProject("", null);
        Relationship r = ConceptFactory.createRelationship(home, untitled);
        da.insert().user(ann);
        da.insert().user(bob);
        da.insert().user(eve);
        da.insert().concept(ann, home);
        da.insert().concept(ann, untitled);
        da.add().document(ann, home, file);
        da.add().document(ann, home, link);
        da.insert().relationship(ann, r);
        // Granting Bob write on home puts the ACL entry that the bundle filter checks by his id.
        da.add().user(ann, home, bob, Permissions.Write());

        SelectTool select = da.select();
        assertEquals(2, select.query(Person.class, "isBuddy==true").size());
        assertEquals(eve, select.query(Person.class, "getPublicID() != null && getType( ).equals( \"NON_CALTAVEL_PERSON\" ) && isBuddy==true").get(0));
        // Leaving out Eve by id leaves Bob as the only buddy with a public id.
        assertEquals(1, select.query(Person.class, "getPublicID() != null && isBuddy==true && !getID().equals(\"" + eve.getID() + "\")").size());
        assertEquals(bob, select.query(Person.class, "getFormattedName().equalsIgnoreCase(\"BOB ROE\")").get(0));
        assertEquals(file, select.query(Document.class, "getDocumentPath().trim().length() > 0 && !isURL() && !isEmail() && !inTrash()").get(0));
        assertEquals(1, select.query(Document.class, "getDocumentPath().indexOf(\"notes\") > -1").size());
        // documentPath names a field directly, so filters can use fields as well as methods.
        assertEquals(link, select.query(Document.class, "documentPath.equals(\"http://example.com/x\")").get(0));
        assertEquals(file, select.query(Concept.class, "getTitle().equalsIgnoreCase(\"NOTES \\\"A\\\".TXT\")").get(0));
        assertEquals(untitled, select.query(Concept.class, "title.length( ) == 0").get(0));
        assertEquals(home, select.query(Concept.class, "isPublic()").get(0));
        assertEquals(home, select.query(Project.class, "getType( ) == 1008 && hasAcl( ) && getAcl( ).hasEntry(\"" + bob.getID() + "\")").get(0));
        // No concept has the id "x", so the first clause fails and the relationship is found by
        // its secondary through the OR.
        assertEquals(r, select.query(Relationship.class, "getPrimary().getID().equals(\"x\") || getSecondary().getID().equals(\"" + untitled.getID() + "\")").get(0));
        assertEquals(home, select.query(Concept.class, "getID().equals(\"" + home.getID() + "\")").get(0));
        // The empty filter selects every stored Concept: home, untitled, the two documents and the
        // relationship make five.
        assertEquals(5, select.query(Concept.class, "").size());
        // Nothing went to the trash, so the result at index 0 of the empty answer is null rather
        // than an exception.
        assertNull(select.getResult(select.query(Trash.class, ""), 0));
    }

    @Test
    public void aFailedToolLeavesTheStoreAsItWasAndReports()
    {
        da.insert().user(ann);
        List errors = new ArrayList();
        da.addDataAccessErrorListener(e -> errors.add(e));
        Person copy = UserFactory.createPerson("Ann Copy", "copy@example.com");
        // Sharing Ann's id is what makes the second insert fail.
        copy.setID(ann.getID());
        try
        {
            da.insert().user(copy);
            fail("a second user with one id was stored");
        }
        catch (RuntimeException e)
        {
            // The listener's DataAccessError wraps the very exception that the tool threw to the
            // caller.
            assertEquals(e, ((DataAccessError) errors.get(0)).getCause());
        }
        assertFalse(da.getTransaction().isActive());
        // A new instance on the same file finds no "copy" user, so nothing of the failed insert
        // was committed.
        assertNull(new DefaultDataAccess(path).select().user("copy@example.com"));
        assertEquals(1, da.select().query(Person.class, "").size());
    }

    /**
     * Events come after the commit, with the tool's code and the switch of the time; silent mode
     * covers one operation; a listener may be added while events are dispatched.
     */
    @Test
    public void toolsFireTheirCodesAfterTheCommit()
    {
        Project home = ConceptFactory.createProject("Home", ann);
        Project work = ConceptFactory.createProject("Work", ann);
        Person bob = UserFactory.createPerson("Bob Roe", "bob@example.com");
        da.insert().user(ann);
        da.insert().user(bob);
        da.insert().concept(ann, home);
        List events = new ArrayList();
        List seen = new ArrayList();
        da.addDataAccessListener(e -> {
            events.add(e);
            // A separate instance sees only committed data, so the titles recorded here show each
            // event fired after its commit.
            Concept stored = new DefaultDataAccess(path).select().concept(work.getID());
            seen.add(stored == null ? null : stored.getTitle());
            // Adding a listener from inside a listener must not break the dispatch that is
            // running.
            da.addDataAccessListener(x -> { });
        });

        // The layout may be given as a six-value matrix instead of a Layout.
        da.add().child(ann, home, work, new double[] {1, 0, 0, 1, 5, 5});
        // Only the title change is made with the flag off; the next line turns it back on for the
        // rest.
        da.convertToMsg(false);
        da.change().title(ann, work, "Job");
        da.convertToMsg(true);
        da.silentMode(true);
        // Silent mode hides this priority event, yet the new priority is still stored, as the
        // reopened store shows at the end.
        da.change().priority(ann, work, 2);
        da.change().documentPath(ann, work, "/tmp/job");
        da.remove().child(ann, home, work);
        // The two add().user calls differ in acting user and permission and are expected to fire
        // ADD_USER and then ADD_ACL_USER.
        da.add().user(bob, home, bob, Permissions.Control());
        da.add().user(ann, home, bob, Permissions.Write());

        int[] codes = new int[events.size()];
        for (int i = 0; i < codes.length; i++) codes[i] = ((DataAccessEvent) events.get(i)).getType();
        assertArrayEquals(new int[] {DataAccessConstants.ADD_CHILD, DataAccessConstants.CHANGE_TITLE, DataAccessConstants.CHANGE_DOCUMENT_PATH,
            DataAccessConstants.REMOVE_CHILD, DataAccessConstants.ADD_USER, DataAccessConstants.ADD_ACL_USER}, codes);
        assertEquals("Work", seen.get(0));
        assertEquals("Job", seen.get(1));
        assertTrue(((DataAccessEvent) events.get(0)).convertToMsg());
        assertFalse(((DataAccessEvent) events.get(1)).convertToMsg());
        assertEquals("", ((DataAccessEvent) events.get(2)).getData());
        // The REMOVE_CHILD event carries the removed Child, whose concept is work.
        assertEquals(work, ((Child) ((DataAccessEvent) events.get(3)).getValue()).getConcept());
        assertEquals(2, new DefaultDataAccess(path).select().concept(work.getID()).getPriorityLevel());
    }

    /**
     * A concept taken from its last location goes to that location's trash, and restore brings it
     * back; select().concept never answers with the Child that placed it.
     */
    @Test
    public void anOrphanGoesToTheTrashAndIsRestored()
    {
        Project home = ConceptFactory.createProject("Home", ann);
        Project work = ConceptFactory.createProject("Work", ann);
        da.insert().user(ann);
        da.insert().concept(ann, home);
        da.add().child(ann, home, work, new Layout());
        // The answer is the very instance that was added, not the Child that placed it.
        assertSame(work, da.select().concept(work.getID()));

        // Home is work's only location, so removing it there sends work to home's trash.
        da.remove().child(ann, home, work);
        assertTrue(work.inTrash());
        assertTrue(da.select().trash(home.getID()).getItems().contains(work));

        // Restore names the location and the concept by their ids.
        da.restore().concept(ann, home.getID(), work.getID());
        DataAccess later = new DefaultDataAccess(path);
        assertFalse(later.select().concept(work.getID()).inTrash());
        // The reopened store shows work out of the trash and placed under home again.
        assertEquals(1, ((Project) later.select().concept(home.getID())).getChildren().size());
    }

    /**
     * LinkFile stores a folder as a project holding its files, and a path already stored, whatever
     * its characters, is linked again rather than stored twice.
     */
    @Test
    public void aLinkedPathIsStoredOnce() throws Exception
    {
        // The apostrophe and quotes in the folder name must survive the lookup that finds an
        // already stored path.
        File folder = tmp.newFolder("Ann's \"plans\"");
        File notes = new File(folder, "notes.txt");
        notes.createNewFile();
        Project home = ConceptFactory.createProject("Home", ann);
        da.insert().user(ann);
        da.insert().concept(ann, home);

        LinkFile link = new LinkFile(da);
        link.link(folder, ann, home);
        // Linking the same folder a second time links the stored project again instead of adding
        // one.
        link.link(folder, ann, home);
        link.link(notes, ann, home);
        // The two projects are home and the folder.
        assertEquals(2, da.select().query(Project.class, "").size());
        // notes.txt is stored once, although it is linked on its own and also comes in as the
        // folder's file.
        assertEquals(1, da.select().query(Document.class, "").size());
        assertEquals(folder.getPath(), home.getChildren().get(0).getDocumentPath());
    }
}
