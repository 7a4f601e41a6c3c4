package com.caltavel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two peers of the program, each in its own JVM (TestPeer), on JXTA over 127.0.0.1: Ann is the
 * rendezvous, Bob an edge seeded with her; each knows the other.
 */
public class TransportTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long WAIT = 60000;

    private PeerProcess ann;
    private PeerProcess bob;

    private void startPeers(String... annSettings) throws Exception
    {
        int port = PeerProcess.freePort();
        String[] settings = {"knows=bob@example.com", "com.caltavel.jxta.mode=rendezvous", "com.caltavel.jxta.port=" + port,
            "com.caltavel.jxta.seeds=tcp://127.0.0.1:" + port};
        String[] all = new String[settings.length + annSettings.length];
        System.arraycopy(settings, 0, all, 0, settings.length);
        System.arraycopy(annSettings, 0, all, settings.length, annSettings.length);
        ann = PeerProcess.testPeer(new File(tmp.getRoot(), "ann"), "Ann Lee", "ann@example.com", all);
        ann.await("NETWORK 1 ", WAIT);
        bob = PeerProcess.testPeer(new File(tmp.getRoot(), "bob"), "Bob Day", "bob@example.com", "knows=ann@example.com",
            "com.caltavel.jxta.mode=edge", "com.caltavel.jxta.seeds=tcp://127.0.0.1:" + port);
        ann.await("ONLINE bob@example.com", WAIT);
    }

    private void stopPeers() throws Exception
    {
        if (bob != null) bob.close();
        if (ann != null) ann.close();
    }

    private File plan() throws Exception
    {
        File file = tmp.newFile("plan.txt");
        Files.write(file.toPath(), "the plan".getBytes());
        return file;
    }

    /**
     * Path B: Bob's outbox for Ann, his controller, the SIMPLE transmitter and JxtaComm; Ann's comm
     * puts it in her message queue, and Messaging moves the file into her temp documents.
     */
    @Test
    public void aFileFromTheOutboxArrivesAsTheReceiversOwnFile() throws Exception
    {
        try
        {
            startPeers();
            bob.await("ONLINE ann@example.com", WAIT);
            File plan = plan();
            bob.send("SEND ann@example.com TEMP_FILE plan.txt " + plan.getPath());
            bob.await("OUTBOX Sent ann@example.com", WAIT);
            String received = ann.await("RECEIVED TEMP_FILE bob@example.com plan.txt ", WAIT);
            File annHome = new File(tmp.getRoot(), "ann/Caltavel/users/ann@example.com/");
            assertTrue(received, received.endsWith(".txt") && received.contains(annHome.getPath() + "/documents/received/"));
            assertEquals("the plan", new String(Files.readAllBytes(new File(annHome, "documents/temp/plan.txt").toPath())));
            assertTrue(plan.isFile());
            bob.send("SIZE ann@example.com");
            assertEquals("SIZE ann@example.com 0", bob.await("SIZE", WAIT));
        }
        finally
        {
            stopPeers();
        }
    }

    /**
     * Bob's JVM dies while Ann still sees him online (her presence timeout is long): the
     * transmitter reports FAILED and the message stays in her outbox for him.
     */
    @Test
    public void aMessageToAPeerThatIsGoneFailsAndStaysInTheOutbox() throws Exception
    {
        try
        {
            startPeers("com.caltavel.jxta.presence.timeout=120000", "com.caltavel.jxta.connect.timeout=2000");
            bob.close();
            ann.send("SEND bob@example.com TEMP_FILE plan.txt " + plan().getPath());
            ann.await("OUTBOX Failed bob@example.com", WAIT);
            ann.await("NETWORK 12 bob@example.com", WAIT);
            ann.send("SIZE bob@example.com");
            assertEquals("SIZE bob@example.com 1", ann.await("SIZE", WAIT));
        }
        finally
        {
            stopPeers();
        }
    }
}
