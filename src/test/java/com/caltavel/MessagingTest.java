package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.components.registration.RegistrationService;
import com.caltavel.concept.Child;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.body.ChangeBody;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data changes on a shared project become messages for the other users on its access list, and
 * such messages, received, change the recipient's store. Ann and Bob are registered in one
 * application home, each with a store of their own (paths given explicitly); Env is Ann's until a
 * test switches it to Bob's to start his side. The network is constructed, not started: Bob is
 * offline to Ann.
 */
public class MessagingTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataServices annDs;
    private DataServices bobDs;
    private Messaging annMessaging;
    private Person ann;
    private Person bob;
    private Project plans;
    private ConceptController plansController;

    private static void register(String name, String email)
    {
        Map properties = new HashMap();
        properties.put("name", name);
        properties.put("email", email);
        properties.put("password", "secret");
        // what registration stores once a key is accepted (registar is protected)
        new RegistrationService() { { registar(properties); } };
    }

    private static DataServices store(String email)
    {
        DataServices ds = new DataServices(new File(Env.get("com.caltavel.users.home"), email + "/data/default.odb").getPath());
        ds.start();
        return ds;
    }

    /** A copy as Java serialization carries it from one peer to another. */
    private static Object travel(Object o) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Ann makes "Plans" in her root "Work" and gives Bob write access to it.
     */
    @Before
    public void start() throws Exception
    {
        Env.initialize(tmp.getRoot().getPath(), null);
        register("Bob Day", "bob@example.com");
        register("Ann Lee", "ann@example.com");
        bobDs = store("bob@example.com");
        annDs = store("ann@example.com");
        UserServices annUsers = new UserServices(annDs, true);
        ann = (Person) annUsers.getLocalUser();
        bob = (Person) travel(bobDs.getDataAccess().select().user("bob@example.com"));
        annDs.getDataAccess().insert().user(bob);
        annMessaging = new Messaging(new Network(), annDs, annUsers);
        annMessaging.start();

        Project work = (Project) ((Child) ((Project) annUsers.getHomeConceptFor(ann)).getChildren().get(0)).getConcept();
        plans = ConceptFactory.createProject("Plans", ann);
        new ProjectController(new ProjectModel(annDs, work)).addChild(plans, 10, 10);
        plansController = new ConceptController(new ConceptModel(annDs, plans));
        plansController.addUser(bob, new Permissions(Permissions.WRITE), true, true);
    }

    @After
    public void stop()
    {
        annMessaging.dispose();
        Env.reset();
    }

    private Message[] bobsOutbox()
    {
        return annMessaging.getUserMessagingController("bob@example.com").getMailboxes().getOutbox().getMsgs();
    }

    /**
     * A change on the shared project becomes a message in Bob's outbox, kept under Ann's
     * peers.home while he is offline; Ann, who made it, gets none.
     */
    @Test
    public void aSharedChangeBecomesAMessageForTheOtherUsersOnTheAccessList()
    {
        plansController.setTitle("Plans for May");

        Message[] outbox = bobsOutbox();
        assertEquals(2, outbox.length);
        assertEquals("\"Ann Lee\" added \"Bob Day\" to the project \"Plans\"", outbox[0].getBody().getContent());
        Message change = outbox[1];
        assertEquals("CONTENT", change.getHeader().getMessageType());
        assertEquals("ann@example.com", change.getHeader().getSender());
        assertTrue(change.getBody() instanceof ChangeBody);
        assertEquals(plans.getID(), ((ChangeBody) change.getBody()).getSourceID());
        assertTrue(new File(Env.get("com.caltavel.peers.home"), "bob@example.com/outbox/mailbox.odb").isFile());
        assertNull(annMessaging.getUserMessagingController("ann@example.com"));
    }

    /**
     * Ann's changes, as they leave her outbox for Bob, applied to Bob's store by his Messaging: the
     * shared project is inserted under Ann's root, renamed, gets a child, and loses the one that
     * was added and removed. Applying them makes no messages back.
     */
    @Test
    public void receivedChangesAreAppliedToTheRecipientsStore() throws Exception
    {
        bobDs.getDataAccess().insert().user((Person) travel(ann));
        plansController.setTitle("Plans for May");
        ProjectController inPlans = new ProjectController(new ProjectModel(annDs, plans));
        inPlans.addChild(ConceptFactory.createProject("Drafts", null), 5, 5);
        Project old = ConceptFactory.createProject("Old", null);
        inPlans.addChild(old, 50, 5);
        inPlans.getProjectModel().removeChild(old);
        Message[] outbox = bobsOutbox();

        Env.initializeUser("bob@example.com");
        Messaging bobMessaging = new Messaging(new Network(), bobDs, new UserServices(bobDs, true));
        bobMessaging.start();
        Messaging.MsgQueueListener received = bobMessaging.new MsgQueueListener(bobDs.getDataAccess());
        for (int i = 0; i < outbox.length; i++)
        {
            received.messageReceived(new MessageEvent(this, (Message) travel(outbox[i])));
        }

        Project atBob = (Project) bobDs.getDataAccess().select().concept(plans.getID());
        assertEquals("Plans for May", atBob.getTitle());
        assertEquals("Work - Ann Lee", atBob.getLocations().get(0).getTitle());
        assertTrue(atBob.canModify(bob.getID()));
        assertEquals(1, atBob.getChildren().size());
        assertEquals("Drafts", atBob.getChildren().get(0).getTitle());
        assertNull(bobMessaging.getUserMessagingController("ann@example.com"));
        bobMessaging.dispose();
    }

    /**
     * Bob's store does not know Ann: what she sends is not applied, and she is not added.
     */
    @Test
    public void aBodyFromAnUnknownSenderIsNotApplied() throws Exception
    {
        Message share = (Message) travel(bobsOutbox()[0]);
        Env.initializeUser("bob@example.com");
        Messaging bobMessaging = new Messaging(new Network(), bobDs, new UserServices(bobDs, true));
        bobMessaging.start();
        bobMessaging.new MsgQueueListener(bobDs.getDataAccess()).messageReceived(new MessageEvent(this, share));

        assertNull(bobDs.getDataAccess().select().concept(plans.getID()));
        assertNull(bobDs.getDataAccess().select().user("ann@example.com"));
        bobMessaging.dispose();
    }

    /**
     * A second change to the same item, queued while Bob is offline, replaces the first.
     */
    @Test
    public void aLaterChangeToTheSameItemReplacesTheQueuedOne()
    {
        plansController.setTitle("Plans for May");
        plansController.setTitle("Plans for June");

        Message[] outbox = bobsOutbox();
        assertEquals(2, outbox.length);
        assertEquals("change title \"Plans for June\" [CHANGE_TITLE]", outbox[1].getBody().getContent());
    }

    /**
     * A layout change made with its message turned off makes none; turned on, it makes one.
     */
    @Test
    public void anEventWithConvertToMsgOffMakesNoMessage()
    {
        ProjectController inPlans = new ProjectController(new ProjectModel(annDs, plans));
        inPlans.addChild(ConceptFactory.createProject("Drafts", null), 5, 5);
        Child drafts = (Child) plans.getChildren().get(0);
        int queued = bobsOutbox().length;
        inPlans.setTransform(drafts, AffineTransform.getTranslateInstance(40, 40), false);
        assertEquals(queued, bobsOutbox().length);
        inPlans.setTransform(drafts, AffineTransform.getTranslateInstance(60, 60), true);
        assertEquals(queued + 1, bobsOutbox().length);
    }

    /**
     * Access list additions, and removals, wait to go out as one batch per requester: a change
     * made under another copy of Ann (as a received change carries her) while her batch waits
     * sends that batch first.
     */
    @Test(timeout = 60000)
    public void anAccessListChangeByAnotherRequesterSendsTheWaitingBatch() throws Exception
    {
        DataAccess da = annDs.getDataAccess();
        Person cy = UserFactory.createPerson("Cy Tan", "cy@example.com");
        da.insert().user(cy);
        Person annAgain = (Person) travel(ann);
        final List batches = new ArrayList();
        da.addDataAccessListener(e -> {
            if (e.getType() == DataAccessConstants.ADD_ACL_USERS || e.getType() == DataAccessConstants.REMOVE_ACL_USERS) batches.add(e.getType() + (e.getRequester() == ann ? " ann" : " copy"));
        });

        da.add().user(annAgain, plans, cy, new Permissions(Permissions.READ));
        assertEquals("[117 ann]", batches.toString());
        da.remove().user(ann, plans, cy);
        da.remove().user(annAgain, plans, bob);
        assertEquals("[117 ann, 117 copy, 217 ann]", batches.toString());
    }

    /**
     * A template received from Bob is moved into the templates folder; the event that tells of it
     * names the file there.
     */
    @Test
    public void aReceivedTemplateIsReportedAtItsPlaceInTheTemplatesFolder() throws Exception
    {
        final List reported = new ArrayList();
        annDs.getDataAccess().addDataAccessListener(e -> { if (e.getType() == DataAccessConstants.TEMPLATE_RECEIVED) reported.add(e.getSource()); });
        Message template = MessageFactory.createMsg("TEMPLATE", "bob@example.com", new String[] {"ann@example.com"},
            "Plan - bob@example.com.ktemplate", MessagePartFactory.createBody("our plan"),
            MessagePartFactory.createAttachment(tmp.newFile("Plan.ktemplate").getPath()));
        annMessaging.new MsgQueueListener(annDs.getDataAccess()).messageReceived(new MessageEvent(this, template));

        File placed = new File(Env.get("com.caltavel.templates.home"), "Plan - bob@example.com.ktemplate");
        assertTrue(placed.isFile());
        assertEquals(placed, reported.get(0));
    }
}
