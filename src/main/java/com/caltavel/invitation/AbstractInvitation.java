/*
 * Base class for invitations that keeps the inviter, invitee, type, state, answer, message, id and
 * two timestamps, and lets subclasses decide how an invitation is answered. Every public getter
 * and setter goes through a private static jdoGet/jdoSet helper: with no StateManager attached the
 * helper reads or writes the field directly, otherwise it asks the JDO StateManager to load the
 * value or record the change. The nine persistent fields share one numbering, 0 for answer through
 * 8 for type, and jdoFieldNames, jdoCopyField, jdoReplaceField, jdoProvideField and
 * jdoGetManagedFieldCount must all agree on it. writeExternal and readExternal move the same
 * fields in one fixed order.
 */
package com.caltavel.invitation;

import com.caltavel.controllers.InvitationController;
import com.caltavel.user.User;
import com.caltavel.util.HashCodeUtility;
import com.objectdb.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

/**
 * Concrete subclasses must implement answer(InvitationController), and Externalizable needs each
 * of them to have a public no-arg constructor; jdoNewInstance here always throws, so the
 * persistence layer cannot build this abstract type itself.
 */
public abstract class AbstractInvitation implements Invitation, Externalizable, PersistenceCapable
{
	private static transient Logger logger = Logger.getLogger(AbstractInvitation.class);
	
	private static final long serialVersionUID = 1l;
	/**
	 * Serial version UID, to distinguish serialized versions of this class.
	 */
	private static final long localSerialVersionUID = 1l;

	/**
	 *  Initiator of the invitation
	 */
	private User		inviter;
	/**
	 *  Recipient of the invitation
	 */
	private User		invitee;
	/**
	 * 	Invitation type
	 */
	private int			type;		
	/**
	 *  State of the invitation
	 */	
	private int			state;	
	/**
	 * Starts as UNKNOWN from both constructors and changes only through setAnswer or readExternal.
	 */
	private int			answer;
	/**
	 * Both constructors set this to an empty string, so toString and writeExternal start with a
	 * non-null message.
	 */
	private String		msg;
	/**
	 * writeExternal throws NullPointerException while this is null.
	 */
	private	String		id;			// A GUID to identify this invite
	/**
	 * Creation time in milliseconds since the epoch, stamped by the four-argument constructor; it
	 * stays 0 after the no-arg constructor until readExternal fills it.
	 */
	private long		time;
	/**
	 * Zero means not sent; any other value is the clock time of the last sent(true) call.
	 */
	private long		sentTime;

	/**
	 * Used before readExternal fills the object, so id, inviter and invitee stay null and type and
	 * time stay 0 until then.
	 */
	public AbstractInvitation()
	{
		this.state		= INVITE;
		this.answer		= UNKNOWN;
		this.msg		= "";
	}

	/**
	 * The caller supplies the id; state and answer start at INVITE and UNKNOWN, just as in the
	 * no-arg constructor.
	 */
	public AbstractInvitation(String id, User inviter, User invitee, int type)
	{
		this.state		= INVITE;
		this.answer		= UNKNOWN;	
		this.msg		= "";
		this.inviter	= inviter;
		this.invitee	= invitee;
		this.id			= id;
		this.type		= type;
		// The creation time comes from the clock once, here; getTime returns this value and does
		// not recompute it.
		this.time		= new Date().getTime();
	}

	/**
	 * Returns the type of this Invitation
	 * 
	 * @return The type of this Invitation
	 */
	public int getType()
	{
		// Goes through jdoGettype so that an instance managed by a StateManager whose type is not
		// yet loaded is fetched before it is returned.
		return jdoGettype(this);
	}

	/**
	 * Returns the time at which this invitation was created
	 * @return The creation time in milliseconds
	 */
	public long getTime()
	{
		return jdoGettime(this);
	}

	/**
	 * Returns <code>true</code> if this invitation was previously sent to the invitee
	 */
	public boolean sent()
	{
		// Only a sentTime of exactly 0 counts as unsent, so any stamped time, e.g. 1700000000000
		// after sent(true), makes this true.
		return jdoGetsentTime(this) == 0 ? false : true;
	}

	/**
	 * Marks the invitation as being sent (or unsent, or failed) by the invitation manager - the default
	 * value is <code>false</code> to indicate that this invitation has not been sent 
	 * @param	b	<code>true</code> if this invite was successfully sent
	 */
	public void sent(boolean b)
	{
		// Passing false stores 0 rather than a time, which sent() then reports as not sent;
		// calling sent(true) again replaces the earlier time.
		jdoSetsentTime(this, b ? new Date().getTime() : 0);
	}

	/**
	 * Returns the <code>state</code> of this invitation, to indicate whether it is an invitation or an answer.
	 * 
	 * @return The <code>state</code> of this invite - <code>Invitation.INVITE</code> or <code>Invitation.ANSWER</code>
	 */
	public int getState()
	{
		return jdoGetstate(this);
	}

	/**
	 * Sets the <code>state</code> of this invitation, to indicate whether it is an invitation or an answer.
	 * @param state	The <code>state</code> of this invite - <code>Invitation.INVITE</code> or <code>Invitation.ANSWER</code>
	 */
	public void setState(int state)
	{
		jdoSetstate(this, state);
	}

	/**
	 * Returns the User that has initiated this invitation.  
	 * 
	 * @return The User that has initiated this invitation
	 */
	public User getInviter()
	{
		return jdoGetinviter(this);
	}

	/**
	 * Sets the User that has initiated this invitation.
	 * 
	 * @param inviter The User that has initiated this invitation
	 */
	public void setInviter(User inviter)
	{
		jdoSetinviter(this, inviter);
	}

	/**
	 * Returns the User that is the recipient of this invitation.  
	 * 
	 * @return The User that is the recipient of this invitation
	 */
	public User getInvitee()
	{
		return jdoGetinvitee(this);
	}

	/**
	 * Sets the User that is the recipient of this invitation.
	 * 
	 * @param invitee The User that is the recipient of this invitation
	 */
	public void setInvitee(User invitee)
	{
		jdoSetinvitee(this, invitee);
	}

	/**
	 * Returns the answer to this invitation - an Invitation can have one of the following values:
	 *     Invitation.ACCEPT
	 *     Invitation.DECLINE
	 *     Invitation.BLOCK
	 * 
	 * @return The answer to this Invitation
	 */
	public int getAnswer()
	{
		return jdoGetanswer(this);
	}

	/**
	 * Sets the answer to an invitation - it can be one of the following values:
	 *     Invitation.ACCEPT
	 *     Invitation.DECLINE
	 *     Invitation.BLOCK
	 * 
	 * @param answer The answer to this Invitation
	 */
	public void setAnswer(int answer)
	{
		jdoSetanswer(this, answer);
	}

	public String getID()
	{
		return jdoGetid(this);
	}

	public String getMessage()
	{
		return jdoGetmsg(this);
	}

	/**
	 * writeExternal passes the message to writeUTF, which throws NullPointerException for null, so
	 * a null message set here makes later serialization fail.
	 */
	public void setMessage(String msg)
	{
		jdoSetmsg(this, msg);
	}

	/**
	 * Built from the inviter, invitee and type, which equals compares, so invitations that are
	 * equal with different ids share a hash code.
	 */
	public int hashCode()
	{
		// Each step folds one more value into the running result from HashCodeUtility, starting
		// from a seed of 0; the id is left out on purpose.
		int result = HashCodeUtility.hashCode(0, jdoGetinviter(this));
		result = HashCodeUtility.hashCode(result, jdoGetinvitee(this));
		return HashCodeUtility.hashCode(result, jdoGettype(this));
	}
	
	public boolean equals(Object o)
	{
		if (o instanceof Invitation)
		{
			Invitation i = (Invitation) o;
			// Matching ids decide equality at once; without a match, two invitations with ids "a"
			// and "b" are still equal when the inviter, invitee and type all match, but any one
			// difference returns false.
			if (i.getID().equals(this.getID())) return true;
			else if (!i.getInviter().equals(jdoGetinviter(this))) return false;
			else if (!i.getInvitee().equals(jdoGetinvitee(this))) return false;
			else if (i.getType() != jdoGettype(this)) return false;
			else return true;
		}
		// Anything that does not implement Invitation, null included, is never equal.
		return false;
	}

	public abstract void answer(InvitationController invitationController);

	/**
	 * Returns the message, which is an empty string by default.
	 */
	public String toString()
	{
		return getMessage();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The write order must match the read order in readExternal exactly: version, id, time,
		// message, type, state, answer, inviter, invitee.
		out.writeLong(localSerialVersionUID);
		out.writeUTF(jdoGetid(this));
		out.writeLong(jdoGettime(this));
		out.writeUTF(jdoGetmsg(this));
		out.writeInt(jdoGettype(this));
		out.writeInt(jdoGetstate(this));
		out.writeInt(jdoGetanswer(this));
		// The two users are written as whole objects, so User must itself be serializable for this
		// to succeed.
		out.writeObject(jdoGetinviter(this));
		out.writeObject(jdoGetinvitee(this));
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The stored version is read and thrown away, which keeps the reads that follow aligned
		// with the fields that writeExternal wrote after it.
		in.readLong();
		jdoSetid(this, in.readUTF());
		jdoSettime(this, in.readLong());
		jdoSetmsg(this, in.readUTF());
		jdoSettype(this, in.readInt());
		jdoSetstate(this, in.readInt());
		jdoSetanswer(this, in.readInt());
		// The casts to User throw ClassCastException if the stream holds some other object in
		// these positions.
		jdoSetinviter(this, (User)in.readObject());
		jdoSetinvitee(this, (User)in.readObject());
	}

    /*
     * jdoXXX methods added by enhancer
     */
    protected transient StateManager jdoStateManager;
    /**
     * Copied from the StateManager by jdoReplaceFlags; the getters and setters of primitive and
     * String fields test it to decide whether they may use the field directly.
     */
    protected transient byte        jdoFlags;
    /**
     * Zero because no persistent superclass exists, so this class's field numbers start at 0 and
     * every switch below subtracts nothing.
     */
    private static transient final int           jdoInheritedFieldCount;
    /**
     * The position of each name here is its field number, and these are the same names in
     * alphabetical order that the switch cases and the getter offsets use; reordering this array
     * without changing them would link values to the wrong fields.
     */
    private static final String[]   jdoFieldNames;
    private static final Class[]    jdoFieldTypes;
    private static final byte[]     jdoFieldFlags;
    private static final Class      jdoPersistenceCapableSuperclass;
    
    /**
     * Runs once when the class loads and registers the field metadata with JDOImplHelper so the
     * persistence layer can find it without reflection.
     */
    static
    {
	      try
	      {
	    	  jdoInheritedFieldCount = 0;
	    	  jdoPersistenceCapableSuperclass = null;
	    	  // Nine names, matching the count from jdoGetManagedFieldCount and the cases 0 to 8
	    	  // in each switch.
	    	  jdoFieldNames = new String[]
			    {
			      "answer", "id", "invitee", "inviter", "msg", "sentTime", "state",
			      "time", "type"
	            };
	    	  // Each type sits at the same index as its name, e.g. index 2, "invitee", is User and
	    	  // index 5, "sentTime", is long.
	    	  jdoFieldTypes = new Class[]
			    {
				  Integer.TYPE, Class.forName("java.lang.String"), Class.forName("com.caltavel.user.User"), Class.forName("com.caltavel.user.User"), Class.forName("java.lang.String"), Long.TYPE, Integer.TYPE,
				  Long.TYPE, Integer.TYPE
	            };
	    	  jdoFieldFlags = new byte[]
			    {
				  5, 5, 10, 10, 5, 5, 5, 5, 5
	            };
	          JDOImplHelper.registerClass(Class.forName("com.caltavel.invitation.AbstractInvitation"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, null);
	      }
	      catch(ClassNotFoundException e)
	      {
	          String message = e.getMessage();
	          // A static initializer may not throw checked exceptions, so a missing class becomes
	          // a NoClassDefFoundError and the class fails to load.
	          throw new NoClassDefFoundError(message);
	      }
    }
    
    /**
     * Both overloads always throw, because an abstract class cannot be instantiated.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm)
    {
        throw new JDOFatalUserException();
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
    {
        throw new JDOFatalUserException();
    }

    /**
     * Copies fields only between two instances that have the same non-null StateManager; otherwise
     * IllegalArgumentException is thrown before anything is copied.
     */
    public void jdoCopyFields(Object obj, int[] fieldIndices)
    {
        if(jdoStateManager == null)
            throw new IllegalArgumentException();
        // The argument must be an AbstractInvitation, or this cast throws ClassCastException.
        AbstractInvitation abstractinvitation = (AbstractInvitation)obj;
        if(jdoStateManager != abstractinvitation.jdoStateManager)
            throw new IllegalArgumentException();
        for(int i = 0; i < fieldIndices.length; i++)
            jdoCopyField(abstractinvitation, fieldIndices[i]);

    }

    protected final void jdoCopyField(AbstractInvitation abstractinvitation, int i)
    {
        // Subtracting the inherited count, which is 0, turns the absolute field number into this
        // class's own index, e.g. 4 copies msg.
        switch(i - jdoInheritedFieldCount)
        {
        case 0:
            answer = abstractinvitation.answer;
            break;

        case 1:
            id = abstractinvitation.id;
            break;

        case 2:
            invitee = abstractinvitation.invitee;
            break;

        case 3:
            inviter = abstractinvitation.inviter;
            break;

        case 4:
            msg = abstractinvitation.msg;
            break;

        case 5:
            sentTime = abstractinvitation.sentTime;
            break;

        case 6:
            state = abstractinvitation.state;
            break;

        case 7:
            time = abstractinvitation.time;
            break;

        case 8:
            type = abstractinvitation.type;
            break;

        default:
            // Field numbers outside 0 to 8 are rejected, which keeps callers from silently copying
            // nothing.
            throw new IllegalArgumentException();
        }
    }

    /*
     * write object
     */

    private void writeObject(ObjectOutputStream stream)
    	throws IOException
    {
        jdoPreSerialize();
        stream.defaultWriteObject();
    }

    /**
     * Compute number of managed fields in this class
     */
    protected static int jdoGetManagedFieldCount()
    {
        // Must be kept equal to the length of jdoFieldNames and to the number of cases in each
        // switch.
        return 9;
    }

    private static final int jdoGetanswer(AbstractInvitation abstractinvitation)
    {
        // A flag value at or below zero lets the getter read the field directly without asking the
        // StateManager.
        if(abstractinvitation.jdoFlags <= 0)
            return abstractinvitation.answer;
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.answer;
        // Field number 0 is answer's place in jdoFieldNames; each getter and setter uses its own
        // fixed offset from 0 to 8.
        int i = AbstractInvitation.jdoInheritedFieldCount + 0;
        // A field the StateManager reports as loaded is returned as is; otherwise getIntField
        // supplies the value, with the current field passed as the fallback.
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.answer;
        else
            return statemanager.getIntField(abstractinvitation, i, abstractinvitation.answer);
    }

    /**
     * With non-zero flags and an attached StateManager the change goes through setIntField, which
     * receives both the old value, read through jdoGetanswer, and the new one; in every other case
     * the field is written directly.
     */
    private static final void jdoSetanswer(AbstractInvitation abstractinvitation, int answer)
    {
        if(abstractinvitation.jdoFlags != 0 && abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setIntField(abstractinvitation, jdoInheritedFieldCount + 0, jdoGetanswer(abstractinvitation), answer);
            return;
        } else
        {
            abstractinvitation.answer = answer;
            return;
        }
    }

    private static final String jdoGetid(AbstractInvitation abstractinvitation)
    {
        if(abstractinvitation.jdoFlags <= 0)
            return abstractinvitation.id;
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.id;
        int i = AbstractInvitation.jdoInheritedFieldCount + 1;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.id;
        else
            return statemanager.getStringField(abstractinvitation, i, abstractinvitation.id);
    }

    private static final void jdoSetid(AbstractInvitation abstractinvitation, String id)
    {
        if(abstractinvitation.jdoFlags != 0 && abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setStringField(abstractinvitation, jdoInheritedFieldCount + 1, jdoGetid(abstractinvitation), id);
            return;
        } else
        {
            abstractinvitation.id = id;
            return;
        }
    }

    /**
     * Unlike the getters for primitive and String fields, the two User getters ignore jdoFlags and
     * ask the StateManager whenever one is attached.
     */
    private static final User jdoGetinvitee(AbstractInvitation abstractinvitation)
    {
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.invitee;
        int i = AbstractInvitation.jdoInheritedFieldCount + 2;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.invitee;
        else
            return (User)statemanager.getObjectField(abstractinvitation, i, abstractinvitation.invitee);
    }

    /**
     * The two User setters also ignore jdoFlags, so any attached StateManager sees the change
     * through setObjectField.
     */
    private static final void jdoSetinvitee(AbstractInvitation abstractinvitation, User user)
    {
        if(abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setObjectField(abstractinvitation, jdoInheritedFieldCount + 2, jdoGetinvitee(abstractinvitation), user);
            return;
        } else
        {
            abstractinvitation.invitee = user;
            return;
        }
    }

    private static final User jdoGetinviter(AbstractInvitation abstractinvitation)
    {
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.inviter;
        int i = AbstractInvitation.jdoInheritedFieldCount + 3;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.inviter;
        else
            return (User)statemanager.getObjectField(abstractinvitation, i, abstractinvitation.inviter);
    }

    private static final void jdoSetinviter(AbstractInvitation abstractinvitation, User user)
    {
        if(abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setObjectField(abstractinvitation, jdoInheritedFieldCount + 3, jdoGetinviter(abstractinvitation), user);
            return;
        } else
        {
            abstractinvitation.inviter = user;
            return;
        }
    }

    private static final String jdoGetmsg(AbstractInvitation abstractinvitation)
    {
        if(abstractinvitation.jdoFlags <= 0)
            return abstractinvitation.msg;
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.msg;
        int i = AbstractInvitation.jdoInheritedFieldCount + 4;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.msg;
        else
            return statemanager.getStringField(abstractinvitation, i, abstractinvitation.msg);
    }

    private static final void jdoSetmsg(AbstractInvitation abstractinvitation, String msg)
    {
        if(abstractinvitation.jdoFlags != 0 && abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setStringField(abstractinvitation, jdoInheritedFieldCount + 4, jdoGetmsg(abstractinvitation), msg);
            return;
        } else
        {
            abstractinvitation.msg = msg;
            return;
        }
    }

    private static final long jdoGetsentTime(AbstractInvitation abstractinvitation)
    {
        if(abstractinvitation.jdoFlags <= 0)
            return abstractinvitation.sentTime;
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.sentTime;
        int i = AbstractInvitation.jdoInheritedFieldCount + 5;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.sentTime;
        else
            return statemanager.getLongField(abstractinvitation, i, abstractinvitation.sentTime);
    }

    private static final void jdoSetsentTime(AbstractInvitation abstractinvitation, long sentTime)
    {
        if(abstractinvitation.jdoFlags != 0 && abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setLongField(abstractinvitation, jdoInheritedFieldCount + 5, jdoGetsentTime(abstractinvitation), sentTime);
            return;
        } else
        {
            abstractinvitation.sentTime = sentTime;
            return;
        }
    }

    private static final int jdoGetstate(AbstractInvitation abstractinvitation)
    {
        if(abstractinvitation.jdoFlags <= 0)
            return abstractinvitation.state;
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.state;
        int i = AbstractInvitation.jdoInheritedFieldCount + 6;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.state;
        else
            return statemanager.getIntField(abstractinvitation, i, abstractinvitation.state);
    }

    private static final void jdoSetstate(AbstractInvitation abstractinvitation, int state)
    {
        if(abstractinvitation.jdoFlags != 0 && abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setIntField(abstractinvitation, jdoInheritedFieldCount + 6, jdoGetstate(abstractinvitation), state);
            return;
        } else
        {
            abstractinvitation.state = state;
            return;
        }
    }

    private static final long jdoGettime(AbstractInvitation abstractinvitation)
    {
        if(abstractinvitation.jdoFlags <= 0)
            return abstractinvitation.time;
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.time;
        int i = AbstractInvitation.jdoInheritedFieldCount + 7;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.time;
        else
            return statemanager.getLongField(abstractinvitation, i, abstractinvitation.time);
    }

    private static final void jdoSettime(AbstractInvitation abstractinvitation, long time)
    {
        if(abstractinvitation.jdoFlags != 0 && abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setLongField(abstractinvitation, jdoInheritedFieldCount + 7, jdoGettime(abstractinvitation), time);
            return;
        } else
        {
            abstractinvitation.time = time;
            return;
        }
    }

    private static final int jdoGettype(AbstractInvitation abstractinvitation)
    {
        if(abstractinvitation.jdoFlags <= 0)
            return abstractinvitation.type;
        StateManager statemanager;
        if((statemanager = abstractinvitation.jdoStateManager) == null)
            return abstractinvitation.type;
        int i = AbstractInvitation.jdoInheritedFieldCount + 8;
        if(statemanager.isLoaded(abstractinvitation, i))
            return abstractinvitation.type;
        else
            return statemanager.getIntField(abstractinvitation, i, abstractinvitation.type);
    }

    private static final void jdoSettype(AbstractInvitation abstractinvitation, int type)
    {
        if(abstractinvitation.jdoFlags != 0 && abstractinvitation.jdoStateManager != null)
        {
            abstractinvitation.jdoStateManager.setIntField(abstractinvitation, jdoInheritedFieldCount + 8, jdoGettype(abstractinvitation), type);
            return;
        } else
        {
            abstractinvitation.type = type;
            return;
        }
    }

    /**
     * Called by the StateManager to load or refresh one field; the value comes from the replacing
     * method that matches the field's type, e.g. replacingLongField for 5, sentTime.
     */
    public void jdoReplaceField(int i)
    {
        switch(i - jdoInheritedFieldCount)
        {
        case 0:
            answer = jdoStateManager.replacingIntField(this, i);
            break;

        case 1:
            id = jdoStateManager.replacingStringField(this, i);
            break;

        case 2:
            // The object value comes back untyped and is cast to User, so a wrong type from the
            // StateManager throws here.
            invitee = (User)jdoStateManager.replacingObjectField(this, i);
            break;

        case 3:
            inviter = (User)jdoStateManager.replacingObjectField(this, i);
            break;

        case 4:
            msg = jdoStateManager.replacingStringField(this, i);
            break;

        case 5:
            sentTime = jdoStateManager.replacingLongField(this, i);
            break;

        case 6:
            state = jdoStateManager.replacingIntField(this, i);
            break;

        case 7:
            time = jdoStateManager.replacingLongField(this, i);
            break;

        case 8:
            type = jdoStateManager.replacingIntField(this, i);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * The reverse of jdoReplaceField: hands the raw value of one field to the StateManager, e.g.
     * field 7 passes time through providedLongField.
     */
    public void jdoProvideField(int i)
    {
        switch(i - jdoInheritedFieldCount)
        {
        case 0:
            jdoStateManager.providedIntField(this, i, answer);
            break;

        case 1:
            jdoStateManager.providedStringField(this, i, id);
            break;

        case 2:
            jdoStateManager.providedObjectField(this, i, invitee);
            break;

        case 3:
            jdoStateManager.providedObjectField(this, i, inviter);
            break;

        case 4:
            jdoStateManager.providedStringField(this, i, msg);
            break;

        case 5:
            jdoStateManager.providedLongField(this, i, sentTime);
            break;

        case 6:
            jdoStateManager.providedIntField(this, i, state);
            break;

        case 7:
            jdoStateManager.providedLongField(this, i, time);
            break;

        case 8:
            jdoStateManager.providedIntField(this, i, type);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    protected Object clone()
    	throws CloneNotSupportedException
    {
        // After the superclass copy, the clone drops the StateManager and resets its flags to 0,
        // so the copy reads and writes its own fields directly and is not tied to the original's
        // managed state.
        Object obj = super.clone();
        if(obj instanceof AbstractInvitation)
        {
            ((AbstractInvitation)obj).jdoStateManager = null;
            ((AbstractInvitation)obj).jdoFlags = 0;
        }
        return obj;
    }

    /**
     * Lets an attached StateManager prepare the instance before Java serialization; without one it
     * does nothing.
     */
    protected final void jdoPreSerialize()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager != null)
            statemanager.preSerialize(this);
    }

    /**
     * Each of these state queries returns false when no StateManager is attached, and otherwise
     * passes the question to it.
     */
    public final boolean jdoIsPersistent()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager == null)
            return false;
        else
            return statemanager.isPersistent(this);
    }

    public final boolean jdoIsTransactional()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager == null)
            return false;
        else
            return statemanager.isTransactional(this);
    }

    public final boolean jdoIsNew()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager == null)
            return false;
        else
            return statemanager.isNew(this);
    }

    public final boolean jdoIsDirty()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager == null)
            return false;
        else
            return statemanager.isDirty(this);
    }

    public final boolean jdoIsDeleted()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager == null)
            return false;
        else
            return statemanager.isDeleted(this);
    }

    /**
     * Without a StateManager there is no identity to report, so both id getters return null.
     */
    public final Object jdoGetObjectId()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager != null)
            return statemanager.getObjectId(this);
        else
            return null;
    }

    public final Object jdoGetTransactionalObjectId()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager != null)
            return statemanager.getTransactionalObjectId(this);
        else
            return null;
    }

    public final PersistenceManager jdoGetPersistenceManager()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager == null)
            return null;
        else
            return statemanager.getPersistenceManager(this);
    }

    /**
     * Synchronized so that two threads cannot swap the StateManager at once; an existing manager
     * decides the result through replacingStateManager rather than being overwritten.
     */
    public final synchronized void jdoReplaceStateManager(StateManager statemanager)
    {
        if(jdoStateManager != null)
            jdoStateManager = jdoStateManager.replacingStateManager(this, statemanager);
        else
            jdoStateManager = statemanager;
    }

    /**
     * Refreshes jdoFlags from the StateManager; with none attached the old flags are kept.
     */
    public final void jdoReplaceFlags()
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager != null)
            jdoFlags = statemanager.replacingFlags(this);
    }

    public final void jdoMakeDirty(String s)
    {
        StateManager statemanager = jdoStateManager;
        if(statemanager != null)
            statemanager.makeDirty(this, s);
    }

    /**
     * Applies jdoProvideField to each number in order, so one bad number throws partway through
     * the list.
     */
    public final void jdoProvideFields(int fieldNumbers[])
    {
        for(int i = 0; i < fieldNumbers.length; i++)
            jdoProvideField(fieldNumbers[i]);

    }

    /**
     * Applies jdoReplaceField to each number in order, with the same range rule of 0 to 8.
     */
    public final void jdoReplaceFields(int fieldNumbers[])
    {
        for(int i = 0; i < fieldNumbers.length; i++)
            jdoReplaceField(fieldNumbers[i]);

    }

    /**
     * The three key-copy methods do nothing, since this class declares no key fields for an object
     * id.
     */
    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier objectidfieldsupplier, Object obj)
    {
    }

    public void jdoCopyKeyFieldsToObjectId(Object obj)
    {
    }

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer objectidfieldconsumer, Object obj)
    {
    }

    /**
     * Parses the string with OID.valueOf; the no-arg form below always returns null.
     */
    public Object jdoNewObjectIdInstance(String s)
    {
    	return OID.valueOf(s);
    }

    public Object jdoNewObjectIdInstance()
    {
    	return null;
    }
}
