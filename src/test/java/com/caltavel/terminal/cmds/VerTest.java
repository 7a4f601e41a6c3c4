package com.caltavel.terminal.cmds;

import static org.junit.Assert.*;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.models.ProjectModel;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Document versions: the storage folder that inserting a document makes (Drafts, Versions,
 * vinfo.plist), and ver, which copies the file into a version and moves the current version back
 * and forth.
 */
public class VerTest extends TerminalCmdTest
{
    private File file;
    private Document report;

    @Before
    public void start() throws Exception
    {
        file = new File(tmp.newFolder("files"), "report.txt");
        write("one");
        report = ConceptFactory.createDocument(file, ann);
        new ProjectModel(fixture.terminal.getDataServices(), work).addDocument(report);
    }

    /**
     * Inserting a local document gives it a storage folder under the documents home, with a link
     * to its file in Drafts, in a folder not yet used; a title change renames its versions.
     */
    @Test
    public void aDocumentsFileIsKeptBesideItsVersionsAndDrafts() throws Exception
    {
        File drafts = new File(report.getDocumentPath()).getParentFile();
        File home = drafts.getParentFile();
        assertEquals(new File(Env.get("com.caltavel.documents.home")), home.getParentFile().getParentFile().getParentFile());
        assertEquals(new File(drafts, "report.txt.klink"), new File(report.getDocumentPath()));
        assertEquals(file.getAbsoluteFile(), Utilities.resolveLink(report.getDocumentPath()));
        assertTrue(new File(home, "Versions").isDirectory());
        assertEquals(report.getID(), new PropertyList(new File(home, "vinfo.plist")).get("DocumentId", ""));

        fixture.terminal.setSelectedNode(report);
        fixture.send("ver -v");
        da.change().title(ann, report, "summary.txt");
        assertEquals("\nVersions for the document \"summary.txt\"\n\n0) summary - v1.txt\n\n", fixture.send("ver -lv"));
        assertEquals("\nDrafts for the document \"summary.txt\"\n\n\n", fixture.send("ver -ld"));

        // counting again from the first folder (the application settings lost), the next
        // document's folder passes over the one in use
        PropertyList.forApp().put("LastDocumentDirectoryID", "");
        Document plan = ConceptFactory.createDocument(tmp.newFile("plan.txt"), ann);
        new ProjectModel(fixture.terminal.getDataServices(), work).addDocument(plan);
        assertEquals(new File(Env.get("com.caltavel.documents.home"), "0/0/1"), new File(plan.getDocumentPath()).getParentFile().getParentFile());
    }

    /**
     * ver -v copies the file as the next version; -rb moves the current version back (hiding the
     * later ones), -rf forward again; a document can be named after the option.
     */
    @Test
    public void verMakesVersionsAndRollsBackAndForward() throws Exception
    {
        assertEquals("Only documents can have versions.\n", fixture.send("ver -lv"));
        fixture.terminal.setSelectedNode(report);
        assertEquals("\nThe current version: \"report.txt\"\n\n", fixture.send("ver -v"));
        write("two");
        fixture.send("ver -v");
        write("three");
        fixture.send("ver -v");
        File versions = new File(new File(report.getDocumentPath()).getParentFile().getParentFile(), "Versions");
        assertEquals("two", new String(Files.readAllBytes(new File(versions, "report - v2.txt").toPath())));
        assertEquals(3, versionsListed());

        fixture.send("ver -rb");
        assertEquals(2, versionsListed());
        fixture.send("ver -rb report.txt 1");
        assertEquals(1, versionsListed());
        assertTrue(fixture.send("ver -rf").contains("Error. Please enter a correct version number.\n"));
        fixture.send("ver -rf report.txt 3");
        assertEquals(3, versionsListed());
        assertEquals("three", new String(Files.readAllBytes(new File(versions, "report - v3.txt").toPath())));
        assertSame(report, fixture.terminal.getSelectedNode());
    }

    /**
     * title -c after a rollback: the link in Drafts takes the new title and still leads to the
     * file, and the versions the rollback hides are renamed too, so -rf finds them.
     */
    @Test
    public void aTitleChangeRenamesTheLinkAndTheHiddenVersions() throws Exception
    {
        fixture.terminal.setSelectedNode(report);
        fixture.send("ver -v");
        write("two");
        fixture.send("ver -v");
        fixture.send("ver -rb report.txt 1");
        fixture.send("title -c \"summary.txt\"");
        File drafts = new File(report.getDocumentPath()).getParentFile();
        assertEquals(new File(drafts, "summary.txt.klink"), new File(report.getDocumentPath()));
        assertEquals(file.getAbsoluteFile(), Utilities.resolveLink(report.getDocumentPath()));
        assertArrayEquals(new String[] { "summary.txt.klink" }, drafts.list());

        fixture.send("ver -rf summary.txt 2");
        String listed = fixture.send("ver -lv");
        assertTrue(listed, listed.contains(") summary - v1.txt\n") && listed.contains(") summary - v2.txt\n"));
        assertEquals("two", new String(Files.readAllBytes(new File(new File(drafts.getParentFile(), "Versions"), "summary - v2.txt").toPath())));
    }

    /**
     * A received document's file is moved into Drafts under its title, beside the sender's draft:
     * a title change renames both and the document follows its file; a path change (ln) names
     * them after the new file, the main file still without an owner.
     */
    @Test
    public void aReceivedDocumentsMainFileFollowsTitleAndPathChanges() throws Exception
    {
        File received = new File(tmp.newFolder("received"), "plan.txt");
        FileWriter out = new FileWriter(received);
        out.write("plan");
        out.close();
        Document plan = ConceptFactory.createDocument(received, bob);
        da.insert().document(bob, plan);
        File drafts = new File(plan.getDocumentPath()).getParentFile();
        assertEquals(new File(drafts, "plan.txt"), new File(plan.getDocumentPath()));
        assertTrue(new File(drafts, "plan - Bob Ray.txt").exists());

        fixture.terminal.setSelectedNode(plan);
        fixture.send("title -c \"goals.txt\"");
        assertEquals(new File(drafts, "goals.txt"), new File(plan.getDocumentPath()));
        assertEquals("plan", new String(Files.readAllBytes(new File(plan.getDocumentPath()).toPath())));
        assertEquals(new HashSet(Arrays.asList("goals.txt", "goals - Bob Ray.txt")), new HashSet(Arrays.asList(drafts.list())));

        fixture.send("ln " + file.getPath());
        assertEquals(file.getPath(), plan.getDocumentPath());
        assertEquals(new HashSet(Arrays.asList("report.txt", "report - Bob Ray.txt")), new HashSet(Arrays.asList(drafts.list())));
    }

    /**
     * ver without an option, with a version number that is not a number, or on a document that
     * has no versions (a link) says so and changes nothing.
     */
    @Test
    public void verReportsWhatItCannotDo() throws Exception
    {
        fixture.terminal.setSelectedNode(report);
        fixture.send("ver -v");
        assertEquals("\n\n", fixture.send("ver"));
        assertTrue(fixture.send("ver -rb report.txt x").contains("Error. Please enter a correctly formatted version number.\n"));
        assertEquals(1, versionsListed());

        Document link = ConceptFactory.createDocument(new URL("http://www.example.com/"), "example", ann);
        new ProjectModel(fixture.terminal.getDataServices(), work).addDocument(link);
        fixture.terminal.setSelectedNode(link);
        assertEquals("Document versioning only supports default type documents.\n", fixture.send("ver -lv"));
    }

    private int versionsListed()
    {
        String listed = fixture.send("ver -lv");
        assertTrue(listed, listed.startsWith("\nVersions for the document \"report.txt\"\n\n"));
        return listed.split("\\) report - v").length - 1;
    }

    private void write(String text) throws Exception
    {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }
}
