package com.caltavel.message.body;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.message.Attachment;
import com.caltavel.message.body.parts.DeconstructedLocation;
import com.caltavel.message.body.parts.DeconstructedLocationPath;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.security.acl.Acl;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.HashCodeUtility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.jdo.JDOHelper;

import org.apache.log4j.Logger;

public class InsertBody extends DataAccessBody {
	
	private static transient Logger LOG = Logger.getLogger(InsertBody.class);
	
	private static final long serialVersionUID = 1;
	private static final long localSerialVersionUID = 1;
	
	private int type;
	private ArrayList children;
	private Object locations;
	private ArrayList relationships;
	private ArrayList documents;
	private Object object;
	private Attachment attachment;

	public InsertBody() {
		this.children = new ArrayList(0);
		this.locations = new ArrayList(0);
		this.relationships = new ArrayList(0);
		this.documents = new ArrayList(0);
	}
	
	public InsertBody(DataAccessEvent e) {
		this();
		
		setDataAcess(e.getDataAccess());
		
		try{
			this.type = e.getType();
			this.object = e.getSource();
			
			Concept concept = null;
			
			switch(this.type){
				case INSERT_PROJECT:
					concept = (Concept)this.object;	
					deconstructNode((Project)concept);
					
					this.setContent("\"" + e.getRequester().getFormattedName() + "\" inserted a new project \"" + concept.getTitle() + "\"");
					break;
				
				case INSERT_USER:
					break;
					
				case INSERT_DOCUMENT:
					concept = (Concept)this.object;	
					deconstructNode(concept);
					
					this.setContent("\"" + e.getRequester().getFormattedName() + "\" inserted a new document \"" + concept.getTitle() + "\"");
					break;
					
				case INSERT_RELATIONSHIP:
					concept = (Concept)this.object;	
					deconstructNode(concept);

					this.setContent("\"" + e.getRequester().getFormattedName() + "\" inserted a new relationship \"" + concept.getTitle() + "\"");
					break;
				case INSERT_TASK:
					concept = (Concept)this.object;	
					deconstructNode(concept);

					this.setContent("\"" + e.getRequester().getFormattedName() + "\" inserted a new task \"" + concept.getDescription() + "\"");
					break;
				case INSERT_REMARK:
					concept = (Concept)this.object;	
					deconstructNode(concept);

					this.setContent("\"" + e.getRequester().getFormattedName() + "\" inserted a new remark \"" + concept.getDescription() + "\"");
					break;
				default:
					concept = (Concept)this.object;	
					deconstructNode(concept);

					this.setContent("\"" + e.getRequester().getFormattedName() + "\" inserted a new concept \"" + concept.getTitle() + "\"");
					break;
			}	
		}catch(Exception x){
			LOG.error("A message was not created due to an exception. [type=" + this.type + ", object=" + this.object + "]", x);
		}
	}
	
	public String getSourceID(){
		try{
			return ((Concept)object).getID();	
		}catch(Exception e){
			return "";
		}
	}
		
	public int getType() { return 10001; }

	public Object getObject() { return object; }
	
	protected void deconstructNode(Concept concept){
		int i = 0;
		int size = 0;
		
		if(concept.getType() == 1001 || concept.getType() == 1008){
			Project project = (Project)concept;
					
			size = project.getChildren().size();
			children = new ArrayList(size);

			for(i = 0; i < size; i++){
				children.add(deconstructChild((Child)project.getChildren().get(i)));
			}

			size = project.getDocuments().size();
			documents = new ArrayList(size);

			for(i = 0; i < size; i++){
				documents.add(deconstructDocument((Document)project.getDocuments().get(i)));
			}
		}
		
		if(concept.getRelationships() != null){
			size = concept.getRelationships().size();
			relationships = new ArrayList(size);
			
			for(i = 0; i < size; i++){
				relationships.add(deconstructRelationship((Relationship)concept.getRelationships().get(i), ((Relationship)concept.getRelationships().get(i)).getRole(concept)));	
			}
		}
		
		if(concept.getType() == 1003){
			relationships.add(deconstructRelationship((Relationship)concept, ""));
		}
		
		locations = deconstructLocationPath(concept);
	}
		
	public void constructChildren(Project concept, DataAccess da, User sender){
		if(children != null){
			int size = children.size();
			for(int i = 0; i < size; i++){
				Child c = reconstructChild(da, sender, children.get(i));
				
				if(c != null){
					da.add().child(sender, concept, c);
				}
			}
		}
	}
	
	public boolean constructLocationPath(Concept concept, DataAccess da, User sender){
		try{
			Concept previousLocation = null;
			DeconstructedLocationPath deconstructedLocationPath = (DeconstructedLocationPath)locations;
			
			if(deconstructedLocationPath == null){
				LOG.warn("The location path object is null. This may cause the concept to not appear in the correct location.");
				
				return true; 
			}
			
			Object[] obj = deconstructedLocationPath.getDeconstructedLocations().toArray();
			DeconstructedLocation deconstructedLocation = null;
			boolean addLocationToDatabase = false;
			
			// insert into da, if it doesn't exist
			// add relationships to the parents
			// let's assume for now that all the parents' relationships have come across the wire
		
			// NOTE THIS IS INTENTIONAL... YOU MUST WALK THE ARRAY BACKWARDS
			for(int i = (obj.length - 1); i >= 0; i--){
				try{
					deconstructedLocation = (DeconstructedLocation)obj[i];
					
					// first check for the location in da.
					Concept location = da.select().concept(deconstructedLocation.getID());
					
					addLocationToDatabase = false;
					
					// if null, add the location to da
					if(location == null){
						location = deconstructedLocation.createConstructedLocation(da, sender);
	
						da.insert().concept(sender, location);
						
						// hit da again to make sure everything was inserted and it's not cached.
						location = da.select().concept(location.getID());
						addLocationToDatabase = true;
					}
					// otherwise, make sure that the previous location is a parent of this one.
					else{
						// if the previous location is not null, check to make sure that the current 
						// location's parent is the previous location
						if(previousLocation != null){
							LOG.debug("------ previousLocation != null: ");
							if(!location.getLocations().contains(previousLocation)){
								addLocationToDatabase = true;
							}
						}
						// if the previous location is null, then we are dealing with the childs parent.
						// if that parent hsa a location, then we will NOT add the project to da here.
						else{
							// if this location has no parent, we need to insert it in it's parent here.
							if(location.getType() == 1007 && location.getLocations().size() == 0){
								addLocationToDatabase = true;
							}
						}
					}
					
					// if add location to da 
					if(addLocationToDatabase){
						// There could be a case where this location might be a child of a project.
						// if that project is there and this project exists, but the project does not have a relationship, we need to add the document to the project.
						if(i == (obj.length - 1)){
							if(previousLocation == null || previousLocation.getLocations().size() == 0){
								previousLocation = this.getHome();
							}
						}
						
						if(!location.getLocations().contains(previousLocation)){
							Child c = new Child(location, new Layout(((DeconstructedLocation)obj[i]).getLayout()));
							da.add().child(sender, (Project)previousLocation, c);
						}
					}
					
					previousLocation = location;
				}catch(Exception e){
					LOG.error("", e);
				}
			}
			
			if(deconstructedLocation != null){
				// now that we have iterated over the locations, let's add the concept to the last location in the list.
				// if the concept is supposed to be a child
				if(deconstructedLocation.isChildOfLocation()){
					Child c = new Child(concept, new Layout(deconstructedLocation.getLayout()));
				
					da.add().child(sender, (Project)previousLocation, c);
				}
				// otherwise, the concept is some other kind of object and we need to do something special
				else{
					int insertedConceptType = concept.getType();
					
					switch(insertedConceptType){
						case 1005:
							da.add().task(sender, previousLocation, (Task)concept);
							break;
							
						case 1006:
							da.add().remark(sender, previousLocation, (Remark)concept);
							break;
							
						default:
							if(previousLocation instanceof Project){
								Child c = new Child(concept, new Layout());
								da.add().child(sender, (Project)previousLocation, c);
							
								LOG.warn("Inserted " + concept.getTitle() + " into the location " + previousLocation.getTitle() + " it may not go there. It was inserted so it would not get lost.");	
							}
							else{
								LOG.warn("Did not insert " + concept.getTitle() + " into the location " + previousLocation.getTitle());
							}
							break;		
					}
				}
			}
			else{
				LOG.warn("DeconstructedLocation is null: " + deconstructedLocation);
			}
		}catch(Exception x){
			LOG.error("", x);
		}
		
		return false;
	}
	
	public void constructDocuments(Concept concept, DataAccess da, User sender){		
		if(documents != null){
			int size = documents.size();
			for(int i = 0; i < size; i++){
				Document doc = reconstructDocument(da, sender, documents.get(i));
				
				if(doc != null){
					da.add().document(sender, (Project)concept, doc);
				}
			}
		}
	}
	
	public void constructRelationships(Concept concept, DataAccess da, User sender){
		int size = relationships.size();
		
		for(int i = 0; i < size; i++){
			Object[] data = (Object[])relationships.get(i);
			Relationship relationship = (Relationship)data[0];
			
			// check to see if the relationship exists in the db.
			// this is done and expecting to be done because the
			// item may have been deleted and the relationship might be re-entered after re-creation
			Concept localRelationship = da.select().concept(relationship.getID());
			
			// if the local relationship is not null, let's just remove it because it may have changed
			if(localRelationship != null){
				Relationship r = (Relationship)localRelationship;
				
				LOG.debug("Found relationship in db [id=" + r.getID() + "]");
				LOG.debug("Removing relationship from db [id=" + r.getID() + "]");
				da.delete().item(r);
			}
			
			if(relationship != null && !JDOHelper.isDeleted(relationship)){
				Concept primary = da.select().concept(sender, (String)data[2]);
				
				if(JDOHelper.isDeleted(primary)){
					primary = null;
				}
				
				if(primary != null){
					relationship.setPrimary(primary);
				}
				
				Concept secondary = da.select().concept(sender, (String)data[3]);
				
				if(JDOHelper.isDeleted(secondary)){
					secondary = null;
				}	
				
				if(secondary != null){
					relationship.setSecondary(secondary);
				}
				da.insert().relationship(sender, relationship);
				
				if(primary != null){
					da.add().relationship(sender, primary, relationship);
				}
				
				if(secondary != null){
					da.add().relationship(sender, secondary, relationship);
				}
			}
		}
	}
	
	public Concept constructNode(Concept concept, DataAccess da, User sender){
		Concept aNode = da.select().concept(concept.getID());

		LOG.debug("------- NODE IN DATABSE: " + aNode);
		
		if(aNode == null){
			if(concept.getType() == 1001 || concept.getType() == 1008 || concept.getType() == 1007){
				Project p = (Project)concept;
				
				if(p.getChildren() == null){
					LOG.debug("CHILDREN LIST IS NULL");
					p.setChildren(new ConceptTemplate());
				}
				
				if(p.getLocations() == null){
					LOG.debug("LOCATIONS LIST IS NULL");
					p.setLocations(new ConceptTemplate());
				}
				
				if(p.getDocuments() == null){
					LOG.debug("DOCUMENTS LIST IS NULL");
					p.setDocuments(new ConceptTemplate());
				}
			}
			
			if(concept.getRelationships() == null){
				LOG.debug("RELATIONSHIP LIST IS NULL");
				concept.setRelationships(new ConceptTemplate());
			}
			
			// create the acl, attatch it to the concept
			Acl acl = createLocalAcl(concept.getAcl(), da);
			concept.setAcl(null);
			concept.setAcl(acl);
			
			concept = acceptConceptFromSender(concept, sender);
			
			// Only do this if concept is not null. If it is null, then let the caller determine what to do
			if(concept != null){
				
				processAttachment(concept);
				
				if(concept instanceof Document){
					da.insert().document(sender, (Document)concept);
				}
				else{
					da.insert().concept(sender, concept);
				}
			}

		} else {
			if(aNode.inTrash()){
				LOG.debug("Found the concept in the trash, so we are removing it from the trash");
				da.delete().trashItem(aNode);
				
				// now that it is out of the trash, insert the concept again
				return constructNode(concept, da, sender);
			}
			else{
				LOG.debug("Found the concept not in the trash. Udpading it's acl.");
				
				da.change().propertiesOfTheConceptToTheConcept(aNode, concept);
				
				// create the acl, attatch it to the concept
				Acl acl = createLocalAcl(concept.getAcl(), da);
				da.change().acl(sender, aNode, acl);
			}
			
			concept = aNode;
		}
		
		return concept;
	}
	
	public Relationship constructRelationship(Relationship relationship, DataAccess da, User sender){
		Object[] data = (Object[])relationships.get(0);
		Concept primary = da.select().concept(sender, (String)data[2]);
		Concept secondary = da.select().concept(sender, (String)data[3]);
		
		Concept aNode = da.select().concept(sender, relationship.getID());
		
		if(aNode == null){
			if(primary != null){
				relationship.setPrimary(primary);
			}
			
			if(secondary != null){
				relationship.setSecondary(secondary);
			}
			
			relationship = (Relationship) acceptConceptFromSender(relationship, sender);
			
			// If the relationship is null, then we don't add it to the db
			// at this time.
			if(relationship != null){
				da.insert().relationship(sender, relationship);
				
				if(primary != null){
					da.add().relationship(sender, primary, relationship);
				}
				
				if(secondary != null){
					da.add().relationship(sender, secondary, relationship);
				}
			}
		}
		else{
			da.delete().item(relationship);
			constructRelationship(relationship, da, sender);
		}
		
		return null;
	}
	
	public void processAttachment(Concept concept) {
		if(attachment != null){
			LOG.info("This Concept has an attachment.");
			
			String path = attachment.getPath();
			concept.setDocumentPath(path);
		}else{
			LOG.info("ATTACHMENT IS NULL");
		}
	}
	
	public void process(DataAccess da, User sender){
		try{
			Concept concept = null;
			
			switch(type){
				case INSERT_CONCEPT:
					concept = constructNode((Concept)object, da, sender);
					break;
				
				case INSERT_PROJECT:
					concept = constructNode((Concept)object, da, sender);
					break;
					
				case INSERT_USER:
					User u = (User)object;
					User user = da.select().user(u.getID());
					
					if(user == null){
						da.insert().user(u);
					}
					
					break;
					
				case INSERT_DOCUMENT:
					concept = constructNode((Concept)object, da, sender);
					break;
					
				case INSERT_RELATIONSHIP:
					concept = constructRelationship((Relationship)object, da, sender);
					break;
					
				default:
					concept = constructNode((Concept)object, da, sender);
					break;
			}
			
			LOG.debug("----- Concept: " + concept);
			
			if(concept != null){	
				boolean sendOrphanInsertEvent = constructLocationPath(concept, da, sender);
				LOG.info("ORPHAN INSERT EVENT = " + sendOrphanInsertEvent);
				
				if(concept.getType() == 1001 || concept.getType() == 1008 || concept.getType() == 1007){
					Project p = (Project)concept;
					
					constructChildren(p, da, sender);
					
					constructDocuments(p, da, sender);
				}
				
				constructRelationships(concept, da, sender);
			}
		}catch(Exception e){
			LOG.error("A message was not processed due to an exception. [type=" + this.type + ", object=" + this.object + "]", e);
		}
	}
	
	public void process(DataAccess da, MessageEvent msgEvent){
		setDataAcess(da);
		
		LOG.debug("PROCESSING EVENT TYPE: [" + DataUtilities.typeToString(type) + "]");
		
		attachment = msgEvent.hasAttachment() ? msgEvent.getAttachment() : null;
		User sender = getUser(msgEvent.getSender());
		
		if(sender != null){
			if(type != ADD_USER) {
				process(da, sender);
			}
		}else{
			LOG.error("The sender of this message could not be located in this database. [sender is null]");
		}
	}
	
	public int hashCode() {
		int result = 0;
		
		result = HashCodeUtility.hashCode(result, this.object);
		
		return result;
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof Concept) && !(obj instanceof User) && !(obj instanceof InsertBody)){
			return false;
		}
		
		Object o = null;
		
		if(obj instanceof InsertBody){
			o = ((InsertBody)obj).getObject();
		}else{
			o = obj;
		}
		
		if(!this.object.equals(o)){
			return false;
		}
		
		return true;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		// SERIAL VERSION ID
		out.writeLong(localSerialVersionUID);
		
		out.writeInt(type);
		out.writeObject(object);
		out.writeObject(children);
		out.writeObject(locations);
		out.writeObject(relationships);
		out.writeObject(documents);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		// SERIAL VERSION ID
		in.readLong();
		
		type = in.readInt();
		object = in.readObject();
		children = (ArrayList)in.readObject();
		locations = in.readObject();
		relationships = (ArrayList)in.readObject();
		documents = (ArrayList)in.readObject();
	}
}
