/*
 * Checks that an e-mail queued for a person who is not a user is delivered over SMTP by a
 * NonCaltavelUserMessagingController that uses a SIMPLE transmitter and EmailComm, and that it
 * stays queued when delivery fails. Setup points the user's SMTP properties at a free local port
 * and starts the controller. It records every Sent or Failed outbox event in a blocking queue and
 * queues one message that has a body and a file attachment. Each test calls send, which runs one
 * sending pass and waits for the first outcome. Only the first test starts a GreenMail server on
 * that port, so the other tests meet a closed port.
 */
package com.caltavel.messaging;

import static org.junit.Assert.*;

import com.caltavel.PeerProcess;
import com.caltavel.comm.EmailComm;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.mailbox.Mailboxes;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.body.NonCaltavelUserBody;
import com.caltavel.transmitter.TransmitterFactory;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E-mail to a person who is not a user: the controller, SIMPLE transmitter and EmailComm that
 * Messaging builds for a NON_CALTAVEL_PERSON, sending to an SMTP server on 127.0.0.1.
 */
public class EmailTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Taken from PeerProcess.freePort for each test; the SMTP property and the GreenMail server
     * both use it, so without the server nothing is listening there.
     */
    private int port;
    private Mailboxes mailboxes;
    private MessagingController controller;
    /**
     * Filled by the outbox listener, which may run on another thread; send polls it with a timeout
     * rather than reading it at once.
     */
    private BlockingQueue outcomes = new LinkedBlockingQueue();

    @Before
    public void controller() throws Exception
    {
        // Env is initialised first, because PropertyList.forUser and the Mailboxes below work
        // within the user set here.
        Env.initialize(tmp.getRoot().getPath(), null);
        Env.initializeUser("ann@example.com");
        port = PeerProcess.freePort();
        // The host and port are stored as user properties before the controller and its EmailComm
        // are built and started.
        PropertyList.forUser().put("com.caltavel.email.smtp.host", "127.0.0.1");
        PropertyList.forUser().put("com.caltavel.email.smtp.port", String.valueOf(port));

        mailboxes = new Mailboxes("carl@example.com");
        controller = new NonCaltavelUserMessagingController(mailboxes,
            TransmitterFactory.createTransmitter("carl@example.com", "SIMPLE", new EmailComm()), null, null, null, null, null);
        controller.start();
        // Only the two outcome types are kept, so any other outbox event cannot be taken for the
        // result of a send.
        mailboxes.getOutbox().addMailboxListener(e -> {
            if (e.getType().equals("Sent") || e.getType().equals("Failed")) outcomes.add(e.getType());
        });
        File plan = tmp.newFile("plan.txt");
        Files.write(plan.toPath(), "the plan".getBytes());
        // The subject is given with a "Subject: " prefix, and the first test expects the e-mail's
        // subject to be just "Garden".
        mailboxes.getOutbox().addMsg(MessageFactory.createMsg("EMAIL", "ann@example.com", new String[] {"carl@example.com"},
            "Subject: Garden", MessagePartFactory.createBody("The plan changed."), MessagePartFactory.createAttachment(plan.getPath())));
    }

    /**
     * As Messaging.sendMessagesToNonCaltavelUser does.
     * @return the outcome: "Sent" or "Failed"
     */
    private Object send() throws InterruptedException
    {
        // Auto-sync is on only around sendMessages. poll returns null if no outcome comes within
        // 30 seconds, and that null fails the caller's assertEquals.
        controller.setAutoSync(true);
        controller.sendMessages();
        controller.setAutoSync(false);
        return outcomes.poll(30, TimeUnit.SECONDS);
    }

    @After
    public void reset()
    {
        // The mailboxes are closed before Env.reset, while the environment they were opened in
        // still exists.
        mailboxes.close();
        Env.reset();
    }

    @Test
    public void anEmailReachesTheSmtpServer() throws Exception
    {
        // Listens on the same host and port that the user properties name.
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try
        {
            assertEquals("Sent", send());
            // A Sent event alone does not show what the server got, so this waits up to ten
            // seconds for one received message before reading it.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage email = smtp.getReceivedMessages()[0];
            assertEquals("Garden", email.getSubject());
            assertEquals("ann@example.com", email.getFrom()[0].toString());
            assertEquals("carl@example.com", email.getAllRecipients()[0].toString());
            // Body and attachment arrive as a multipart: part 0 holds the text, and part 1 carries
            // the attachment's file name.
            Multipart parts = (Multipart) email.getContent();
            assertEquals("The plan changed.", parts.getBodyPart(0).getContent());
            assertEquals("plan.txt", parts.getBodyPart(1).getFileName());
            // A delivered message is removed from the outbox.
            assertEquals(0, mailboxes.getOutbox().size());
        }
        finally
        {
            smtp.stop();
        }
    }

    @Test
    public void anEmailStaysInTheOutboxWhenTheSmtpServerIsDown() throws Exception
    {
        // No server is running, so the outcome is Failed and the message is kept for a later pass.
        assertEquals("Failed", send());
        assertEquals(1, mailboxes.getOutbox().size());
    }

    /**
     * A change whose conversion to e-mail fails (this controller has no data services to find its
     * project in) does not stop the e-mails that follow.
     */
    @Test
    public void aFailedConversionDoesNotStopTheEmailsThatFollow() throws Exception
    {
        // The event describes the local user adding the non-user person to a new project, and a
        // NonCaltavelUserBody wraps it as CONTENT queued after the EMAIL message.
        Person ann = UserFactory.createPerson("Ann Lee", "ann@example.com");
        DataAccessEvent added = new DataAccessEvent(null, ann, ConceptFactory.createProject("Garden", ann), DataAccessConstants.ADD_USER,
            UserFactory.createNonCaltavelPerson("carl@example.com"), null);
        mailboxes.getOutbox().addMsg(MessageFactory.createMsg("CONTENT", "ann@example.com", new String[] {"carl@example.com"}, "",
            new NonCaltavelUserBody(added), MessagePartFactory.createAttachment("")));
        ((NonCaltavelUserMessagingController) controller).convertMessages();
        // With no SMTP server, the first outcome is still Failed rather than a timeout's null, so
        // the pass went on to send after the failed conversion.
        assertEquals("Failed", send());
    }
}
