/*
 * Forwards listener registration and local-presence changes to a PresenceManager. The manager
 * field is assigned only by the PresenceModel(PresenceManager) method, so each other method needs
 * that call first.
 */
package com.caltavel.models;

import com.caltavel.presence.PresenceManager;
import com.caltavel.presence.event.PresenceListener;

public class PresenceModel extends AbstractModel
{
private PresenceManager presenceManager;

public void PresenceModel(PresenceManager presenceManager)
{
  this.presenceManager = presenceManager;
}

public void addPresenceListener(PresenceListener l)
{
  presenceManager.addPresenceListener(l);
}

public void removePresenceListener(PresenceListener l)
{
  presenceManager.removePresenceListener(l);
}

public void setLocalPresence(String presence)
{
  presenceManager.setLocalPresence(presence);
}
}
