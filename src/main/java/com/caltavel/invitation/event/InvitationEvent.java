/*
 * Carries an invitation from an InvitationController to listeners, along with an integer event
 * type and a flag saying whether the invitation should be turned into a message; all three values
 * are fixed in the constructor and only read afterwards.
 */
package com.caltavel.invitation.event;

import com.caltavel.controllers.InvitationController;
import com.caltavel.invitation.Invitation;
import com.caltavel.util.EMEventObject;

import org.apache.log4j.Logger;

public class InvitationEvent
extends EMEventObject
{

  private static transient Logger  logger            = Logger.getLogger(InvitationEvent.class);

  /**
   * Codes meant for the constructor's type argument; the constructor stores any int as given and
   * does not check it against these.
   */
  public static final int          INVITE            = 100;
  public static final int          REMOTE_INVITE     = 101;
  public static final int          ANSWER            = 102;
  public static final int          REMOTE_ANSWER     = 103;

  public static final int          SAVED             = 98;
  public static final int          LOADED            = 99;

  private Invitation               invitation        = null;
  private boolean                  convert           = false;
  private int                      type              = 0;

  /**
   * Constructor. 
   * @param source the event source. 
   * @param invitation the invitation. 
   * @param type the event type. 
   * @param convert whether the invitation is to be converted to a message. 
   */
  public InvitationEvent(InvitationController source, Invitation invitation, int type, boolean convert)
  {
    // Hands the controller to the superclass as the event source.
    super(source);
    this.invitation = invitation;
    this.type = type;
    this.convert = convert;
  }

  public Invitation getInvitation()
  {
    return invitation;
  }
  
  public boolean convertToMsg()
  {
    return convert;
  }
  
  public int getType()
  {
    return type;
  }
  
  @Override
  public String toString()
  {
    // Shows the type code, the convert flag and the invitation's own string form, for use in
    // logging.
    return InvitationEvent.class.getName() + "[type=" + type + ";convert=" + convert + ";invitation=" + invitation +"]";
  }

}
