package com.caltavel.invitation;

import com.caltavel.concept.Concept;
import com.caltavel.invitation.invites.CollaborationInvite;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.GUIDFactory;

/**
 * Factory class to create invitations.
 * 
 */
public class InvitationFactory
{
	/**
	 * Creates an invitation that can be used to invite the specified user, without a concept
	 * or permissions
	 * 
	 * @param	inviter	The User who creates this invite
	 * @param	invitee	The User to whom this invite must be forwarded on its creation
	 */
	public static Invitation createInvitation(User inviter, User invitee)
	{
		// This overload still builds a CollaborationInvite, passing a null concept and null
		// permissions.
		return createInvitation(inviter, invitee, null, null);
	}

	/**
	 * Creates a collaboration invitation that can be used to invite the specified user, identified
	 * by a newly generated GUID
	 * 
	 * @param	inviter	The User who creates this invite
	 * @param	invitee	The User to whom this invite must be forwarded on its creation
	 * @param	collabID		The Concept that this Invitation allows the holder to enter
	 * @param	pset				The Permissions granted to the collaborator
	 */
	public static Invitation createInvitation(User inviter, User invitee, Concept collabID, Permissions pset)
	{
		// Each call draws a fresh GUID, so two invitations for the same users get different IDs.
		// equals still treats them as equal when their types also match.
		return new CollaborationInvite(GUIDFactory.createGUID(), inviter, invitee, collabID, pset);		
	}
}
