/*
 * Checks how Network turns comm callbacks into its own numbered events and tracks its running
 * flag, and that a PresenceManager built on a bare PeerPresence still raises a REMOVE event for a
 * leaving peer. Env is initialized on a temporary folder inside each test that needs it and reset
 * after every test, so no settings carry over between tests.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.presence.PresenceManager;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.util.Env;
import com.cluck.jxta.presence.PeerPresence;
import com.cluck.jxta.presence.PresenceData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset()
    {
        Env.reset();
    }

    /**
     * Without an account in good standing the network does not start. Each comm event becomes its
     * numbered NetworkEvent: 1-10 carry the notes, 11-15 the user id; STARTED sets running and
     * STOPPED clears it; other types are ignored.
     */
    @Test
    public void commEventsBecomeNumberedNetworkEvents()
    {
        // A fresh folder holds no registered account, so the start below has nothing to run on.
        Env.initialize(tmp.getRoot().getPath(), null);
        Network network = new Network();
        final List events = new ArrayList();
        network.addNetworkListener(e -> events.add(e.getType() + " " + e.getMessage()));
        network.start();
        assertTrue(events.isEmpty());

        // The listener is an inner class, so it is made on this Network and flips that instance's
        // running flag.
        CommEventListener comm = network.new CommListener();
        // Sixteen types in all; only the last, ADDED, should give no event.
        String[] types = {"STARTED", "STOPPED", "RECEIVING", "SENDING", "IDLE", "STARTING", "STOPPING", "FAILED",
            "FAILED_TO_SEND", "FAILED_TO_START", "CONNECTING_TO_PEER", "FAILED_TO_CONNECT_TO_PEER", "SESSION_CLOSED",
            "UNABLE_TO_RECEIVE_MESSAGES", "UNABLE_TO_SEND_MESSAGES", "ADDED"};
        for (int i = 0; i < types.length; i++)
        {
            comm.commEventCallback(new CommEvent(this, types[i], "notes", "bob@example.com"));
            if (i == 0) assertTrue(network.isRunning());
            if (i == 1) assertFalse(network.isRunning());
        }
        assertEquals(15, events.size());
        for (int i = 0; i < 15; i++)
        {
            assertEquals((i + 1) + (i < 10 ? " notes" : " bob@example.com"), events.get(i));
        }
    }

    /**
     * A PresenceManager made on the presence alone, without a store, still reports a peer that
     * leaves.
     */
    @Test
    public void aPresenceManagerWithoutAStoreReportsAPeerThatLeaves() throws Exception
    {
        PresenceManager presence = new PresenceManager(new PeerPresence());
        final BlockingQueue events = new LinkedBlockingQueue();
        presence.addPresenceListener(e -> events.add(e));
        // The peer leaves while still marked Online; the event is expected to report it as
        // Offline.
        presence.peerRemoved(new PresenceData("Bob Day", "bob@example.com", "bob-id", "Online"));
        // The timed poll lets the event arrive on another thread as well as during the call.
        PresenceEvent removed = (PresenceEvent) events.poll(10, TimeUnit.SECONDS);
        assertEquals(PresenceEvent.REMOVE, removed.getType());
        assertEquals("Offline", removed.getPresenceData().getStatus());
    }
}
