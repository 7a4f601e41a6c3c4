/*
 * Keeps the visual properties for one id in a property list file under the Visual folder of the
 * data directory, and supports Java externalization. A static dirty list shared by all instances
 * lets setDirty flag an id, so the next read of that id's properties reloads them from disk first.
 * readExternal rebuilds the file path from the saved id and syncs the restored map.
 */
package com.caltavel.components;

import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class VisualProperties extends PropertyList implements Externalizable {
    private static final long serialVersionUID = 1L;
    private static final long localSerialVersionUID = 1L;
    /**
     * Plain concatenation, so com.caltavel.data.home must end with a path separator.
     */
    private static String DATA_DIR_PATH = Env.get("com.caltavel.data.home") + "Visual/";

    /**
     * Created lazily by the first setDirty call; until then getProperty never reloads.
     */
    private static PropertyList dirtyList = null;
    
    private String vpid;

    public VisualProperties() {
    } // end constructor

    public VisualProperties(String vpid) {
    	super(getDataFilePath(vpid));
    	this.vpid = vpid;
    }
    
    protected static String getDataFilePath(String id) {
    	return DATA_DIR_PATH + id;
    } // end getDataFilePath

  
    protected Object getProperty(String key) {
    	// Reload from disk when the properties were marked dirty.
    	if (dirtyList != null && dirtyList.get(vpid, false)) {
    		// The flag is cleared before reloading, so one mark causes exactly one reload.
    		dirtyList.remove(vpid);
    		loadPropertyList();
    	}
    	return this.dict.get(key);
    } // end getProperty
    
    public static void setDirty(String vpid, boolean b) {
    	if (dirtyList == null) {
    		// The dirty list is backed by dirty.plist in the Visual folder, and that file is
    		// scheduled for deletion when the JVM exits.
    		File f = new File(DATA_DIR_PATH, "dirty.plist");
    		f.deleteOnExit();
    		dirtyList = new PropertyList(f);
    	}
    	if (b) {
			dirtyList.put(vpid, true);
		} // end if
		else {
			dirtyList.remove(vpid);
		} // end else
    }

    /**
     * Changing the id repoints the file path and reloads from the new file.
     */
    public void setVisualPropertyID(String vid) {
		this.vpid = vid;
		this.setPath(getDataFilePath(vpid));
		loadPropertyList();
	} // end setVisualPropertyID
    
    public void put(String key, Object value) {
    	putProperty(key, value);
    }// end put
    
    public Object get(String key) {
    	return getProperty(key);
    }// end get
        
	public void writeExternal(ObjectOutput out) throws IOException {  
		// The write order of version, id and map must match the reads in readExternal.
		out.writeLong( localSerialVersionUID );
		out.writeUTF( vpid );
    	out.writeObject(getDataStore());
	} // end writeExternal

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	long version = in.readLong();
        vpid = in.readUTF();
        this.setPath(getDataFilePath(vpid));
        this.setDataStore((Map)in.readObject());
        this.sync();
	} // end readExternal
} // end VisualProperties
