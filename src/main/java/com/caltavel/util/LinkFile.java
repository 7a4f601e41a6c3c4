/*
 * Links a file or directory into a project through DataAccess. A file is looked up as a Document
 * by its normalized path, created and inserted when missing, then added to the project. A
 * directory is looked up as a Project by path. A new one is inserted, attached as a child and
 * filled by calling link on each visible entry, while an existing one is only attached again, not
 * rescanned.
 */
package com.caltavel.util;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.User;

import java.io.File;

public class LinkFile {

	private DataAccess da;
	
	public LinkFile(DataAccess da) {
		this.da = da;
	}
	
	public void link(File file, User user, Project concept){
	    try {
	        Document doc;
	        Project n;
	        if(file.isFile()){
	        	doc=(Document)da.select().getResult(da.select().query(Document.class,"getDocumentPath().equals(path)","String path",normalizePath(file.getAbsolutePath())),0);
	            if(doc==null){
	                doc= ConceptFactory.createDocument(file,user);
	                da.insert().document( user, doc);
	            }
	            da.add().document( user, concept, doc);
	        } else if(file.isDirectory()){
	        	n = (Project) da.select().getResult(da.select().query(Project.class,"getDocumentPath().equals(path)","String path",normalizePath(file.getAbsolutePath())),0);
	            if(n==null){
	                n = ConceptFactory.createProject(file, user);
	                da.insert().concept(user, n);
	                da.add().child(user, concept, n, new double[] { 1,0,0,1,0,0 });
	                String [] files=file.list();
	                File f;
	                for(int i=0;i<files.length;i++){
	                    f=new File(file,files[i]);
	                    if (f.exists() && !f.isHidden())
	                        link( f,user,n);
	                }
	            } else {
	                da.add().child(user, concept, n,  new double[] {1,0,0,1,0,0 });
	            }
	        }
	    } catch(Exception e){
	        e.printStackTrace();
	    }
	}
	
	public static String normalizePath(String path) {
	    // Paths are returned unchanged on Mac OS X or wherever the separator is already '/'.
	    if (System.getProperty("os.name").indexOf("Mac OS X") >= 0 || File.separatorChar == '/') {
	        return path;
	    }
	    String tempPath = path;
	    // Forward slashes become the system's backslashes, as stored paths have them. For
	    // example C:\a/b becomes C:\a\b. The path is a query parameter, so it is not escaped.
	    tempPath = tempPath.replace('/', '\\');
	    return tempPath;
	}
	
}
