package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.terminal.TerminalPeer;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The network jobs between two terminals, Ann's and Bob's (TerminalPeer, each in its own JVM,
 * comm started directly), and a storage peer (ApplicationTest -sp start), the JXTA rendezvous on
 * 127.0.0.1 that the terminals find through their private storage-peer settings.
 */
public class NetworkJobsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long WAIT = 60000;

    private PeerProcess terminal(String folder, String name, String email, int rendezvous) throws Exception
    {
        File home = new File(tmp.getRoot(), folder);
        return new PeerProcess(home, TerminalPeer.class.getName(), home.getPath(), name, email, "com.caltavel.jxta.mode=edge", "com.caltavel.jxta.seeds=tcp://127.0.0.1:" + rendezvous,
            "com.caltavel.use.private.storage.server=true", "com.caltavel.storagepeers=store@example.com");
    }

    /** Types the command and waits until the terminal has run it. */
    private static void type(PeerProcess terminal, String command) throws InterruptedException
    {
        terminal.send(command);
        terminal.await("DONE " + command, WAIT);
    }

    /** The entries of an online-users list of three, as lou and network peers print it. */
    private static HashSet onlineUsers(PeerProcess terminal) throws InterruptedException
    {
        HashSet users = new HashSet();
        for (int i = 0; i < 3; i++)
            users.add(terminal.await("OUT " + i + ") ", WAIT).substring(7));
        return users;
    }

    /**
     * lou, network peers, sendmsg, sendfile; a change to a shared concept reaching the other
     * user's store as a message; network stop; a change for a user who is offline kept on the
     * storage peer and handed to him when he is back and has synced.
     */
    @Test
    public void twoTerminalsAndAStoragePeer() throws Exception
    {
        File storeHome = tmp.newFolder("store");
        int rendezvous = PeerProcess.freePort();
        new File(storeHome, "Caltavel").mkdirs();
        new PropertyList(new File(storeHome, "Caltavel/app.plist")).put("com.caltavel.jxta.seeds", "tcp://127.0.0.1:" + rendezvous);
        ChildJava store = new ChildJava(tmp.newFolder("run"), storeHome, "ApplicationTest", "-sp", "start", "name=Store",
            "email=store@example.com", "port=" + PeerProcess.freePort());
        PeerProcess ann = null;
        PeerProcess bob = null;
        try
        {
            StoragePeerTest.waitForListener(rendezvous, store);
            ann = terminal("ann", "Ann Lee", "ann@example.com", rendezvous);
            bob = terminal("bob", "Bob Day", "bob@example.com", rendezvous);
            String work = ann.await("CHILD Work ", WAIT).substring(11);
            for (PeerProcess terminal : new PeerProcess[] {ann, bob})
            {
                terminal.await("ONLINE store@example.com", WAIT);
                terminal.await("ONLINE " + (terminal == ann ? "bob" : "ann") + "@example.com", WAIT);
            }

            // lou and network peers: the users whose presence came, the local one among them
            HashSet all = new HashSet(Arrays.asList("ann@example.com", "bob@example.com", "store@example.com"));
            type(ann, "lou");
            assertEquals(all, onlineUsers(ann));
            type(ann, "network peers");
            assertEquals(all, onlineUsers(ann));

            // sendmsg: the text reaches Bob's messaging
            type(ann, "sendmsg bob@example.com \"Hello Bob\"");
            bob.await("RECEIVED kimsg ann@example.com Hello Bob", WAIT);

            // sendfile: the file lands in Bob's documents temp folder
            Files.write(new File(tmp.getRoot(), "plan.txt").toPath(), "the plan".getBytes());
            type(ann, "lcd " + tmp.getRoot().getPath());
            type(ann, "sendfile bob@example.com plan.txt");
            ann.await("OUT File Sent", WAIT);
            bob.await("RECEIVED TEMP_FILE ann@example.com plan.txt", WAIT);
            File bobsDocuments = new File(tmp.getRoot(), "bob/Caltavel/users/bob@example.com/documents");
            assertEquals("the plan", new String(Files.readAllBytes(new File(bobsDocuments, "temp/plan.txt").toPath())));

            // a shared concept: each knows the other; Ann gives Bob write access to her Work (not
            // to what it holds) and renames it; the change reaches Bob's store
            type(ann, "user -a \"Bob Day\" bob@example.com");
            type(bob, "user -a \"Ann Lee\" ann@example.com");
            type(ann, "cd " + work);
            type(ann, "acl -a write bob@example.com\\nn");
            type(ann, "title -c \"Work for May\"");
            bob.await("RECEIVED CONTENT ann@example.com change title \"Work for May\"", WAIT);
            bob.await("RECEIVED CONTENT ann@example.com \"Ann Lee\" added ACLs.", WAIT); // 5 s after the share
            type(bob, "cd " + work);
            type(bob, "title");
            bob.await("OUT title = Work for May", WAIT);

            // network stop: Bob goes offline; Ann's next change goes to the storage peer, which
            // hands it to Bob once he is back and has synced
            type(bob, "network stop");
            bob.await("OUT Stopping network. Please wait.", WAIT);
            ann.await("OFFLINE bob@example.com", WAIT);
            type(ann, "title -c \"Work for June\"");
            ann.await("OUTBOX Sent store@example.com", WAIT);
            bob.send("!start");
            bob.await("RECEIVED stored store@example.com", WAIT);
            type(bob, "title");
            bob.await("OUT title = Work for June", WAIT);
        }
        finally
        {
            if (bob != null) bob.close();
            if (ann != null) ann.close();
            store.destroy();
        }
    }
}
