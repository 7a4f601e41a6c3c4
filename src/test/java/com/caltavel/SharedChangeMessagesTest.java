package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.message.body.ChangeBody;
import com.caltavel.message.body.EmailBody;
import com.caltavel.messaging.NonCaltavelUserMessagingController;
import com.caltavel.terminal.Terminal;
import com.caltavel.terminal.TerminalFixture;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
 * Changes on a shared concept, made on Ann's terminal while its network is not running, for people
 * who are offline: the messages the program makes for them and where they go.
 */
public class SharedChangeMessagesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TerminalFixture fixture;
    private Terminal terminal;
    private DataAccess da;
    private Project work;

    @Before
    public void start() throws Exception
    {
        fixture = new TerminalFixture(tmp.newFolder("ann"));
        fixture.start();
        terminal = fixture.terminal;
        da = terminal.getDataServices().getDataAccess();
        work = (Project) ((Child) ((Project) terminal.getSelectedNode()).getChildren().get(0)).getConcept();
    }

    @After
    public void quit() throws Exception
    {
        fixture.quit();
    }

    /** Gives the person, added to the store, write access to the concept (not to what it holds). */
    private void share(Concept concept, Person person)
    {
        da.insert().user(person);
        fixture.send("cd " + concept.getID());
        fixture.send("acl -a write " + person.getPublicID() + "\nn");
    }

    /**
     * A contact who is not a user gets the change by e-mail through the SMTP server of the
     * settings when Messaging sends to its non-user contacts. First Messaging asks the account
     * service whether the contact has become a user; the service refuses here, so the contact
     * stays as it was. The HTML e-mail shows titles and comments as typed, markup included; the
     * converted message keeps its subject and attachments in the outbox.
     */
    @Test
    public void aChangeForANonUserContactGoesOutByEmail() throws Exception
    {
        int port = PeerProcess.freePort();
        PropertyList.forUser().put("com.caltavel.email.smtp.host", "127.0.0.1");
        PropertyList.forUser().put("com.caltavel.email.smtp.port", String.valueOf(port));
        final ServerSocket accounts = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        PropertyList.forApp().put("com.caltavel.aacountservice.url", "http://127.0.0.1:" + accounts.getLocalPort() + "/account/");
        final BlockingQueue asked = new LinkedBlockingQueue();
        new Thread(() -> {
            try (Socket s = accounts.accept())
            {
                accounts.close();
                asked.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
            catch (Exception e)
            {
            }
        }).start();
        Person carl = UserFactory.createNonCaltavelPerson("carl@example.com");
        carl.setIsBuddy(true);
        terminal.getMessaging().setAdditionalCommentsCallbackForEmails((prompt, comments) -> "Thanks & <see> \"this\"");
        share(work, carl);
        fixture.send("title -c \"Work for May\"");
        Person ann = (Person) terminal.getUserServices().getLocalUser();
        Document plan = ConceptFactory.createDocument(tmp.newFile("plan.txt"), null);
        plan.setTitle("Plan <one> & two");
        da.insert().document(ann, plan);
        da.add().document(ann, work, plan);
        terminal.getComponents().addToModifiedDocumentList(plan);
        fixture.send("syncdocs");
        Remark note = ConceptFactory.createRemark("Call <Bob> & \"Ann\"", null);
        da.insert().remark(ann, note);
        da.add().remark(ann, work, note);
        NonCaltavelUserMessagingController carlsMessaging = (NonCaltavelUserMessagingController) terminal.getMessaging().getUserMessagingController("carl@example.com");
        carlsMessaging.convertMessages();
        EmailBody converted = (EmailBody) carlsMessaging.getMailboxes().getOutbox().getMsgs()[0].getBody();
        assertEquals("Subject: Work for May", converted.getSubject());
        assertEquals(plan.getDocumentPath(), converted.getAttachments());

        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try
        {
            terminal.getMessaging().sendMessagesToAllNonCaltavelUsers();
            assertTrue(smtp.waitForIncomingEmail(20000, 1));
            MimeMessage email = smtp.getReceivedMessages()[0];
            assertEquals("Work for May", email.getSubject());
            assertEquals("ann@example.com", email.getFrom()[0].toString());
            assertEquals("carl@example.com", email.getAllRecipients()[0].toString());
            String html = (String) ((Multipart) ((Multipart) email.getContent()).getBodyPart(0).getContent()).getBodyPart(0).getContent();
            assertTrue(html, html.contains("&nbsp;Plan &lt;one&gt; &amp; two</div>"));
            assertTrue(html, html.contains("&nbsp;Call &lt;Bob&gt; &amp; &quot;Ann&quot;</div>"));
            assertTrue(html, html.contains(">Thanks &amp; &lt;see&gt; &quot;this&quot;</div>"));
            String request = (String) asked.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.contains("email=carl@example.com"));
            assertEquals("NON_CALTAVEL_PERSON", da.select().user("carl@example.com").getType());
        }
        finally
        {
            smtp.stop();
            accounts.close();
        }
    }

    /**
     * "syncdocs" sends each document of the queue that Components keeps of modified shared
     * documents as an "ud" change: Bob, offline, gets it in his outbox, and the queue and the list
     * of modified documents empty. A document queued again after that is sent again.
     */
    @Test
    public void syncdocsSendsTheQueueOfModifiedDocuments() throws Exception
    {
        Person ann = (Person) terminal.getUserServices().getLocalUser();
        File file = tmp.newFile("plan.txt");
        Files.write(file.toPath(), "the plan".getBytes());
        Document plan = ConceptFactory.createDocument(file, ann);
        da.insert().document(ann, plan);
        da.add().document(ann, work, plan);
        share(plan, UserFactory.createPerson("Bob Day", "bob@example.com"));
        final List changes = new ArrayList();
        terminal.getMessaging().addMailboxEventListener("outbox", e -> {
            if (e.getType().equals("Added") && e.getMessage().getBody() instanceof ChangeBody
                && e.getMailbox().getID().equals("bob@example.com"))
                changes.add(((ChangeBody) e.getMessage().getBody()).getSourceID());
        });

        for (int round = 1; round <= 2; round++)
        {
            terminal.getComponents().addToModifiedDocumentList(plan);
            fixture.send("syncdocs");
            assertEquals(round, changes.size());
            assertEquals(plan.getID(), changes.get(round - 1));
            assertTrue(((List) new PropertyList(Env.get("com.caltavel.documents.home") + Components.MODIFIED_FILE_NAME)
                .get("modified", new ArrayList())).isEmpty());
            assertTrue(terminal.getComponents().getModifiedDocuments().isEmpty());
        }
    }
}
