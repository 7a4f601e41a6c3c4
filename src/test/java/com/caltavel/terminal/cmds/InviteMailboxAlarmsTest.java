package com.caltavel.terminal.cmds;

import static org.junit.Assert.*;

import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.models.InvitationModel;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.NotificationFactory;

import java.util.Calendar;

import org.junit.Test;

/**
 * invite, outbox/inbox/sentbox, alarms and alerts on a registered profile (Ann Lee) with a second
 * person (Bob Ray) in the store. Invitations are no longer sent, mailboxes are not supported and
 * alarms changes only a stored alarm: the commands print what their code prints.
 */
public class InviteMailboxAlarmsTest extends TerminalCmdTest
{
    /**
     * A received invitation (as an older store holds it in the profile) is listed, found by the
     * inviter's address and answered; sending checks the address and makes a non-Caltavel person
     * for an unknown one, but records nothing.
     */
    @Test
    public void inviteListsFindsAndAnswersInvitationsAndSendsNone()
    {
        InvitationModel model = fixture.terminal.getMessaging().getInvitationController().getInvitationModel();
        Invitation received = InvitationFactory.createInvitation(bob, model.getPerson());
        model.getPerson().getProfile().getInvitations().add(received);

        assertEquals("", fixture.send("invite"));
        String listed = fixture.send("invite -l");
        assertTrue(listed, listed.startsWith("\n>>> Received Invitations <<<\n\ntype   state   id  invitee   inviter   message\n"));
        assertTrue(listed, listed.contains(received.getID() + "  ann@example.com  bob@example.com  "));
        assertTrue(listed, listed.endsWith("\n>>> Sent Invitations <<<\n\ntype   state   id  invitee   inviter   message\n----------------------------------------------\n\n"));

        assertEquals("Please enter a users email address.\n", fixture.send("invite -s"));
        assertEquals("Email is not formated correctly.\n", fixture.send("invite -s bob"));
        assertEquals("There is already an invitation from this \"bob@example.com\".\n", fixture.send("invite -s bob@example.com"));
        assertEquals("You can't invite yourself.\n", fixture.send("invite -s ann@example.com"));
        String sent = fixture.send("invite -s carl@example.com");
        assertTrue(sent, sent.contains("publicID=carl@example.com") && sent.contains("type=NON_CALTAVEL_PERSON"));
        assertEquals("Could not find invitation for \"carl@example.com\".\n", fixture.send("invite -rs carl@example.com"));

        assertEquals("", fixture.send("invite -d bob@example.com"));
        assertEquals(Invitation.DECLINE, received.getAnswer());
        assertEquals("", fixture.send("invite -b " + received.getID()));
        assertEquals(Invitation.BLOCK, received.getAnswer());
        assertEquals("", fixture.send("invite -a bob@example.com"));
        assertEquals("", fixture.send("invite -rr bob@example.com"));
        assertEquals("There is no invitation from \"carl@example.com\".\n", fixture.send("invite -a carl@example.com"));
        assertEquals("Could not find invitation for \"x\".\n", fixture.send("invite -rr x"));
    }

    @Test
    public void mailboxCommandsAreNotSupported()
    {
        String[] boxes = { "outbox", "inbox", "sentbox" };
        for (int i = 0; i < boxes.length; i++)
            assertEquals("Mailbox commands are not supported at this time.\n", fixture.send(boxes[i]));
    }

    /**
     * alarms lists an empty table, parses new alarms without making one, reports a removal for any
     * number; -s changes the message or time of the stored alarm of that number, and fails for a
     * number that names none.
     */
    @Test
    public void alarmsParseAndChangeOnlyAStoredAlarm()
    {
        assertEquals("\nAlarms\n------\n\n", fixture.send("alarms -l"));
        assertEquals("\n\n", fixture.send("alarms -n 1 email bob@example.com"));
        assertEquals("\n\n", fixture.send("alarms -nr 3 1 minute 5"));
        assertEquals("\nAlarm removed.\n\n", fixture.send("alarms -d 3"));
        assertEquals("\nError. Alarm not deleted.\n\n", fixture.send("alarms -d x"));
        assertEquals("\nCHANGE\n--> index = 1\n--> value = v\nAlarm changed.\n\n", fixture.send("alarms -s 1 v"));
        assertTrue(fixture.send("alarms -sm 1 v").endsWith("Error. Alarm not changed.\n\n"));
        assertTrue(fixture.send("alarms -st 1 01-02-30:0930").endsWith("Error. Alarm not changed.\n\n"));

        Alarm alarm = NotificationFactory.createAlarm("call", "call Bob", System.currentTimeMillis() + 3600000, false, 0, 0, 0, 0);
        da.add().alarm(ann, work, alarm);
        assertTrue(fixture.send("alarms -st 0 01-02-30:0930").endsWith("Alarm changed.\n\n"));
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTime());
        assertEquals("2030-01-02 09:30", String.format("%tF %<tR", time));
    }

    @Test
    public void alertsPrintsNothing()
    {
        assertEquals("", fixture.send("alerts"));
    }
}
