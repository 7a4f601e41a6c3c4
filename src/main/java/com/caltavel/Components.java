/*
 * Wires the data layer to two polling file watchers and to share and unshare access-control
 * handling, and keeps a persisted list of modified documents that can be sent. init(), run by
 * start(), loads stored file signatures, registers two data-access listeners, and starts one
 * watcher over a global watch list and one over a list of opened files restored from disk;
 * dispose() writes that second list back. A watcher change event updates a concept's modified date
 * and size; a content change on a public concept also records its id in modified.xml and may send
 * every recorded document at once. The modified-id and modified-document lists are lazily built
 * caches over that file, and resetCaches() discards them.
 */
package com.caltavel;

import com.caltavel.components.inheritance.Inheritance;
import com.caltavel.components.pmfw.ConceptWatchList;
import com.caltavel.components.pmfw.DefaultWatchList;
import com.caltavel.components.pmfw.GlobalWatchList;
import com.caltavel.components.pmfw.PoorMansFileWatcher;
import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.components.pmfw.event.FileChangeListener;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.security.acl.AclConcept;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.FileHelper;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Components
{
    private static transient Logger LOG = Logger.getLogger(Components.class.getName());
    
    /**
     * Property-list file whose "modified" key holds a list of maps with "id" and "path" entries;
     * the name is appended directly to the com.caltavel.documents.home value with no separator
     * added, so that value must already end with one.
     */
    public static final String MODIFIED_FILE_NAME = "modified.xml";

    /**
     * Opened-file watch list file under com.caltavel.library.home, loaded in init() and rewritten
     * by dispose() and after every open-file event.
     */
    public static final String FILE_WATCH_LIST_FILE_NAME = "FileWatchList.xml";

    /**
     * Signature store under com.caltavel.library.home, shared by both watchers and updated when
     * watchable documents are inserted or removed.
     */
    public static final String FILE_SIGNATURES_FILE_NAME = "FileSignatures.xml";

    private Network network;

    private DataServices ds;

    private UserServices userServices;

    /**
     * Thread polling the global watch list; it stays null until start() has run init().
     */
    private PoorMansFileWatcher globalFileWatcher;

    private GlobalWatchList globalWatchList;

    /**
     * Second watcher thread, over the opened-file list, with its sleep period set to 1000 and
     * normal thread priority.
     */
    private PoorMansFileWatcher openedFileFileWatcher;

    private DefaultWatchList openedFileWatchList;

    private Inheritance inheritance;

    /**
     * Loaded in init() and keyed by concept id; each value comes from Utilities.signature of the
     * file that the document's path resolves to.
     */
    private PropertyList fileSignatures;

    /**
     * In-memory copy of the ids in modified.xml; null means not loaded yet, and getModifiedCache()
     * then rebuilds it from the file.
     */
    private List modifiedCacheIdList;

    /**
     * Concepts for the cached ids that resolve to type 1002; null means getModifiedDocumentCache()
     * rebuilds it on the next call.
     */
    private List modifiedCacheDocumentList;

    /**
     * Only stores the collaborators; the watchers, inheritance and watch lists stay null until
     * start() runs init().
     */
    public Components(Network network, DataServices ds, UserServices userServices)
    {
        this.network = network;
        this.ds = ds;
        this.userServices = userServices;
    }

    public Inheritance getInheritance()
    {
        return inheritance;
    }
    
    /**
     * @return Returns the globalFileWatcher.
     */
    public PoorMansFileWatcher getGlobalFileWatcher()
    {
        return globalFileWatcher;
    }
    
    public PoorMansFileWatcher getOpenedFileWatcher()
    {
        return openedFileFileWatcher;
    }

    public DataServices getDataServices()
    {
        return ds;
    }

    public UserServices getUserServices()
    {
        return userServices;
    }

    /**
     * The DataServices must already be started, because init() takes its DataAccess and registers
     * listeners on it.
     */
    public void start()
    {
        init();
    }

    /**
     * Only saves the opened-file list, which exists only after start(); the watcher threads are
     * left running here.
     */
    public void dispose()
    {
        saveOpenedFileWatchListToFile();
    }

    /**
     * Uses the same path that init() loads from, so the opened-file list carries over between
     * runs.
     */
    protected void saveOpenedFileWatchListToFile()
    {
        openedFileWatchList.saveToFile(new File(Env.get("com.caltavel.library.home"),
                FILE_WATCH_LIST_FILE_NAME));
    }

    /**
     * Returns the opened-file list, not the global one.
     */
    public ConceptWatchList getFileWatchList()
    {
        return openedFileWatchList;
    }

    /**
     * Order matters: the signatures must exist before both watchers are built with them, and both
     * data-access listeners are registered before either watcher thread starts.
     */
    protected void init()
    {
        // load file signatures
        fileSignatures = new PropertyList(new File(Env.get("com.caltavel.library.home"),
                FILE_SIGNATURES_FILE_NAME));

        DataAccess da = ds.getDataAccess();

        inheritance = new Inheritance();

        ShareConceptController scc = new ShareConceptController();
        // Handles share and unshare events by copying or removing project principals and users on
        // the shared concept's ACL.
        da.addDataAccessListener(scc);

        // Keeps signatures and watch lists in step with document inserts and removals, project
        // inserts and opened files.
        da.addDataAccessListener(new FileWatcherController());

        // setup global watch list and start global file watcher
        globalWatchList = new GlobalWatchList(da);
        // Each watch list gets its own listener instance; the listener's only field is its
        // autoSend flag.
        globalWatchList.addFileChangeListener(new FileWatcherChangeListener());

        globalFileWatcher = new PoorMansFileWatcher(globalWatchList, fileSignatures);
        globalFileWatcher.setName("Global PMFW Thread");

        globalFileWatcher.start();

        // setup opened file watch list and start opened file watcher
        openedFileWatchList = new DefaultWatchList(da);
        openedFileWatchList.addFileChangeListener(new FileWatcherChangeListener());
        // Restores the entries saved by dispose() before the watcher thread starts polling this
        // list.
        openedFileWatchList.loadFromFile(new File(Env.get("com.caltavel.library.home"),
                FILE_WATCH_LIST_FILE_NAME));

        openedFileFileWatcher = new PoorMansFileWatcher(openedFileWatchList, fileSignatures);
        openedFileFileWatcher.setName("Opened Files PMFW Thread");
        openedFileFileWatcher.setSleepPeriod(1000);
        openedFileFileWatcher.setPriority(Thread.NORM_PRIORITY);
        openedFileFileWatcher.start();
    }
    
    /**
     * Sends each recorded id through sendDocument(String), which quietly skips ids that no longer
     * resolve or are not type 1002, then clears modified.xml and both caches, so skipped ids are
     * dropped as well.
     */
    public void sendDocuments()
    {
        //send all modified documents
        List modifiedList = getModifiedIDs();

        // The list is the live cache object, and its size is read once before sending starts.
        int size = modifiedList.size();

        for (int i = 0; i < size; i++)
        {
            String id = (String) modifiedList.get(i);
            sendDocument(id);
        }

        // Reached only when the loop ends normally; an exception thrown by a send leaves the file
        // and the caches as they were.
        clearUnsentDocumentsList();

    }
    
    /**
     * Looks the id up through the data access layer and forwards only concepts of type 1002, cast
     * to Document; a missing id or any other type does nothing.
     */
    public void sendDocument(String documentId)
    {
        DataAccess da = ds.getDataAccess();
        Concept c = da.select().concept(documentId);

        if (c != null && c.getType() == 1002)
        {
            Document doc = (Document) c;
            sendDocument(doc);
        }
    }
    
    /**
     * Reads through the id cache, so the first call loads modified.xml.
     */
    public boolean hasModifiedDocuments()
    {
        return getModifiedIDs().size() > 0;
    }
    
    /**
     * Removes the first file entry whose "id" equals the argument, writes the list back under
     * "modified", then drops the id from both caches; an unknown id writes the list back
     * unchanged, and a null id throws NullPointerException at the equals call.
     */
    public void removeModifiedDocument(String id)
    {
        PropertyList plist = new PropertyList(Env.get("com.caltavel.documents.home") + MODIFIED_FILE_NAME);
        List items = plist.get("modified", new ArrayList());
        for (int i=0; i<items.size(); i++)
        {
            Map map = (Map)items.get(i);
            if (id.equals((String)map.get("id")))
            {
                items.remove(i);
                // Only the first match goes; addToModifiedDocumentList never appends an id that is
                // already recorded.
                break;
            }
        }
        plist.put("modified", items);
        
        removeFromModifiedCaches(id);
    }
    
    /**
     * Returns the cache list itself, so callers see later additions and removals; it holds only
     * concepts of type 1002.
     */
    public List getModifiedDocuments()
    {
        return getModifiedDocumentCache();
    }
    
    /**
     * Writes an empty list and sets both caches to null, so the next read reloads the now-empty
     * file.
     */
    protected void clearUnsentDocumentsList()
    {
        PropertyList plist = new PropertyList(Env.get("com.caltavel.documents.home") + MODIFIED_FILE_NAME);
        plist.put("modified",new ArrayList());

        resetCaches();
    }

    protected List getModifiedIDs()
    {
        return getModifiedCache();
    }
    
    /**
     * Submits the document's current path as a change made by the local user, passing the literal
     * "ud" unchanged.
     */
    protected void sendDocument(Document doc)
    {
        ds.getDataAccess().change().document(getUserServices().getLocalUser(), doc, doc.getDocumentPath(), "ud");
    }

    /**
     * Appends a map with the id and the resolved document path to modified.xml and adds the
     * concept to both caches, at most once per id.
     */
    protected void addToModifiedDocumentList(Concept concept)
    {
        //avoid adding unwanted duplicates
        if (!getModifiedIDs().contains(concept.getID()))
        {
            PropertyList plist = new PropertyList(Env.get("com.caltavel.documents.home") + MODIFIED_FILE_NAME);
            ArrayList modifiedList = plist.get("modified", new ArrayList());
            Map map = new HashMap();
            map.put("id", concept.getID());
            map.put("path", Utilities.resolvePath(concept.getDocumentPath()));
            modifiedList.add(map);
            plist.put("modified", modifiedList);
            
            // Updates the caches directly so the file does not have to be read again.
            addToModifiedCaches(concept);
        }
    }
    
    protected void removeFromModifiedCaches(String id)
    {
        removeFromModifiedCache(id);
        removeFromModifiedDocumentCache(id);
    }
    
    /**
     * Adds to the id cache and the document cache together, so both reflect the same additions.
     */
    protected void addToModifiedCaches(Concept concept)
    {
        addToModifiedCache(concept.getID());
        addToModifiedDocumentCache(concept);
    }
    
    /**
     * Setting the caches to null rather than emptying them makes the next getter rebuild them from
     * modified.xml.
     */
    protected void resetCaches()
    {
        modifiedCacheIdList = null;
        modifiedCacheDocumentList = null;
    }

    /**
     * Creates the list on first use and ignores an id that is already present.
     */
    protected void addToModifiedCache(String id)
    {
        if (modifiedCacheIdList == null)
            modifiedCacheIdList = new ArrayList();
        
        if (!modifiedCacheIdList.contains(id))
            modifiedCacheIdList.add(id);
    }
    
    /**
     * Does nothing while the cache is unloaded; List.remove(Object) drops the first equal id.
     */
    protected void removeFromModifiedCache(String id)
    {
        if (modifiedCacheIdList != null)
        {
            modifiedCacheIdList.remove(id);
        }
    }
    
    /**
     * On the first call reads every entry's "id" from modified.xml through addToModifiedCache,
     * which also collapses duplicates, so entries a, b, a give [a, b]; later calls return the same
     * list object.
     */
    protected List getModifiedCache()
    {
        if (modifiedCacheIdList == null)
        {
            modifiedCacheIdList = new ArrayList();
            PropertyList plist = new PropertyList(Env.get("com.caltavel.documents.home") + MODIFIED_FILE_NAME);
            List items = plist.get("modified", new ArrayList());
            for (int i=0; i<items.size(); i++)
            {
                Map map = (Map)items.get(i);
                addToModifiedCache((String)map.get("id"));
            }
        }
        
        return modifiedCacheIdList;
    }
    
    /**
     * The duplicate check relies on Concept.equals.
     */
    protected void addToModifiedDocumentCache(Concept doc)
    {
        if (modifiedCacheDocumentList == null)
            modifiedCacheDocumentList = new ArrayList();

        if (!modifiedCacheDocumentList.contains(doc))
            modifiedCacheDocumentList.add(doc);
    }

    /**
     * Matches on getID() and removes the first such concept; nothing happens if the cache was
     * never built.
     */
    protected void removeFromModifiedDocumentCache(String id)
    {
        if (modifiedCacheDocumentList != null)
        {
            for (int i=0; i<modifiedCacheDocumentList.size(); i++)
            {
                if (id.equals(((Concept)modifiedCacheDocumentList.get(i)).getID()))
                {
                    modifiedCacheDocumentList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Resolves each cached id through the data access layer and keeps only concepts of type 1002,
     * so ids that no longer resolve or have another type are left out, and this list can be
     * shorter than getModifiedIDs().
     */
    protected List getModifiedDocumentCache()
    {
        if (modifiedCacheDocumentList == null)
        {
            modifiedCacheDocumentList = new ArrayList();
            DataAccess da = ds.getDataAccess();
            List ids = getModifiedCache();
            for (int i=0; i<ids.size(); i++)
            {
                Concept c = da.select().concept((String)ids.get(i));
                if (c != null && c.getType() == 1002)
                {
                    addToModifiedDocumentCache(c);
                }
            }
        }
        
        return modifiedCacheDocumentList;
    }
    
    /**
     * Reacts to events from either watch list: a content change updates the concept's modified
     * date and, for type 1002, its size, then queues public concepts for sending; a date-only
     * change makes the same updates without queueing; directory events are only logged.
     */
    class FileWatcherChangeListener implements FileChangeListener
    {
        private boolean autoSend;
        
        public void fileChangeEvent(FileChangeEvent e)
        {
            // Re-read on every event from the user's properties, with true as the default, so a
            // change to the setting applies from the next event.
            autoSend = PropertyList.forUser().get("com.caltavel.pmfw.auto.send", true);
            
            File file = e.getFile();
            Concept concept = e.getNode();

            if (e.getType() == FileChangeEvent.MODIFIED_FILE)
            {
                LOG.info("File Modified [id=" + concept.getID() + 
                        ", path=" + file + "]");
                
                User user = userServices.getLocalUser();
                DataAccess da = ds.getDataAccess();
                // The date and size changes are made as the concept's ACL owner, assumed to be an
                // AclUser, with convertToMsg switched off between the two calls and switched back
                // on after them.
                da.convertToMsg(false);
                User owner = ((AclUser)concept.getAcl().getOwner()).getUser();
                ds.getDataAccess().change().modifiedDate(owner, concept,
                        file.lastModified());
                if (concept.getType() == 1002)
                {
                    ds.getDataAccess().change().size(owner,
                            concept, FileHelper.calculateFileSize(file));
                }
                da.convertToMsg(true);
                
                LOG.debug("[isPublic=" + concept.isPublic() + ", autoSend=" + autoSend + "]");
                LOG.debug("[file-modified-date=" + file.lastModified() + 
                        ", document-modified-date=" + concept.getModifiedDate() + "]");
                
                // Only public concepts are queued; with autoSend on, every queued document is
                // sent, not just this one, and the queue is then cleared.
                if (concept.isPublic())
                {
                    addToModifiedDocumentList(concept);
                    if (autoSend)
                        sendDocuments();
                }
            }
            else if (e.getType() == FileChangeEvent.FILE_MODIFIED_DATE_CHANGED)
            {
                // The same owner-attributed date and size update as above, but the concept is
                // neither queued nor sent.
                DataAccess da = ds.getDataAccess();
                da.convertToMsg(false);
                User owner = ((AclUser)concept.getAcl().getOwner()).getUser();
                ds.getDataAccess().change().modifiedDate(owner, concept,
                        file.lastModified());
                if (concept.getType() == 1002)
                {
                    ds.getDataAccess().change().size(owner,
                            concept, FileHelper.calculateFileSize(file));
                }
                da.convertToMsg(true);
                
            }
            else if (e.getType() == FileChangeEvent.DIR_CONTENT_CHG)
            {
                LOG.info("Directory content length changed. We don't support watched folders at this time.");
            }
        }
    }

    /**
     * Keeps signatures and watch lists in step with data-access events; any exception is logged as
     * a warning and does not propagate out of the callback.
     */
    class FileWatcherController implements DataAccessEventListener
    {
        public void dataAccessCallback(DataAccessEvent e)
        {
            try
            {
                if (e.getType() == DataAccessConstants.INSERT_DOCUMENT)
                {
                    Concept doc = (Concept) e.getSource();

                    if (!isWatchable(doc))
                        return;

                    LOG.debug(doc);

                    // Records a baseline signature for the file the link resolves to, under the
                    // concept id, before the global list is flagged as dirty.
                    File file = Utilities.resolveLink(doc.getDocumentPath());
                    fileSignatures.putData(doc.getID(), Utilities.signature(file));
                    globalWatchList.setDirty();
                }
                else if (e.getType() == DataAccessConstants.REMOVE_DOCUMENT)
                {
                    Concept doc = (Concept) e.getSource();

                    if (isWatchable(doc))
                    {
                        // The signature is dropped only for watchable concepts, matching the
                        // insert branch.
                        fileSignatures.remove(doc.getID());
                    }
                }
                else if (e.getType() == DataAccessConstants.INSERT_PROJECT)
                {
                    Concept n = (Concept) e.getSource();
                    // A project insert marks the global list dirty only when it carries a
                    // non-empty document path.
                    if (n.getDocumentPath().length() > 0)
                        globalWatchList.setDirty();
                }
                else if (e.getType() == DataAccessConstants.OPEN_FILE)
                {
                    // The event source is the opened path; it is normalized, embedded in a query
                    // for every Document with exactly that path, and each watchable match is added
                    // to the opened-file list.
                    LOG.debug("File loaded [path = \"" + e.getSource() + "\"]");

                    LOG.debug("documentPath.equals(\"" +
                            Utilities.normalizePath(e.getSource().toString()) + "\")");
                    List docs = e.getDataAccess().select().query(
                            Document.class,
                            "documentPath.equals(\""
                                    + Utilities.normalizePath(e.getSource().toString())
                                    + "\")");
                    LOG.debug("Size=" + docs.size());
                    for (int i = 0; i < docs.size(); i++)
                    {
                        Document doc = (Document) docs.get(i);
                        if (isWatchable(doc))
                        {
                            LOG.debug("Add file to opended watch list [path="
                                    + doc.getDocumentPath() + "]");
                            openedFileWatchList.add(doc);
                        }
                    }
                    
                    // Saved after every open event, even when no document matched.
                    saveOpenedFileWatchListToFile();
                }
            }
            catch (Exception x)
            {
                LOG.warn("Error occured! The File watcher System may not function corectly for the file", x);
            }
        }

        /**
         * Type 1002 concepts, cast to Document, are watched unless they are URLs; types 1001, 1008
         * and 1007 need a non-blank document path; every other type is rejected, so a 1001 concept
         * with path "  " trims to length 0 and returns false.
         */
        public boolean isWatchable(Concept c)
        {
            if (c.getType() == 1002)
            {
                Document d = (Document) c;

                return !d.isURL();
            }
            else if (c.getType() == 1001 || c.getType() == 1008
                    || c.getType() == 1007)
            {
                return c.getDocumentPath().trim().length() > 0;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Propagates ACL changes when a document, remark or task is shared into or unshared from the
     * concept given as the event value, acting only for a requester who owns the source or holds
     * SHARE.
     */
    class ShareConceptController implements DataAccessEventListener
    {
        List checkedTasks;

        public ShareConceptController()
        {
        }

        public void dataAccessCallback(DataAccessEvent e)
        {
            // Events whose source is not a Concept, or that have no requester, are ignored.
            if (!(e.getSource() instanceof Concept) || e.getRequester() == null)
            {
                return;
            }

            Concept source = (Concept) e.getSource();

            if (!isAuthorized(source, e.getRequester().getID()))
            {
                return;
            }

            int eventType = e.getType();

            if (eventType == DataAccessConstants.SHARE_DOCUMENT)
            {
                Document document = (Document) source;
                Concept project = (Concept) e.getValue();

                // The project becomes a Read principal of the document, then project users are
                // copied with the project's own permissions, because the override is null.
                addConceptToSharedConceptAcl(e.getRequester(), project, document);
                addUsersToSharedConceptAcl(e.getRequester(), project, document, null);
            }
            else if (eventType == DataAccessConstants.SHARE_REMARK)
            {
                Remark remark = (Remark) source;
                Concept project = (Concept) e.getValue();

                addConceptToSharedConceptAcl(e.getRequester(), project, remark);
                // Read is passed as the override, which applies only when an existing user is
                // raised; users added new still get the project's permissions.
                addUsersToSharedConceptAcl(e.getRequester(), project, remark, Permissions.Read());
            }
            else if (eventType == DataAccessConstants.SHARE_TASK)
            {
                Concept value = (Concept) e.getValue();

                // The value must be of type 1001, 1008 or 1002 and the source of type 1005;
                // anything else is logged and ignored.
                if (!((value.getType() == 1001 || value.getType() == 1008 || 
                            value.getType() == 1002)
                        && source.getType() == 1005))
                {
                    LOG.error("Share event is missing data [project-type=" + value.typeToString()
                            + ", task-type=" + source.typeToString() + "]");
                    return;
                }

                Concept concept = value;
                Task task = (Task) source;
                // Membership of the concept in the task's locations is the test used here; when it
                // passes, the task and all its subtasks get the concept's users.
                if (task.getLocations().contains(concept))
                {
                    // only share if the current task is the concept's root task
                    addConceptToSharedConceptAcl(e.getRequester(), concept, task);
                    // Recurses through subtasks, but only the top task gets the concept itself as
                    // a principal.
                    addUsersToSharedTaskAcl(e.getRequester(), concept, task);
                }
                else
                {
                    LOG.error("Task is not the root task unable to share.");
                    return;
                }
            }
            else if (eventType == DataAccessConstants.UNSHARE_DOCUMENT)
            {
                Document document = (Document) source;
                Concept project = (Concept) e.getValue();

                // Removes the project principal, then those project users whom no other listed
                // location keeps and who do not own the document.
                removeConceptFromSharedConceptAcl(e.getRequester(), project, document);
                removeUsersFromSharedConceptAcl(e.getRequester(), project, document);
            }
            else if (eventType == DataAccessConstants.UNSHARE_REMARK)
            {
                Remark remark = (Remark) source;
                Concept project = (Concept) e.getValue();

                removeConceptFromSharedConceptAcl(e.getRequester(), project, remark);
                removeUsersFromSharedConceptAcl(e.getRequester(), project, remark);
            }
            else if (eventType == DataAccessConstants.UNSHARE_TASK)
            {
                Concept value = (Concept) e.getValue();

                // Unsharing a task accepts only values of type 1001 or 1008, cast to Project, with
                // a source of type 1005; anything else is ignored without logging, and no location
                // check is made.
                if ((value.getType() == 1001 || value.getType() == 1008) && 
                        source.getType() == 1005)
                {
                    Project project = (Project) value;
                    Task task = (Task) source;

                    removeConceptFromSharedConceptAcl(e.getRequester(), project, task);
                    removeUsersFromSharedTaskAcl(e.getRequester(), project, task);
                }
            }
        }

        /**
         * Passes for the owner or for a holder of SHARE; a user with neither is refused and the
         * event is dropped.
         */
        public boolean isAuthorized(Concept concept, String uid)
        {
            if (!concept.isOwner(uid) && !concept.checkPermission(uid, Permissions.SHARE))
                return false;
            else
                return true;
        }

        /**
         * Depth-first over task.getTasks(): the task and every descendant get the concept's users,
         * each with the concept's permissions.
         */
        protected void addUsersToSharedTaskAcl(User requester, Concept concept, Task task)
        {
            addUsersToSharedConceptAcl(requester, concept, task, null);
            for (int i = 0; i < task.getTasks().size(); i++)
            {
                Task t = (Task) task.getTasks().get(i);
                addUsersToSharedTaskAcl(requester, concept, t);
            }
        }

        /**
         * Same depth-first walk, removing users from the task and each descendant under the same
         * keep rules.
         */
        protected void removeUsersFromSharedTaskAcl(User requester, Concept concept, Task task)
        {
            removeUsersFromSharedConceptAcl(requester, concept, task);
            for (int i = 0; i < task.getTasks().size(); i++)
            {
                Task t = (Task) task.getTasks().get(i);
                removeUsersFromSharedTaskAcl(requester, concept, t);
            }
        }

        /**
         * Walks the task's locations, skipping those in checkedTasks: a 1001 or 1008 location
         * whose id is in the task's ACL means shared, and a 1005 location is checked recursively.
         */
        public boolean taskRootIsShared(Concept task)
        {
            for (int i = 0; i < task.getLocations().size(); i++)
            {
                Concept location = task.getLocations().get(i);
                if (!checkedTasks.contains(location))
                {
                    if (location.getType() == 1001 || location.getType() == 1008)
                    {
                        if (task.getAcl().hasEntry(location.getID()))
                        {
                            return true;
                        }
                    }
                    else if (location.getType() == 1005)
                    {
                        if (taskRootIsShared(location))
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        protected void addConceptToSharedConceptAcl(User requester, Concept project, Concept shared)
        {
            // The project is wrapped in an AclConcept and added to the shared concept's ACL with
            // Read permissions.
            ds.getDataAccess().add().principal(requester, shared, new AclConcept(project), Permissions.Read());
        }

        /**
         * Remove the principal (project) from the acl of the shared concept.
         */
        protected void removeConceptFromSharedConceptAcl(User requester, Concept project,
                Concept shared)
        {
            // Removal is by the project's id.
            ds.getDataAccess().remove().principal(requester, shared, project.getID());
            LOG.info("Removed \"" + project.getTitle() + "\" from acl of \"" + shared.getTitle()
                    + "\"");
        }

        /**
         * Include all users from the project acl in the shared concept acl. Raise existing user
         * permissions that are lower than those in the project. Only do this if the user exists.
         */
        protected void addUsersToSharedConceptAcl(User requester, Concept project, Concept shared,
                Permissions permissions)
        {
            String[] principals = project.getAcl().getPrincipalIDs();
            for (int i = 0; i < principals.length; i++)
            {
                // Users missing from the shared ACL are added with the project's permission for
                // them; users already present are only ever raised by comparing the numeric
                // getPermissions() values, so shared 1 against project 3 triggers a change while 3
                // against 3 does not.
                if (!shared.getAcl().hasEntry(principals[i]))
                {
                    // Principal ids that do not resolve to a user are skipped.
                    User user = ds.getDataAccess().select().user(principals[i]);
                    if (user != null)
                    {
                        ds.getDataAccess().add().user(requester, shared, user,
                                project.getAcl().getPermissions(principals[i]));
                        LOG.info("Added \"" + user.getFormattedName() + "\" to acl of \""
                                + shared.getTitle() + "\"");
                    }
                }
                else
                {
                    User user = ds.getDataAccess().select().user(principals[i]);
                    if (user != null)
                    {
                        Permissions p = shared.getAcl().getPermissions(principals[i]);
                        if (p.getPermissions() < project.getAcl().getPermissions(principals[i])
                                .getPermissions())
                        {
                            // A non-null override replaces the project's value here, even though
                            // the comparison above used the project's value.
                            ds.getDataAccess().change().permissions(
                                    requester,
                                    shared,
                                    user,
                                    permissions == null ? project.getAcl()
                                            .getPermissions(principals[i]) : permissions);
                            LOG.info("Changed \"" + user.getFormattedName() + "\" permissions for \""
                                    + shared.getTitle() + "\"");
                        }
                    }
                }
            }
        }

        /**
         * Find all users that are included in the project and does not exist within other shared
         * concepts and removes them from the current acl list of the shared element
         */
        protected void removeUsersFromSharedConceptAcl(User requester, Concept project, Concept shared)
        {
            String[] principals = project.getAcl().getPrincipalIDs();
            for (int i = 0; i < principals.length; i++)
            {
                // Only principals currently in the shared ACL are considered;
                // shouldRemoveUserFromUnSharedConcept decides each removal.
                if (shared.getAcl().hasEntry(principals[i]))
                {
                    User user = ds.getDataAccess().select().user(principals[i]);
                    if (user != null && shouldRemoveUserFromUnSharedConcept(user, project, shared))
                    {
                        ds.getDataAccess().remove().user(requester, shared, user);
                        LOG.info("Removed \"" + user.getFormattedName() + "\" from acl of \""
                                + shared.getTitle() + "\"");
                    }
                }
            }
        }

        /**
         * Get the maximum permissions the specified user have across all locations of the current
         * concept
         */
        protected Permissions getMaximumPermissions(User user, Concept concept)
        {
            // Takes the highest numeric permission over the concept's locations whose ACL lists
            // the user, and gives 0 when none do.
            int permissions = 0;

            for (int i = 0; i < concept.getLocations().size(); i++)
            {
                Concept location = concept.getLocations().get(i);
                if (location.getAcl().hasEntry(user.getID()))
                {
                    permissions = Math.max(permissions, location.getAcl().getPermissions(
                            user.getID()).getPermissions());
                }
            }
            return new Permissions(permissions);
        }

        /**
         * Check all other locations of the shared concept that are in its acl to see if the
         * specified user is included in any one of them. If he is, or if he owns the shared
         * concept, he stays on the shared concept.
         */
        protected boolean shouldRemoveUserFromUnSharedConcept(User user, Concept project,
                Concept shared)
        {
            // The owner always stays; otherwise any location other than the project that is still
            // a principal in the shared ACL and lists the user keeps them.
            if (shared.isOwner(user.getID()))
                return false;

            for (int i = 0; i < shared.getLocations().size(); i++)
            {
                Concept location = shared.getLocations().get(i);
                if (!location.equals(project)
                        && shared.getAcl().hasEntry(location.getID())
                        && location.getAcl().hasEntry(user.getID()))
                {
                    return false;
                }
            }
            return true;
        }

    }

}
