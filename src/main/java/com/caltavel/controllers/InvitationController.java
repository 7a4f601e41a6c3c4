/*
 * Tracks sent and received invitations through an InvitationModel and relays invitation events to
 * registered listeners. Lookups by ID scan the model's sent or received lists, and
 * hasPendingInvite and hasReceivedInvite are built on those lookups. Setting sent or answer state
 * and removing an invitation go to the model. Sending, answering and their remote counterparts
 * only log a warning, and canInvite and isBuddy always return false. A received INVITE inserts the
 * inviter as a user through the DataAccess captured when the controller was built.
 */
package com.caltavel.controllers;

import com.cluck.jxta.presence.PresenceData;
import com.caltavel.Model;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.invitation.event.InvitationEventListener;
import com.caltavel.models.InvitationModel;
import com.caltavel.user.Person;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class InvitationController extends AbstractController
{
	private static transient Logger LOG = Logger.getLogger(InvitationController.class);
	
	private InvitationModel model;
	/**
	 * Listeners in registration order, without duplicates; fireInvitationEvent calls them in that
	 * order.
	 */
	private List listeners;
	/**
	 * Taken from the model at construction and not refreshed by setModel, so inserts keep using
	 * these data services even after a later model is set.
	 */
	private DataAccess da;

	public InvitationController(InvitationModel model) 
	{
		setModel(model);
		this.da = model.getDataServices().getDataAccess();
		this.listeners = new ArrayList();
	}
	
	// getters and setters
	
	public InvitationModel getInvitationModel() {return model;}
	
	/**
	 * Stores the model in the superclass first, then casts it for the typed field. A model that is
	 * not an InvitationModel throws ClassCastException after the superclass has already stored it.
	 */
	public void setModel(Model model) 
	{
		super.setModel(model);
		this.model = (InvitationModel)model;
	}
	
	public boolean canInvite(PresenceData presenceData)
	{
		// Refuses every request, whatever the presence data.
		LOG.warn("Invitations are no longer used. This request will be ignored.");
		return false;
	}

	public boolean isBuddy(String id)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
		return false;
	}
	
	public boolean hasPendingInvite(String id)
	{
		// True when any sent invitation matches id under getSentInvitation's rules.
		return getSentInvitation(id) != null;
	}
	
	public boolean hasReceivedInvite(String id)
	{
		return getReceivedInvitation(id) != null;
	}
	
	public void setSent(Invitation invitation, boolean sent)
	{
		model.setSent(invitation, sent);
	}
	
	public void setAnswer(Invitation invitation, int answer)
	{
		model.setAnswer(invitation, answer);
	}
	
	public void invite(Invitation invitation)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
	}
	
	protected void remoteInvite(Invitation invitation)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
	}
	
	public void answer(Invitation invitation)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
	}
	
	protected void remoteAnswer(Invitation invitation)
	{
		LOG.warn("Invitations are no longer used. This request will be ignored.");
	}
	
	public boolean remove(Invitation invitation)
	{
		return model.removeInvitation(invitation);
	}
	
	// convenience methods

	public List getSentInvitations() {return model.getSentInvitations();}
	
	public List getReceivedInvitations() {return model.getReceivedInvitations();}

	/**
	 * Returns the first received invitation whose ID or inviter matches id, or null when none
	 * matches or the list is empty. For each invitation in turn it tries the inviter's public ID
	 * when the inviter is a Person, then the invitation ID, then the inviter ID, then the
	 * inviter's public ID.
	 */
	public Invitation getReceivedInvitation(String id)
	{
		Invitation invitation;
		// The size is read once, while the list is fetched from the model again on each pass.
		for (int i=0, size=getReceivedInvitations().size(); i<size; i++)
		{
			invitation = (Invitation)getReceivedInvitations().get(i);
			if (invitation.getInviter() instanceof Person)
			{
				Person p = (Person)invitation.getInviter();
				if (p.getPublicID().equals(id))
				{
					return invitation;
				}
			}
			if (invitation.getID().equals(id))
			{
				return invitation;
			}
			if (invitation.getInviter().getID().equals(id))
			{
				return invitation;
			}
			if (invitation.getInviter().getPublicID().equals(id))
			{
				return invitation;
			}
		}
		return null;
	}
	
	/**
	 * Mirrors getReceivedInvitation, but matches against the invitee instead of the inviter.
	 */
	public Invitation getSentInvitation(String id)
	{
		Invitation invitation;
		for (int i=0, size=getSentInvitations().size(); i<size; i++)
		{
			invitation = (Invitation)getSentInvitations().get(i);
			if (invitation.getInvitee() instanceof Person)
			{
				Person p = (Person)invitation.getInvitee();
				if (p.getPublicID().equals(id))
				{
					return invitation;
				}
			}
			if (invitation.getID().equals(id))
			{
				return invitation;
			}
			if (invitation.getInvitee().getID().equals(id))
			{
				return invitation;
			}
			if (invitation.getInvitee().getPublicID().equals(id))
			{
				return invitation;
			}
		}
		return null;
	}
	
	// INVITATION EVENT METHODS
	
	public void addInvitationEventListener(InvitationEventListener listener) 
	{
		// Registering the same listener twice has no effect, so it is notified once per event.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeInvitationEventListener(InvitationEventListener listener) 
	{
		listeners.remove(listener);
	}

	public void fireInvitationEvent(InvitationEvent event) 
	{
		if (listeners != null)
		{
			InvitationEventListener listener;
			// The size is fixed at the start, so a listener added during delivery is not called
			// for this event. Null entries are skipped.
			for (int i=0, size=listeners.size(); i<size; i++)
			{
				listener = (InvitationEventListener)listeners.get(i);
				if (listener != null)
				{
					listener.invitationEvent(event);
				}
			}
		}
	}
	
	// INVITATION LISTENER
	
	public void invitationReceived(Invitation invitation)
	{
		LOG.info("INVITATION STATE: " + invitation.getState());
		// INVITE stores the inviter as a user; ANSWER goes to remoteAnswer, which only logs.
		// Other states are ignored.
		switch (invitation.getState())
		{
			case Invitation.INVITE:
			{
				LOG.info("Received a remote invite: " + invitation.toString());
                try
                {
                    // Inserts the inviter through the data access layer. A failure is logged at
                    // debug level, and nothing else is done with the invite.
                    da.insert().user(invitation.getInviter());
                }
                catch (Exception e)
                {
                    LOG.debug("",e);
                }
                break;
			}
			case Invitation.ANSWER:
			{
				LOG.info("Received a remote answer: " + invitation.toString());
				remoteAnswer(invitation);
				break;
			}
		}
	}
}
