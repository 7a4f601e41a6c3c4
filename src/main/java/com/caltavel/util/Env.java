package com.caltavel.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * The application and user environment, read by key. initialize sets the application folder
 * (com.caltavel.app.home) and the folder of the user profiles (com.caltavel.users.home);
 * initializeUser sets the user's folder (com.caltavel.user.home, users.home/&lt;email&gt;/) and the
 * folders under it: com.caltavel.data.home, documents.home, library.home, templates.home,
 * temp.home, peers.home and user.properties.home (data/, documents/, library/, templates/, temp/,
 * peers/ and profiles/). Folder values end with a separator. com.caltavel.data.database is
 * data/default.odb and JXTA_PRESENCE_DATA is presence.properties in the user's folder. What set
 * stores, once a user is initialized, is kept in the user's env.plist and read back by
 * initializeUser.
 */
public class Env {
	private static transient Logger LOG = Logger.getLogger(Env.class);
	private static final String[] USER_FOLDERS = { "data", "documents", "library", "templates", "temp", "peers" };

	private static Map values = new HashMap();
	private static PropertyList userValues;

	/**
	 * homeDir and appDirName null mean the folder Caltavel in the working directory.
	 */
	public static synchronized void initialize(String homeDir, String appDirName) {
		reset();
		File root = new File(homeDir == null ? System.getProperty("user.dir") : homeDir,
				appDirName == null ? "Caltavel" : appDirName);
		values.put("com.caltavel.app.home", folder(root));
		values.put("com.caltavel.users.home", folder(new File(root, "users")));
		LOG.info("Application home: " + root.getAbsolutePath());
	}

	/**
	 * Selects the profile of the user with this e-mail, making it when it is new. A new profile's
	 * uistore.plist gets the name, and is the default profile when it is the first.
	 */
	public static synchronized void initializeUser(String email) {
		File users = new File(get("com.caltavel.users.home"));
		boolean first = users.list().length == 0;
		File home = new File(users, email);
		values.put("com.caltavel.user.home", folder(home));
		for (int i = 0; i < USER_FOLDERS.length; i++) {
			values.put("com.caltavel." + USER_FOLDERS[i] + ".home", folder(new File(home, USER_FOLDERS[i])));
		}
		values.put("com.caltavel.user.properties.home", folder(new File(home, "profiles")));
		values.put("com.caltavel.data.database", new File(get("com.caltavel.data.home"), "default.odb").getPath());
		values.put("JXTA_PRESENCE_DATA", new File(home, "presence.properties").getAbsolutePath());
		PropertyList profile = PropertyList.forUser();
		if (profile.get("name", "").length() == 0) {
			profile.put("default", first);
			profile.put("name", email);
		}
		userValues = new PropertyList(new File(home, "env.plist"));
		values.putAll(userValues.getDataStore());
	}

	private static String folder(File f) {
		f.mkdirs();
		return f.getAbsolutePath() + File.separator;
	}

	/** The value, or null when it is not set. */
	public static synchronized String get(String key) {
		return (String) values.get(key);
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	/** Sets the value, and keeps it for the current user when one is initialized. */
	public static synchronized void set(String key, String value) {
		values.put(key, value);
		if (userValues != null) {
			userValues.put(key, value);
		}
	}

	public static void set(String key, boolean value) {
		set(key, String.valueOf(value));
	}

	public static synchronized void reset() {
		values.clear();
		userValues = null;
	}

	public static synchronized String getValues() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = new TreeMap(values).entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}

	/** The file separator as a replacement string of String.replaceAll. */
	public static String getRegExSafeFileSeperator() {
		return Matcher.quoteReplacement(File.separator);
	}
}
