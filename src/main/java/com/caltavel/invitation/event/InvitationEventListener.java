/*
 * Callback for parties that want to be told about each InvitationEvent.
 */
package com.caltavel.invitation.event;

public interface InvitationEventListener
{

  void invitationEvent(InvitationEvent event);
}
