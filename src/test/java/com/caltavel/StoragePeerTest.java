package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.util.PropertyList;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The storage peer, as ApplicationTest starts and stops it, in child JVMs on a temporary home.
 */
public class StoragePeerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Waits, a tenth of a second at a time, until the peer listens on the port. */
    static void waitForListener(int port, ChildJava peer) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + ChildJava.TIMEOUT;; Thread.sleep(100))
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                return;
            }
            catch (IOException e)
            {
                if (System.currentTimeMillis() > end)
                    throw new IllegalStateException("Nothing listens on " + port + ":\n" + peer.output());
            }
        }
    }

    /**
     * With a name and an e-mail the peer registers its own user, becomes the JXTA rendezvous
     * (it listens on the seed's port), writes its running marker and listens for the stop
     * command; "-sp stop" on its port shuts it down with status 0 and the marker goes.
     */
    @Test
    public void aStoragePeerStartsAsTheRendezvousAndStops() throws Exception
    {
        File home = tmp.newFolder("home");
        File run = tmp.newFolder("run");
        int rendezvous = PeerProcess.freePort();
        int port = PeerProcess.freePort();
        new File(home, "Caltavel").mkdirs();
        new PropertyList(new File(home, "Caltavel/app.plist")).put("com.caltavel.jxta.seeds", "tcp://127.0.0.1:" + rendezvous);
        ChildJava peer = new ChildJava(run, home, "ApplicationTest", "-sp", "start", "name=Store", "email=store@example.com", "port=" + port);
        try
        {
            waitForListener(rendezvous, peer);
            for (long end = System.currentTimeMillis() + ChildJava.TIMEOUT; !new File(run, "running").exists(); Thread.sleep(100))
                assertTrue(peer.output(), System.currentTimeMillis() < end);
            assertTrue(new File(home, "Caltavel/users/store@example.com/data/default.odb").exists());

            ChildJava stop = new ChildJava(run, home, "ApplicationTest", "-sp", "stop", "port=" + port);
            assertEquals(stop.output(), 0, stop.exit());
            peer.waitFor("-- ShutdownController End Shutdown--");
            assertEquals(peer.output(), 0, peer.exit());
            assertFalse(new File(run, "running").exists());
        }
        finally
        {
            peer.destroy();
        }
    }
}
