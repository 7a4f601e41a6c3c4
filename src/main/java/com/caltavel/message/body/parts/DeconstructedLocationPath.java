/*
 * Holds an ordered list of DeconstructedLocation entries that together describe a path of
 * locations. Entries are appended either ready-made or built from a location, concept and
 * requester. The path serializes as a version long followed by the whole list object, and toString
 * prints one entry per line.
 */
package com.caltavel.message.body.parts;

import com.caltavel.concept.Concept;
import com.caltavel.user.User;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class DeconstructedLocationPath implements Externalizable
{
  private static final long serialVersionUID=1L;
  private static final long localSerialVersionUID=1L;
  /**
   * Insertion order is kept and is the order written by writeExternal.
   */
  private ArrayList deconstructedLocations=new ArrayList();
  
  public DeconstructedLocationPath()
  {
  }
  
  public void addDeconstructedLocation(DeconstructedLocation deconstructedLocation)
  {
    deconstructedLocations.add(deconstructedLocation);
  }
  
  /**
   * Builds the entry with the DeconstructedLocation constructor, so its branch rules decide
   * whether a layout is recorded.
   */
  public void deconstructedLocationThenAdd(Concept location,Concept concept,User requester)
  {
    addDeconstructedLocation(new DeconstructedLocation(location,concept,requester));
  }
  
  /**
   * Returns the internal list itself, so changes made by a caller change this path.
   */
  public List getDeconstructedLocations()
  {
    return deconstructedLocations;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    for (int i=0; i<deconstructedLocations.size(); i++)
    {
      buffer.append(((DeconstructedLocation)deconstructedLocations.get(i)).toString()+"\n");
    }
    return buffer.toString();
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // readExternal reads the version long and then the list, matching this order.
    out.writeLong(localSerialVersionUID);
    out.writeObject(deconstructedLocations);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    in.readLong();
    deconstructedLocations=(ArrayList)in.readObject();
  }
}
