/*
 * Keeps string-keyed values in a Dictionary and, when bound to a file, mirrors them to a
 * property-list XML document. The File constructor calls loadPropertyList, which turns the root's
 * dict into maps, lists and scalars through fromElement. Each put or remove changes the map and
 * then, while sync is on, rewrites the whole file through toElement. forUser, forApp and forObject
 * share one instance per File through a synchronized static cache. get casts or converts a stored
 * value to match the type of the caller's default.
 */
package com.caltavel.util;

import com.caltavel.util.plist.Dictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * String-keyed properties, in memory or bound to a property-list XML file
 * (plist/dict/key/string/integer/real/true/false/array/data). A bound list loads its file when it
 * is made, and put and remove write the file at once while sync is on. Nested maps and
 * PropertyLists are kept, and read back, as Dictionary.
 */
public class PropertyList implements Serializable {
	private static final long serialVersionUID = 1L;
	private static transient Logger LOG = Logger.getLogger(PropertyList.class);

	/** forUser, forApp and forObject lists by file. */
	private static Map cache = new HashMap();

	/**
	 * Replaced wholesale by loadPropertyList and setDataStore; setDataStore keeps the given map
	 * itself, so later changes through either reference are seen by both.
	 */
	protected Map dict = new Dictionary();
	private File file;
	/**
	 * While true, every put and remove rewrites the entire file; turning it off with setSync lets
	 * many changes be made before one explicit sync().
	 */
	private boolean sync = true;

	public PropertyList() {
	}

	public PropertyList(String path) {
		this(new File(path));
	}

	public PropertyList(File file) {
		this.file = file;
		// Loads at once, so a bound list starts empty when the file is missing or cannot be
		// parsed.
		loadPropertyList();
	}

	/** The current user's preferences: uistore.plist in the user's folder. */
	public static PropertyList forUser() {
		return cached(new File(Env.get("com.caltavel.user.home"), "uistore.plist"));
	}

	/** The application's settings: app.plist in the application folder. */
	public static PropertyList forApp() {
		return cached(new File(Env.get("com.caltavel.app.home"), "app.plist"));
	}

	/** The settings of one named object of the current user: &lt;id&gt;.plist in the user's folder. */
	public static PropertyList forObject(String id) {
		return cached(new File(Env.get("com.caltavel.user.home"), id + ".plist"));
	}

	/**
	 * Keyed by File, whose equality compares pathnames, so two different spellings of one file's
	 * path give two independent instances. Being synchronized, concurrent first calls for a file
	 * create only one.
	 */
	private static synchronized PropertyList cached(File f) {
		PropertyList plist = (PropertyList) cache.get(f);
		if (plist == null) {
			plist = new PropertyList(f);
			cache.put(f, plist);
		}
		return plist;
	}

	/**
	 * Instances already handed out stay usable; only later forUser, forApp and forObject calls
	 * build new ones that read their files again.
	 */
	public static synchronized void clearCache() {
		cache.clear();
	}

	/**
	 * Reads only the value under key of the file's top dict.
	 */
	public static PropertyList createPartialPropertyList(File f, String key) throws Exception {
		PropertyList plist = new PropertyList();
		// A dict's children alternate key and value, so pairs are taken at i and i+1 and an
		// unpaired last child is ignored. If the key repeats, the last match wins; a value that is
		// not a dict fails the Map cast. With no match, the result is an empty, unbound list.
		List entries = new SAXBuilder().build(f).getRootElement().getChild("dict").getChildren();
		for (int i = 0; i + 1 < entries.size(); i += 2) {
			if (((Element) entries.get(i)).getText().equals(key)) {
				plist.setDataStore((Map) fromElement((Element) entries.get(i + 1)));
			}
		}
		return plist;
	}

	/**
	 * The stored value, converted to the type of the default; the default when there is none.
	 */
	public <T> T get(String key, T defaultValue) {
		Object value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		// Example: <integer>5</integer> reads back as Integer 5, so get("n", 0L) returns Long 5.
		// An Integer default narrows a stored Long with intValue, dropping its high bits.
		if (defaultValue instanceof Integer && value instanceof Number) {
			value = ((Number) value).intValue();
		} else if (defaultValue instanceof Long && value instanceof Number) {
			value = ((Number) value).longValue();
		} else if (defaultValue instanceof double[] && value instanceof List) {
			List list = (List) value;
			double[] d = new double[list.size()];
			for (int i = 0; i < d.length; i++) {
				d[i] = ((Number) list.get(i)).doubleValue();
			}
			value = d;
		} else if (defaultValue instanceof PropertyList && value instanceof Map) {
			// The wrapper shares the stored map but has no file, so its put and remove change this
			// list's data without writing anything until this list syncs.
			PropertyList plist = new PropertyList();
			plist.setDataStore((Map) value);
			value = plist;
		} else if (defaultValue instanceof List && value instanceof List && !(value instanceof ArrayList)) {
			value = new ArrayList((List) value);
		}
		// Unchecked: a stored value of another type surfaces as a ClassCastException at the
		// caller.
		return (T) value;
	}

	public void put(String key, Object value) {
		putProperty(key, value);
	}

	public synchronized void remove(String key) {
		dict.remove(key);
		if (sync) {
			sync();
		}
	}

	public boolean isEmpty() {
		return dict.isEmpty();
	}

	public Map getDataStore() {
		return dict;
	}

	public void setDataStore(Map map) {
		dict = map;
	}

	public void setDataStore(PropertyList plist) {
		dict = plist.getDataStore();
	}

	/**
	 * Stores a byte[] as it is, any other value serialized; both are base64 data in the file.
	 */
	public void putData(String key, Object value) {
		// A serialization failure becomes an IllegalArgumentException and nothing is stored.
		if (!(value instanceof byte[])) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				value = bytes.toByteArray();
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		putProperty(key, value);
	}

	public byte[] getData(String key, byte[] defaultValue) {
		return get(key, defaultValue);
	}

	/**
	 * The object that putData serialized under key, or the default.
	 */
	public Object getData(String key, Object defaultValue) {
		// The byte[] cast picks the byte[] overload, so this reads the raw bytes and does not
		// recurse.
		byte[] bytes = getData(key, (byte[]) null);
		if (bytes == null) {
			return defaultValue;
		}
		try {
			// Any failure, including a class that cannot be found or corrupt bytes, is rethrown as
			// IllegalStateException.
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public void setPath(String path) {
		file = new File(path);
	}

	protected Object getProperty(String key) {
		return dict.get(key);
	}

	protected synchronized void putProperty(String key, Object value) {
		// A nested PropertyList is stored as its map, shared rather than copied.
		if (value instanceof PropertyList) {
			value = ((PropertyList) value).getDataStore();
		}
		dict.put(key, value);
		if (sync) {
			sync();
		}
	}

	/**
	 * Reads the bound file; a missing or unreadable file gives an empty list.
	 */
	protected synchronized void loadPropertyList() {
		// Reset first, so a failed read leaves an empty list rather than the previous contents.
		dict = new Dictionary();
		if (file != null && file.exists()) {
			try {
				// A root without a dict child makes getChild return null; the resulting exception
				// is caught and logged, and the list stays empty.
				dict = (Map) fromElement(new SAXBuilder().build(file).getRootElement().getChild("dict"));
			} catch (Exception e) {
				LOG.error("Cannot read " + file, e);
			}
		}
	}

	/**
	 * Writes the list to its file, if it is bound to one.
	 */
	public synchronized void sync() {
		if (file == null) {
			return;
		}
		Element plist = new Element("plist").setAttribute("version", "1.0");
		plist.addContent(toElement(dict));
		try {
			if (file.getAbsoluteFile().getParentFile() != null) {
				// Parent folders are created so that a first write into a new user or application
				// folder can succeed.
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)).output(new Document(plist), out);
			out.close();
		} catch (IOException e) {
			LOG.error("Cannot write " + file, e);
		}
	}

	protected static Element toElement(Object value) {
		if (value instanceof PropertyList) {
			value = ((PropertyList) value).getDataStore();
		}
		if (value instanceof Map) {
			Element dict = new Element("dict");
			for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				// Entries with null values are dropped, so a null put makes the key disappear from
				// the file.
				if (entry.getValue() != null) {
					dict.addContent(new Element("key").setText(String.valueOf(entry.getKey())));
					dict.addContent(toElement(entry.getValue()));
				}
			}
			return dict;
		}
		if (value instanceof List || value instanceof double[]) {
			Element array = new Element("array");
			if (value instanceof double[]) {
				double[] d = (double[]) value;
				for (int i = 0; i < d.length; i++) {
					array.addContent(toElement(Double.valueOf(d[i])));
				}
			} else {
				for (Iterator i = ((List) value).iterator(); i.hasNext();) {
					array.addContent(toElement(i.next()));
				}
			}
			return array;
		}
		if (value instanceof byte[]) {
			return new Element("data").setText(Base64.getEncoder().encodeToString((byte[]) value));
		}
		if (value instanceof Boolean) {
			// Written as an empty <true/> or <false/> element, which fromElement maps back through
			// its element name.
			return new Element(value.toString());
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return new Element("integer").setText(value.toString());
		}
		// Float, Double and other Number types become reals and read back as Double.
		if (value instanceof Number) {
			return new Element("real").setText(value.toString());
		}
		// Anything else is written as its toString text and reads back only as a String.
		return new Element("string").setText(String.valueOf(value));
	}

	protected static Object fromElement(Element e) {
		String type = e.getName();
		List children = e.getChildren();
		if (type.equals("dict")) {
			Dictionary dict = new Dictionary();
			// Keys are paired with the following element, as in createPartialPropertyList.
			for (int i = 0; i + 1 < children.size(); i += 2) {
				dict.put(((Element) children.get(i)).getText(), fromElement((Element) children.get(i + 1)));
			}
			return dict;
		}
		if (type.equals("array")) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < children.size(); i++) {
				list.add(fromElement((Element) children.get(i)));
			}
			return list;
		}
		if (type.equals("integer")) {
			long l = Long.parseLong(e.getTextTrim());
			// Values that fit in an int come back as Integer, larger ones as Long: 3000000000
			// gives a Long. Text that is not a number throws NumberFormatException.
			return l == (int) l ? (Object) Integer.valueOf((int) l) : Long.valueOf(l);
		}
		if (type.equals("real")) {
			return Double.valueOf(e.getTextTrim());
		}
		if (type.equals("true") || type.equals("false")) {
			return Boolean.valueOf(type);
		}
		if (type.equals("data")) {
			// The MIME decoder accepts the line breaks that pretty-printed data text may contain.
			return Base64.getMimeDecoder().decode(e.getTextTrim());
		}
		// string elements, and any unknown element, give their untrimmed text.
		return e.getText();
	}
}
