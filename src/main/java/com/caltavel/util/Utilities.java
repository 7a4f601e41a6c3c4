package com.caltavel.util;

import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Utilities {

	private static transient Logger LOG = Logger.getLogger(Utilities.class);
	
	public static final String SERVICE_EXT = ".service";
	public static final String RDV_SERVICE_EXT = ".rdv.service";
	
	private static final String OS = System.getProperties().getProperty("os.name");
	public static final String MAC_OSX  = "Mac OS X";
	public static final String LINUX    = "Linux";
	public static final String SUN_OS   = "SunOS";
	public static final String WINDOWS  = "Windows";
	public static final String WIN_95   = "Windows 95";
	public static final String WIN_98   = "Windows 98";
	public static final String WIN_NT   = "Windows NT";
	public static final String WIN_2000 = "Windows 2000";
	public static final String WIN_XP   = "Windows XP";
	public static final String CALTAVEL_ID_TEMPLATE = "[a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9]-[a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9]-[a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9]-[a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9]-[a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9][a-zA-Z_0-9]";

	private static final int MAX_DIR_END = 99;
	private static final int MAX_DIR_START = 0;
	private static final String FIRST_FILE_DIR_PATH = "0 0 -1";
	
	public static boolean isMacOSX() {
		return OS.startsWith(MAC_OSX);
	}
	
	public boolean isWindowsOS() {
		return OS.startsWith(WINDOWS);
	}
	
	public boolean isLinuxOS() {
		return OS.startsWith(LINUX);
	}
	
	public boolean isSunOS() {
		return OS.startsWith(SUN_OS);
	}
	
	public static String formatCaltavelIDForAccountInformationRequest(String id) {
		return id.replaceAll("-", "").toLowerCase();
	}
	
	public static String formatStringUsingCaltavelIDTemplate(String id) {
		StringBuffer kid = new StringBuffer();
		if (id.split("-").length != 4 && id.length() >= 32) {
			id = id.replaceAll("-", "");
			try {
				kid.append(id.substring(0, 8));
				kid.append("-");
				kid.append(id.substring(8, 12));
				kid.append("-");
				kid.append(id.substring(12, 16));
				kid.append("-");
				kid.append(id.substring(16, 20));
				kid.append("-");
				kid.append(id.substring(20));
			} catch (Exception e) {
				LOG.error("", e);
				return null; // Strange, most likely it was not really a Caltavel id.
			}
			return kid.toString().toLowerCase();
		} else
			return null; // Strange, most likely it was not really a Caltavel id.
	}
	
	public static boolean isCaltavelID(String id) {
		//Try to see if it is a name printed in caltavel_id format
		return ((id != null)?id.matches(CALTAVEL_ID_TEMPLATE):false);
	}
	
	public static boolean isEmailValid(String email) {
		return EmailAddress.isValid(email);
	}
	
	public static boolean isPublicID(String id) {
		return id.indexOf("@") > -1;
	}
	
	public static boolean isPeerService(String id) {
		return id.indexOf(SERVICE_EXT) >= 0;
	}

	public static boolean isPeerRendezvousService(String id) {
		return id.indexOf(RDV_SERVICE_EXT) >= 0;
	}
	
	public static String truncateStringInMiddle(String text, int maxLength) {
		try {
			text = text.replaceAll("\n", " ");
			if (text.length() <= maxLength)
				return text;
			int midPos = text.length()/2;
			int half = (text.length() - maxLength);
			String front = text.substring(0, midPos - half);
			String back = text.substring(midPos);
			back = back.substring(half);
			return front + "..." + back;
		} catch (Exception e) {
			LOG.error("", e);
			return truncateString(text, maxLength);
		}
	}
	
	public static String truncateString(String text, int maxLength, boolean singleLine) {
		String string = truncateString(text, maxLength, "...");
		if (singleLine)
			string = string.replaceAll("\n", " ");
		return string;
	}
	
	
	public static String truncateString(String text, int maxLength) {
		return truncateString(text, maxLength, "...");
	}

	public static String truncateString(String text, int maxLength, String endingText) {
		if (text.length() > maxLength && text.length() > endingText.length()) {
			return text.substring(0, maxLength - endingText.length()) + endingText;
		}
		return text;
	}
	
	/**
	 * Normalizes a local path string to backslash separators; URLs and
	 * paths on Mac OS X and other systems with '/' separators are returned unchanged.
	 */
	public static String normalizePath(String path) {
		if (isMacOSX() || File.separatorChar == '/') {
			return path;
		}
		if (path.startsWith("http://") || path.startsWith("file:///")) {
			return path;
		}
		
		String tempPath = path;
		tempPath = tempPath.replaceAll("\\\\", "\\\\\\\\");
		tempPath = tempPath.replaceAll("/", "\\\\");
		
		return tempPath;
	}
	
	public static boolean isRightClick(MouseEvent e) {
		return e.getButton() == MouseEvent.BUTTON2
				|| e.getButton() == MouseEvent.BUTTON3
				|| (isMacOSX() && e.isControlDown() && e.getButton() == MouseEvent.BUTTON1);
	}
	
	private static String hexDigit (byte x) {
		StringBuffer sb = new StringBuffer();
		char c;
		// First hex digit.
		c = (char) ((x >> 4) & 0xf);
		if (c > 9)
			c = (char) ((c-10) + 'a');
		else
			c = (char) (c + '0');
		sb.append(c);
		// Second hex digit.
		c = (char) (x & 0xf);
		if (c > 9)
			c = (char) ((c-10) + 'a');
		else
			c = (char) (c + '0');
		sb.append(c);
		return sb.toString();
	}

	public static String computeDigest(MessageDigest algorithm, String filename) {
		int ch;
		String returnValue = "";
		try {
			algorithm.reset();
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);
			DigestInputStream dis = new DigestInputStream(bis, algorithm);
			while ((ch = dis.read()) != -1) { }
			dis.close();
			StringBuffer hexString = new StringBuffer();
			byte[] digest = algorithm.digest();
			for (int i=0, digestLength=digest.length; i < digestLength; i++) {
				hexString.append(hexDigit(digest[i]));
				hexString.append(" ");
			}
			returnValue = hexString.toString();
		} catch(IOException e) {
			System.err.println("Error generating digest for: " + filename);
		}
		return returnValue;
	}
	
	public static String computeDigest(MessageDigest algorithm, File file) {
		return computeDigest(algorithm, file.getPath());
	}
	
	public static byte[] signature(File file) {
		MessageDigest messageDigest = null;

		try {
			try {
				messageDigest = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException nsa) {
				try {
					messageDigest = MessageDigest.getInstance("SHA");
				}
				catch (NoSuchAlgorithmException nsa2) {
					nsa2.printStackTrace();
					return null;
				}
			}

			if (!file.isDirectory()) {

				FileInputStream fis = new FileInputStream(file);

				byte [] buf = new byte[1024];
				int len;
				while ((len = fis.read(buf)) > 0) {
					messageDigest.update(buf, 0, len);
				}

				fis.close();
			}
			else {
				messageDigest.update(Long.toString(file.lastModified()).getBytes());
			}

			return messageDigest.digest();

		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns all of the bytes read in from a file.
	 */
	public static byte[] readBytesOf(final File file) {
		DataInputStream inData = null;
		int contentsFilled = 0; // the number of bytes in the array 'contents'
		byte[] contents = new byte[1024];  // The bytes read so far
		int bytesRead = 0;      // The number of bytes most recently read in.  
		try {
			FileInputStream inStream = new FileInputStream(file);
			inData = new DataInputStream(inStream);
			do {
				int remaining = contents.length - contentsFilled;
				bytesRead = inData.read(contents,contentsFilled,remaining);
				if (bytesRead > 0) {
					contentsFilled += bytesRead;
					if (contentsFilled == contents.length) {
						byte[] replacement = new byte[contentsFilled*2];
						System.arraycopy(contents,0,replacement,0,contentsFilled);
						contents = replacement;
					}
				}
			}
			while (bytesRead > 0);
		} catch (Exception any) {
			return null;
		} finally {
			try { if (inData != null) { inData.close(); } } catch (IOException io) { }
		}
		if (contentsFilled < contents.length) {
			byte[] replacement = new byte[contentsFilled];
			System.arraycopy(contents,0,replacement,0,contentsFilled);
			contents = replacement;
		}
		return contents;
	}
	
	public static void addPrivateStoragePeer(String storagePeerAddress) {
		List storagePeers = getPrivateStoragePeers();
		storagePeers.clear();
		storagePeers.add(storagePeerAddress);
		PropertyList.forUser().put("com.caltavel.storagepeers", storagePeers);
	}
	
	private static List storagePeers = new ArrayList();
	public static List getStoragePeers() {
		storagePeers.clear();

		if (PropertyList.forUser().get("com.caltavel.use.private.storage.server", false)) {
			storagePeers.addAll(getPrivateStoragePeers());
		}
		
		try {
			URL url = new URL("http://storage.example/jxta/services/storagepeers");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str = "";
			while (str != null) {
				str = in.readLine();
				if (str != null) {
					storagePeers.add(str);
				}
			}
			in.close();
		} catch(Exception e) {}
		return storagePeers;
	}
	
	public static List getPrivateStoragePeers() {
		return PropertyList.forUser().get("com.caltavel.storagepeers", new ArrayList());
	}
	
	/**
	 * Copies src file to dst file at the specified destination. If the dst file
	 * does not exist, it is created.
	 * On return, the dst file is returned.
	 * 
	 * @param src
	 * @param dst
	 * @return
	 * @throws IOException
	 */
	public static File copy(File src, File dst) throws IOException {
		if (Utilities.isLink(src.getAbsolutePath())) {
			src = Utilities.resolveLink(src.getAbsolutePath());
		}
		if (!src.isDirectory()) {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return dst;
		} else {
			return copyDirectory(src, dst);
		}
	}
	
	private static File copyDirectory(File src, File dst) throws IOException{
		if (isLink(src.getAbsolutePath())) {
			src = resolveLink(src.getAbsolutePath());
		}
		
        dst.mkdirs();
        //list all the directory contents
        File[] files = src.listFiles();
        for (int i = 0; i < files.length; i++) {
            //get the File object
            File f = files[i];
            if (f.isDirectory()) { //is it a directory?
                //if yes, then recursively copy
            	copyDirectory(f, new File(dst, f.getName()));
            } else {
            	//file copy
            	copy(f, new File(dst, f.getName()));
            }
        }
        return dst;
    }
	
	/**
	 * Moves src file to dst file at the specified destination.
	 * On return the dst file is returned, null if the move failed
	 * 
	 * @param src
	 * @param dst
	 * @return
	 */
	public static File move(File src, File dst) {
		if (src.renameTo(dst)) {
			return dst;
		} else {
			return null;
		}
	}
	
	/**
	 * Deletes files within a folder, will delete a file
	 * 
	 * @param goner
	 * @return
	 */
	public static int recursiveDelete(File goner) {
		int killCount = 0;
		
		File[] children = goner.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				LOG.debug("Remove file [path="+children[i]+"]");
				killCount += recursiveDelete(children[i]);
			}
		}
        if (goner.delete()) {
        	++killCount;
        }
        
        return killCount;
	}
	
	/**
	 * Create a Link file at given path to src pathname
	 * @param src
	 * @param dst
	 * @return
	 */
	public static File createLinkFile(File src, File dst) {
		try {
			if (!dst.getName().endsWith(".klink")) {
				dst = new File(dst.getParent(), dst.getName() + ".klink");
			}
			BufferedWriter out;
			try {
				out = new BufferedWriter(new FileWriter(dst));
				out.write(src.getAbsolutePath());
				out.close();
			} catch (IOException e) {
				// This step did not work.
			}
			return dst;
		} catch (Exception e) {
			LOG.error("A Link File was not created. The doc will not open using Caltavel.", e);
			return null;
		}
	}
	
	/**
	 * Returns true if the path points to a Link File
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isLink(String path) {
		return path.endsWith(".klink");
	}
	
	/**
	 * Returns true if the File represents a package folder on MAC OSX
	 * 
	 * @param f
	 * @return
	 */
	public static boolean isMacPackage(File f) {
		if (isMacOSX() && f.isDirectory()) {
			return f.getName().indexOf(".") > 0;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the actual file pointed to by the link path. For non-link paths a file object
	 * for path is returned
	 */
	public static File resolveLink(String path) {
		File f = null;
		
		if (isLink(path)) {	
			try {
				BufferedReader in = new BufferedReader(new FileReader(path));
				String str;
				while ((str = in.readLine()) != null) {
					f = new File(str);
				}
				in.close();
			} catch (IOException e) {
			}
		} else {
			f = new File(path);
		}
		
		return f;
	}

	public static String resolvePath(String path) {
		if (isLink(path)) {	
			try {
				BufferedReader in = new BufferedReader(new FileReader(path));
				String str = in.readLine();
				in.close();
				return str;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		// Not a link, or the link could not be read, so return input path as default.
		return path;
	}
	
	public static File getNextFileStorageDir() {
		File f = null;
		
		PropertyList plist = PropertyList.forApp();
		String dir = plist.get("LastDocumentDirectoryID", FIRST_FILE_DIR_PATH);
		
		if (dir.trim().length() != 0) {	
			dir = incrementFileDirPath(dir);
		} else {
			dir = incrementFileDirPath(FIRST_FILE_DIR_PATH);
		}
		plist.put("LastDocumentDirectoryID", dir);

		try {
			dir = dir.replaceAll(" ", Env.getRegExSafeFileSeperator());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		String path = Env.get("com.caltavel.documents.home") + dir;
		f = new File(path);
		return f;
	}
	
	public static String incrementFileDirPath(String path) {
		// This step get the last used directory for saving files
		String[] parts = path.split(" ");
		int pos0 = new Integer(parts.length > 0 ? parts[0] : "0");
		int pos1 = new Integer(parts.length > 1 ? parts[1] : "0");
		int pos2 = new Integer(parts.length > 2 ? parts[2] : "0");
		if (pos2 < MAX_DIR_END) {
			pos2++;
		} else {
			pos2  = MAX_DIR_START;
			if (pos1 < MAX_DIR_END) {
				pos1++;
			} else {
				pos1  = MAX_DIR_START;
				pos0++;
			}
		}
		path = pos0 + " " + pos1 + " " + pos2;
		// This step checks the next directory to see if it exists. In that case it means that is full.
		File f = new File(Env.get("com.caltavel.documents.home") + path.replaceAll(" ", Env.getRegExSafeFileSeperator()));
		if (f.exists()) {
			path = incrementFileDirPath(path);
		}
		return path;
	}
	
	public static void saveObjectToFile(File file, Serializable obj) throws FileNotFoundException, IOException {
	   FileOutputStream fileOut = new FileOutputStream(file);
	   ObjectOutputStream out = new ObjectOutputStream(fileOut);
	   out.writeObject(obj);
	   out.close();
	   fileOut.close();
	}
	
	public static Object loadObjectFromFile(File file) throws FileNotFoundException, IOException, ClassNotFoundException {
	      FileInputStream fileIn = new FileInputStream(file);
	      ObjectInputStream in = new ObjectInputStream(fileIn);
	      Object obj = in.readObject();
	      in.close();
	      fileIn.close();
	      return obj;
	   }
}
