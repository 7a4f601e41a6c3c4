package com.caltavel.mailbox;

import static org.junit.Assert.*;

import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.util.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A user's outbox keeps its messages in the object store under Env's peers.home and sends them in
 * the order they came.
 */
public class OutboxTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List events = new ArrayList();

    @Before
    public void home()
    {
        Env.initialize(tmp.getRoot().getPath(), null);
        Env.initializeUser("ann@example.com");
    }

    @After
    public void reset()
    {
        Env.reset();
    }

    private Outbox outbox()
    {
        Outbox outbox = new Mailboxes("bob@example.com").getOutbox();
        outbox.addMailboxListener(e -> events.add(e.getType() + ":" + (e.getMessage() == null ? "" : e.getMessage().getBody().getContent())));
        return outbox;
    }

    private Message text(String text)
    {
        return MessageFactory.createMsg("kimsg", "ann@example.com", new String[] {"bob@example.com"}, "", text, "");
    }

    /**
     * What one outbox stores, the next one on the same folder (a restart) reads back by id and
     * sends.
     */
    @Test
    public void aStoredMessageIsReadBackAndSentAfterARestart()
    {
        Message hello = text("hello");
        new Mailboxes("bob@example.com").getOutbox().addMsg(hello);
        assertTrue(new File(Env.get("com.caltavel.peers.home"), "bob@example.com/outbox/mailbox.odb").isFile());

        Outbox again = outbox();
        Message read = again.getMsg(hello.getHeader().getMessageID());
        assertEquals("ann@example.com", read.getHeader().getSender());
        assertEquals("hello", read.getBody().getContent());
        again.sendNext();
        again.sendNext();
        assertEquals("[Send:hello, Done:]", events.toString());
    }

    /**
     * A message with the signature of a queued one replaces it: the old one is gone by id as well,
     * and only the new one is sent.
     */
    @Test
    public void aDuplicateReplacesTheQueuedMessage()
    {
        Outbox outbox = outbox();
        Message first = text("hello");
        outbox.addMsg(first);
        outbox.addMsg(text("other"));
        outbox.addMsg(text("hello"));
        assertEquals(2, outbox.size());
        assertNull(outbox.getMsg(first.getHeader().getMessageID()));
        outbox.sendNext();
        outbox.sendNext();
        outbox.sendNext();
        assertEquals("[Added:hello, Added:other, Removed Dupe:hello, Added:hello, Send:other, Send:hello, Done:]", events.toString());
    }

    /**
     * The same message added again replaces the stored one and is still sent, once.
     */
    @Test
    public void aMessageAddedAgainIsSentOnce()
    {
        Outbox outbox = outbox();
        Message hello = text("hello");
        outbox.addMsg(hello);
        outbox.addMsg(hello);
        outbox.sendNext();
        outbox.sendNext();
        assertEquals("[Added:hello, Removed Dupe:hello, Added:hello, Send:hello, Done:]", events.toString());
    }

    /**
     * Removing one box of a peer leaves its other boxes and their messages.
     */
    @Test
    public void removingTheInboxKeepsTheOutbox()
    {
        Mailboxes boxes = new Mailboxes("bob@example.com");
        boxes.getOutbox().addMsg(text("hello"));
        boxes.getInbox().addMsg(text("hi"));
        boxes.removeMailbox("inbox");
        assertEquals(0, new Mailboxes("bob@example.com").getInbox().size());
        assertEquals(1, new Mailboxes("bob@example.com").getOutbox().size());
    }

    /**
     * The queue of received messages: every listener hears a message even when one removes
     * itself, and messages are delivered while more keep arriving.
     */
    @Test
    public void theReceivedQueueDeliversToItsListenersWhileMessagesKeepArriving() throws Exception
    {
        final MailboxMsgQueue queue = new MailboxMsgQueue();
        final List added = new ArrayList();
        final BlockingQueue received = new LinkedBlockingQueue();
        queue.addMessageListener(null, new MessageAdapter()
        {
            public void messageAdded(MessageEvent e)
            {
                queue.removeMessageListener(null, this);
                added.add("once");
            }
        });
        queue.addMessageListener(null, new MessageAdapter()
        {
            public void messageAdded(MessageEvent e)
            {
                added.add(e.getMessage().getBody().getContent());
            }

            public void messageReceived(MessageEvent e)
            {
                received.add(e.getMessage());
            }
        });
        queue.start();
        for (int i = 0; i < 30 && received.isEmpty(); i++)
        {
            queue.putMsg(text("m" + i));
            Thread.sleep(300);
        }
        queue.stop();
        assertEquals("[once, m0, m1]", added.subList(0, 3).toString());
        assertFalse(received.isEmpty());
    }
}
