/*
 * Models an invitation that either adds the invitee to the inviter's buddy list or grants them
 * rights on a concept, and keeps only the concept's ID and the permissions. The constructor builds
 * the message shown to the invitee. answer then acts on the inherited state and answer values: in
 * the INVITE state it records the response under the shared transaction lock and moves to ANSWER,
 * and in the ANSWER state an acceptance adds the invitee to the concept. Both fields are persisted
 * through a JDO StateManager by the jdo* accessors and field-number dispatch, and are also written
 * after the superclass data during externalization.
 */
package com.caltavel.invitation.invites;

import com.caltavel.concept.Concept;
import com.caltavel.controllers.InvitationController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.invitation.AbstractInvitation;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.Env;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

/**
 * A concept related invite.
 * 
 * 
 */
public class CollaborationInvite
extends AbstractInvitation
implements javax.jdo.spi.PersistenceCapable
{

  /** the log4j logger */
  private static transient Logger  logger            = Logger.getLogger(CollaborationInvite.class);

  /** The serial version */
  private static final long        serialVersionUID  = 1L;

  /**
   * Written into the externalized stream after the superclass data; readExternal reads it back but
   * does nothing with it.
   */
  private static final long        localSerialVersionUID = 1L;

  /**
   * Both constructors set this to an empty string, and only a non-null concept replaces it.
   */
  private String                   conceptID;
  /**
   * When this is null at the ANSWER stage, Permissions.Write() is granted instead.
   */
  private Permissions              permissions;

  /**
   * Constructor.
   * 
   * @param id
   *            The unique ID.
   * @param inviter
   *            The invite owner
   * @param invitee
   *            The invite recipient.
   * @param concept
   *            The concept the invitee is invited to, or null for a buddy list invite
   * @param permissions 
   */
  public CollaborationInvite(
      String id, 
      User inviter, 
      User invitee,
      Concept concept, 
      Permissions permissions
      )
  {
    super(id, inviter, invitee, 0);
    // Fields are set through the jdo setters so that a StateManager, if one is attached, is told
    // about each change; without one, the setters write the field directly.
    jdoSetconceptID(this, "");
    jdoSetpermissions(this, permissions);
    String msg = null; 
    // A null concept gives the buddy-list wording and leaves conceptID empty. Otherwise the
    // concept's ID and title are used: if the inviter's formatted name is "Ann Lee" and the title
    // is Roadmap, the message reads: Ann Lee would like to add you the project "Roadmap".
    if (concept == null)
    {
      msg = inviter.getFormattedName() + " would like to add you to their buddy list.";
    }
    else
    {
      jdoSetconceptID(this, concept.getID());
      msg = inviter.getFormattedName() + " would like to add you the project \"" + concept.getTitle() + "\"";
    }
    setMessage(msg);
  }

  /**
   * No-argument constructor used by jdoNewInstance and by the static registration block; it leaves
   * permissions null.
   */
  public CollaborationInvite()
  {
    jdoSetconceptID(this, "");
  }

  @Override
  public void answer(InvitationController icontroller)
  {
    // Every lookup, insert and transaction below goes through this DataAccess, which is reached
    // from the controller's invitation model.
    DataAccess da = icontroller.getInvitationModel().getDataServices().getDataAccess();
    int state = getState();
    int answer = getAnswer();

    // The outer switch picks the stage from the inherited state and the inner one picks the
    // invitee's answer; any other state does nothing.
    switch(state)
    {
      // invite stage
      case INVITE :
      {
        switch(answer)
        {
          // accepted
          case ACCEPT :
          {
            logger.info(getInvitee().getFormattedName() + " accepted the invite. [INVITE]");
            // Makes sure the inviter exists in the store, inserting the in-memory inviter if the
            // lookup by ID finds nothing.
            User inviter = da.select().user(getInviter().getID()) ;
            if(inviter == null) da.insert().user(getInviter());

            User localUser = da.select().user(Env.get("com.caltavel.user.id"));
            // Holding DataAccessTool.transactionLock stops other code that uses the same lock from
            // starting a transaction between this begin and commit.
            synchronized(DataAccessTool.transactionLock)
            {
              da.getTransaction().begin();

              // The invitee is replaced by the local user from "com.caltavel.user.id" before moving
              // to 1002.
              this.setInvitee(localUser);
              this.setState(ANSWER);

              da.getTransaction().commit();
            }
          }
          break;

          // declined
          case DECLINE :
          {
            logger.info(getInvitee().getFormattedName() + " declined the invite. [INVITE]");
            synchronized(DataAccessTool.transactionLock)
            {
              da.getTransaction().begin();

              // A decline also moves the state to ANSWER, so a later call in the ANSWER stage only
              // logs the decline.
              this.setState(ANSWER);

              da.getTransaction().commit();
            }
          }
          break;

          default :
          {
            // Answers other than ACCEPT and DECLINE leave the state unchanged and are only logged.
            logger.info(getInvitee().getFormattedName() + " [answer=" + answer + " [INVITE]]");
          }
          break;
        }
      }
      break;

      // answer stage
      case ANSWER :
      {
        switch(answer)
        {
          // accepted
          case ACCEPT :
          {
            logger.info(getInvitee().getFormattedName() + " accepted the invite. [ANSWER]");
            // Makes sure the invitee exists in the store before being added to the concept.
            User invitee = da.select().user(getInvitee().getID());
            if(invitee == null) da.insert().user(getInvitee());

            Concept concept = null;
            // Only a non-null concept ID leads to a lookup, which is made with the inviter. The
            // invitee is added only if the concept is found, with the stored permissions, or Write
            // when none were given.
            if(jdoGetconceptID(this) != null)
            {
              concept = da.select().concept(getInviter(), jdoGetconceptID(this));
              if(concept != null) da.add().user(getInviter(), concept, getInvitee(), jdoGetpermissions(this) == null ? Permissions.Write() : jdoGetpermissions(this));
            }
          }
          break;

          // declined
          case DECLINE :
          {
            logger.info(getInvitee().getFormattedName() + " declined the invite. [ANSWER]");
          }
          break;

          default :
          {
            logger.info(getInvitee().getFormattedName() + " [answer=" + answer + " [ANSWER]]");
          }
          break;
        }
      }
      break;

      default :
        break;
    }
  }

  @Override
  public void writeExternal(ObjectOutput out)
  throws IOException 
  { 
    // The fields follow the superclass data in this order: version, concept ID, permissions;
    // readExternal must read them back in exactly the same order.
    super.writeExternal(out);
    out.writeLong(localSerialVersionUID );
    out.writeUTF(jdoGetconceptID(this));
    out.writeObject(jdoGetpermissions(this));
  }

  @Override
  public void readExternal(ObjectInput in)
  throws IOException, ClassNotFoundException 
  { 
    super.readExternal(in);
    // The version is read and discarded so that the stream lines up with the fields that follow.
    in.readLong();
    jdoSetconceptID(this, in.readUTF());
    jdoSetpermissions(this, (Permissions) in.readObject());
  }

  /**
   * Builds a blank instance bound to the given StateManager for the persistence runtime to fill; a
   * positive jdoFlags makes jdoGetconceptID consult the manager.
   */
  public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm)
  {
     CollaborationInvite result = new CollaborationInvite();
     result.jdoStateManager = sm;
     result.jdoFlags = 1;
     return result;
  }
 
  /**
   * Behaves like the one-argument form; the oid argument is not used here.
   */
  public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm, Object oid)
  {
     CollaborationInvite result = new CollaborationInvite();
     result.jdoStateManager = sm;
     result.jdoFlags = 1;
     return result;
  }
 
  /**
   * Copies the listed managed fields from another instance; this instance needs a non-null
   * StateManager and the other must share it, otherwise IllegalArgumentException is thrown.
   */
  public void jdoCopyFields(Object o, int[] fieldNumbers)
  {
     if (this.jdoStateManager == null)
     {
         throw new IllegalArgumentException();
     }

     CollaborationInvite other = (CollaborationInvite) o;
     if (this.jdoStateManager != other.jdoStateManager)
     {
         throw new IllegalArgumentException();
     }

     for (int i = 0; i < fieldNumbers.length; i++)
     {
         jdoCopyField(other, fieldNumbers[i]);
     }
  }

  /**
   * Field numbers are absolute: subtracting the inherited count maps conceptID to 0 and
   * permissions to 1, and every other result goes to the superclass. Example: with 5 inherited
   * fields, number 6 copies permissions.
   */
  protected final void jdoCopyField(CollaborationInvite other, int i)
  {
     switch (i-jdoInheritedFieldCount)
     {
        case 0:
             this.conceptID = other.conceptID;
             return;

        case 1:
             this.permissions = other.permissions;
             return;

        default:
             super.jdoCopyField(other,i);
             return;
     }
  }

  /**
   * Under the JDO contract, jdoPreSerialize lets the StateManager load the managed fields before
   * the default write.
   */
  private void writeObject(java.io.ObjectOutputStream out)
  throws java.io.IOException 
  {
     jdoPreSerialize();
     out.defaultWriteObject();
  }

  /**
   * Count of managed fields declared by AbstractInvitation; this class numbers its own fields from
   * this value.
   */
  private static final int jdoInheritedFieldCount;
  /**
   * Registers the field metadata and a prototype instance with JDOImplHelper when the class loads.
   * Each of the names, types and flags arrays is indexed by the relative field numbers used in the
   * dispatch methods. A missing class becomes a NoClassDefFoundError, so class initialisation
   * fails.
   */
  static
  {
     try {
        jdoInheritedFieldCount = AbstractInvitation.jdoGetManagedFieldCount();
        jdoPersistenceCapableSuperclass = Class.forName("com.caltavel.invitation.AbstractInvitation");
  jdoFieldNames = new String[] {
        "conceptID",
        "permissions",
    };
    jdoFieldTypes = new Class[] {
        Class.forName("java.lang.String"),
        Class.forName("com.caltavel.security.acl.Permissions"),
    };
    jdoFieldFlags = new byte[] {
        5, 10
    };
    javax.jdo.spi.JDOImplHelper.registerClass
    (Class.forName("com.caltavel.invitation.invites.CollaborationInvite"), 
        CollaborationInvite.jdoFieldNames, 
        CollaborationInvite.jdoFieldTypes, 
        CollaborationInvite.jdoFieldFlags, 
        CollaborationInvite.jdoPersistenceCapableSuperclass, 
        new CollaborationInvite());
    }
    catch (java.lang.ClassNotFoundException e) 
    { 
      String x = e.getMessage(); 
      throw new java.lang.NoClassDefFoundError(x); 
    }
  }

  /**
   * Adds this class's two fields to the inherited count.
   */
  protected static int jdoGetManagedFieldCount()
  {
     return 2 + AbstractInvitation.jdoGetManagedFieldCount();
  }

  private static final Class jdoPersistenceCapableSuperclass;

  private static final String[] jdoFieldNames;

  private static final Class[] jdoFieldTypes;

  private static final byte[] jdoFieldFlags;

  /**
   * Returns the field directly when jdoFlags is not positive, when no StateManager is attached or
   * when the field is already loaded; otherwise it asks the manager for the value.
   */
  private static final String jdoGetconceptID(CollaborationInvite x)
  {
    if (x.jdoFlags <= 0)
    {
        return x.conceptID;
    }
    javax.jdo.spi.StateManager sm = x.jdoStateManager;
    if (sm == null)
    {
        return x.conceptID;
    }
    int i = CollaborationInvite.jdoInheritedFieldCount;
    if (sm.isLoaded(x, i))
    {
        return x.conceptID;
    }
    return sm.getStringField(x, i, x.conceptID);
  }

  /**
   * With a non-zero flag and an attached StateManager, the change goes through the manager along
   * with the current value; otherwise the field is written directly.
   */
  private static final void jdoSetconceptID(CollaborationInvite x, String newValue)
  {
    if (x.jdoFlags != 0 && x.jdoStateManager != null)
    {
        x.jdoStateManager.setStringField(x, jdoInheritedFieldCount, jdoGetconceptID(x), newValue);
        return;
    }
    x.conceptID = newValue;
  }

  /**
   * Unlike the conceptID getter, this consults any attached StateManager whatever the flags are.
   */
  private static final Permissions jdoGetpermissions(CollaborationInvite x)
  {
    javax.jdo.spi.StateManager sm = x.jdoStateManager;
    if (sm == null)
    {
        return x.permissions;
    }
    int i = CollaborationInvite.jdoInheritedFieldCount + 1;
    if (sm.isLoaded(x, i))
    {
        return x.permissions;
    }
    return (Permissions)sm.getObjectField(x, i, x.permissions);
  }

  /**
   * Goes through the StateManager whenever one is attached, with no flag check.
   */
  private static final void jdoSetpermissions(CollaborationInvite x, Permissions newValue)
  {
    if (x.jdoStateManager != null)
    {
        x.jdoStateManager.setObjectField(x, jdoInheritedFieldCount + 1, jdoGetpermissions(x), newValue);
        return;
    }
    x.permissions = newValue;
  }

  /**
   * Called by the StateManager to set a field. Numbers below the inherited count go to the
   * superclass, and numbers past this class's two fields throw IllegalArgumentException.
   */
  public void jdoReplaceField(int index)
  {
     int i = index - CollaborationInvite.jdoInheritedFieldCount;
     if (i < 0)
     {
         super.jdoReplaceField(index);
         return;
     }

     switch (i)
     {
        case 0:
             this.conceptID = this.jdoStateManager.replacingStringField(this, index);
             return;

        case 1:
             this.permissions = (Permissions)this.jdoStateManager.replacingObjectField(this, index);
             return;

        default:
             throw new IllegalArgumentException();
     }
  }
 
  /**
   * Passes the current value of a field to the StateManager, using the same numbering and error
   * rules as jdoReplaceField.
   */
  public void jdoProvideField(int index)
  {
     int i = index - CollaborationInvite.jdoInheritedFieldCount;
     if (i < 0)
     {
         super.jdoProvideField(index);
         return;
     }

     switch (i)
     {
        case 0:
             this.jdoStateManager.providedStringField(this, index, this.conceptID);
             return;

        case 1:
             this.jdoStateManager.providedObjectField(this, index, this.permissions);
             return;

        default:
             throw new IllegalArgumentException();
     }
  }
}
