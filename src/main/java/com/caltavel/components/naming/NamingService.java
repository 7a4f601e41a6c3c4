/*
 * Resolves a name typed by a user to a single Concept or Person. A name that passes the Caltavel
 * ID check is fetched directly. Any other name is escaped into a quoted literal inside a
 * case-insensitive query expression. When a query returns several matches, the listener's
 * selectItem picks an index. The default listener is the service itself, and it always picks index
 * 0.
 */
package com.caltavel.components.naming;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.Person;
import com.caltavel.util.Utilities;

import java.util.List;

import org.apache.log4j.Logger;

public class NamingService implements NamingServiceListener {
	private static transient Logger logger = Logger.getLogger(NamingService.class);
	private DataAccess da;
	private NamingServiceListener listener;
	
	public NamingService(DataAccess da, NamingServiceListener l) {
		this.da = da;
		// A null listener makes the service its own listener, so ambiguous lookups return the
		// first match.
		this.listener = (l != null) ? l : this;
	}
	
	public Concept lookupNode(String name) {
		List c = null;
		if(Utilities.isCaltavelID(name)) {
	        return da.select().concept(name);
		} else {
	        // The name is escaped so that a quote cannot close the literal early; for example, a"b
	        // is embedded as a\"b.
	        c = da.select().query(Concept.class,"getTitle().equalsIgnoreCase(\"" + quoteLiteral(name) + "\")");
		}
		if(c.size() > 0) {
			if(c.size() == 1) {
		        return (Concept) c.toArray()[0];
			} else {
				try {
					// An exception thrown by the listener, or an index outside the list, makes the
					// lookup return null. A null listener set later with setNamingServiceListener
					// has the same effect.
					return (Concept) c.get(listener.selectItem(c));
				} catch(Exception e) {
					return null;
				}
			}
		} else {
			return null;
		}		
	}
	
	public Person lookupPerson(String name) {
		List c = null;
		if(Utilities.isCaltavelID(name)) {
			return (Person) da.select().user(name);
		} else if(Utilities.isPublicID(name)) {
			c = da.select().query(Person.class,"getPublicID().equalsIgnoreCase(\"" + quoteLiteral(name) + "\")");
		} else {
			c = da.select().query(Person.class,"getFormattedName().equalsIgnoreCase(\"" + quoteLiteral(name) + "\")");
		}
		if(c.size() > 0) {
			if(c.size() == 1) {
				return (Person) c.get(0);
			} else {
				try {
					return (Person) c.get(listener.selectItem(c));
				} catch(Exception e) {
					return null;
				}
			}
		} else {
			return null;
		}
	}
	
	public DataAccess getDataAccess() {
		return da;
	}
	
	/**
	 * Backslash, double quote, newline, carriage return and tab are escaped for a double-quoted
	 * literal. All other characters are copied unchanged.
	 */
	private static String quoteLiteral(String s) {
		if(s == null) return null;
		StringBuffer sb = new StringBuffer(s.length() + 8);
		for(int ii = 0; ii < s.length(); ++ii) {
			char ch = s.charAt(ii);
			switch(ch) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	public void setDataAccess(DataAccess da) {
		this.da = da;
	}
	
	public void setNamingServiceListener(NamingServiceListener l) {
		listener = l;
	}
	
	/* (non-Javadoc)
	 * @see com.caltavel.components.naming.NamingServiceListener#selectItem(java.util.List)
	 */
	public int selectItem(List l) {
		int size = l.size();
		Object obj;
		Object firstObj = l.get(0);
		for(int ii = 0; ii < size; ++ii) {
			obj = l.get(ii);
			if(!obj.equals(firstObj)) {
				break;
			}
		}
		// The result is always 0, whatever the loop finds.
		return 0;
	}
}
