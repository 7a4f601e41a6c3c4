package com.caltavel.components.template;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Line;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.User;
import com.caltavel.util.ConceptFilter;
import com.caltavel.util.Env;
import com.caltavel.util.FilteredNodeList;
import com.caltavel.util.PropertyList;
import com.caltavel.util.UniqueNodeFilter;
import com.caltavel.util.Utilities;
import com.caltavel.util.plist.Dictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A template class for creating xml templates. The assumption for this class is that the xml source will be 
 * Java Property Lists.
 */
public class XMLTemplate extends Template {
	private static transient Logger LOG = Logger.getLogger(XMLTemplate.class);
	
	/** The id of the root concept */
	public static final String ROOT_ID = "root-id";
	/** The root layout element */
	public static final String ROOT_LAYOUT = "root-layout";
	
	/**
	 * When true, concepts are still built and assembled in memory but nothing is written through
	 * the DataAccess.
	 */
	protected boolean debug = false;
	
	private FilteredNodeList filteredNodeList;
	private ConceptFilter uniqueNodeFilter;
	
	private PropertyList template;
	private PropertyList templateHeader;
	private boolean encode;
	
	private DataAccess da;
	
	private Map conceptMap;
	private String startID;
	
	private String creatorID;
	
	private List concepts;
	
	private Project addToProject;
	
	private User user;
	
	/**
	 * Constructor
	 */
	public XMLTemplate() {
		super(null);
	}

	/**
	 * Public constructor
	 * @param creatorId The id of the concept creator
	 */
	public XMLTemplate(String creatorId) {
		this(creatorId, null, false);
	}
	
	public XMLTemplate(String creatorId, PropertyList headers, boolean encode) {
		super(headers);
		// LOG is static, so this level applies to every XMLTemplate once any instance is built
		// through this constructor; the info and debug lines are then dropped.
		LOG.setLevel(Level.ERROR);
		this.encode = encode;
		
		creatorID = creatorId;
		
		filteredNodeList = new FilteredNodeList(true);
		// Only concepts owned by the creator are exported
		uniqueNodeFilter = new PublicUniqueNodeFilter(creatorId);
		filteredNodeList.addFilter(uniqueNodeFilter);
	}
	
	/**
	 * An explicit concept list wins; otherwise the "template-size" header is used, falling back to
	 * the number of entries in the data store when the header is absent.
	 */
	@Override
	public int size() {
		
		if (concepts != null) {
			return concepts.size();
		}
		
		if (getTemplate() != null) {
			try {
				return getTemplateHeaders().get("template-size", template.getDataStore().size());
			}
			catch (Exception e) {
				LOG.error("Template Header is null [null=" + getTemplateHeaders() + "]");
			}
		}
		
		return template.getDataStore().size();
	}
	
	@Override
	public void setTemplate(PropertyList template) {
		this.template = template;
	}

	@Override
	public PropertyList getTemplate() {
		return template;
	}
	
	public void setTemplateHeaders(PropertyList templateHeader) {
		this.templateHeader = templateHeader;
	}
	
	public PropertyList getTemplateHeaders() {
		return templateHeader;
	}

	/**
	 * Returns the concept creator id
	 * @return Concept creator id
	 */
	public String getCreatorID() {
		return creatorID;
	}

	/**
	 * Returns the encoded status
	 * @return true if encoded, false if not
	 */
	public boolean isEncoded() {
		return encode;
	}

	/**
	 * Sets the encoded status
	 * @param encoded
	 */
	public void setEncoded(boolean encoded) {
		this.encode = encoded;
	}

	/**
	 * Sets the data access class
	 * @param da Data access
	 */
	public void setDataAccess(DataAccess da) {
		this.da = da;
	}

	/**
	 * Returns the data access class
	 * @return Data access
	 */
	public DataAccess getDataAccess() {
		return da;
	}

	/**
	 * Sets the list of concepts that will contain all concepts that will be 
	 * added to the template.
	 * @param concepts List of concepts
	 */
	public void setConcepts(List concepts) {
		this.concepts = concepts;
	}
	
	/**
	 * Returns a list of concept that have been added to the template.
	 * @return List list of concepts
	 */
	public List getConcepts() {
		return concepts;
	}
	
	/**
	 * Sets a project where the template will be added to.
	 * @param addToProject this template will be added to this project
	 */
	public void setAddToProject(Project addToProject) {
		this.addToProject = addToProject;
	}

	/**
	 * Returns a project where the concepts will be added to.
	 * @return Project the parent project
	 */
	public Project getAddToProject() {
		return addToProject;
	}
	
	/**
	 * Returns root concept id
	 * @return String the root concept id.
	 */
	public String getRootID() {
		return startID;
	}
	
	/**
	 * Returns root concept
	 * @return Concept the root concept
	 */
	public Concept getRootConcept() {
		return getConceptFromMap(startID);
	}
	
	/**
	 * Returns a child for the root concept
	 * @return Child The root concept child
	 */
	public Child getRootChild() {
		// With no ROOT_LAYOUT header an empty list is passed, so createChild falls back to its
		// default matrix and "default" arrangement.
		return createChild(getRootConcept(), 
				getTemplateHeaders().get(ROOT_LAYOUT, new PropertyList()));
	}
	
	/**
	 * Returns root concept's property list
	 * @return PropertyList representation of the root concept
	 */
	public PropertyList getRootPropertyList() {
		return getTemplate().get(startID, new PropertyList());
	}
	
	/**
	 * Puts an entry into the concept map
	 * @param key Concept unique key
	 * @param concept Concept object
	 */
	protected void putConceptInToMap(String key, Concept concept) {
		if(conceptMap == null)
			conceptMap = new HashMap();
		
		conceptMap.put(key, concept);
	}
	
	/**
	 * Returns the concept from the concept map by using the key as key lookup
	 * @param key Concept unique key.
	 * @return concept concept object
	 */
	protected Concept getConceptFromMap(String key) {
		return (Concept)conceptMap.get(key);
	}
	
	/**
	 * Returns root concept's layout. Read from the header
	 * @return Layout the root concept layout
	 */
	public Layout getRootConceptLayout() {
		Layout layout = new Layout();
		PropertyList layoutData = getTemplateHeaders().get(
				"root-layout", new PropertyList());
		LOG.debug("Layout PropertyList: " + layoutData);
		double matrix[] = layoutData.get("matrix", layout.getMatrix());
		String arrangeAs = layoutData.get("arrange-as", layout.getArrangeAs());
		layout.setMatrix(matrix);
		layout.setArrangeAs(arrangeAs);
		LOG.debug("Layout: " + layout);
		return layout;
	}
	
	/**
	 * Creates the template. Template creation is quite a simple process. 
	 * This process starts with creating a template header that will guide 
	 * the importing machine, followed by creating a list of concepts to be 
	 * exported. In the event that the root concept is a child, its layout 
	 * is added to the header.
	 * 
	 * The final form of the template is a hash map where top level elements 
	 * are serialized concepts. The key of the element is the concept id.
	 * 
	 */
	@Override
	public void createTemplate(Concept n) {
		fireTemplateEventListener(TemplateEvent.STARTED, n, "");

		LOG.debug("Create template of Concept [class=" + n.getClass()
						+ "]");
		filteredNodeList.createList(n);
		setConcepts(filteredNodeList.getList());

		template = new PropertyList();
		PropertyList templateHeader = new PropertyList();
		
		templateHeader.put(XMLTemplate.ROOT_ID, n.getID());
		// size() runs after setConcepts, so this records the number of filtered concepts, not the
		// number of entries written; processExport skips concepts whose property list is null, so
		// the two counts can differ.
		templateHeader.put("template-size", size());

		// Only a root with type code 1004 is cast to Child and has its layout stored under
		// ROOT_LAYOUT; getRootChild reads that entry back.
		if (n.getType() == 1004) {
			templateHeader.put(XMLTemplate.ROOT_LAYOUT,
					createChildPList((Child) n));
		}

		// The headers travel as an ordinary entry of the template; processImport reads them back
		// from this key.
		template.put("template-headers", templateHeader);

		// Create a template.
		for (int i = 0; i < concepts.size(); i++) {
			Concept concept = (Concept) concepts.get(i);
			
			fireTemplateEventListener(TemplateEvent.CREATING, concept, "");
			processExport(concept);
		}

		// The encode type written here must match what importedTemplate compares against: "xml"
		// keeps the entries at the top level, "xmlBase64" wraps the whole map as data under
		// "object".
		if (!encode) {
			getTemplateFileHeaders().put("template-encode-type", "xml");
			setTemplate(template);
		} else {
			getTemplateFileHeaders().put("template-encode-type", "xmlBase64");
			PropertyList encodedTemplate = new PropertyList();
			// importedTemplate reads the same "object" key back.
			encodedTemplate.putData("object", template.getDataStore());
			setTemplate(encodedTemplate);
		}
		
		fireTemplateEventListener(TemplateEvent.FINISHED, n, "");
    }

	/**
	 * Imports the template.
	 */
	@Override
	public void importedTemplate() {
		LOG.info("IMPORTING XML TEMPLATE");

		// importFailed only logs, so the caller gets no exception and no concepts are created.
		if (da == null) {
			importFailed(new XMLTemplateException("A data connection was not detected."));
			return;
		}
		
		// Import - determine if this saved in xmlBase64
		encode = getTemplateFileHeaders().get("template-encode-type", ("xml"))
				.equals("xmlBase64");

		if (encode) {
			try {
				template.setDataStore((HashMap) template.getData("object",
						new HashMap()));
			} catch (Exception e) {
				// A failure here is only logged through importFailed; processImport still runs on
				// the store as it was.
				importFailed(new XMLTemplateException(e.getMessage()));
			}
		}
		
		fireTemplateEventListener(TemplateEvent.STARTED, null, "");
		processImport(template);
		LOG.info("IMPORTED XML TEMPLATE");

		fireTemplateEventListener(TemplateEvent.FINISHED, null, "");
	}
	
	/**
	 * When there is an import failure
	 */
	@Override
	public void importFailed(Exception e) {
		LOG.error("Import Failed.", e);
	}
	
	/**
	 * When there is an export failure 
	 */
	@Override
	public void exportFailed(Exception e) {
		LOG.error("Export Failed.", e);
	}

	/**
	 * A modified version of the import template method
	 * @param templateFile Template file
	 * @param da Data access
	 * @param addToProject The project to add the data to.
	 * @param owner The owner
	 */
	public void importTemplate(File templateFile, DataAccess da, 
			Project addToProject, User owner) {
		this.da = da;
		this.addToProject = addToProject;
		super.importTemplate(templateFile);
		
		Concept concept = (Concept)conceptMap.get(startID);
		if (concept != null) {
			LOG.debug(" The top level concept [id=" + this.startID + ", class=" 
					+ concept.getClass() + "]"); 
		}
		else {
			LOG.error(" The top level concept is null [id=" + startID + "]");
		}
		
	}
	
    /** Process a concept Export */
    protected void processExport(Concept concept) {
    	// The ID is read before createPropertyList unwraps a Child, so the entry key comes from
    	// the concept as passed while the property list describes the concept it wraps.
    	String id = concept.getID();
    	PropertyList pList = createPropertyList(concept);
    	// A relationship with an end outside the exported list gives null and leaves no entry, so
    	// no exported ID can point at a missing relationship.
    	if (pList == null) {
    		LOG.warn("A concept returned a null property list. [type=" 
    			+ concept.typeToString() + ", id=" + concept.getID() + 
    			", title=" + Utilities.truncateString(concept.getTitle(), 50) + "]");
    		return;
    	}

    	template.put(id, pList);
    	concept = ConceptFactory.createNode(concept);
    	concept.setID(id);
    	concept.setAcl(null);
    }

    /**
     * This method creates a dictionary (hashtable) in a form that is a 
     * property list object.
     * 
     * @param concept The data that will be loaded in to the map
     * 
     * @return PropertyList property list of the concept.
     */
    protected PropertyList createPropertyList(Concept concept) {
		// A Child is exported by the type of the concept it wraps, so its layout is not part of
		// this list.
		if (concept instanceof Child) {
			Child c = (Child) concept;
			concept = c.getConcept();
    	}

    	if (concept instanceof Project) {
    		Project p = (Project) concept;
    		return createProjectPList(p);
    	}
    	else if (concept instanceof Document) {
    		Document d = (Document) concept;
    		return createDocumentPList(d);
    	}
    	else if (concept instanceof Relationship) {
    		Relationship r = (Relationship) concept;
    		return createRelationshipPList(r);
    	}
    	else {
    		return createNodePList(concept);
    	}
    }
    
    /**
     * Returns a list of concepts in the string ids format
     * @param template ConceptTemplate
     * @return List List of id in strings.
     */
    protected List getNodeIDList(ConceptTemplate template) {
    	if (template == null) {
    		return new ArrayList();
    	}
		// Copied before retainAll so the ConceptTemplate's own list is left untouched; only IDs of
		// concepts in this export survive, so written references stay inside the template.
		List list = new ArrayList(template.getConcepts());
    	list.retainAll(concepts);
    	int size = list.size();
    	ArrayList ids = new ArrayList();
    	for (int i = 0; i < size; i++) {
    		Concept c = (Concept)list.get(i);
    		ids.add(c.getID());
    	}
    	return ids;
    }
    
    /**
     * Create a node property list
     * @param concept Any type of concept
     */
    protected PropertyList createNodePList(Concept concept) {
    	
    	PropertyList plist = new PropertyList();
    	plist.put("type", concept.getType());
    	plist.put("title", concept.getTitle());
    	plist.put("description", concept.getDescription());
    	// Both timestamps are the export time, not the concept's own dates.
    	plist.put("created", new Date().getTime());
    	plist.put("modified", new Date().getTime());
    	plist.put("keywords", concept.getKeywords().getList());
    	plist.put("tasks", getNodeIDList(concept.getTasks()));
    	plist.put("remarks", getNodeIDList(concept.getRemarks()));
    	
		plist.put("size", concept.getSize());
		plist.put("ext", concept.getExt());
		plist.put("layout", concept.getLayout().getMatrix());
		plist.put("visual-properties", concept.getVisualProperties());
		plist.put("relationships", getNodeIDList(concept.getRelationships()));   	
    	
    	return plist;
    }

    /**
     * Create a project property list
     * @param p Project
     */
    protected PropertyList createProjectPList(Project p) {
    	PropertyList plist = new PropertyList();
    	plist.setDataStore(createNodePList(p));

        plist.put("documents", getNodeIDList(p.getDocuments()));
        
        // Process each child 
        List _nodes = p.getChildren().getConcepts();
        _nodes.retainAll(concepts);
        PropertyList clist = new PropertyList();
        for (int i = 0; i < _nodes.size(); i++) {
	        // The cast assumes the project's children list holds only Child objects.
	        Child c      = (Child) _nodes.get(i);
	        clist.put(c.getID(), createChildPList(c));
        }
        plist.put("children", clist);
        return plist;
    }
    
    /**
     * Creates a document map of containing the exported data
     * @param d Document
     */
    protected PropertyList createDocumentPList(Document d) {
    	PropertyList plist = new PropertyList();
    	plist.setDataStore(createNodePList(d));
    	
    	plist.put("doctype", d.getDocType());
    	
    	try {
	    	if (canEmbbedDocument(d)) {
		    	File   f = null; 
		    	int    lenFile = 0;
		    	f = Utilities.resolveLink(d.getDocumentPath());
		        lenFile = (int) f.length();
		        byte bytes[] = new byte[lenFile];
		        
		        try (FileInputStream fis = new FileInputStream(f)) {
		        	fis.read(bytes);
		        }
		    	// The "embedded" flag makes createDocument write the bytes to a temp file on
		    	// import instead of using a path; URL documents carry only their path string under
		    	// "file".
		    	plist.put("embedded", true);
		    	plist.putData("file", bytes);
	    	}
	    	else if (d.isURL()) {
	    		plist.put("file", d.getDocumentPath());
	    	}
    	}
    	catch (Exception e) {}


    	return plist;
    }
    
    /**
     * Returns whether the document can be embedded or not.
     * Default = true unless the document is a URL
     * @param d Document
     * @return boolean True to embed object, otherwise false
     */
    protected boolean canEmbbedDocument(Document d) {
    	// Subclasses can override this; a non-URL document that is not embedded is exported
    	// without any "file" entry.
    	return !d.isURL();
    }

    protected PropertyList createChildPList(Child c) {
    	PropertyList plist = new PropertyList();
    	plist.put("arrange-as", c.getLayout().getArrangeAs());
    	plist.put("matrix", c.getLayout().getMatrix());
    	return plist;
    }
    
    protected PropertyList createRelationshipPList(Relationship r) {
    	Concept primary = r.getPrimary();
    	Concept secondary = r.getSecondary();
    	// Both ends must be among the exported concepts, compared with equals; otherwise null is
    	// returned and processExport drops the relationship.
    	if (concepts.contains(primary) && concepts.contains(secondary)) {
	    	PropertyList plist = new PropertyList();
	    	plist.setDataStore(createNodePList(r));
	    	plist.put("primary", primary.getID());
	    	plist.put("secondary", secondary.getID());
	    	plist.put("reltype", r.getRelType());
	    	return plist;
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * Returns a local user
     * @return User The local user
     */
    protected User getLocalUser() {
    	return user;
    }
    
    /**
     * Sets a local user. 
     * @param user Caltavel User
     */
    protected void setLocalUser(User user) {
    	this.user = user;
    }
    
    /**
     * Unchecked, and always handed to importFailed, which logs it instead of throwing.
     */
    class XMLTemplateException extends RuntimeException {

    	public XMLTemplateException(String text) {
    		super(text);
    	}
    	
    }
    
    class PublicUniqueNodeFilter extends UniqueNodeFilter {
    	
    	private String id;
    	
    	public PublicUniqueNodeFilter(String id) {
    		this.id = id;
    	}
    	
    	public void setID(String id) {
    		this.id = id;
    	}
    	
    	public String getID() {
    		return id;
    	}
    	
    	/**
    	 * Apply filter
    	 */
    	@Override
    	public Concept applyFilter(Concept c) {
    		// The uniqueness check of the base filter runs first; only a concept that passes it
    		// and is owned by id is kept.
    		Concept concept = super.applyFilter(c);
    		if (concept != null && concept.isOwner(id)) {
    			return concept;
    		}
    		else {
       			LOG.info("REJECTED NODE [title=" + c.getTitle() + 
       					", type=" + c.typeToString() + ", id=" 
       					+ c.getID() + "]");
    			return null;
    		}
    	}
    	
    }

	protected void processImport(PropertyList template) {
		// This replaces the header field, so size() and the root getters afterwards use the
		// imported headers.
		templateHeader = template.get("template-headers", new PropertyList());
		PropertyList plist = new PropertyList();
		if(conceptMap == null) {
			conceptMap = new HashMap();	
		}
		
		// This user owns the inserted concepts and is the owner passed to createRoot and
		// createProjectBundle.
		user = da.select().user(Env.get("com.caltavel.user.id"));
		startID = templateHeader.get(ROOT_ID, "");
		// A missing or blank root ID aborts the import before any concept is created or stored.
		if (startID.trim().length() <= 0) {
			importFailed(new XMLTemplateException("A template entry point was not found."));
			return;
		}
		
		// First pass creates the concepts, second pass assembles them
		for (int i = 0; i < 2; i++) {
			Iterator itr = template.getDataStore().entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				String key = (String)entry.getKey();
				if (!key.equals(ROOT_ID)) {
					try {
						Dictionary value = (Dictionary)entry.getValue();
						// One PropertyList is reused for every entry; setDataStore swaps in the
						// entry's map, so nothing carries over between entries.
						plist.setDataStore(value);
						if (i == 0) {
							Concept concept = createNode(plist);
							fireTemplateEventListener(TemplateEvent.CREATED, concept, "");
							if (concept != null) {
								conceptMap.put(key, concept);
								LOG.info("CREATE NODE: The concept [id=" 
										+ key + ", title=" + concept.getTitle() + "]");
								LOG.debug(conceptMap);
								
								// Concepts of type 1003 are built by createRelationship and are
								// not inserted on their own; they reach storage through
								// da.add().relationship in assembleNode, once both ends are known.
								if (!debug && concept.getType() != 1003) {
									da.insert().concept(getLocalUser(), concept);
								}
							}
							else {
								LOG.error("CREATE NODE: The concept" + 
										" (id=" + key + ") returned the following: " + concept);
							}
						}
						else if (i == 1){
							Concept concept = (Concept)conceptMap.get(key);
							if (concept != null) {
								fireTemplateEventListener(TemplateEvent.ASSEMBLING, concept, "");
								assembleNode(concept, plist);
							}
							else {
								LOG.error("RETRIEVE NODE: The concept" + 
										" (id=" + key + ") returned the following: " + concept);
							}
						}
						
					}
					catch(Exception e) {
						LOG.error("ProcessImport", e);
					}
				}
			}
		}
	}
	
	protected void assembleNode(Concept concept, PropertyList plist) {
		LOG.info("-------- Assembling Concept (type=" + concept.typeToString() 
				+ "): " + concept.getTitle() + " --------");
		
		List EMPTY_LIST = new ArrayList();
		
		if (concept instanceof Project) {
			// Children
			Project p = (Project)concept;
			PropertyList conceptPList = new PropertyList();
			PropertyList childPList = new PropertyList();
			// "children" maps child concept IDs to layout lists, as written by createProjectPList.
			conceptPList.setDataStore(plist.get("children", conceptPList));
			if (!conceptPList.isEmpty()) {
				Iterator itr = conceptPList.getDataStore().keySet().iterator();
				while (itr.hasNext()) {
					String key = (String)itr.next();
					// Retrieve node
					Concept n = (Concept)conceptMap.get(key);
					if (n != null) {
						childPList.setDataStore(conceptPList.get(key, childPList));
						// Only add if locations are given.
						if (!childPList.isEmpty()) {
							Child c = createChild(n, childPList);
							LOG.info("Adding child " + c.getTitle() 
									+ " to project " + p.getTitle());
							if (!debug) {
								da.add().child(getLocalUser(), p, c);
							}
							childPList.getDataStore().clear();
						}
					}
				}	
			}
			// Documents
			List dconcepts = plist.get("documents", EMPTY_LIST);
			for (int i = 0; i < dconcepts.size(); i++) {
				Document d = (Document)conceptMap.get(dconcepts.get(i));
				if (d != null) {
					LOG.info("Adding document " + d.getTitle() + " to project " + p.getTitle());
					if (!debug) {
						da.add().document(getLocalUser(), p, d);
					}
				}
				else {
					LOG.warn("Adding document failed " + dconcepts.get(i) + " to project " + p.getTitle());
				}
			}
		}
			
		// Add relationships to the concept.
		List rconcepts = plist.get("relationships", EMPTY_LIST);
		LOG.debug("RELATIONSHIP ID SIZE = " + rconcepts.size());
		for (int i = 0; i < rconcepts.size(); i++) {
			LOG.debug("RELATIONSHIP ID = " + rconcepts.get(i));
			Relationship r = (Relationship)conceptMap.get(rconcepts.get(i));
			if (r != null) {
				LOG.info("Adding relationship " + r.getTitle() 
						+ " to project " + concept.getTitle());
				// The ends are read from the relationship's own template entry by ID, not from the
				// entry being assembled.
				PropertyList rPList = getTemplate().get(
						(String)rconcepts.get(i), new PropertyList());
				LOG.info(rPList.get("primary", "----- BAD -----"));
				LOG.info(rPList.get("secondary", "----- BAD -----"));
				Concept primary = (Concept)conceptMap.get(
						rPList.get("primary", ""));
				Concept secondary = (Concept)conceptMap.get(
						rPList.get("secondary", ""));
				if (primary != null && secondary != null) {
					r.setPrimary(primary);
					r.setSecondary(secondary);
					
					LOG.info("Adding relationship");
					if (!debug) {
						da.add().relationship(getLocalUser(), concept, r);
					}
				}
				else {
					LOG.warn("Adding relationship failed");
				}
			}
			else {
				LOG.warn("Adding relationship to project failed [" 
						+ concept.getTitle() + "]");
			}
		}
		
		// Process tasks
		List tconcepts = plist.get("tasks", EMPTY_LIST);
		for (int i = 0; i < tconcepts.size(); i++) {
			Task t = (Task)conceptMap.get(tconcepts.get(i));
			if (t != null) {
				LOG.info("Adding task " + t.getTitle() + " to concept " + concept.getTitle());
				if (!debug) {
					da.add().task(getLocalUser(), concept, t);
				}
			}
			else {
				LOG.warn("Adding task failed " + tconcepts.get(i) + " to concept " + concept.getTitle());
			}
		}
		
		// Process remarks
		List rmconcepts = plist.get("remarks", EMPTY_LIST);
		for (int i = 0; i < rmconcepts.size(); i++) {
			Remark r = (Remark)conceptMap.get(rmconcepts.get(i));
			if (r != null) {
				LOG.info("Adding remark " + r.getTitle() + " to concept " + concept.getTitle());
				if (!debug) {
					da.add().remark(getLocalUser(), concept, r);
				}
			}
			else {
				LOG.warn("Adding remark failed " + rmconcepts.get(i) + " to concept " + concept.getTitle());
			}
		}	
		
	}
	
	/**
	 * Unknown or missing type codes give null, which processImport logs; 1001 and 1004 both build
	 * a project.
	 */
	protected Concept createNode(PropertyList plist) {
		int type = plist.get("type", 0);
		switch(type) {
			case 1001:
				return createProject(plist);
			case 1002:
				return createDocument(plist);
			case 1003:
				return createRelationship(plist);
			case 1004:
				return createProject(plist);
			case 1005:
				return createTask(plist);
			case 1006:
				return createRemark(plist);
			case 1007:
				return createRoot(plist);
			case 1008: 
				return createProjectBundle(plist);
			case 1010:
				return createLine(plist);
			default:
				return null;
		}
	}
	
	protected Concept createRoot(PropertyList plist) {
		LOG.info("-----> CREATE ROOT");
		Project p = 
			ConceptFactory.createRoot(plist.get("title", ""), user);
		setNodeValues(p, plist);
		return p;
	}

	protected Concept createProjectBundle(PropertyList plist) {
		LOG.info("-----> CREATE PROJECT BUNDLE");
	    Project p = 
	    	ConceptFactory.createProjectBundle(plist.get("title", ""), user);
		setNodeValues(p, plist);
	    return p;
	}
	
	protected Concept createProject(PropertyList plist) {
		LOG.info("-----> CREATE PROJECT");
	    // Unlike createRoot and createProjectBundle, the project is created with a null owner.
	    Project p = ConceptFactory.createProject(plist.get("title", ""), null);
		setNodeValues(p, plist);
	    return p;
	}
	
	protected Concept createLine(PropertyList plist) {
		LOG.info("-----> CREATE LINE");
	    Line c = ConceptFactory.createLine(plist.get("title", ""));
		setNodeValues(c, plist);
	    return c;
	}
	
	protected File createDefaultTempFile(String title) {
		// Keep only the last path element so a title cannot leave the temp folder
		String safeTitle = new File(String.valueOf(title)).getName();
		// The file name comes only from the title, so two embedded documents with the same title
		// write to the same file and the later one overwrites the earlier.
		String path = Env.get("com.caltavel.temp.home") 
				+ File.separator + safeTitle + ".kmfk";
		File f = new File(path);
		
		if (! f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		
		return f;
	}
	
	public File createFileForEmbeddedObject(String title) {
		return createDefaultTempFile(title);
	}
	
	protected Concept createDocument(PropertyList plist) {
		LOG.info("-----> CREATE DOCUMENT");

		boolean embedded = plist.get("embedded", false);
		int docType = plist.get("doctype", 0);
		String title = plist.get("title", "");
		
		Document d = null;

		if (embedded) {
			File f = createFileForEmbeddedObject(title);
			try {
				FileOutputStream fos = new FileOutputStream(f);
				// With no "file" data an empty file is written.
				byte decodedBytes[] = plist.getData("file", new byte[0]);
				fos.write(decodedBytes);
				fos.close();
	     		d = ConceptFactory.createDocument(f, null);
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}
		else {
			String file = plist.get("file", "");
			// With doctype 101 the stored "file" string is parsed as a URL; any other value treats
			// it as a local path.
			if (docType == 101) {
				try {
		     		d = ConceptFactory.createDocument(new URL(file), title, null);
				}
				catch (Exception e) {}
			} 
			else {
	     		d = ConceptFactory.createDocument(new File(file), null);
			}
		}

		d.setTitle(title);
 		d.setDocType(docType);
 		setNodeValues(d, plist);
 		return d;
	}
	
	protected Concept createRemark(PropertyList plist) {
		LOG.info("-----> CREATE REMARK");
	    Remark n = ConceptFactory.createRemark(plist.get("title", ""), null);
		setNodeValues(n, plist);
	   	return n;
	}
	
	protected Concept createTask(PropertyList plist) {
		LOG.info("-----> CREATE TASK");
	    Task n = ConceptFactory.createTask(plist.get("title", ""), null);
		setNodeValues(n, plist);
	   	return n;
	}
	   
	/**
	 * During the first import pass the ends may not be in conceptMap yet, so pc or sc can be null
	 * here; assembleNode sets both ends again in the second pass from the template entry.
	 */
	protected Concept createRelationship(PropertyList plist) {
		LOG.info("-----> CREATE RELATIONSHIP");
		String primaryid   = plist.get("primary", "");
		String secondaryid = plist.get("secondary", "");
		int reltype = plist.get("reltype", 0);

		Concept pc = (Concept)conceptMap.get(primaryid);
		
		if (pc == null) {
			LOG.warn("Primary Concept in this relationship is null. [id=" + primaryid + "]");
		}
		Concept sc = (Concept)conceptMap.get(secondaryid);
		if (sc == null) {
			LOG.warn("Secondary Concept in this relationship is null. [id=" + secondaryid + "]");
		}
		
		Relationship r = 
			ConceptFactory.createRelationship(pc, sc, reltype);
		setNodeValues(r, plist);
		return r;
	}
	
    /**
     * Unlike assembleNode, which adds a relationship only to the concept listing it, this adds it
     * to both ends, and only when both were found.
     */
    protected void createRelationships(List plists) {
    	
    	LOG.debug ("--------------- REL START -------------------");
    	for (int i = 0; i < plists.size(); i++) {
    		PropertyList plist = (PropertyList)plists.get(i);
    		LOG.info(plist);
    		String primaryid   = plist.get("primary", "");
    		String secondaryid = plist.get("secondary", "");
    		int reltype = plist.get("reltype", 0);

    		Concept pc = (Concept)conceptMap.get(primaryid);
    		
    		if (pc == null) {
    			LOG.warn("Primary Concept in this relationship is null. [id=" + primaryid + "]");
    		}
    		Concept sc = (Concept)conceptMap.get(secondaryid);
    		if (sc == null) {
    			LOG.warn("Secondary Concept in this relationship is null. [id=" + secondaryid + "]");
    		}
    		
    		Relationship r = 
    			ConceptFactory.createRelationship(pc, sc, reltype);
    		setNodeValues(r, plist);
    		if (pc != null && sc != null) {
    			if (!debug) {
    				da.add().relationship(getLocalUser(), pc, r);
    			}
    			if (!debug) {
    				da.add().relationship(getLocalUser(), sc, r); 
    			}
    			LOG.info("Adding relationship " + r.getTitle() + " to project " + pc.getTitle());
    			LOG.info("Adding relationship " + r.getTitle() + " to project " + sc.getTitle());
    		}
    		else {
            	LOG.warn("Did not add a relations because one of the concepts was null.");
    		}
    	}
    	LOG.debug ("--------------- REL END -------------------");
    }
    
    
    protected Child createChild(Concept concept, PropertyList plist) {
       	LOG.info("-----> CREATE CHILD");
    	// This default matrix matches the one in setNodeValues and is used when the list has no
    	// "matrix".
    	Layout layout = new Layout(plist.get("matrix", new double[] {1,0,0,1,0,0}));
    	layout.setArrangeAs(plist.get("arrange-as", "default"));
    	return ConceptFactory.createChild(concept, layout);
    }
    
    protected void setNodeValues(Concept concept, PropertyList plist) {
		int    size = plist.get("size", 0);
		double layout[] = plist.get("layout", new double[] {1,0,0,1,0,0});
		String arrangeAs = plist.get("arrange-as", "default");
		String description = plist.get("description", "");
		// Without an "ext" entry the concept keeps its current extension.
		String ext = plist.get("ext", concept.getExt());
		Map visualProps = plist.get("visual-properties", new HashMap());
    	
    	Layout l = new Layout(layout);
    	l.setArrangeAs(plist.get("arrange-as", "default"));
    	
    	concept.setSize(size);
    	concept.setDescription(description);
    	concept.setLayout(l);
    	concept.setExt(ext);
    	// The map is copied so the concept does not share the template's map.
    	concept.setVisualProperties(new HashMap(visualProps));
    }

}
