package com.caltavel.invitation;

import com.caltavel.controllers.InvitationController;
import com.caltavel.user.User;

/**
 * Declares a set of functionality that must be present in all invitations 
 * 
 */
public interface Invitation
{
	/*
	 * Possible Answers
	 */
	public static final int UNKNOWN		= 10000;
	/**
	 * Answer codes run from UNKNOWN at 10000 to BLOCK at 10003. AbstractInvitation starts every
	 * invitation at UNKNOWN until setAnswer changes it. This range lies apart from the state
	 * codes, so an answer code never equals a state code.
	 */
	public static final int ACCEPT		= 10001;
	public static final int DECLINE		= 10002;
	public static final int BLOCK		= 10003;

	/*
	 * Possible Invitation States
	 */
	public static final int INVITE		= 1001;	
	/**
	 * INVITE is the starting state of every AbstractInvitation; ANSWER marks an invitation that
	 * carries a reply.
	 */
	public static final int ANSWER		= 1002;

	/**
	 * Returns <code>true</code> if this invitation was previously sent to the invitee
	 */
	public boolean sent();
	
	/**
	 * Marks the invitation a being sent (or unsent, or failed) by the invitation manager - the default
	 * value is <code>false</code> to indicate that this invitation has not been sent 
	 * @param	b	<code>true</code> if this invite was successfully sent
	 */
	public void sent(boolean b);
	
	/**
	 * Returns the type of this Invitation
	 * 
	 * @return The type of this Invitation
	 */
	public int getType();

	/**
	 * Returns the <code>state</code> of this invitation, to indicate whether it is an invitation or an answer.
	 * 
	 * @return The <code>state</code> of this invite - <code>Invitation.INVITE</code> or <code>Invitation.ANSWER</code>
	 */
	public int getState();

	/**
	 * Sets the <code>state</code> of this invitation, to indicate whether it is an invitation or an answer.
	 * @param state	The <code>state</code> of this invite - <code>Invitation.INVITE</code> or <code>Invitation.ANSWER</code>
	 */
	public void setState(int state);

	/**
	 * Returns the time at which this invitation was created
	 * @return The creation time in milliseconds
	 */
	public long getTime();
	
	/**
	 * Returns the User that has initiated this invitation.  
	 * 
	 * @return The User that has initiated this invitation
	 */
	public User getInviter();

	/**
	 * Sets the User that has initiated this invitation.
	 * 
	 * @param inviter The User that has initiated this invitation
	 */
	public void setInviter(User inviter);

	/**
	 * Returns the User that is the recipient of this invitation.  
	 * 
	 * @return The User that is the recipient of this invitation
	 */
	public User getInvitee();

	/**
	 * Sets the User that is the recipient of this invitation.
	 * 
	 * @param invitee The User that is the recipient of this invitation
	 */
	public void setInvitee(User invitee);

	/**
	 * Returns the answer to this invitation - an Invitation can have one of the following values:
	 *     Invitation.ACCEPT
	 *     Invitation.DECLINE
	 *     Invitation.BLOCK
	 * 
	 * @return The answer to this Invitation
	 */
	public int getAnswer();

	/**
	 * Sets the answer to an invitation - it can be one of the following values:
	 *     Invitation.ACCEPT
	 *     Invitation.DECLINE
	 *     Invitation.BLOCK
	 * 
	 * @param answer The answer to this Invitation
	 */
	public void setAnswer(int answer);

	/**
	 *  A String that uniquely identifies this Invite - it can also be used in the process of transmitting
	 *  this invite between users
	 */
	public String getID();

	/**
	 *  A human-readable message describing this Invite - this message is used when transmitting the invite
	 *  between users
	 */
	public String getMessage();

	/**
	 *  A human-readable message describing this Invite - this message is used when transmitting the invite
	 *  between users
	 */
	public void setMessage(String msg);

	/**
	 * Answers an invite by sending an answer back to the user from whom this invite came, and performing
	 * any other operations as appropriate.  The InvitationController MUST call this method to answer 
	 * an invitation 
	 */
	public void answer(InvitationController ic);
}
