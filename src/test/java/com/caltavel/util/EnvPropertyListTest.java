/*
 * Checks Env and PropertyList against a temporary home folder. Each test starts with an empty
 * property-list cache and an Env set up on that folder for one user, and teardown resets both. The
 * tests cover user and application lists kept across a stop and start, typed values round-tripped
 * through a plist file, the folder layout under the home, and Env values that come back for the
 * same user but not for another.
 */
package com.caltavel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltavel.util.plist.Dictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Env and the property lists, on a temporary home.
 */
public class EnvPropertyListTest {
	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void start() {
		// Cleared before Env is set up, so that lists cached for an earlier test's home are not
		// reused here.
		PropertyList.clearCache();
		Env.initialize(home.getRoot().getPath(), "Caltavel");
		Env.initializeUser(EMAIL);
	}

	@After
	public void stop() {
		Env.reset();
		PropertyList.clearCache();
	}

	@Test
	public void userAndApplicationListsKeepTheirValuesAcrossRuns() {
		Utilities.addPrivateStoragePeer("urn:jxta:peer-1");
		assertEquals(new File(Env.get("com.caltavel.documents.home"), "0/0/0"), Utilities.getNextFileStorageDir());

		// Calling stop and then start acts as a new run: with the cache cleared, the asserts below
		// read only what reached the disk.
		stop();
		start();
		assertEquals(Arrays.asList("urn:jxta:peer-1"), Utilities.getPrivateStoragePeers());
		// The folder counter moves from 0/0/0 to 0/0/1, so the last folder used was saved in the
		// application list.
		assertEquals(new File(Env.get("com.caltavel.documents.home"), "0/0/1"), Utilities.getNextFileStorageDir());
	}

	@Test
	public void valuesKeepTheirTypesThroughTheFile() throws Exception {
		File f = new File(home.getRoot(), "values.plist");
		PropertyList plist = new PropertyList(f);
		Map entry = new HashMap();
		// 5000000000 is above the int range, so the equality check below shows that the long keeps
		// its width through the file.
		entry.put("expires", 5000000000L);
		entry.put("path", " a b ");
		PropertyList layout = new PropertyList();
		layout.put("matrix", new double[] { 1, 0, 0, 1, 2.5, 0 });
		HashMap object = new HashMap();
		object.put("k", Arrays.asList("v"));
		plist.put("title", "Plan ü");
		plist.put("size", 42);
		plist.put("created", 1234L);
		plist.put("auto", true);
		plist.put("keywords", Arrays.asList("a", "b"));
		plist.put("entry", entry);
		plist.put("layout", layout);
		plist.put("signature", new byte[] { 1, 2, 3 });
		plist.putData("object", object);

		PropertyList read = new PropertyList(f);
		assertEquals("Plan ü", read.get("title", ""));
		assertEquals(42, (int) read.get("size", 0));
		assertEquals(1234L, (long) read.get("created", 0L));
		assertTrue(read.get("auto", false));
		ArrayList keywords = read.get("keywords", new ArrayList());
		assertEquals(Arrays.asList("a", "b"), keywords);
		Map readEntry = read.get("entry", new HashMap());
		// The nested map comes back as a Dictionary, and that Dictionary still equals the original
		// HashMap.
		assertTrue(readEntry instanceof Dictionary);
		assertEquals(entry, readEntry);
		assertArrayEquals(new double[] { 1, 0, 0, 1, 2.5, 0 },
				read.get("layout", new PropertyList()).get("matrix", new double[0]), 0);
		// createPartialPropertyList gets the nested list under "layout" straight from the file,
		// with the same matrix.
		assertArrayEquals(new double[] { 1, 0, 0, 1, 2.5, 0 },
				PropertyList.createPartialPropertyList(f, "layout").get("matrix", new double[0]), 0);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getData("signature", new byte[0]));
		assertEquals(object, read.getData("object", new HashMap()));

		// With sync off, put changes only the list in memory, so a fresh read of the file still
		// finds the old title.
		read.setSync(false);
		read.put("title", "changed");
		assertEquals("Plan ü", new PropertyList(f).get("title", ""));
	}

	@Test
	public void foldersLieUnderTheGivenHome() {
		String root = new File(home.getRoot(), "Caltavel").getAbsolutePath() + File.separator;
		String user = root + "users" + File.separator + EMAIL + File.separator;
		String[] folders = { "users", "data", "documents", "library", "templates", "temp", "peers", "user.properties" };
		for (int i = 0; i < folders.length; i++) {
			String folder = Env.get("com.caltavel." + folders[i] + ".home");
			// Index 0, users, sits directly under the application root; the other folders sit
			// under the user's own folder. Each path ends with a separator.
			assertTrue(folder, folder.startsWith(i == 0 ? root : user) && folder.endsWith(File.separator));
			assertTrue(folder, new File(folder).isDirectory());
		}
		assertTrue(Env.get("com.caltavel.data.database").startsWith(user));
		assertTrue(Env.get("JXTA_PRESENCE_DATA").startsWith(user));

		PropertyList profile = new PropertyList(new File(user, "uistore.plist"));
		assertEquals(EMAIL, profile.get("name", ""));
		assertTrue(profile.get("default", false));
	}

	@Test
	public void setValuesSurviveANewStartOfTheSameUser() {
		Env.set("com.caltavel.user.id", "ID-1");
		Env.set("com.caltavel.security.login.auto", true);

		// Setting up another user hides the values set for the first one, and that user's profile
		// is not marked as the default.
		Env.initialize(home.getRoot().getPath(), "Caltavel");
		assertNull(Env.get("com.caltavel.user.id"));
		Env.initializeUser("bob@example.com");
		assertNull(Env.get("com.caltavel.user.id"));
		assertFalse(PropertyList.forUser().get("default", true));

		// Setting up the first user again brings back both values, so Env.set saved them for that
		// user.
		Env.initialize(home.getRoot().getPath(), "Caltavel");
		Env.initializeUser(EMAIL);
		assertEquals("ID-1", Env.get("com.caltavel.user.id"));
		assertTrue(Env.getBoolean("com.caltavel.security.login.auto"));
	}
}
