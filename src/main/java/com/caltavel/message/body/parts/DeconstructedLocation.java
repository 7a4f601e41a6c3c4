/*
 * Captures a location concept as plain, serializable data so it can travel inside a message and be
 * rebuilt as a Concept later. The three-argument constructor reads a live location, and optionally
 * the concept placed in it, into id, title, type code, optional layout matrix, visual properties
 * and owner id. createConstructedLocation reverses this through ConceptFactory, resolving the
 * owner by id through DataAccess. writeExternal and readExternal must keep the same field order
 * and types, because the stream has no field names.
 */
package com.caltavel.message.body.parts;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.security.acl.AclUser;
import com.caltavel.user.User;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeconstructedLocation implements Externalizable
{
  private static transient Logger LOG=Logger.getLogger(DeconstructedLocation.class);
  private static final long serialVersionUID=1L;
  private static final long localSerialVersionUID=1L;
  /**
   * Empty-string defaults let a default-constructed instance be written out, since
   * ObjectOutput.writeUTF rejects null.
   */
  private String id="";
  private String title="";
  private int type;
  /**
   * Stays null unless the constructor found the concept's placement inside the location;
   * visualProperties likewise stays null until copied from a location.
   */
  private double[] layout=null;
  private Map visualProperties=null;
  private boolean isChildOfLocation=false;
  private String ownerid="";
  
  public DeconstructedLocation()
  {
    
  }
  
  /**
   * Every branch copies id, title, type and visual properties from the location; the branches
   * differ only in where a layout comes from. If the concept has type code 1004 or is a Child, its
   * own layout is taken. If the location is a Project, or has type code 1001 or 1008, the concept
   * is looked up among the project's children and that child's layout is used. Otherwise no layout
   * is kept and isChildOfLocation stays false.
   */
  public DeconstructedLocation(Concept location,Concept concept,User requester)
  {
    // Computed first and in every case, so the rebuilt concept can always be given an owner lookup
    // key.
    ownerid=getOwnerIDFor(location);
    if (concept!=null&&(concept.getType()==1004||concept instanceof Child))
    {
      // is child of a location
      id=location.getID();
      title=getConceptTitle(location,requester);
      type=location.getType();
      layout=deconstructLayout(concept.getLayout());
      visualProperties=location.getVisualProperties();
      isChildOfLocation=true;
    }
    else if ((location instanceof Project)||(location.getType()==1001)||(location.getType()==1008))
    {
      // this must be a project -- let's see if it contains the concept
      Child child=(Child)((Project)location).getChildren().get(concept);
      // No child entry means the concept is not placed directly in this project, so layout stays
      // null and isChildOfLocation stays false.
      if (child!=null)
      {
        id=location.getID();
        title=getConceptTitle(location,requester);
        type=location.getType();
        layout=deconstructLayout(child.getLayout());
        visualProperties=location.getVisualProperties();
        isChildOfLocation=true;
      }
      else
      {
        id=location.getID();
        title=getConceptTitle(location,requester);
        type=location.getType();
        visualProperties=location.getVisualProperties();
      }      
    }
    else
    {
      id=location.getID();
      title=getConceptTitle(location,requester);
      type=location.getType();
      visualProperties=location.getVisualProperties();
    }
  }
  
  public String getID()
  {
    return id;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public int getType()
  {
    return type;
  }
 
  public double[] getLayout()
  {
    return layout;
  }
  
  public boolean isChildOfLocation()
  {
    return isChildOfLocation;
  }
  
  /**
   * Rebuilds a concept with the stored type, title, id and visual properties, owned by the user
   * found for ownerid; the layout and isChildOfLocation values are not carried onto the result.
   */
  public Concept createConstructedLocation(DataAccess da,User sender)
  {
    final User owner=da.select().user(ownerid);
    final Concept c=ConceptFactory.createConcept(getType(),getTitle(),owner);
    c.setID(id);
    c.setVisualProperties(visualProperties);
    return c;
  }
  
  /**
   * Reads the owner from the location's ACL, casting it to AclUser, and falls back to an empty id
   * when the location has no ACL.
   */
  private String getOwnerIDFor(Concept location)
  {
    if (location.hasAcl())
    {
      return ((AclUser)location.getAcl().getOwner()).getUser().getID();
    }
    else
    {
      return "";
    }
  }
  
  /**
   * Only type codes 1009 and 1007 get the requester's formatted name appended; for example, a
   * title "Notes" becomes "Notes - " followed by that name.
   */
  private String getConceptTitle(Concept c,User requester)
  {
    String retValue=c.getTitle();
    if ((c.getType()==1009)||(c.getType()==1007))
    {
      retValue+=(" - "+requester.getFormattedName());
    }
    return retValue;
  }
  
  private double[] deconstructLayout(Layout l)
  {
    if (l!=null)
    {
      return l.getMatrix();
    }
    return null;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // The layout array is concatenated directly, so its default array text appears rather than the
    // matrix values.
    buffer.append("DeconstructedLocation title:"+getTitle()+" type:"+getType()+" id:"+getID()+" layout:"+getLayout());
    return buffer.toString();
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // A leading version long precedes the fields; readExternal consumes it first so the later
    // reads line up.
    out.writeLong(localSerialVersionUID);
    out.writeUTF(id);
    out.writeUTF(title);
    out.writeInt(type);
    out.writeObject(layout);
    out.writeBoolean(isChildOfLocation);    
    out.writeObject(visualProperties);
    out.writeUTF(ownerid);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // The version value is read only to advance the stream; it is not compared.
    in.readLong();
    id=in.readUTF();
    title=in.readUTF();
    type=in.readInt();
    layout=(double[])in.readObject();
    isChildOfLocation=in.readBoolean();    
    visualProperties=(Map)in.readObject();
    ownerid=in.readUTF();
  }
}
