package com.caltavel.terminal.cmds;

import com.caltavel.components.naming.NamingService;
import com.caltavel.controllers.InvitationController;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.terminal.Console;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;

import java.util.ArrayList;

/**
 * Invites or answers an invitation.
 * <p/>
 * Examples:
 * <p/>
 * Send an invitation
 * 
 * <pre>
 * -s email
 * </pre>
 * 
 * <p/>
 * Display invitations
 * 
 * <pre>
 * -l
 * </pre>
 * 
 * <p/>
 * Accept an invitation
 * 
 * <pre>
 * -a email
 * </pre>
 * 
 * <p/>
 * Decline an invitation
 * 
 * <pre>
 * -d email
 * </pre>
 * 
 * <p/>
 * Block an invitation
 * 
 * <pre>
 * -b email
 * </pre>
 * 
 * 
 * @see com.caltavel.terminal.cmds.AbstractCmd
 */
public class Invite extends AbstractCmd {

	/** Keywords that are associated with this command. */
	private static final String[] KEYWORDS = {"invite"};
	/**
	 * Built on the first getManPage() call and shared by all instances.
	 */
	private static ManPage manPage;

	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getKeywords()
	 */
	public String[] getKeywords() {
		return KEYWORDS;
	}

	/**
	 * Execute an invite command.
	 * <p/>
	 * 
	 * @see com.caltavel.terminal.Command#execute(Terminal)
	 */
	public void execute(Terminal term) {

		// Local data.
		InvitationController im = term.getMessaging()
				.getInvitationController();
		// Part 1 is the option. With no option the command returns without printing anything.
		String value = term.getInputPart(1);

		// Check the input.
		if (value == null)
			return;				
		
		// Check if we are to display the invites.
		if (value.equals("-l")) {
			// Get the invites.
			Invitation[] receivedInvitations = new Invitation[im
					.getReceivedInvitations().size()];
			// Copied into arrays sized from size(), so both listings reflect the controller's
			// lists at this moment.
			im.getReceivedInvitations().toArray(receivedInvitations);
			Invitation[] sentInvitations = new Invitation[im
					.getSentInvitations().size()];
			im.getSentInvitations().toArray(sentInvitations);
			
			// Print received invitations.
			displayInvites(term.getConsole(), receivedInvitations,
					">>> Received Invitations <<<");

			// Print sent invitations.
			displayInvites(term.getConsole(), sentInvitations,
					">>> Sent Invitations <<<");
			
			term.getConsole().printString("");
		}
		
		// Check if we are to accept the invite.
		else if (value.equals("-a")) {
			// Get the id of the inviter.
			String id = assembleInputParts(term.getInputParts(), 2);
			// The id is every input part from index 2 onward, joined, so ids containing spaces
			// still match.
			Invitation i = im.getReceivedInvitation(id);
			if (i != null) {
				// Accept the invitation.
				im.setAnswer(i, Invitation.ACCEPT);
				im.answer(i);
			}
			else {
				term.getConsole().printString("There is no invitation from \"" + id + "\".");
			}
		}
		
		// Check if we are to decline the invite.
		else if (value.equals("-d")) {
			// Get the id of the inviter.
			String id = assembleInputParts(term.getInputParts(), 2);
			Invitation i = im.getReceivedInvitation(id);
			if (i != null) {
				// Decline the invitation.
				i.setAnswer(Invitation.DECLINE);
				im.answer(i);
			}
			else {
				term.getConsole().printString("There is no invitation from \"" + id + "\".");
			}
		}
		
		// Check if we are to block to the invite.
		else if (value.equals("-b")) {
			// Get the id of the inviter.
			String id = assembleInputParts(term.getInputParts(), 2);
			Invitation i = im.getReceivedInvitation(id);
			if (i != null) {
				// Block the invitation.
				i.setAnswer(Invitation.BLOCK);
				im.answer(i);
			}
			else {
				term.getConsole().printString("There is no invitation from \"" + id + "\".");
			}
		}
		
		// Check it we are to remove invitations.
		else if (value.startsWith("-r")) {
			
			// Only a three-character option passes, such as "-rs" or "-rr". "-r" alone returns
			// silently. Any other third character leaves i null and prints the not-found message.
			if (value.length() != 3)
				return;
			
			Invitation i = null;
			
			// Get the name of the invitee.
			String id = assembleInputParts(term.getInputParts(), 2);
			
			// Check if it was a sent invitation.
			if (value.endsWith("s")) {
				i = im.getSentInvitation(id);
			}
			
			// Check if it was a received invitation.
			else if (value.endsWith("r")) {
				i = im.getReceivedInvitation(id);
			}
			
			// Check if we were successful.
			if (i != null) {
				im.remove(i);
			}
			else {
				term.getConsole().printString("Could not find invitation for \"" + id + "\".");
			}
		}

		// Check if we are to send the invite.
		else if (value.equals("-s")) {
			// Any exception while sending is only printed as a stack trace. The console gets no
			// message.
			try {
				
				// Get the email of the invitee.
				String id = assembleInputParts(term.getInputParts(), 2);
				
				// Check if an email was specified.
				if (id != null) {					
					// Check if the email is formated correctly.
					if (id.indexOf("@") < 0) {
						term.getConsole().printString("Email is not formated correctly.");
						return;
					}
					
					// Check if we already received one from this person.
					Invitation i = im.getReceivedInvitation(id);
					if (i != null) {
						term.getConsole().printString("There is already an invitation from this \"" + id + "\".");
						return;
					}
					
					// Check if we have previously sent an invitation.
					i = im.getSentInvitation(id);
					
					// Check if we are to automatically accept the already sent
					// invite.
					if (value.endsWith("a")) {
						if (i != null) {
							im.fireInvitationEvent(
								new InvitationEvent(im, i, InvitationEvent.INVITE, true));							
							return;
						}
					}

					// Check if we already sent an invitation to this person.
					else {
						// A previously sent invitation to the same id stops a duplicate.
						if (i != null) {
	
							term.getConsole()
								.printString("Already sent \"" + id + "\" an invitation.");
							return;
					   }						
					}
					
					// Get the inviter.
					NamingService nameSvc = new NamingService(
							term.getDataServices().getDataAccess(), null);
					// The inviter is the person whose id is stored under "com.caltavel.user.id".
					// Their public ID is compared with the typed id below to refuse self-invites.
					Person inviter = nameSvc
							.lookupPerson(Env.get("com.caltavel.user.id"));
					
					// Check to see, for some odd reason, we didn't get an 
					// inviter.
					if (inviter == null) {
						term.getConsole().printString("Error: No invitee found." );
						return;						
					}
					
					// Check if we are inviting ourselves.
					if (inviter.getPublicID().equals(id)) {
						term.getConsole().printString("You can't invite yourself.");
						return;						
					}

					// Check if the user already exits.
					Person invitee = new NamingService(
							term.getDataServices().getDataAccess(), null)
							.lookupPerson(id);
					// Only an id with no known person gets an invitation, addressed to a person
					// made by createNonCaltavelPerson. A known person gets a message and no
					// invitation.
					if (invitee == null) {
						invitee = UserFactory.createNonCaltavelPerson(id);
						term.getConsole().printString(invitee.toString());

						// Send the invite.
						i = InvitationFactory.createInvitation(inviter, invitee);
						im.invite(i);
					}

					// The invitee is already a Caltavel user.
					else {
						term.getConsole().printString("\"" + id + "\" is already a known user.");
						return;
					
						// TODO assuming that they
						// TODO are already connected. Need to check for this
						// TODO and if not connected, then request connection.
					}					

				}

				// No input was specified.
				else {
					term.getConsole().printString("Please enter a users email address.");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Display received invitations.
	 * <p/>
	 * 
	 * @param console
	 *            The console to print to.
	 * @param invites
	 *            The invitations.
	 * @param title
	 *            The title to display.
	 */
	protected void displayInvites(Console console, Invitation[] invites,
			String title) {
				
		// Prints a blank line, the title and a blank line, then the header, even when the array is
		// empty.
		console.printString("");
		console.printString(title);
		console.printString("");

		// Print the header.
		console.printString("type   "
				+ "state   " + "id  "
				+ "invitee   " + "inviter   " + "message");
		console.printString("----------------------------------------------");

		// Print all the invitations.
		for (int i = 0; i < invites.length; i++) {

			// Data local to this block.
			StringBuffer buffer = new StringBuffer();

			// Create the record.
			buffer.append(invites[i].getType() + "  ");
			buffer.append(invites[i].getState() + "  ");
			buffer.append(invites[i].getID() + "  ");
			User invitee = invites[i].getInvitee();
			// A user of type "PERSON" is cast to Person so its public ID is shown. Any other user
			// type shows getID().
			if (invitee.getType().equals("PERSON")) {
				Person p = (Person) invitee;
				buffer.append(p.getPublicID() + "  ");
			}
			else {
				buffer.append(invitee.getID() + "  ");			
			}
			
			User inviter = invites[i].getInviter();
			if (inviter.getType().equals("PERSON")) {
				Person p = (Person) inviter;
				buffer.append(p.getPublicID() + "  ");
			}
			else {
				buffer.append(inviter.getID() + "  ");			
			}
			
			buffer.append(invites[i].getMessage());
			console.printString(buffer.toString());
		}
	}
	
	/**
	 * @see com.caltavel.terminal.cmds.AbstractCmd#getManPage()
	 */
	@Override
	public ManPage getManPage() {
		// Built lazily once and cached in a static field. Later calls return the same page.
		if (manPage == null) {
			// The command name and a short summary.
			String name = KEYWORDS[0]
					+ " - sends a request to establish a direct relationship with another user.";

			// The command usage.
			String synopsis = KEYWORDS[0]
					+ " [-s] or [-l] or [-a] or [-d] or [-b] [user id]";

			// The description of the command, what it does and when it is used.
			String description = "<to do>";

			// The command line options that are supported.
			ArrayList options = new ArrayList();
			options.add("-s     Sends an invite to the user.");
			options.add("-l     Displays all invites received and sent.");
			options.add("-a     Accepts and invite.");
			options.add("-d     Declines an invite.");
			options.add("-b     Blocks an invite (Not implemented).");

			// Command examples.
			ArrayList examples = new ArrayList();
			examples.add("Sends an invite to a user.");
			examples.add("  " + KEYWORDS[0] + " -s jdoe@mail.example");
			examples.add("");
			examples.add("Accepts an invite from a user.");
			examples.add("  " + KEYWORDS[0] + " -a jdoe@mail.example");
			
			manPage = new ManPage(name, synopsis, description, options,
					examples);
		}
		return manPage;	
	}
}
