/*
 * Carries one file change notification: an int type code from the constants below, the watched
 * concept, the affected file and the watch list that produced it, all fixed at construction and
 * read through getters.
 */
package com.caltavel.components.pmfw.event;

import com.caltavel.components.pmfw.ConceptWatchList;
import com.caltavel.concept.Concept;

import java.io.File;

public class FileChangeEvent
{
  /**
   * Type codes for the constructor's type argument; getType returns the code unchanged and nothing
   * here checks it against this set.
   */
  public static final int MODIFIED_FILE = 1;
  public static final int MISSING_FILE = 2;
  public static final int DIR_CONTENT_CHG = 3;
  public static final int FILE_REMOVED = 4;
  public static final int FILE_ADDED = 5;
  public static final int FILE_MODIFIED_DATE_CHANGED = 6;
  
  private int type;
  private Concept concept; 
  private File file;
  private ConceptWatchList watchedNodeList;
  
  public FileChangeEvent( ConceptWatchList watchedNodeList, int type, Concept concept, File file )
  {
    this.type = type;
    this.concept = concept;
    this.file = file;
    this.watchedNodeList = watchedNodeList;
  }
  
  public int getType() { return type; }
  
  public Concept getNode() { return concept; }
  
  public File getFile() { return file; }
  
  public ConceptWatchList getWatchedList() { return watchedNodeList; }
  
  public String toString()
  {
    // Calls concept.getTitle(), so a null concept throws here, while a null file just prints as
    // null.
    return FileChangeEvent.class.getName() 
        + "[type=" + type 
        + "; concept=" + concept.getTitle() 
        + "; file=" + file 
        + "]";
  }
}
