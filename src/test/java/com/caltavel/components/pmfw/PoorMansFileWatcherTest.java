package com.caltavel.components.pmfw;

import static org.junit.Assert.*;

import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the watcher reports for a node it takes from its list: only a file newer than its node is
 * examined; a document's file by its signature, a folder by its number of entries.
 */
public class PoorMansFileWatcherTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File file, String text) throws IOException
    {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /** Dates the file a minute after its node was made. */
    private static void newer(File file)
    {
        assertTrue(file.setLastModified((System.currentTimeMillis() / 1000 + 60) * 1000));
    }

    /**
     * Content changed (even by a trailing zero byte) gives 1 and stores the new signature; the
     * same content, newer, gives 6; a missing file gives 2; a folder whose entries no longer
     * number its size gives 3; a file not newer than its node gives nothing.
     */
    @Test
    public void eachNodeIsReportedByWhatChangedOnDisk() throws Exception
    {
        PropertyList signatures = new PropertyList(tmp.newFile("FileSignatures.xml"));
        DefaultWatchList list = new DefaultWatchList(null);

        File changedFile = write(tmp.newFile("changed.txt"), "abc");
        Concept changed = ConceptFactory.createDocument(changedFile, null);
        signatures.putData(changed.getID(), Utilities.signature(changedFile));
        write(changedFile, "abc\0");
        newer(changedFile);

        File touchedFile = write(tmp.newFile("touched.txt"), "same");
        Concept touched = ConceptFactory.createDocument(touchedFile, null);
        signatures.putData(touched.getID(), Utilities.signature(touchedFile));
        newer(touchedFile);

        File missingFile = tmp.newFile("missing.txt");
        Concept missing = ConceptFactory.createDocument(missingFile, null);
        assertTrue(missingFile.delete());

        File folder = tmp.newFolder("folder");
        Concept project = ConceptFactory.createProject(folder, null);
        tmp.newFile("folder/added.txt");
        newer(folder);

        File quietFile = write(tmp.newFile("quiet.txt"), "quiet");
        Concept quiet = ConceptFactory.createDocument(quietFile, null);
        assertTrue(quietFile.setLastModified(quiet.getModifiedDate() - 60000));

        Concept[] nodes = { changed, touched, missing, project, quiet };
        for (int i = 0; i < nodes.length; i++)
            list.add(nodes[i]);
        final Map first = new HashMap();
        final List reports = new ArrayList();
        list.addFileChangeListener(e -> {
            synchronized (first)
            {
                if (!first.containsKey(e.getNode()))
                    first.put(e.getNode(), new Integer(e.getType()));
                reports.add(e.getNode());
                first.notifyAll();
            }
        });
        PoorMansFileWatcher watcher = new PoorMansFileWatcher(list, 10, signatures);
        watcher.start();
        try
        {
            long end = System.currentTimeMillis() + 10000;
            synchronized (first)
            {
                // two rounds: every node has been looked at
                while (reports.size() < 8 && System.currentTimeMillis() < end)
                    first.wait(100);
            }
        }
        finally
        {
            watcher.halt();
            watcher.join(10000);
        }
        assertEquals(new Integer(FileChangeEvent.MODIFIED_FILE), first.get(changed));
        assertArrayEquals(Utilities.signature(changedFile), signatures.getData(changed.getID(), new byte[0]));
        assertEquals(new Integer(FileChangeEvent.FILE_MODIFIED_DATE_CHANGED), first.get(touched));
        assertEquals(new Integer(FileChangeEvent.MISSING_FILE), first.get(missing));
        assertEquals(new Integer(FileChangeEvent.DIR_CONTENT_CHG), first.get(project));
        assertFalse(first.containsKey(quiet));
    }

    /** A watched node leaves the list when it is named by itself, by its id or by its place. */
    @Test
    public void aWatchedNodeIsRemovedByNodeIdOrPlace() throws Exception
    {
        DefaultWatchList list = new DefaultWatchList(null);
        Concept[] nodes = new Concept[3];
        for (int i = 0; i < nodes.length; i++)
            list.add(nodes[i] = ConceptFactory.createDocument(tmp.newFile(i + ".txt"), null));
        list.remove(nodes[1]);
        list.remove(nodes[2].getID());
        assertEquals(1, list.size());
        assertSame(nodes[0], list.getNext());
        list.remove(0);
        assertEquals(0, list.size());
        assertFalse(list.hasNext());
    }
}
