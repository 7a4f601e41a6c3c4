package com.caltavel.presence.event;

import com.cluck.jxta.presence.PresenceData;
import com.caltavel.presence.PresenceManager;

import java.util.EventObject;

import org.apache.log4j.Logger;

public class PresenceEvent extends EventObject {

   private static transient Logger logger = Logger.getLogger(PresenceEvent.class);

   public static final int ADD = 1;
   public static final int REMOVE = 2;
   public static final int CHANGE = 3;
   public static final int BULK_ADD = 4;

   private PresenceData presenceData;
   private int type;

   /**
    * Creates a new instance of PresenceEvent
    *
    * @param source
    * @param presenceData
    * @param type
    */
   public PresenceEvent(PresenceManager source, PresenceData presenceData, int type) {
      super(source);
      this.presenceData = presenceData;
      this.type = type;
   }

   /**
    * Returns the type of this PresenceEvent.
    *
    * @return an int indicating the type, add, remove or change, of this event.
    */
   public int getType() {
      return type;
   }

   /**
    * @return the presence data that is affected by the event.
    */
   public PresenceData getPresenceData() {
      return presenceData;
   }

   public String toString() {
      return (PresenceEvent.class.getName() + "=[" + "presence=" + presenceData + "]");
   }
}
