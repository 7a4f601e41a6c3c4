/*
 * Packs several concepts into one template file and restores them as a group. On export, each
 * concept gets its own XMLTemplate whose body is stored under the concept's ID, and the concepts'
 * relationships are gathered under TEMPLATE_GROUP_MEMBERS_RELATIONSHIPS. Member IDs and the total
 * size go into the template headers, and the body may then be wrapped in encoded form. On import,
 * the body is unwrapped if needed and a member XMLTemplate is rebuilt and imported for each listed
 * ID. Each member's root concept joins the target project, and the stored relationships are
 * recreated and linked through the concept map. Member events reach this group's listeners through
 * an inner adapter.
 */
package com.caltavel.components.template;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;
import com.caltavel.util.plist.Dictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class XMLTemplateGroup extends XMLTemplate
{
    private static transient Logger LOG = Logger.getLogger ( XMLTemplateGroup.class );
    
    /**
     * The member-ID list kept in the template headers, and the body entry holding relationship
     * property lists keyed by relationship ID.
     */
    public static final String TEMPLATE_GROUP_MEMBERS =  "template-group-members";
    public static final String TEMPLATE_GROUP_MEMBERS_RELATIONSHIPS =  "template-group-members-relationships";
    
    public static final String MEMBER_ID = "member-id";
    public static final String MEMBER_LAYOUT = "member-layout";
    
    /**
     * TYPE value written by the default header factories below.
     */
    public static final String TEMPLATE_GROUP_TYPE = "xml-template-group";
    
    /**
     * Member templates rebuilt by createMembersXMLTemplates during import. The field is null until
     * then, and the import loops and size() read it.
     */
    private List xmlTemplates;
    
    public XMLTemplateGroup()
    {
        super ( null );
    }
    
    public XMLTemplateGroup ( String creatorId )
    {
        this ( creatorId, null, false );
    }
    
    public XMLTemplateGroup ( String creatorId, PropertyList headers, boolean encode )
    {
        super ( creatorId, headers, encode );
    }
    
    /**
     * Single-concept building only logs an error; group bodies are built by the List overload
     * instead.
     */
    public void createTemplate ( Concept n )
    {
        LOG.error ( "NO SUPPORTED" );
    }
        
    /**
     * A single concept is exported in group format as a one-element list.
     */
    public void exportTemplate ( Concept n )
    {
        List concepts = new ArrayList ( );
        concepts.add ( n );
        
        exportTemplate ( concepts );
    }
    
    public void exportTemplate ( List concepts )
    {
        try
        {
            if ( getTemplateFileHeaders().isEmpty() ) setTemplateFileHeaders ( createDefaultTemplateFileHeaders() );
            getTemplateFileHeaders().put ( TEMPLATE_ENCODE_TYPE, "" );
            getTemplateFileHeaders().put ( VERSIONID, VERSION_ID );
            
            String filePath = getTemplateFileHeaders().get ( FILE_PATH, "" );
            // The file title falls back from FILE_TITLE to TITLE and then to "A Template Group".
            // With the default headers, TITLE is "XML_Template_Group", giving a path of the
            // templates home plus "XML_Template_Group.ktemplate".
            String fileTitle = getTemplateFileHeaders().get ( FILE_TITLE, getTemplateFileHeaders().get ( TITLE, "A Template Group" ) );
            if ( filePath.trim ( ).length ( ) == 0 )
            {
                filePath = Env.get ( "com.caltavel.templates.home" ) + fileTitle + TEMPLATE_FILE_EXT;
                getTemplateFileHeaders().put ( FILE_PATH, filePath );
            }
            
            createTemplate ( concepts );
            
            filePath = getTemplateFileHeaders().get ( FILE_PATH, filePath );
            getTemplateFileHeaders().remove ( FILE_PATH );
            
            File oldPlist = new File ( filePath );
            oldPlist.delete ( );
            
            plist = new PropertyList ( filePath );
            plist.put ( TEMPLATE, getTemplate() );
            plist.put ( TEMPLATE_FILE_HEADERS, getTemplateFileHeaders() );
        }
        catch ( Exception e )
        {
            // Unlike the base class, the failure is not logged here; it is only passed to
            // exportFailed.
            exportFailed ( e );
        }
    }
    
    protected void createTemplate ( List concepts )
    {
        // Concepts are set before STARTED fires, so size() already returns the concept count to
        // listeners.
        setConcepts ( concepts );
        fireTemplateEventListener ( TemplateEvent.STARTED, null, "" );
        
        // A fresh body and fresh headers are made on each call, so nothing from an earlier export
        // is carried over.
        setTemplate ( new PropertyList ( ) );
        setTemplateHeaders ( new PropertyList ( ) );
        List templateGroupMembers = new ArrayList ( );
        List conceptList = new ArrayList ( );
        
        // Create member templates here...
        int templateSize = 0;
        for ( int i = 0; i < concepts.size(); i++ )
        {
            Concept c = (Concept)concepts.get ( i );
            conceptList.add ( c );
            
            templateGroupMembers.add ( c.getID() );
            
            // Each member is built with the group's creator and encoding flag. The adapter is
            // attached only while the member builds, so its progress events reach this group's
            // listeners.
            XMLTemplate xmlTemplate = new XMLTemplate ( getCreatorID(), null, isEncoded() );
            xmlTemplate.addTemplateEventListener ( templateEventListenerAdapter );
            xmlTemplate.createTemplate ( c );
            xmlTemplate.removeTemplateEventListener ( templateEventListenerAdapter );
            
            // Member sizes are summed; for example, members of size 3 and 5 store 8 under
            // TEMPLATE_SIZE.
            templateSize += xmlTemplate.size();
            
            // Each member's body is keyed by its concept ID, which is also the value recorded in
            // the member list.
            getTemplate().put ( c.getID(), xmlTemplate.getTemplate() );
        }
        
        setConcepts ( conceptList );
        
        PropertyList rplist = new PropertyList ( );
        // The relationships of every member are collected into one list, keyed by relationship ID,
        // once all member bodies exist.
        for ( int i = 0; i < conceptList.size(); i++ )
        {
            Concept c = (Concept)conceptList.get ( i );
            processGroupRelationshipsExport ( c.getRelationships().getConcepts(), rplist );
        }
        getTemplate().put ( TEMPLATE_GROUP_MEMBERS_RELATIONSHIPS, rplist );
        getTemplateHeaders().put ( TEMPLATE_GROUP_MEMBERS, templateGroupMembers );
        getTemplateHeaders().put ( TEMPLATE_SIZE, templateSize );
        // The headers are nested inside the body, and createMembersXMLTemplates reads them back
        // from TEMPLATE_HEADERS on import.
        getTemplate().put ( TEMPLATE_HEADERS, getTemplateHeaders() );
        
        // Unencoded bodies are kept as they are and tagged "xml". Encoded bodies are tagged
        // "xmlBase64", and their whole data store is moved under ENCODED_OBJECT, which
        // importedTemplate restores.
        if ( !isEncoded ( ) )
        {
            getTemplateFileHeaders().put ( Template.TEMPLATE_ENCODE_TYPE, Template.XML_TEMPLATE_ENCODE );
            setTemplate ( getTemplate() );
        }
        else
        {
            getTemplateFileHeaders().put ( Template.TEMPLATE_ENCODE_TYPE, Template.XML_TEMPLATE_ENCODE_BASE64 );
            PropertyList encodedTemplate = new PropertyList ( );
            
            encodedTemplate.putData ( Template.ENCODED_OBJECT, getTemplate().getDataStore() );
            
            setTemplate ( encodedTemplate );
        }
        
        fireTemplateEventListener ( TemplateEvent.FINISHED, null, "" );
    }
    
    protected void processGroupRelationshipsExport ( List relationships, PropertyList plist )
    {       
        // An element that is not a Relationship throws ClassCastException. Its trace is printed
        // and the remaining elements are still processed.
        for ( int i = 0; i < relationships.size(); i++ )
        {
            try
            {
                processExport ( (Relationship)relationships.get ( i ), plist );
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The concept's property list is stored under its ID. A null list is only logged as a warning,
     * and nothing is stored for that concept.
     */
    protected void processExport ( Concept concept, PropertyList plist )
    {
        String id = concept.getID();
        PropertyList pList = createPropertyList ( concept );
        
        if ( pList == null )
        {
            LOG.warn ( "A concept returned a null property list. [type=" + concept.typeToString() + ", id=" + concept.getID() + ", title=" + Utilities.truncateString ( concept.getTitle(), 50 ) + "]" );
            return;
        }
        
        plist.put ( id, pList );
                
        concept = ConceptFactory.createNode ( concept );
        concept.setID ( id );
        concept.setAcl ( null );
        
    }
    
    public static PropertyList createDefaultTemplateFileHeaders()
    {
        // Group type, title "XML_Template_Group", and empty description and creator.
        return createDefaultTemplateFileHeaders ( TEMPLATE_GROUP_TYPE, "XML_Template_Group", "", "" );
    }
    
    public static PropertyList createDefaultTemplateFileHeaders ( String title, String description, String creator )
    {
        return createDefaultTemplateFileHeaders ( TEMPLATE_GROUP_TYPE, title, description, creator );
    }
    
    /**
     * Unlike Template.createNodeHeaders, this needs no concept and also records VERSIONID and an
     * empty keyword list.
     */
    public static PropertyList createDefaultTemplateFileHeaders ( String type, String title, String description, String creator )
    {
        PropertyList plist = new PropertyList ();
        
        plist.put ( VERSIONID, VERSION_ID );
        plist.put ( TYPE, type );
        plist.put ( TITLE, title );
        plist.put ( DESCRIPTION, description );
        plist.put ( CREATOR, creator );
        plist.put ( CREATED, new Date().getTime() );
        plist.put ( MODIFIED, new Date().getTime() );
        plist.put ( KEYWORDS, new ArrayList ( ) );
        
        return plist;
    }
    
    public void importTemplate ( File templateFile, DataAccess da, Project addToProject, User owner )
    {
        // Both values must be set before super.importTemplate. importedTemplate, which runs inside
        // it, fails without data access, and createMembersXMLTemplates copies both values to each
        // member.
        setDataAccess ( da );
        setAddToProject ( addToProject );
        
        super.importTemplate ( templateFile );
        
        // After the members have been imported, each root concept is registered in the concept map
        // under its root ID and added as a child of addToProject for the owner. An error on one
        // member is logged and the loop continues.
        for ( int i = 0; i < xmlTemplates.size(); i++ )
        {
            try {
                XMLTemplate xmlTemplate = (XMLTemplate)xmlTemplates.get ( i );
                
                if ( xmlTemplate.getRootConcept() != null )
                {
                    putConceptInToMap ( xmlTemplate.getRootID(), xmlTemplate.getRootConcept() );                    
                    da.add().child ( owner, addToProject, xmlTemplate.getRootChild() );
                }
                else
                {
                    LOG.warn ( "XMLTemplate: [id=" + xmlTemplate.getRootID() + "] root concept is null. May be a relationship." );
                }
            } catch (Exception e) {
                LOG.error ( "", e );
            }
        }
        
        // Relationships are handled last, when every root concept is already in the map, so their
        // primary and secondary IDs can resolve.
        PropertyList rplist = getTemplate().get ( TEMPLATE_GROUP_MEMBERS_RELATIONSHIPS, new PropertyList ( ) );
        processGroupRelationshipsImport ( rplist );
    }
   
    public void importedTemplate ( )
    {
        LOG.info ( "IMPORTING XML TEMPLATE" );
        
        // Without data access, import stops here, before any member templates are built.
        if ( getDataAccess() == null )
        {
            importFailed ( new XMLTemplateException ( "A data connection was not detected." ) );
            return;
        }
        
        // A missing encode type counts as "xml", which means the body is not encoded.
        setEncoded ( getTemplateFileHeaders().get ( TEMPLATE_ENCODE_TYPE, XML_TEMPLATE_ENCODE ).equals ( XML_TEMPLATE_ENCODE_BASE64 ) );
        if ( isEncoded ( ) )
        {
            try
            {
                // The saved data store is put back as the body. If that fails, importFailed is
                // told, but the import carries on with the current body.
                getTemplate().setDataStore ( (HashMap)getTemplate().getData ( Template.ENCODED_OBJECT, new HashMap ( ) ) );
            }
            catch ( Exception e )
            {               
                importFailed ( new XMLTemplateException ( e.getMessage() ) );
            }
        }
        
        // Member templates are built from the headers before STARTED fires, and processImport then
        // imports each one.
        createMembersXMLTemplates();
        
        fireTemplateEventListener ( TemplateEvent.STARTED, null, "" );
        processImport ( getTemplate ( ) );
        
        LOG.info ( "IMPORTED XML TEMPLATE" );
        fireTemplateEventListener ( TemplateEvent.FINISHED, null, "" );
    }
    
    protected void processGroupRelationshipsImport ( PropertyList rplist )
    {
        // Relationships are added on behalf of the user whose ID is in the "com.caltavel.user.id"
        // setting.
        setLocalUser ( getDataAccess().select().user ( Env.get("com.caltavel.user.id") ) );
        
        // One PropertyList is reused, with its data store swapped for each relationship entry
        // before createNode reads it.
        PropertyList plist = new PropertyList ( );
        for ( Iterator itr = rplist.getDataStore().entrySet().iterator(); itr.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)itr.next ( );
            String key = (String)entry.getKey ( );
            
            try
            {
                // A value that is not a Dictionary throws here; the error is logged and the next
                // entry is tried.
                Dictionary value = (Dictionary)entry.getValue ( );
                plist.setDataStore ( value );
                Concept concept = createNode ( plist );
                
                if ( concept != null )
                {
                    // The new relationship is stored under its saved ID, which is the ID that the
                    // members' RELATIONSHIPS lists refer to in the second pass.
                    putConceptInToMap ( key, concept );
                    LOG.info ( "CREATE NODE: The concept [id=" + key + ", title=" + concept.getTitle() + "]" );                                        
                }
                else
                {
                    LOG.error ( "CREATE NODE: The concept (id=" + key + ") returned the following: " + concept );
                }
                
            }
            catch ( Exception e)
            {
                LOG.error ( "ProcessGroupRelationshipsImport",  e );
            }
        }
        
        List EMPTY_LIST = new ArrayList ( );
        // Second pass: for each member with a root concept, every relationship ID listed in its
        // root property list is looked up in the map.
        for ( int j = 0; j < xmlTemplates.size(); j++ )
        {
            XMLTemplate xmlTemplate = (XMLTemplate)xmlTemplates.get ( j );
            Concept concept = xmlTemplate.getRootConcept();
            // A member without a root concept has nothing to add relationships to.
            if ( concept == null ) continue;
            PropertyList rootPList = xmlTemplate.getRootPropertyList();
            List rconcepts = rootPList.get ( RELATIONSHIPS, EMPTY_LIST );
            
            LOG.debug ( "RELATIONSHIP ID SIZE = " + rconcepts.size() );
            
            for ( int i = 0; i < rconcepts.size(); i++ )
            {
                LOG.debug ( "RELATIONSHIP ID = " + rconcepts.get(i) );
                
                // IDs listed under RELATIONSHIPS must map to Relationship concepts. The cast is
                // not guarded in this loop.
                Relationship r = (Relationship)getConceptFromMap ( (String)rconcepts.get ( i ) );
                
                if ( r != null )
                {
                    LOG.info ( "Adding relationship " + r.getTitle() + " to project " + concept.getTitle () );
                    // The relationship's stored entry is read again to get its PRIMARY and
                    // SECONDARY IDs. A missing ID looks up "".
                    PropertyList rPList = getTemplate().get ( TEMPLATE_GROUP_MEMBERS_RELATIONSHIPS, new PropertyList ( ) ).get ( (String)rconcepts.get ( i ), new PropertyList ( ) );
                    
                    Concept primary = getConceptFromMap ( rPList.get ( PRIMARY, "" ) );
                    Concept secondary = getConceptFromMap ( rPList.get ( SECONDARY, "" ) );
                    
                    // Both ends must resolve to concepts in the map. The relationship is then
                    // stored under the member's root concept for the local user, unless debug is
                    // set.
                    if ( primary != null && secondary != null )
                    {
                        r.setPrimary ( primary );
                        r.setSecondary ( secondary );
                        
                        LOG.info ( "Adding relationship" );
                        if ( !debug ) getDataAccess().add().relationship ( getLocalUser(), concept, r );
                    }
                    else
                    {
                        LOG.warn ( "Adding relationship failed" );
                    }
                }
                else
                {
                    LOG.warn ( "Adding relationship to project failed [" + concept.getTitle() + "]" );
                }
            }
        }
    }
    
    /**
     * During export this returns the concept count; after import it returns the sum of member
     * sizes, for example 6 for members of size 2 and 4. It returns 0 when neither is available.
     */
    public int size()
    {
        if ( getConcepts() != null )
        {
            return getConcepts().size();
        }
        else
        {
            if ( xmlTemplates != null )
            {
                int size = 0;
                if ( size == 0 )
                {
                    for ( int i = 0; i < xmlTemplates.size(); i++ )
                    {
                        XMLTemplate xmlTemplate = (XMLTemplate)xmlTemplates.get ( i );
                        size += xmlTemplate.size();
                    }
                }
                
                return size;
            }
        }
        
        return 0;
    }
    
    protected void createMembersXMLTemplates ( )
    {
        setTemplateHeaders ( getTemplate().get ( TEMPLATE_HEADERS, new PropertyList ( ) ) );
        // Members are rebuilt in the order their IDs were saved. A missing member body becomes an
        // empty PropertyList.
        List members = getTemplateHeaders().get ( TEMPLATE_GROUP_MEMBERS, new ArrayList ( ) );
        
        xmlTemplates = new ArrayList ( );
        for ( int i = 0; i < members.size(); i++ )
        {
            String memberID = (String)members.get ( i );
            PropertyList memberTemplate = getTemplate().get ( memberID, new PropertyList ( ) );
            
            XMLTemplate xmlTemplate = new XMLTemplate ( );
            xmlTemplate.setDataAccess ( getDataAccess () );
            xmlTemplate.setAddToProject ( getAddToProject () );
            xmlTemplate.setTemplate ( memberTemplate );
            
            xmlTemplates.add ( xmlTemplate );
        }
    }
    
    protected void processImport ( PropertyList template )
    {
        for ( int i = 0; i < xmlTemplates.size(); i++ )
        {
            XMLTemplate xmlTemplate = (XMLTemplate)xmlTemplates.get ( i );
            LOG.debug ( xmlTemplate );
            
            try
            {
                // Each member starts with empty file headers, and the adapter is attached only
                // while that member imports. A failure is passed to importFailed, and the next
                // member is still processed.
                xmlTemplate.setTemplateFileHeaders ( new PropertyList ( ) );
                xmlTemplate.getTemplate().setSync ( false );
                xmlTemplate.addTemplateEventListener ( templateEventListenerAdapter );
                xmlTemplate.importedTemplate ( );
                xmlTemplate.removeTemplateEventListener ( templateEventListenerAdapter );
            }
            catch ( Exception e )
            {
               importFailed ( e );
            }
        }
    }
    
    /**
     * Events are fired on again unchanged, so a forwarded event's source is still the member
     * template, not the group.
     */
    TemplateEventListenerAdapter templateEventListenerAdapter = new TemplateEventListenerAdapter ( );
    class TemplateEventListenerAdapter implements TemplateEventListener
    {
        public void templateEvent ( TemplateEvent e )
        {
            fireTemplateEventListener ( e );
        }
    }
}
