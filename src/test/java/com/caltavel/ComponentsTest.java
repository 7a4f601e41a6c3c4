package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.components.pmfw.ConceptWatchList;
import com.caltavel.components.pmfw.DefaultWatchList;
import com.caltavel.components.pmfw.PoorMansFileWatcher;
import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.concept.Document;
import com.caltavel.controllers.ConceptController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.message.Message;
import com.caltavel.message.body.ChangeBody;
import com.caltavel.models.ConceptModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.terminal.TerminalFixture;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file watchers that Components starts in the terminal: a file linked with lln gets its
 * signature, an opened file is kept in the watch list across runs, a changed file's size and date
 * are stored, and a shared document's change is sent to its collaborators. The watchers poll (the
 * global one a document every 5 s, the opened-files one every second); the tests wait on the
 * stored values with a deadline.
 */
public class ComponentsTest
{
    private static final long DEADLINE = 30000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TerminalFixture fixture;
    private File notes;

    @Before
    public void start() throws Exception
    {
        File files = tmp.newFolder("files");
        notes = new File(files, "notes.txt");
        write(notes, "hello");
        fixture = new TerminalFixture(tmp.newFolder("home"));
        fixture.start();
        fixture.send("lcd " + files.getPath());
    }

    @After
    public void quit() throws Exception
    {
        stopWatchers();
        fixture.quit();
    }

    private static void write(File file, String text) throws IOException
    {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /** Writes the file anew and dates it a minute ahead, so it is newer than its document. */
    private static long change(File file, String text) throws IOException
    {
        write(file, text);
        assertTrue(file.setLastModified((System.currentTimeMillis() / 1000 + 60) * 1000));
        return file.lastModified();
    }

    private DataAccess da()
    {
        return fixture.terminal.getDataServices().getDataAccess();
    }

    private Document lln(File file)
    {
        assertEquals(file.getName() + ": Added file to the concept - Collections\n", fixture.send("lln " + file.getName()));
        List docs = da().select().query(Document.class, "title == \"" + file.getName() + "\"");
        assertEquals(1, docs.size());
        return (Document) docs.get(0);
    }

    /**
     * What ConceptController.open(doc) fires once the program it started for the document's path
     * ends (lln's document is a draft by then: its path is a link to the file).
     */
    private void opened(Document doc)
    {
        da().fireDataAccessEvent(new DataAccessEvent(da(), null, doc.getDocumentPath(), DataAccessConstants.OPEN_FILE, new Integer(0), null, false));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + DEADLINE;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Halts a watcher, cutting its sleep short, and waits for its thread to end. */
    private static void stop(PoorMansFileWatcher watcher) throws InterruptedException
    {
        watcher.halt();
        watcher.interrupt();
        watcher.join(DEADLINE);
    }

    /** Nothing else stops them: the program ends with the JVM. */
    private void stopWatchers() throws InterruptedException
    {
        stop(fixture.terminal.getComponents().getGlobalFileWatcher());
        stop(fixture.terminal.getComponents().getOpenedFileWatcher());
    }

    private File library(String name)
    {
        return new File(Env.get("com.caltavel.library.home"), name);
    }

    /**
     * C1: lln stores the MD5 signature of the file under the document's id; a file opened through
     * the program puts its document in FileWatchList.xml at once.
     */
    @Test
    public void aLinkedFileIsSignedAndAnOpenedOneIsSavedInTheWatchList() throws Exception
    {
        Document doc = lln(notes);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(notes.toPath()));
        PropertyList signatures = new PropertyList(library(Components.FILE_SIGNATURES_FILE_NAME));
        assertArrayEquals(md5, signatures.getData(doc.getID(), new byte[0]));

        opened(doc);
        assertEquals(1, fixture.terminal.getComponents().getFileWatchList().size());
        List saved = new PropertyList(library(Components.FILE_WATCH_LIST_FILE_NAME)).get(DefaultWatchList.PROPERTY_LIST_KEY, new ArrayList());
        assertEquals(1, saved.size());
        assertEquals(doc.getID(), ((Map) saved.get(0)).get("id"));
        assertEquals(notes.getAbsolutePath(), ((Map) saved.get(0)).get("path"));
    }

    /**
     * C2 and C4: the global watcher finds the linked file changed, and the selected document shows
     * the file's new size and date, without a restart.
     */
    @Test
    public void aChangedLinkedFileShowsItsNewSizeAndDate() throws Exception
    {
        final Document doc = lln(notes);
        fixture.send("cd notes.txt");
        assertEquals("\nsize = 5\n\n", fixture.send("size"));

        long modified = change(notes, "hello world, changed");
        waitFor(() -> da().select().concept(doc.getID()).getSize() == 20);
        assertEquals("\nsize = 20\n\n", fixture.send("size"));
        assertEquals("\nmodified date = " + new Date(modified) + "\n\n", fixture.send("modifieddate"));
    }

    /**
     * C3: the opened file is watched again after a restart, where an expired entry is dropped;
     * with the global watcher halted, the opened-files watcher reports the change (1) and its size
     * is stored.
     */
    @Test
    public void anOpenedFileIsWatchedAfterARestart() throws Exception
    {
        final Document doc = lln(notes);
        File old = new File(notes.getParentFile(), "old.txt");
        write(old, "old");
        Document expired = lln(old);
        opened(doc);
        File list = library(Components.FILE_WATCH_LIST_FILE_NAME);
        stopWatchers();
        fixture.quit();
        PropertyList saved = new PropertyList(list);
        List entries = saved.get(DefaultWatchList.PROPERTY_LIST_KEY, new ArrayList());
        Map entry = new HashMap();
        entry.put("id", expired.getID());
        entry.put("expires", new Long(System.currentTimeMillis() - 1000));
        entries.add(entry);
        saved.put(DefaultWatchList.PROPERTY_LIST_KEY, entries);

        fixture.start();
        Components components = fixture.terminal.getComponents();
        stop(components.getGlobalFileWatcher());
        assertEquals(1, components.getFileWatchList().size());
        final BlockingQueue events = new LinkedBlockingQueue();
        components.getFileWatchList().addFileChangeListener(e -> events.add(e));

        change(notes, "hello again");
        FileChangeEvent e = (FileChangeEvent) events.poll(DEADLINE, TimeUnit.MILLISECONDS);
        assertEquals(1, e.getType());
        assertEquals(doc.getID(), e.getNode().getID());
        waitFor(() -> da().select().concept(doc.getID()).getSize() == 11);
    }

    /** The global watch list, rebuilt after lln, lets a document go by its id. */
    @Test
    public void theGlobalWatchListRemovesADocumentByItsId() throws Exception
    {
        Document doc = lln(notes);
        stopWatchers();
        ConceptWatchList list = fixture.terminal.getComponents().getGlobalFileWatcher().getWatchedList();
        assertTrue(list.hasNext());
        int size = list.size();
        list.remove(doc.getID());
        assertEquals(size - 1, list.size());
    }

    private Message[] bobsOutbox()
    {
        return fixture.terminal.getMessaging().getUserMessagingController("bob@example.com").getMailboxes().getOutbox().getMsgs();
    }

    /** Makes the document public: Bob, a user Ann knows, may write it. */
    private void shareWithBob(Document doc)
    {
        da().insert().user(UserFactory.createPerson("Bob Day", "bob@example.com"));
        new ConceptController(new ConceptModel(fixture.terminal.getDataServices(), doc))
                .addUser(da().select().user("bob@example.com"), new Permissions(Permissions.WRITE), true, true);
        assertTrue(doc.isPublic());
    }

    private List modified()
    {
        return new PropertyList(Env.get("com.caltavel.documents.home") + Components.MODIFIED_FILE_NAME).get("modified", new ArrayList());
    }

    /**
     * C4: a change to a shared document is sent at once as a "ud" change by the local user, which
     * becomes a message for Bob; modified.xml is left empty.
     */
    @Test
    public void aChangedSharedDocumentIsSentToItsCollaborators() throws Exception
    {
        final Document doc = lln(notes);
        shareWithBob(doc);
        int queued = bobsOutbox().length;
        final BlockingQueue sent = new LinkedBlockingQueue();
        da().addDataAccessListener(e -> { if (e.getType() == DataAccessConstants.CHANGE_DOCUMENT) sent.add(e); });

        change(notes, "hello world, changed");
        DataAccessEvent e = (DataAccessEvent) sent.poll(DEADLINE, TimeUnit.MILLISECONDS);
        assertEquals("ud", e.getData());
        assertEquals(doc.getDocumentPath(), e.getValue());
        assertSame(fixture.terminal.getUserServices().getLocalUser(), e.getRequester());
        assertEquals(20, doc.getSize());
        Message[] outbox = bobsOutbox();
        assertEquals(queued + 1, outbox.length);
        ChangeBody change = (ChangeBody) outbox[queued].getBody();
        assertEquals("change document \"notes.txt\" [CHANGE_DOCUMENT]", change.getContent());
        assertEquals(doc.getID(), change.getSourceID());
        waitFor(() -> modified().size() == 0);
    }

    /**
     * With com.caltavel.pmfw.auto.send off, the changed shared document stays queued in
     * modified.xml, with its id and path, and nothing is sent.
     */
    @Test
    public void withAutoSendOffTheChangedDocumentStaysQueued() throws Exception
    {
        final Document doc = lln(notes);
        shareWithBob(doc);
        int queued = bobsOutbox().length;
        PropertyList.forUser().put("com.caltavel.pmfw.auto.send", false);

        change(notes, "hello world, changed");
        waitFor(() -> modified().size() > 0);
        Map entry = (Map) modified().get(0);
        assertEquals(doc.getID(), entry.get("id"));
        assertEquals(notes.getAbsolutePath(), entry.get("path"));
        assertTrue(fixture.terminal.getComponents().hasModifiedDocuments());
        assertEquals(queued, bobsOutbox().length);
    }
}
