package com.caltavel.mailbox;

import static org.junit.Assert.*;

import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.util.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
}
