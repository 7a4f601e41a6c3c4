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
     * to its file in Drafts; a title change renames its versions.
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
