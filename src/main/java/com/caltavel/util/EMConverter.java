/*
 * Declares conversion of data-access and invitation events into messages; the three-argument form
 * takes explicit recipient public IDs.
 */
package com.caltavel.util;

import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.message.Message;

public interface EMConverter {

	public Message eventToMsg(DataAccessEvent e);
	public Message eventToMsg(InvitationEvent e);
	public Message eventToMsg(DataAccessEvent e, String [] specialRecipientsPublicIDs);
	
}
