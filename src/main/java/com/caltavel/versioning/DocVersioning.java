package com.caltavel.versioning;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

/**
 * This class is used to manage file versions and drafts.
 */
public class DocVersioning implements VersionController, VersionGroup {

	/** Standard log4j logging category. */
	private static transient Logger LOG = Logger.getLogger(DocVersioning.class);

	/** Drafts folder name */
	public static final String DRAFTS_NAME = "Drafts";
	/** Versions folder name */
	public static final String VERSIONS_NAME = "Versions";
	/** Drafts directory name.*/
	public static final String DRAFTS_DIR_NAME = "Drafts"+File.separator;
	/** Versions directory name.*/
	public static final String VERSIONS_DIR_NAME = "Versions"+File.separator;

	/** Suffix marking a document path whose file is to be moved. */
	public static final String MOVE_FILE_KEY = ".kmfk";

	/** Spacer label. */
	public static final String SPACER_LBL = " - ";
	/** Version label. */
	public static final String VERSION_LBL = " - v";
	/** Original version label. */
	public static final String ORIGINAL_VERSION_LBL = " - original";

	/** Plist file name. */
	public static final String PLIST_FILE_NAME = "vinfo.plist";
	/** Current version number key. */
	public static final String CUR_VER_NUM_KEY = "CurrentVersionNumber";
	/** Document ID key.*/
	public static final String DOC_ID_KEY = "DocumentId";

	/** Add version key.*/
	public static final String ADD_VERSION_KEY = "av";
	/** Version key.*/
	public static final String VERSION_KEY = "v";
	/**Roll back key.*/
	public static final String ROLLBACK_KEY = "rb";
	/**Roll forward key.*/
	public static final String ROLLFORWARD_KEY = "rf";
	/** Update draft key.*/
	public static final String UPDATE_DRAFT_KEY = "ud";
	/** Version number prefix. */
	public static final String VERSION_NUM_PREFIX = "-";
	/** Version update draft key.*/
	public static final String VERSION_UPDATE_DRAFT_KEY = "vud";
	/** Roll back update draft key.*/
	public static final String ROLLBACK_UPDATE_DRAFT_KEY = "rbud";
	/** Roll forward update draft key.*/
	public static final String ROLLFORWARD_UPDATE_DRAFT_KEY = "rfud";

	/** Data access event. */
	protected DataAccessEvent dae;
	/** Version ID. */
	protected int VID = 0;
	/** Document object. */
	protected Document doc;
	/** Person requesting versioning. */
	protected Person requester;
	/** Flag indicating the requester is the local user. */
	protected boolean isLocal = false;

	/** Flag indicating versioning is set on. */
	protected boolean versioning = false;
	/** Flag indicating a roll back operation was requested. */
	protected boolean rollback = false;
	/** Flag indicating a roll forward operation was requested. */
	protected boolean rollforward = false;
	/** Flag indicating an add version operation was requested. */
	protected boolean addVersion = false;
	/** Flag indicating an update draft operation was requested.*/
	protected boolean updateDraft = false;
	/** Flag indicating the document file is to be moved. */
	protected boolean moveFile = false;

	/** File path. */
	protected String path;
	/** Data Access controller object.*/
	protected DataAccess da;
	/** Actions keys string. */
	protected String actionKeys;
	/** Home directory.*/
	protected File home;

	/** Drafts file filter.*/
	protected DraftsFileFilter draftsFileFilter;
	/** Versions file filter.*/
	protected FileFilter versionsFileFilter;

	/**
	 * Constructs an instance from the specified data access event.
	 * 
	 * @param e the data access event
	 * @throws UnsupportedDocumentType if the specified document has an unsupported document type
	 */
	public DocVersioning (DataAccessEvent e) throws UnsupportedDocumentType {

		Document d = (Document) e.getSource(); 
		if (d.isEmail() || d.isURL())
			throw new UnsupportedDocumentType("Document versioning only supports default type documents.");
		dae = e;
		doc = d;
		home = getHomeDir(new File(doc.getDocumentPath()));
		requester = (Person) e.getRequester();
		// The requester counts as local when its ID matches the user ID configured in Env.
		isLocal = requester.getID().equals(Env.get("com.caltavel.user.id"));
		// A document path ending in ".kmfk" means the file is moved into storage rather than
		// linked on insert.
		moveFile = doc.getDocumentPath().endsWith(MOVE_FILE_KEY);
		da = e.getDataAccess();
		if (e.getType() != DataAccessConstants.ADD_USER) {
			path = (String)e.getValue();
			actionKeys = (String)e.getData();
		}
	}

	/**
	 * Constructs an instance from the specified document, data access controller object and person
	 * 
	 * @param doc the document
	 * @param da the data access controller
	 * @param localUser the person
	 * @throws UnsupportedDocumentType if the specified document has an unsupported document type
	 */
	public DocVersioning (Document doc, DataAccess da, Person localUser) throws UnsupportedDocumentType {
		this(doc, da);
		requester = localUser;
	}

	/**
	 * Constructs an instance from the specified document, data access controller object
	 * 
	 * @param doc the document
	 * @param da the data access controller
	 * @throws UnsupportedDocumentType if the specified document has an unsupported document type
	 */
	public DocVersioning (Document doc, DataAccess da) throws UnsupportedDocumentType {
		if (doc.isEmail() || doc.isURL())
			throw new UnsupportedDocumentType("Document versioning only supports default type documents.");
		this.doc = doc;
		this.da = da;
		home = getHomeDir(new File(doc.getDocumentPath()));
		// Without an explicit person, the requester is the local user selected by the configured
		// user ID.
		this.requester = (Person) da.select().user(Env.get("com.caltavel.user.id"));
	}

	/**
	 * Constructs an instance from the specified document, and person
	 * 
	 * @param doc the document
	 * @param localUser the person requesting service
	 * @throws UnsupportedDocumentType if the document type is unsupported.
	 */
	public DocVersioning (Document doc, Person localUser) throws UnsupportedDocumentType {
		this(doc);
		requester = localUser;
	}

	/**
	 * Constructs an instance from the specified document
	 * 
	 * @param doc the document
	 * @throws UnsupportedDocumentType if the document type is unsupported.
	 */
	public DocVersioning (Document doc) throws UnsupportedDocumentType {
		setDocument(doc);
	}

	/**
	 * Constructs an instance from the specified document, person, path, action keys, data access controller
	 * 
	 * @param doc the document
	 * @param requester the person requesting service
	 * @param isLocal flag indicating the doc versioning instance is local
	 * @param actionKeys the action keys
	 * @param path the path to the document
	 * @param da the data access controller
	 */
	public DocVersioning (Document doc, Person requester, boolean isLocal, String actionKeys, String path, DataAccess da) {
		this.doc = doc;
		this.requester = requester;
		this.isLocal = isLocal;
		this.path = path;
		this.da = da;
		setAction(actionKeys);
	}

	/**
	 * Sets the specified document.
	 * 
	 * @param doc the document
	 * @throws UnsupportedDocumentType if the specified document has an unsupported document type
	 */
	public void setDocument(Document doc) throws UnsupportedDocumentType{
		if (doc.isEmail() || doc.isURL()) {
			throw new UnsupportedDocumentType("Document versioning only supports default type documents.");
		}

		this.doc = doc;
		home = getHomeDir(new File(doc.getDocumentPath()));
	}

	/**
	 * Returns the document.
	 * 
	 * @return the document
	 */
	public Document getDocument () {
		return doc;
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public void commit (int type) {

		try {
			// In a change-document event, the steps run in this order: version, rollback, update
			// draft, roll forward, add version. For a "vud" or "rbud" key, the version copy or
			// version change is made before the requester's draft is overwritten.
			switch(type) {
			case DataAccessConstants.CHANGE_DOCUMENT:
				LOG.info("========= DOC VERSIONING (CHANGE DOC EVENT) ========= ");
				try{
					File cf = new File(doc.getDocumentPath());
					LOG.debug("cf:"+cf);
					home = getHomeDir(cf);
					LOG.debug("cf home:"+home);
					PropertyList plist = new PropertyList(new File(home, "vinfo.plist"));
					plist.put(DOC_ID_KEY, doc.getID());
					setAction(actionKeys);
					if (versioning) {
						if (isLocal) {
							LOG.debug("isLocal: isLocal");
							String cfp[] = parseFileName(doc.getTitle());
							version(cf, cfp[0], cfp[1], getNextVersionNumber());
						} else {
							LOG.debug("action: addVersionForAnotherUser");
							addVersionForAnotherUser();
						}
					}
					if (rollback) {
						LOG.debug("action: rollback");
						rollToVersion(VID);
					}
					if (updateDraft) {
						LOG.debug("action: updateDraft");
						updateDraft();
					}
					if (rollforward) {
						LOG.debug("action: rollforward");
						rollToVersion(VID);
					}
					if (addVersion) {
						LOG.debug("action: addVersion");
						addVersion();
					}
				}catch (Exception x) {
					LOG.error("",x);
				}
				break;
			case DataAccessConstants.CHANGE_TITLE:
				LOG.info("========= DOC VERSIONING (CHANGE TITLE EVENT) ========= ");
				updateFileNames(doc.getTitle());
				break;
			case DataAccessConstants.CHANGE_DOCUMENT_PATH:
				LOG.info("========= DOC VERSIONING (CHANGE DOCUMENT PATH) ========= ");
				// The event data holds the other path. Home is derived from it before the drafts
				// and versions are renamed to match the document's current file name.
				if(!doc.getDocumentPath().equals(dae.getData())) {
					home = getHomeDir(new File((String)dae.getData()));
					reset(new File(doc.getDocumentPath()));
				}
				break;
			case DataAccessConstants.INSERT_DOCUMENT:
				LOG.info("========= DOC VERSIONING (INSERT DOC EVENT) ========= ");
				// A new document gets a fresh storage folder with empty Drafts and Versions
				// subfolders.
				home = createNewDir();
				PropertyList plist = new PropertyList(new File(home, "vinfo.plist"));
				plist.put(DOC_ID_KEY, doc.getID());
				setAction(actionKeys);
				String ifp[] = parseFileName(doc.getTitle());
				File file = null;
				// A local file that is not being moved stays where it is, and only a link to it is
				// placed in Drafts. Otherwise the file itself is moved into Drafts under its
				// title.
				if (isLocal && !moveFile) {
					file = Utilities.createLinkFile(
							new File(doc.getDocumentPath()), childFile(new File(home, DRAFTS_DIR_NAME), doc.getTitle())
							);
				} else {
					file = Utilities.move(
							new File(doc.getDocumentPath()), childFile(new File(home, DRAFTS_DIR_NAME), doc.getTitle())
							);
					// A remote requester also gets a personal draft copy named "name -
					// requester.ext". A failed copy is logged and does not stop the insert.
					if (!isLocal) {
						try {
							Utilities.copy(file, 
									childFile(new File(home, DRAFTS_DIR_NAME), ifp[0] + SPACER_LBL + createDraftPrincipal(requester) + ifp[1]));
						} catch (Exception e) {
							LOG.error("Coping the file may have failed:" , e);
						}
					}

				}

				// The document path is pointed at the new link or moved file inside a transaction
				// held under the shared transaction lock.
				synchronized (DataAccessTool.transactionLock) {
					da.getTransaction().begin();
					doc.setDocumentPath(file.getAbsolutePath());
					da.getTransaction().commit();
				}
				break;
			case DataAccessConstants.ADD_USER:
				LOG.info("========= DOC VERSIONING (ADD USER EVENT) ========= ");
				// When a user is added, only the local side sends anything. It sends the current
				// version as an "av-N" change carrying the new user's permissions, and only if the
				// requester owns the document.
				if (isLocal) {
					File af = new File(doc.getDocumentPath());		
					home = getHomeDir(af);
					PropertyList pl = new PropertyList(new File(home, PLIST_FILE_NAME));
					setAction(actionKeys);
					Permissions p = (Permissions)dae.getData();
					User u = (User)dae.getValue();
					List versions = getVersionsToSend();
					int size = versions.size();
					for (int i=0; i < size; i++) {
						try {
							FileVersion fv = (FileVersion)versions.get(i);
							Document d = ConceptFactory.createDocument(doc);
							d.setID(doc.getID());
							d.setDocumentPath(fv.getFile().getAbsolutePath());
							d.addPrincipal(requester.getID(), AclUserFactory.createAclUser(u), p);
							if (isAuthorizedToVersion()) {
								da.change().document(requester, d, null, ADD_VERSION_KEY+"-"+fv.getVersionNumber());
							}
						} catch (Exception e) {
							LOG.error("This error occurs because there are no versions to send. It should disappear when a version is created.");
						}
					}
				}
				break;
			}

		} catch (Exception x) {
			LOG.error("Error Versioning Document",x);
		}
	}

	protected boolean documentExists () {
		File file = Utilities.resolveLink(getDocument().getDocumentPath());
		if (file != null)
			return file.exists();
		return false;
	}

	private File createNewDir () {
		File f = Utilities.getNextFileStorageDir();
		f.mkdirs();
		File d = new File(f, DRAFTS_DIR_NAME);
		d.mkdir();
		File v = new File(f, VERSIONS_DIR_NAME);
		v.mkdir();
		return f;
	}

	private boolean version(File f, String name, String ext, int versionNum) {
		LOG.info("---> VERSION [original=" + f + ", name=" + name + ", ext=" + ext + ", version=" + versionNum + "]");
		// Write the changed file into version.
		if (home != null) {
			try {
				// Version files are named "name - vN.ext". The number parsers and the versions
				// filter depend on this pattern.
				Utilities.copy(f, childFile(new File(home, VERSIONS_DIR_NAME), name + VERSION_LBL + versionNum + ext));
				setCurrentVersionNumber(versionNum);
			} catch (Exception e) {
				LOG.error("", e);
				return false;
			}
			return true;
		} else {
			LOG.info("HOME DIR FILE POINTER IS NULL [file=" + f + ", name=" + name + ", ext=" + ext + ", version=" + versionNum + "]");
			return false;
		}
	}

	/**
	 * A local requester only moves the current pointer, because the version file already exists
	 * locally. A remote requester's file at path is stored as version VID.
	 */
	private void rollToVersion (int versionNum) {
		if (isAuthorizedToVersion()) {
			if (isLocal) {
				setCurrentVersionNumber(versionNum);
			} else {
				String cfp[] = parseFileName(doc.getTitle());
				File avf = new File(path);
				version(avf, cfp[0], cfp[1], VID);
			}
		}
	}

	private void rollToVersion (int versionNum, String key) {
		if (isAuthorizedToVersion()) {
			doc.getDocumentPath();
			File v = getFileVersion(versionNum);
			Document d = ConceptFactory.createDocument(doc);
			d.setID(doc.getID());
			d.setDocumentPath(v.getAbsolutePath());
			d.setAcl(doc.getAcl());
			// Sends the chosen version file as a document change tagged with the key and number,
			// for example "rb-3", so receivers can apply the same rollback.
			da.change().document(requester, d, null, key + "-" + versionNum);
		}
	}

	@Override
	public void version() {
		if (isAuthorizedToVersion()) {
			da.change().document(requester, doc, null, VERSION_KEY + VERSION_NUM_PREFIX + getNextVersionNumber());
		}
	}

	@Override
	public void rollback(int versionNum) throws MissingResourceException {
		boolean updateDraft = false;
		if (!updateDraft) {
			rollToVersion(versionNum, ROLLBACK_KEY);
		} else {
			rollToVersion(versionNum, ROLLBACK_UPDATE_DRAFT_KEY);
		}
	}

	@Override
	public void rollforward(int versionNum) throws MissingResourceException  {
		boolean updateDraft = false;
		if (!updateDraft) {
			rollToVersion(versionNum, ROLLFORWARD_KEY);
		} else {
			rollToVersion(versionNum, ROLLFORWARD_UPDATE_DRAFT_KEY);
		}
	}

	@Override
	public String getID () {
		return doc.getID();
	}

	@Override
	public List getVersions () {

		File[] files = getAllVersions();

		// Without a home folder there is nothing to list, and an empty list is returned instead of
		// null.
		if (files == null)
			return new ArrayList();

		int size = files.length;
		ArrayList list = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			list.add(new FileVersion(files[i]));
		}

		return list;
	}

	@Override
	public List getDrafts () {

		File[] files = getAllDrafts();

		if (files == null)
			return new ArrayList();

		int size = files.length;
		ArrayList list = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			list.add(new FileDraft(files[i]));
		}

		return list;
	}

	@Override
	public Version getVersion (int num) {
		try {
			return new FileVersion(getFileVersion(num));
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Draft getDraft(String principal) {
		try {
			return new FileDraft(getFileDraft(principal));
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Version getCurrentVersion () {
		try {
			return new FileVersion(getFileVersion(getCurrentVersionNumber()));
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Draft getLocalDraft () {
		FileDraft draft = (FileDraft) getDraft (requester.getFormattedName());
		draft.setPossessor(new DraftPossessor (requester.getFormattedName()));
		return draft;
	}

	@Override
	public Draft getOwnersDraft() {
		return getDraft (doc.getAcl().getOwner().getName());
	}

	/**
	 * Returns the current version file.
	 * 
	 * @return the current version file
	 * @throws MissingResourceException
	 */
	public File getCurrentVersionFile() throws MissingResourceException {
		return getFileVersion(getCurrentVersionNumber());
	}

	/**
	 * Returns all versions.
	 * 
	 * @return the version files array
	 */
	public File[] getAllVersions() {
		if (home != null) {
			File versionDir = new File(home, VERSIONS_DIR_NAME);
			return versionDir.listFiles(getVersionsFileFilter());
		}

		return null;
	}

	/**
	 * Returns all drafts.
	 * 
	 * @return the draft files array
	 */
	public File[] getAllDrafts() {
		if (home != null) {
			File draftsDir = new File(home, DRAFTS_DIR_NAME);
			DraftsFileFilter filter = getDraftFileFilter();
			filter.setLocalNameFilter(doc.getTitle());
			return draftsDir.listFiles(filter);
		}

		return null;
	}

	/**
	 * Removes the specified draft.
	 * 
	 * @param draft the draft
	 */
	public void removeDraft(File draft) {
		draft.delete();
	}

	/**
	 * Removes the specified version.
	 * @param version the version
	 */
	public void removeVersion(File version) {
		// Only files directly inside this document's Versions folder are handled. The current
		// version is never deleted; instead, the current pointer is rolled back by one. A current
		// version of 0 is left alone.
		if (getVersionsDirectory().equals(version.getParentFile())) {
			int versionNum = parseVersionNumberFromFileName(version.getName());
			if (versionNum == getCurrentVersionNumber()) {
				if (versionNum > 0) {
					// Set the current to be one less.
					rollback(getCurrentVersionNumber() - 1);
				}
			} else {
				version.delete();
			}
		}
	}

	private File getFileVersion (int versionNum) {
		String[] parts = parseFileName(doc.getTitle());
		File f = childFile(new File(home, VERSIONS_DIR_NAME), parts[0] + VERSION_LBL + versionNum + parts[1]);
		if (f.exists()) {
			return f;
		}
		return null;
	}

	/**
	 * If no "name - principal" draft exists, the requester's own draft may instead be the link
	 * file or the file named exactly as the title.
	 */
	public File getFileDraft (String principal) {
		String parts[] = parseFileName(doc.getTitle());
		File f = childFile(new File(home, DRAFTS_DIR_NAME), parts[0] + SPACER_LBL + principal + parts[1]);
		if (f.exists()) {
			return f;
		} else if (principal.equals(requester.getFormattedName())) {
			f = childFile(new File(home, DRAFTS_DIR_NAME), doc.getTitle() + ".klink");
			if (f.exists())
				return f;
			f = childFile(new File(home, DRAFTS_DIR_NAME), doc.getTitle());
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Versions a remote requester's own draft, "name - requester.ext", under the number VID taken
	 * from the action keys.
	 */
	private void addVersionForAnotherUser () {
		if (!isLocal) {
			String cfp[] = parseFileName(doc.getTitle());
			File draftsDir = new File(home, DRAFTS_DIR_NAME);
			File avf = childFile(draftsDir, cfp[0] + SPACER_LBL + createDraftPrincipal(requester) + cfp[1]);
			LOG.info("File:" + avf);
			version(avf, cfp[0], cfp[1], VID);
		}
	}

	/**
	 * For a remote requester, the file at path becomes version VID. A local requester has already
	 * written it.
	 */
	private void addVersion () {
		if (!isLocal) {
			String cfp[] = parseFileName(doc.getTitle());
			File avf = new File(path);
			LOG.info("File:" + avf);
			version(avf, cfp[0], cfp[1], VID);
		}
	}

	private void updateDraft () {
		if (!isLocal) {
			LOG.debug("!isLocal:" + (!isLocal));

			// 1. Locate the requester's draft.
			String cfp[] = parseFileName(doc.getTitle());
			File cf = new File(doc.getDocumentPath());
			File draftsDir = new File(home, DRAFTS_DIR_NAME);
			File userDraft = childFile(draftsDir, cfp[0] + SPACER_LBL + createDraftPrincipal(requester) + cfp[1]);
			File temp = new File(path);
			LOG.debug("temp:" + temp);
			// The requester's draft is replaced only when the incoming file exists. The copy keeps
			// the incoming file's modification time.
			if (temp.exists()) {
				if (userDraft.exists()) {
					userDraft.delete();
				}
				// 2. Write to draft folder.
				try {
					cf = Utilities.copy(temp, userDraft);
					cf.setLastModified(temp.lastModified());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resets to the specified new file.
	 * 
	 * @param newFile the new file
	 */
	public void reset (File newFile) {
		String name = newFile.getName();
		String nfp[] = null;

		if (name.endsWith(".klink")) {
			nfp = parseFileName(name);
		}

		nfp = parseFileName(name);
		File drafts[] = getDraftsDirectory().listFiles();

		for (int i = 0; i < drafts.length; i++) {
			File f = drafts[i];

			if (!f.isHidden() && f.isFile()) {
				String cfp[] = parseFileName(f.getName());
				String owner = parsePossessorFromFileName(f.getName());
				// Plain drafts are renamed to the new base name, keeping their owner and
				// extension; the main file, named exactly as the title, has no owner. Link drafts
				// are recreated to point at the new file, and the document path is updated in
				// silent mode.
				if (!Utilities.isLink(f.getPath())) {
					f.renameTo(new File(f.getParentFile(), nfp[0] + (f.getName().equals(getDocument().getTitle()) ? "" : SPACER_LBL + owner) + cfp[1]));
				} else if (Utilities.isLink(f.getPath())) {
					f.delete();
					File newLinkFile = Utilities.createLinkFile(
							newFile, new File(home, DRAFTS_DIR_NAME + name)
							);
					da.silentMode(true);
					da.change().documentPath(
							da.select().user(Env.get("com.caltavel.user.id")), getDocument(),
							newLinkFile.getAbsolutePath()
							);
				}
			}
		}

		File versions[] = getVersionsDirectory().listFiles();

		for (int i = 0; i < versions.length; i++) {
			File f = versions[i];

			if (!f.isHidden() && f.isFile()) {
				LOG.debug(f);
				String cfp[] = parseFileName(f.getName());
				int versionNum = parseVersionNumberFromFileName(f.getName());
				// Each version file is renamed to the new base name and keeps its number and
				// extension.
				f.renameTo(new File(f.getParentFile(), nfp[0] + VERSION_LBL + versionNum + cfp[1]));
			}
		}
	}

	protected void updateFileNames (String name) {

		String nfp[] = null;

		if (name.endsWith(".klink")) {
			nfp = parseFileName(name);
		}
		nfp = parseFileName(name);
		// Without a home there is nothing to rename.
		if (home == null) return;
		// Every draft, also the document's own link or main file, which getAllDrafts leaves out.
		File drafts[] = getDraftsDirectory().listFiles(f -> !f.isHidden());
		// The document's own file under its new name, if it has one here.
		File documentFile = null;

		// Update all drafts.
		for (int i = 0; i < drafts.length; i++) {
			File f = drafts[i];
			String cfp[] = parseFileName(f.getName());
			String owner = parsePossessorFromFileName(f.getName());
			if (!Utilities.isLink(f.getPath()) && !f.getPath().equals(getDocument().getDocumentPath())) {
				f.renameTo(childFile(f.getParentFile(), nfp[0] + SPACER_LBL + owner + cfp[1]));
			} else if (Utilities.isLink(f.getPath())) {
				File target = Utilities.resolveLink(f.getPath());
				f.delete();
				documentFile = Utilities.createLinkFile(target, childFile(new File(home, DRAFTS_DIR_NAME), name));
			} else if (f.getPath().equals(getDocument().getDocumentPath())) {
				documentFile = childFile(f.getParentFile(), name);
				f.renameTo(documentFile);
			}
		}
		if (documentFile != null) {
			da.silentMode(true);
			da.change().documentPath(da.select().user(Env.get("com.caltavel.user.id")), getDocument(), documentFile.getAbsolutePath());
		}

		// Every version, also those above the current number that a rollback hides.
		File versions[] = getVersionsDirectory().listFiles(f -> !f.isHidden());

		// Update all versions.
		for (int i = 0; i < versions.length; i++) {
			File f = versions[i];
			String cfp[] = parseFileName(f.getName());
			int versionNum = parseVersionNumberFromFileName(f.getName());
			f.renameTo(childFile(f.getParentFile(), nfp[0] + VERSION_LBL + versionNum + cfp[1]));
		}
	}

	public DraftsFileFilter getDraftFileFilter() {
		if (draftsFileFilter == null) {
			draftsFileFilter = new DraftsFileFilter();
		}
		return draftsFileFilter;
	}

	public FileFilter getVersionsFileFilter() {
		if (versionsFileFilter == null) {
			versionsFileFilter = new VersionsFileFilter();
		}
		return versionsFileFilter;
	}

	protected class DraftsFileFilter implements FileFilter {

		protected String localNameFilter;

		public void setLocalNameFilter (String localNameFilter) {
			this.localNameFilter = localNameFilter;
		}

		/** 
		 * {@inheritDoc} 
		 */
		@Override
		public boolean accept(File f) {
			if (f.isHidden()) {
				return false;
			} else {
				// Link files and the file named exactly as the document title are left out. Only
				// the per-principal copies named "name - principal.ext" are listed as drafts.
				if (f.getName().endsWith(".klink")) {
					return false;
				} else {
					if (f.getName().equals(localNameFilter)) {
						return false;
					}
					return true;
				}
			}
		}
	}

	protected class VersionsFileFilter implements FileFilter {

		/** 
		 * {@inheritDoc} 
		 */
		@Override
		public boolean accept(File f) {
			if (f.isHidden()) {
				return false;
			} else {
				String name = f.getName();
				int vNum = parseVersionNumberFromFileName(name);
				// Only versions up to the current number are listed. After a rollback, newer
				// version files stay on disk but are hidden until a roll forward raises the
				// current number again. A name with no parsable number gives -1 and is always
				// accepted.
				if (vNum <= getCurrentVersionNumber()) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Reads the number after the last " - v", up to the last dot if that dot comes later. "Report
	 * - v3.doc" gives 3. A missing label, a label at position 0, or a non-numeric part gives -1.
	 */
	private int parseVersionNumberFromFileName(String name) {
		String versionLabelKey = VERSION_LBL;
		// Parse out the version number from the name.
		int vPos = name.lastIndexOf(versionLabelKey);
		if (vPos > 0) {
			int dotPos = name.lastIndexOf(".", name.length());
			String sVNum = "";
			if (dotPos > vPos) {
				sVNum = name.substring(vPos + versionLabelKey.length(), dotPos);
			} else {
				sVNum = name.substring(vPos + versionLabelKey.length());
			}
			if (sVNum.length() > 0) {
				try {
					return new Integer(sVNum);
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the current version number.
	 * 
	 * @return the current version number
	 */
	public int getCurrentVersionNumber () {
		// The number is read from vinfo.plist on every call rather than cached. A missing entry
		// counts as 0, so the first version written is 1.
		PropertyList plist =  new PropertyList(new File(home, PLIST_FILE_NAME));
		return plist.get(CUR_VER_NUM_KEY, 0);
	}

	private void setCurrentVersionNumber (int num) {
		PropertyList plist =  new PropertyList(new File(home, PLIST_FILE_NAME));
		plist.put(CUR_VER_NUM_KEY, num);
	}

	/**
	 * Returns the next version number.
	 * 
	 * @return the next version number
	 */
	public int getNextVersionNumber () {
		return getCurrentVersionNumber() + 1;
	}

	private String createDraftPrincipal (Person p) {
		return p.getFormattedName();

	}

	/**
	 * Reads the text after the last " - ", up to the last dot if that dot comes later. "Report -
	 * owner.doc" gives "owner". A name without the spacer gives "-".
	 */
	private static String parsePossessorFromFileName(String name) {
		int pPos = name.lastIndexOf(SPACER_LBL);
		String principle = "-";
		if (pPos > 0) {
			int dotPos = name.lastIndexOf(".", name.length());
			if (dotPos > pPos) {
				principle = name.substring(pPos + SPACER_LBL.length(), dotPos);
			} else {
				principle = name.substring(pPos + SPACER_LBL.length());
			}
		}
		return principle;
	}

	/**
	 * From the draft file name get user name
	 * 
	 * @param draftFile the draft file
	 * @return the possessor name
	 */
	public static String getUserNameFromDraftFileName (String draftFile)
	{
		return parsePossessorFromFileName (draftFile);
	}

	/**
	 * Returns the home directory.
	 * 
	 * @return the home directory
	 */
	public File getHomeDirectory () {
		return home;
	}

	/**
	 * Returns the drafts directory.
	 * 
	 * @return the drafts directory
	 */
	public File getDraftsDirectory () {
		return new File(getHomeDirectory(), DRAFTS_NAME);
	}

	/**
	 * Returns the versions directory.
	 * 
	 * @return the versions directory
	 */
	public File getVersionsDirectory () {
		return new File(getHomeDirectory(), VERSIONS_NAME);
	}

	/**
	 * Home is the folder that holds the Drafts and Versions folders. The path may be either of
	 * those folders or a file inside one, so "/store/x/Drafts/Report.doc" gives "/store/x". Any
	 * other layout gives null, and callers that use home must allow for that.
	 */
	private File getHomeDir (File f) {

		if (isDraftsOrVersionsDir(f))
			return f.getParentFile();

		if (isDraftsOrVersionsDir(f.getParentFile()))
			return f.getParentFile().getParentFile();

		return null;
	}

	private boolean isDraftsOrVersionsDir (File f) {

		if (f != null) {
			// Appends the separator so the bare folder name can be compared with DRAFTS_DIR_NAME
			// and VERSIONS_DIR_NAME, which both end in File.separator.
			String name = f.getName() + File.separator;
			return name.equals(DRAFTS_DIR_NAME) || name.equals(VERSIONS_DIR_NAME);
		}

		return false;
	}

	/**
	 * Rejects ".", ".." and any name with a path separator, so a document title can only ever name
	 * an entry directly inside the given directory and never resolve to a parent or a subfolder.
	 */
	private static File childFile (File dir, String name) {
		if (name.equals(".") || name.equals("..") || !new File(name).getName().equals(name)) {
			throw new IllegalArgumentException("Invalid file name: " + name);
		}
		return new File(dir, name);
	}

	/**
	 * Splits at the last dot, so "Report.v2.doc" gives ["Report.v2", ".doc"]. A name without a dot
	 * gives an empty extension. A leading dot gives an empty base name.
	 */
	private String[] parseFileName (String name) {

		String parts[] = new String[2];	// [0] = name, [1] = extension
		int dotLocation = name.lastIndexOf(".");				
		if (dotLocation >= 0) {
			parts[0] = name.substring(0, dotLocation);
			parts[1] = name.substring(dotLocation);
		
		} else {
			parts[0] = name;
			parts[1] = "";
		}

		return parts;
	}

	private void setAction(String cmd) {
		System.out.println("=== SETACTION ===");
		System.out.println("COMMAND = " + cmd);
		if (cmd == null) {
			// Do Nothing.
		} else {
			// The plain "ud" key is accepted before the ownership check, so any requester may
			// update a draft. Every other key needs the requester to own the document.
			if (cmd.equals("ud")) {
				updateDraft = true;
			} else {
				if (isAuthorizedToVersion()) {
					VID = getVersionNumberFromActionKeys(cmd);
					if (isActionKey(cmd, VERSION_KEY)) {
						versioning = true;
					} else if (isActionKey(cmd, VERSION_UPDATE_DRAFT_KEY)) {
						versioning = true;
						updateDraft = true;
					} else if (isActionKey(cmd, ROLLBACK_UPDATE_DRAFT_KEY)) {
						rollback = true;
						updateDraft = true;
					} else if (isActionKey(cmd, ROLLBACK_KEY)) {
						rollback = true;
					} else if (isActionKey(cmd, ADD_VERSION_KEY)) {
						addVersion = true;
					} else if (isActionKey(cmd, ROLLFORWARD_UPDATE_DRAFT_KEY)) {
						rollforward = true;
						updateDraft = true;
					} else if (isActionKey(cmd, ROLLFORWARD_KEY)) {
						rollforward = true;
					}
				}
			}
		}
	}

	private boolean isActionKey(String cmd, String key) {
		// Splits on "-" so that "rb-3" is matched as "rb". Because the first part is compared with
		// equals, "rbud-3" never matches "rb", and the order of the checks in setAction does not
		// matter.
		String cmdParts[] = cmd.split(VERSION_NUM_PREFIX);
		return cmdParts[0].equals(key);
	}

	/**
	 * Takes the number after the last "-", so "av-4" gives 4. A non-numeric tail gives 0.
	 */
	private int getVersionNumberFromActionKeys(String cmd) {
		int index = cmd.lastIndexOf(VERSION_NUM_PREFIX);
		if (index >= 0 && index < cmd.length() - 1) {
			String vid = cmd.substring(index + 1);
			try {
				index = new Integer(vid);
			} catch (Exception e) {
				index = 0;
				LOG.warn(e.getMessage());
			}
		}
		LOG.info("---> VERSION ID FROM CMD STRING = " + index);
		return index;
	}

	private boolean isAuthorizedToVersion() {
		return doc.getAcl().isOwner(requester.getID());
	}

	private boolean sendAllVersions() {
		return false;
	}

	/**
	 * While sendAllVersions returns false, only the current version is sent. The other branch
	 * would send versions 1 to current.
	 */
	private List getVersionsToSend() {
		List versions = new ArrayList(1);
		if (!sendAllVersions()) {
			try{
				versions.add(new FileVersion(getFileVersion(getCurrentVersionNumber()), getCurrentVersionNumber()));
				LOG.info("---> ADDED VERSION TO LIST");
			}catch(Exception e){
				e.printStackTrace();
			}
		} else {
			int size = getCurrentVersionNumber();
			for (int i = 1; i <= size; i++) {
				try{
					versions.add(new FileVersion(getFileVersion(i), i));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		return versions;
	}

	class FileVersion extends FileDraft implements Version {

		int vn = 0;
		public FileVersion (File file) {
			super(file);
		}
		public FileVersion (File file, int versionNum) {
			this(file);
			vn = versionNum;
		}
		@Override
		public int getType() {
			return doc.getType();
		}
		@Override
		public Possessor getPossessor () {
			// Version files are attributed to the document owner rather than to a name parsed from
			// the file.
			if (possessor == null)
				possessor = new DraftPossessor (doc.getAcl().getOwner().getID(), doc.getAcl().getOwner().getName());
			return possessor;
		}
		/**
		 * An explicit version number above 0 takes precedence. Otherwise the number is parsed from
		 * the file name.
		 */
		@Override
		public int getVersionNumber() {
			if (vn > 0)
				return vn;
			return parseVersionNumberFromFileName(file.getName());
		}
		@Override
		public long getVersioned() {
			return getModified();
		}
	}

	class FileDraft implements Draft {

		protected File file;
		protected Possessor possessor;

		public FileDraft (File file) {
			this.file = file;
		}

		public FileDraft (File file, Possessor possessor) {
			this.file = file;
			this.possessor = possessor;
		}

		@Override
		public int getType () {
			return doc.getType();
		}

		@Override
		public String getID() {
			return getPossessor().getID();
		}

		/**
		 * Returns the display name.
		 * 
		 * @return the display name
		 */
		@Override
		public String getName() {
			return doc.getTitle();
		}

		@Override
		public long getModified() {
			return file.lastModified();
		}

		@Override
		public String getLocation() {
			return file.getAbsolutePath();
		}

		/**
		 * Sets the possessor.
		 * 
		 * @param possessor the possessor 
		 */
		public void setPossessor(Possessor possessor) {
			this.possessor = possessor;
		}

		/**
		 * Returns the possessor.
		 * 
		 * @return the possessor
		 */
		@Override
		public Possessor getPossessor() {
			// Without an explicit possessor, the possessor is parsed from the file name and the
			// same name is used as its ID.
			if(possessor == null)
				possessor = new DraftPossessor(parsePossessorFromFileName(file.getName()));
			return possessor;
		}

		/** 
		 * Returns the file.
		 * 
		 * @return the file
		 */
		public File getFile() {
			return file;
		}
	}

	class DraftPossessor implements Possessor {

		private String id;
		private String name;

		public DraftPossessor(String name) {
			this(name, name);
		}

		public DraftPossessor(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** 
		 * {@inheritDoc} 
		 */
		@Override
		public String getID() {
			return id;
		}

		/** 
		 * {@inheritDoc} 
		 */
		@Override
		public String getName() {
			return name;
		}
	}
}
