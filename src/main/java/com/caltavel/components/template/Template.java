/*
 * Abstract base for templates that are saved to and loaded from property-list files.
 * exportTemplate fills in the file headers and calls the subclass's createTemplate to build the
 * body. It then stores the body under TEMPLATE and the headers under TEMPLATE_FILE_HEADERS in a
 * PropertyList created on the file path. importTemplate reverses this: it loads both parts, passes
 * the body to setTemplate and then calls importedTemplate. Failures in either direction are logged
 * and handed to exportFailed or importFailed rather than thrown. Subclasses fire TemplateEvents to
 * the listeners registered here.
 */
package com.caltavel.components.template;

import com.caltavel.concept.Concept;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class Template
{    
    private static transient Logger LOG = Logger.getLogger ( Template.class );
    
    public static final long VERSION_ID = 1;
    
    /**
     * Appended to the file title when exportTemplate has to build a file path itself.
     */
    public static final String TEMPLATE_FILE_EXT = ".ktemplate";
    public static final String FILE_TITLE = "file-title";
    public static final String TEMPLATE_SIZE = "template-size";
    
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String CREATOR = "creator";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";
    public static final String FILE_PATH = "file-path";
    
    public static final String TEMPLATE = "template";
    public static final String TEMPLATE_FILE_HEADERS = "template-file-headers";
    public static final String TEMPLATE_HEADERS = "template-headers";  
    
    /**
     * Keys for entries inside template bodies and headers; XMLTemplateGroup reads RELATIONSHIPS,
     * PRIMARY and SECONDARY when it relinks relationships on import.
     */
    public static final String FILE = "file";
    public static final String RELATIONSHIPS = "relationships";
    public static final String DOCUMENTS = "documents";
    public static final String TASKS = "tasks";
    public static final String REMARKS = "remarks";
    public static final String TYPE = "type";
    public static final String ARRANGEAS = "arrange-as";
    public static final String MATRIX = "matrix";
    public static final String PRIMARY = "primary";
    public static final String SECONDARY = "secondary";
    public static final String RELTYPE = "reltype";
    public static final String CHILDREN = "children";
    public static final String VERSIONID = "versionid";
    public static final String KEYWORDS = "keywords";
    public static final String TEMPLATE_ENCODE_TYPE = "template-encode-type";
    public static final String EMBEDDED = "embedded";
    public static final String SIZE = "size";
    public static final String DOCTYPE = "doctype";
    public static final String EXT = "ext";
    public static final String LAYOUT = "layout";
    public static final String VISUAL_PROPS = "visual-properties";
    
    /**
     * TEMPLATE_ENCODE_TYPE holds either XML_TEMPLATE_ENCODE or XML_TEMPLATE_ENCODE_BASE64. An
     * encoded body keeps its whole data store under ENCODED_OBJECT.
     */
    public static final String ENCODED_OBJECT = "object";
    public static final String XML_TEMPLATE_ENCODE = "xml";
    public static final String XML_TEMPLATE_ENCODE_BASE64 = "xmlBase64";
    
    /**
     * Created on the first addTemplateEventListener call and null until then, so every reader
     * checks for null first.
     */
    private List listeners;
    /**
     * Headers written beside the body. exportTemplate replaces them when they are empty, and
     * importTemplate replaces them with the file's own.
     */
    private PropertyList fileHeaders;
    
    /**
     * The whole file's property list, built by the last export or import; it is null before either
     * has run.
     */
    protected PropertyList plist;

    public Template(PropertyList fileHeaders)
    {
        // A null argument becomes an empty list, so exportTemplate's isEmpty check later generates
        // the headers from the concept.
        this.fileHeaders = fileHeaders == null ? new PropertyList() : fileHeaders;
    }
    
    public void addTemplateEventListener ( TemplateEventListener l )
    {
        if ( listeners == null ) listeners = new Vector ( );
        listeners.add ( l );
    }
    
    public void removeTemplateEventListener ( TemplateEventListener l )
    {
        // Removing a listener before any has been added does nothing.
        if ( listeners != null ) listeners.remove ( l );
    }
    
    protected void fireTemplateEventListener ( int type, Concept concept, String msg )
    {
        fireTemplateEventListener ( new TemplateEvent ( this, type, concept, msg ) );
    }
        
    /**
     * Listeners are called one by one on the calling thread in the order they were added; null
     * entries are skipped.
     */
    protected void fireTemplateEventListener ( TemplateEvent e )
    {
        if ( listeners != null )
        {
            for ( int i = 0; i < listeners.size(); i++ )
            {
                TemplateEventListener l = (TemplateEventListener)listeners.get(i);
                if ( l != null ) l.templateEvent ( e );
            }   
        }
    }
    
    public void exportTemplate ( Concept n )
    {
        try
        {
            // With no headers supplied, the type, title, description, owner, timestamps and
            // keywords are taken from the concept itself.
            if ( fileHeaders.isEmpty() )
            {
                fileHeaders = createNodeHeaders ( n );
            }
            // The encode type is cleared on every export, so only a value that createTemplate sets
            // again ends up in the file.
            fileHeaders.put ( TEMPLATE_ENCODE_TYPE, "" );
            fileHeaders.put ( VERSIONID, VERSION_ID );
            
            String filePath = fileHeaders.get ( FILE_PATH, "" );
            // Without a FILE_TITLE header, the concept title is passed through
            // Utilities.truncateString with a limit of 25.
            String fileTitle = fileHeaders.get ( FILE_TITLE, Utilities.truncateString ( n.getTitle(), 25, "" ) );
            if ( filePath.trim ( ).length ( ) == 0 )
            {
                // The home setting is joined to the title with no separator added. For example, a
                // home of "/t/" and a title of "Budget" give "/t/Budget.ktemplate", so the home
                // must end with a separator.
                filePath = Env.get("com.caltavel.templates.home") + fileTitle + TEMPLATE_FILE_EXT;
                fileHeaders.put ( FILE_PATH, filePath );
            }
            
            createTemplate ( n );
            
            // The path is read again because createTemplate may change FILE_PATH. It is then
            // removed so that the stored headers do not carry a path; importTemplate restores it
            // from the file's real location.
            filePath = fileHeaders.get ( FILE_PATH, filePath );
            fileHeaders.remove ( FILE_PATH );
            
            File oldPlist = new File ( filePath );
            // The boolean result of delete is ignored, so a missing or undeletable file does not
            // stop the export.
            oldPlist.delete ( );
            
            plist = new PropertyList ( filePath );
            plist.put ( TEMPLATE, getTemplate() );
            // The live fileHeaders object is stored, not a copy made here.
            plist.put ( TEMPLATE_FILE_HEADERS, fileHeaders );
        }
        catch ( Exception e )
        {
            LOG.error ( "", e );
            exportFailed ( e );
        }
    }
    
    public void importTemplate ( File templateFile )
    {
        try
        {
            plist = new PropertyList ( templateFile );
            fileHeaders = plist.get ( TEMPLATE_FILE_HEADERS, new PropertyList() );
            // FILE_PATH always reflects where the file was actually read from, whatever was saved.
            fileHeaders.put ( FILE_PATH, templateFile.getAbsolutePath() );
            
            // A file without a TEMPLATE entry yields an empty body rather than null.
            PropertyList template = plist.get ( TEMPLATE, new PropertyList() );
            template.setSync ( false );
            setTemplate ( template );
            
            // importedTemplate runs only after setTemplate, so subclasses can rely on the body
            // being installed.
            importedTemplate();
        }
        catch ( Exception e )
        {
            LOG.error ( "", e );
            importFailed ( e );
        }     
    }
    
    /**
     * Subclass hooks. Export calls createTemplate and then getTemplate; import calls setTemplate
     * and then importedTemplate. The failed hooks receive any exception caught on either path.
     */
    public abstract void createTemplate ( Concept n );
    
    public abstract void importedTemplate ( );
    
    public abstract void importFailed ( Exception e );
    
    public abstract void exportFailed ( Exception e );
    
    public abstract void setTemplate ( PropertyList template );
    
    public abstract PropertyList getTemplate ( );
    
    /**
     * Total size of template.
     * 
     * @return  The size of the template.
     */
    public abstract int size ( );
    
    public PropertyList getTemplateFileHeaders ( )
    {
        return fileHeaders;
    }
    
    public static PropertyList createDefaultTemplateFileHeaders ( Concept c )
    {
        return createNodeHeaders ( c );
    }
    /**
     * Unlike the constructor, this setter does not replace null with an empty list.
     */
    public void setTemplateFileHeaders ( PropertyList fileHeaders )
    {
        this.fileHeaders = fileHeaders;
    }
    
    /**
     * The concept must have an ACL with an owner, or the chained getters throw. CREATED and
     * MODIFIED both get the current time in milliseconds.
     */
    protected static PropertyList createNodeHeaders ( Concept concept )
    {
        PropertyList plist = new PropertyList ();
        
        plist.put ( TYPE, concept.getType ( ) );
        plist.put ( TITLE, concept.getTitle ( ) );
        plist.put ( DESCRIPTION, concept.getDescription ( ) );
        plist.put ( CREATOR, concept.getAcl().getOwner().getName() );
        plist.put ( CREATED, new Date().getTime() );
        plist.put ( MODIFIED, new Date().getTime() );
        plist.put ( KEYWORDS, concept.getKeywords().getList() );
        
        return plist;
    }
    
    public static PropertyList getTemplateFileHeaders ( File templateFile )
    {
        try
        {
            // Only the headers section of the file is read, so the template body does not have to
            // be loaded.
            return PropertyList.createPartialPropertyList ( templateFile, TEMPLATE_FILE_HEADERS );
        }
        catch ( Exception e )
        {
            LOG.error ( "", e );
            // On any error the failure is logged and an empty list is returned, so callers never
            // receive null from here.
            return new PropertyList ( );
        }
    }
}
