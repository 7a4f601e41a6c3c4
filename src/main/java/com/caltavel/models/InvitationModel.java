/*
 * Keeps per-person lists of sent and received invitations, rebuilt lazily from the person's
 * profile. Each getter rebuilds its list only while its dirty flag is set; the flag starts true
 * and setDirty sets it again. A rebuild clears the cached list and refills it by comparing each
 * invitation's inviter with the person. The methods that would change invitations only log a
 * warning and change nothing.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.invitation.Invitation;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class InvitationModel extends DataServicesModel
{
	private static transient Logger LOG = Logger.getLogger(InvitationModel.class);
	/**
	 * Cached results. Each getter returns this same list instance, cleared and refilled in place
	 * on rebuild, so a caller's reference changes contents when the list is rebuilt.
	 */
	private List sentInvitations, recivedInvitations;
	private boolean updateSentList = true;
	private boolean updateRecivedList = true;
	private Person person;

	public InvitationModel(DataServices ds, Person person)
	{
		super(ds);
		if (person == null) {
			// A null argument falls back to the local user.
			this.person = getLocalUser();
		} else {
			this.person = person;
		}
		
		// Logs the argument, not the field, so it shows null when the local user was substituted.
		LOG.debug("InvitationModel:init [person=" + person + "]");
		sentInvitations = new ArrayList();
		recivedInvitations = new ArrayList();
	}
	
	public DataServices getDataServices() {
		return ds;
	}
	
	public Person getPerson() {
		return person;
	}
	
	public void setSent(Invitation invitation, boolean sent)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
	}

	public void setAnswer(Invitation invitation, int answer)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
	}

	public boolean addInvitation(Invitation invitation)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
		return false;
	}

	public boolean removeInvitation(Invitation invitation)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
		return true;
	}

	/** Marks the sent and received invitation lists for rebuilding. */
	public void setDirty()
	{
		updateSentList = true;
		updateRecivedList = true;
	}

	public List getSentInvitations()
	{
		if (updateSentList)
		{
			updateSentList = false;
			sentInvitations.clear();
			return createInvitationList(sentInvitations, 0);
		}
		else
		{
			return sentInvitations;
		}
	}

	public List getReceivedInvitations()
	{
		if (updateRecivedList)
		{
			updateRecivedList = false;
			recivedInvitations.clear();
			return createInvitationList(recivedInvitations, 1);
		}
		else
		{
			return recivedInvitations;
		}
	}

	/**
	 * Appends to the given list and returns it. Type 0 keeps invitations whose inviter equals the
	 * person, type 1 keeps all others, and any other type adds nothing. A missing profile or
	 * invitation list adds nothing, so the callers' cleared lists come back empty.
	 */
	protected List createInvitationList(List invitationList, int type)
	{
		LOG.debug("InvitationModel:createInvitationList [person=" + person + "]");
		LOG.debug("profile is null: " + (person.getProfile() == null));
		if (person.getProfile() != null) {
			if (person.getProfile().getInvitations() != null)
			{
				List invitations = person.getProfile().getInvitations();
				int size = invitations.size();
				for (int i = 0; i < size; i++)
				{
					Invitation invitation = (Invitation) invitations.get(i);
					User inviter = invitation.getInviter();
					if (type == 0)
					{
						if (person.equals(inviter)) invitationList.add(invitation);
					}
					else if (type == 1)
					{
						if (!person.equals(inviter)) invitationList.add(invitation);
					}
				}
				return invitationList;
			}
		}
		return invitationList;
	}
}
