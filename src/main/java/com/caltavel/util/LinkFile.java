package com.caltavel.util;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.Query;

public class LinkFile {

	private DataAccess da;
	
	public LinkFile(DataAccess da) {
		this.da = da;
	}
	
	/**
	 * An existing document or project with the same path is reused. Only a new project has its
	 * directory contents linked, recursively and skipping hidden entries. Any exception is printed
	 * and dropped, and work already done is kept.
	 */
	public void link(File file, User user, Project concept){
	    try {
	        Document doc;
	        Project n;
	        if(file.isFile()){
	        	doc=(Document)da.select().getResult(withPath(Document.class, file),0);
	            if(doc==null){
	                doc= ConceptFactory.createDocument(file,user);
	                da.insert().document( user, doc);
	            }
	            da.add().document( user, concept, doc);
	        } else if(file.isDirectory()){
	        	n = (Project) da.select().getResult(withPath(Project.class, file),0);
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
	
	/**
	 * The stored concepts of the class whose document path is the file's; the path is a declared
	 * parameter of the query, so any character in it is taken as it is.
	 */
	private List withPath(Class candidate, File file) {
	    Query query = da.getPersistenceManager().newQuery(candidate, "getDocumentPath().equals(pathParam)");
	    query.declareParameters("String pathParam");
	    return new ArrayList((Collection) query.execute(file.getAbsolutePath()));
	}
	
	public static String normalizePath(String path) {
	    if (System.getProperty("os.name").indexOf("Mac OS X") >= 0 || File.separatorChar == '/') {
	        return path;
	    }
	    String tempPath = path;
	    // Doubles each backslash so the path stays intact inside the quoted query string. For
	    // example C:\a becomes C:\\a.
	    tempPath = tempPath.replaceAll("\\\\", "\\\\\\\\");
	    tempPath = tempPath.replaceAll("/", "\\");
	    return tempPath;
	}
	
}
