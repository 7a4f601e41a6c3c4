/*
 * Holds one stored mailbox message (a byte array, an id, a type string and two ints, signature and
 * action) and implements the JDO PersistenceCapable contract directly, so ObjectDB can manage its
 * fields. The public getters and setters go through static jdoGet/jdoSet helpers. These read or
 * write the plain field when no state manager is attached, and otherwise let the StateManager load
 * the value first or record the change. The state manager pushes values in through jdoReplaceField
 * and pulls them out through jdoProvideField, both keyed by absolute field number. The static
 * block registers the field names, types and flags with JDOImplHelper when the class is
 * initialized.
 */
package com.caltavel.mailbox;

import com.objectdb.jdo.OID;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class MailboxMsg implements PersistenceCapable
{
	public MailboxMsg()
	{
		// A new object has no state manager and zero flags, so this stores "" straight into id; a
		// fresh instance therefore starts with an empty id rather than null.
		jdoSetid(this, "");
	}
	
	public byte[] getBytes() {
		return jdoGetbytes(this);
	}
	
	public void setBytes(byte[] bytes) {
		jdoSetbytes(this, bytes);
	}
	
	public String getID() {
		return jdoGetid(this);
	}
	
	public void setID(String id) {
		jdoSetid(this, id);
	}
	
	public int getSignature() {
		return jdoGetsignature(this);
	}
	
	public void setSignature(int signature) {
		jdoSetsignature(this, signature);
	}
	
	public int getAction() {
		return jdoGetaction(this);
	}
	
	public void setAction(int action) {
		jdoSetaction(this, action);
	}
	
	public void setType(String type) {
		jdoSettype(this, type);
	}
	
	public String getType() {
		return jdoGettype(this);
	}

	/**
	 * jdo fields
	 */
	private byte[] bytes;
	/**
	 * Field numbers used by the state manager follow the alphabetical order of jdoFieldNames, not
	 * this declaration order: action 0, bytes 1, id 2, signature 3, type 4, each plus
	 * jdoInheritedFieldCount, which is 0.
	 */
	private String id;
	private int signature;
	private int action;
	private String type;

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoNewInstance(javax.jdo.spi.StateManager)
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm)
	{
		// The instance is bound to sm with LOAD_REQUIRED, so each accessor asks the state manager
		// whether a field is loaded before using it; the constructor's "" id stays until the state
		// manager replaces it.
		MailboxMsg instance = new MailboxMsg();
		instance.jdoStateManager = sm;
		instance.jdoFlags = LOAD_REQUIRED;
		return instance;
	}

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoNewInstance(javax.jdo.spi.StateManager, java.lang.Object)
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
	{
		// The oid argument is not used, so the result matches the one-argument form.
		MailboxMsg instance = new MailboxMsg();
		instance.jdoStateManager = sm;
		instance.jdoFlags = LOAD_REQUIRED;
		return instance;
	}

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoCopyFields(java.lang.Object, int[])
	 */
	public void jdoCopyFields(Object o, int[] fields)
	{
		// Copying is allowed only between instances bound to the same non-null state manager; the
		// cast below throws ClassCastException when o is any other type.
		if (jdoStateManager == null)
		{
			throw new IllegalArgumentException();
		}
		final MailboxMsg sc = (MailboxMsg)o;
		if (jdoStateManager != sc.jdoStateManager)
		{
			throw new IllegalArgumentException();
		}
		// Each entry is an absolute field number; an unknown one stops the loop with
		// IllegalArgumentException, leaving the fields before it already copied.
		for (int i = 0; i < fields.length; i++)
		{
			jdoCopyField(sc, fields[i]);
		}
	}

	/**
	 * @param sc
	 * @param index
	 */
	protected final void jdoCopyField(MailboxMsg sc, int index)
	{
		// Subtracting the inherited count turns an absolute field number into this class's local
		// index, which follows jdoFieldNames order.
		switch (index - jdoInheritedFieldCount)
			{
			case 0:
				this.action = sc.action;
				break;
			case 1:
				this.bytes = sc.bytes;
				break;
			case 2:
				this.id = sc.id;
				break;
			case 3:
				this.signature = sc.signature;
				break;
			case 4:
				this.type = sc.type;
				break;
			default:
				throw new IllegalArgumentException();
			}
	}

	/* fields count */
	protected static int jdoGetManagedFieldCount()
	{
		// Must equal the entry count of jdoFieldNames, jdoFieldTypes and jdoFieldFlags and the
		// number of cases in each field switch.
		return 5;
	}
	
	/* field value of action */
	private static final int jdoGetaction(MailboxMsg instance) {
	      // Flags of 0 or below (READ_WRITE_OK or READ_OK) allow a direct read. With LOAD_REQUIRED
	      // and a state manager, an unloaded field is fetched: for a new object whose action is
	      // still 0, getIntField(instance, 0, 0) returns the stored value instead.
	      if (instance.jdoFlags <= 0)
	     {
	         return instance.action;
	     }
	     StateManager sm;
	     if ((sm = instance.jdoStateManager) == null)
	     {
	         return instance.action;
	     }
	    if (sm.isLoaded(instance, jdoInheritedFieldCount + 0))
	     {
	         return instance.action;
	     }
	     return sm.getIntField(instance, jdoInheritedFieldCount + 0, instance.action);
	}

	private static final void jdoSetaction(MailboxMsg instance, int value) {
	    // Direct writes happen only with flags 0 or no state manager. Otherwise the state manager
	    // gets both the current value, read through jdoGetaction so that it is loaded first, and
	    // the new one.
	    if (instance.jdoFlags == 0 || instance.jdoStateManager == null)
	    {
	        instance.action = value;
	        return;
	    }
	    instance.jdoStateManager.setIntField(instance, jdoInheritedFieldCount + 0, jdoGetaction(instance), value);
	}
	
	/* field value of bytes */
	
   private static final byte[] jdoGetbytes(MailboxMsg objPC)
   {
       // Unlike the other getters, this one does not test jdoFlags: whenever a state manager is
       // attached it asks isLoaded for field 1 and may fetch the array.
       StateManager sm = objPC.jdoStateManager;
       if (sm == null)
       {
           return objPC.bytes;
       }
       if (sm.isLoaded(objPC, jdoInheritedFieldCount + 1))
       {
           return objPC.bytes;
       }
       return (byte[])sm.getObjectField(objPC, jdoInheritedFieldCount + 1, objPC.bytes);
   }

   private static final void jdoSetbytes(MailboxMsg objPC, byte[] value)
   {
      // Likewise any attached state manager handles the write, whatever the flags hold.
      if (objPC.jdoStateManager == null)
      {
          objPC.bytes = value;
          return;
      }
      objPC.jdoStateManager.setObjectField(objPC, jdoInheritedFieldCount + 1, jdoGetbytes(objPC), value);
   }
	
	/* field value of id */
   private static final String jdoGetid(MailboxMsg objPC)
   {
       if (objPC.jdoFlags <= 0)
       {
           return objPC.id;
       }
       StateManager sm = objPC.jdoStateManager;
       if (sm == null)
       {
           return objPC.id;
       }
       if (sm.isLoaded(objPC, jdoInheritedFieldCount + 2))
       {
           return objPC.id;
       }
       return sm.getStringField(objPC, jdoInheritedFieldCount + 2, objPC.id);
   }

   private static final void jdoSetid(MailboxMsg objPC, String value)
   {
   // At construction the flags are still 0, so the constructor's call takes this direct path.
   if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
   {
       objPC.id = value;
       return;
   }
   objPC.jdoStateManager.setStringField(objPC, jdoInheritedFieldCount + 2, jdoGetid(objPC), value);
   }
	
	/* field value of signature */
   private static final int jdoGetsignature(MailboxMsg objPC)
   {
       if (objPC.jdoFlags <= 0)
       {
           return objPC.signature;
       }
       StateManager sm = objPC.jdoStateManager;
       if (sm == null)
       {
           return objPC.signature;
       }
       if (sm.isLoaded(objPC, jdoInheritedFieldCount + 3))
       {
           return objPC.signature;
       }
       // Signature uses the state manager's int path at field 3, the same pattern as action at
       // field 0.
       return sm.getIntField(objPC, jdoInheritedFieldCount + 3, objPC.signature);
   }

   private static final void jdoSetsignature(MailboxMsg objPC, int value)
   {
      if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
      {
          objPC.signature = value;
          return;
      }
      objPC.jdoStateManager.setIntField(objPC, jdoInheritedFieldCount + 3, jdoGetsignature(objPC), value);
   }
	
	/* field value of type */
   private static final String jdoGettype(MailboxMsg objPC)
   {
       if (objPC.jdoFlags <= 0)
       {
           return objPC.type;
       }
       StateManager sm = objPC.jdoStateManager;
       if (sm == null)
       {
           return objPC.type;
       }
       if (sm.isLoaded(objPC, jdoInheritedFieldCount + 4))
       {
           return objPC.type;
       }
       // On an unmanaged object this returns the plain field, which is null until setType is
       // called.
       return sm.getStringField(objPC, jdoInheritedFieldCount + 4, objPC.type);
   }

   private static final void jdoSettype(MailboxMsg objPC, String value)
   {
        if (objPC.jdoFlags == 0 || objPC.jdoStateManager == null)
        {
            objPC.type = value;
            return;
        }
        // Passing jdoGettype's result as the old value means an unloaded type is fetched before it
        // is replaced.
        objPC.jdoStateManager.setStringField(objPC, jdoInheritedFieldCount + 4, jdoGettype(objPC), value);
   }

   /**
    * jdo local field names
    */
   private static final String[] jdoFieldNames = {
   		"action",
       "bytes", 
       "id",
       "signature",
       "type",
   };
   
   /**
    * jdo field types
    */
   private static final Class[] jdoFieldTypes = {
   		Integer.TYPE,
       null,          // declared byte[]
       null,          // declared java/lang/String
       Integer.TYPE,
       null,          // declared java/lang/String
   };
   
   /**
    * The names, types and flags arrays are parallel, indexed by local field number, and are handed
    * as a set to JDOImplHelper.registerClass.
    */
   private static final byte[] jdoFieldFlags = {
   		5,
       10, 
       5,
       5,
       5,
   };
   
   /**
    * Set to null and 0 below because no persistence-capable superclass contributes fields, so
    * local and absolute field numbers coincide.
    */
   private static final Class jdoPersistenceCapableSuperclass;
   
   private static final int jdoInheritedFieldCount;
   
   /* jdo register local fields */
   static
   {
       try
       {
           jdoInheritedFieldCount = 0;
           jdoPersistenceCapableSuperclass = null;
           // The types array initializer leaves the reference types null; they are filled here
           // before registration, "[B" being the JVM class name of byte[].
           jdoFieldTypes[1] = Class.forName("[B");
           jdoFieldTypes[2] = Class.forName("java.lang.String");
           jdoFieldTypes[4] = Class.forName("java.lang.String");
           // Hands the field metadata and a prototype instance to the JDO helper registry when the
           // class is initialized.
           JDOImplHelper.registerClass(Class.forName("com.caltavel.mailbox.MailboxMsg"),
                   jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
                   jdoPersistenceCapableSuperclass,
                   new MailboxMsg());
       }
       catch (ClassNotFoundException e)
       {
           // A static initializer cannot throw a checked exception, so a class that cannot be
           // found surfaces as NoClassDefFoundError.
           throw new NoClassDefFoundError(e.getMessage());
       }
   }

	/**
	 * Transient, so neither the state manager nor the flags are serialized with the message data.
	 */
	protected transient StateManager jdoStateManager;

	/**
	 * Set by jdoNewInstance or jdoReplaceFlags; the accessors compare it with 0 to decide whether
	 * to bypass the state manager.
	 */
	protected transient byte jdoFlags;

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		Object result = super.clone();
		// Otherwise the copy would share this object's state manager; clearing it and the flags
		// makes the clone's accessors use its own fields directly.
		if (result instanceof MailboxMsg)
		{
			((MailboxMsg)result).jdoStateManager = null;
			((MailboxMsg)result).jdoFlags = 0;
		}
		return result;
	}

	/**
	 * Lets an attached state manager prepare the object before it is serialized; does nothing on
	 * an unmanaged object.
	 */
	protected final void jdoPreSerialize()
	{
		StateManager jdoSM = jdoStateManager;
		if (jdoSM != null)
		{
			jdoSM.preSerialize(this);
		}
	}

	/**
	 * These status queries return false, or null for the id and manager lookups, on an object with
	 * no state manager, and otherwise delegate to it.
	 */
	public final boolean jdoIsPersistent()
	{
		StateManager jdoSM = jdoStateManager;
		return jdoSM == null ? false : jdoSM.isPersistent(this);
	}

	public final boolean jdoIsTransactional()
	{
		StateManager jdoSM = jdoStateManager;
		return jdoSM == null ? false : jdoSM.isTransactional(this);
	}

	public final boolean jdoIsNew()
	{
		StateManager jdoSM = jdoStateManager;
		return jdoSM == null ? false : jdoSM.isNew(this);
	}

	public final boolean jdoIsDirty()
	{
		StateManager jdoSM = jdoStateManager;
		return jdoSM == null ? false : jdoSM.isDirty(this);
	}

	public final boolean jdoIsDeleted()
	{
		StateManager jdoSM = jdoStateManager;
		return jdoSM == null ? false : jdoSM.isDeleted(this);
	}

	public final Object jdoGetObjectId()
	{
		StateManager jdoSM = jdoStateManager;
		return (jdoSM != null) ? jdoSM.getObjectId(this) : null;
	}

	public final Object jdoGetTransactionalObjectId()
	{
		StateManager jdoSM = jdoStateManager;
		return (jdoSM != null) ? jdoSM.getTransactionalObjectId(this) : null;
	}

	public final PersistenceManager jdoGetPersistenceManager()
	{
		StateManager jdoSM = jdoStateManager;
		return jdoSM == null ? null : jdoSM.getPersistenceManager(this);
	}

	public final synchronized void jdoReplaceStateManager(StateManager sm)
	{
		// An attached state manager decides its successor through replacingStateManager; only an
		// unmanaged object takes sm directly, and synchronized keeps two replacements from
		// interleaving.
		if (this.jdoStateManager != null)
		{
			this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, sm);
		}
		else
		{
			this.jdoStateManager = sm;
		}
	}

	public final void jdoReplaceFlags()
	{
		StateManager jdoSM = jdoStateManager;
		if (jdoSM != null)
		{
			// Flags change only through the state manager; with none attached they keep their
			// current value.
			this.jdoFlags = jdoSM.replacingFlags(this);
		}
	}

	public final void jdoMakeDirty(String fieldName)
	{
		StateManager jdoSM = jdoStateManager;
		if (jdoSM != null)
		{
			// Reports the named field as changed; nothing happens on an unmanaged object.
			jdoSM.makeDirty(this, fieldName);
		}
	}

	public void jdoProvideField(int index)
	{
		// The state manager calls this to read a field, and the value goes back through the typed
		// provided call; a state manager must already be attached.
		switch (index - jdoInheritedFieldCount)
		{
			case 0 :
			  jdoStateManager.providedIntField(this, index, this.action);
				break;
			case 1 :
			  jdoStateManager.providedObjectField(this, index, this.bytes);
				break;
			case 2 :
			  jdoStateManager.providedStringField(this, index, this.id);
				break;
			case 3 :
			  jdoStateManager.providedIntField(this, index, this.signature);
				break;
			case 4 :
			  jdoStateManager.providedStringField(this, index, this.type);
				break;
			default :
				throw new IllegalArgumentException();
		}
	}
	
	public final void jdoProvideFields(int[] fieldNumbers)
	{
		// Fields are provided in array order, and an unknown number stops the loop with
		// IllegalArgumentException.
		for (int i = 0; i < fieldNumbers.length; i++)
		{
			jdoProvideField(fieldNumbers[i]);
		}
	}
	
   public void jdoReplaceField(int index)
   {
       // The reverse of jdoProvideField: the state manager supplies each value, which is written
       // straight into the field with no flag check, the bytes value being cast from Object to
       // byte[].
       switch (index - jdoInheritedFieldCount)
       {
       case 0:
    	     this.action = this.jdoStateManager.replacingIntField(this, index);
           break; 
       case 1:
           this.bytes = (byte[])this.jdoStateManager.replacingObjectField(this, index);
           break;
       case 2:
           this.id = this.jdoStateManager.replacingStringField(this, index);
           break;
       case 3:
    	     this.signature = this.jdoStateManager.replacingIntField(this, index);
           break; 
       case 4:
           this.type = this.jdoStateManager.replacingStringField(this, index);
           break;
       default:
           throw new IllegalArgumentException();
       }
   }

   public final void jdoReplaceFields(int[] fieldNumbers)
   {
      // An unknown field number stops the loop with IllegalArgumentException after the earlier
      // fields have been replaced.
      for (int i = 0; i < fieldNumbers.length; ++i)
      {
          jdoReplaceField(fieldNumbers[i]);
      }
   }

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoNewObjectIdInstance()
	 */
	public Object jdoNewObjectIdInstance()
	{
		// Returns null, so no id object is built from the instance here.
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoNewObjectIdInstance(java.lang.String)
	 */
	public Object jdoNewObjectIdInstance(String key)
	{
		// Parses the key string into an ObjectDB OID.
		return OID.valueOf(key);
	}

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoCopyKeyFieldsToObjectId(java.lang.Object)
	 */
	public void jdoCopyKeyFieldsToObjectId(Object arg0)
	{
		//do nothing
	}

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoCopyKeyFieldsToObjectId(javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier, java.lang.Object)
	 */
	public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier arg0, Object arg1)
	{
		//do nothing
	}

	/* (non-Javadoc)
	 * @see javax.jdo.spi.PersistenceCapable#jdoCopyKeyFieldsFromObjectId(javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer, java.lang.Object)
	 */
	public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer arg0, Object arg1)
	{
		//do nothing		
	}
}
