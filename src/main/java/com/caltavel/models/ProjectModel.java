/*
 * Maintains a project concept's links to its children, documents and relationships by issuing
 * insert, add and remove requests through data access, and finds document concepts by file or URL.
 * Concept types are told apart by numeric codes, and each checked branch casts to the matching
 * class. Adding inserts a child that is not yet persistent before linking it. Removing dispatches
 * on type and, for documents, tasks and remarks, on whether the concept sits among the children.
 * The project field mirrors the model's concept and is replaced by setConcept.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.util.Utilities;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ProjectModel contains the logic that is used to maintain and update
 * the references to children (Project, Document, Relationship, Remark) in a
 * project concept. 
 */
public class ProjectModel extends ConceptModel
{
private static transient Logger LOG = Logger.getLogger(ProjectModel.class);

private Project project;

public ProjectModel(DataServices ds, Project project)
{
  super(ds, project);
  this.project = project;
}

/**
 * An event concept also counts as local when the superclass test fails but the concept is among
 * the project's children, documents or relationships, or is a type 1003 relationship whose two
 * ends are both children.
 */
protected boolean isEventConceptLocal(Concept c)
{
  if (!super.isEventConceptLocal(c))
  {
    if (getProject() != null)
    {
      if (getProject().getChildren().contains(c) ||
              getProject().getDocuments().contains(c) ||
              getProject().getRelationships().contains(c))
      {
        return true;
      }
      else
      {
        // Relationship type
        if (c.getType() == 1003)
        {
          Relationship r = (Relationship) c;
          if (getProject().getChildren().contains(r.getPrimary()) && getProject().getChildren().contains(r.getSecondary()))
            return true;
        }
      }
    }
    else
    {
      System.out.println("Warning - Project pointer is null.");
    }

    return false;
  }
  else
    return true;
}

public Project getProject()
{
  return project;
}

public void setConcept(Concept concept)
{
  try
  {
    // The field is assigned before the superclass call. Any exception from either step is rethrown
    // as ClassCastException carrying the passed type.
    project = (Project) concept;
    super.setConcept(concept);
  }
  catch (Exception e)
  {
    throw new ClassCastException("A Project Model's concept type must be 1001 (Project). " + "[passed type=" + concept.getType() + "]");
  }
}

/**
 * Adds a child to the given project. If the child is not already in the concept
 * repository, it is added and then the concept graph is updated to reflect the
 * containership relationship.
 */
public void addChild(Concept child, int x, int y)
{
  addChild(child, new Layout(x, y));
}

/**
 * Add a child. If the concept was not already in the repository, it will be added.
 */
public void addChild(Concept child, Layout layout)
{
  // Validate that the child is of a type we can have as a child object.
  if (child.getType() == 1001 || child.getType() == 1008 || child.getType() == 1007 || child.getType() == 1006 || child.getType() == 1002 || child.getType() == 1010)
  {
    // Duplicates and the project itself are rejected with a log or console message, and nothing is
    // changed.
    if (!containsChild(child))
    {
      if (isSelf(child))
      {
        System.out.println("Can't add a project to itself.");
      }
      else
      {
        // A concept that is not yet persistent is inserted first, so the child link refers to a
        // stored concept. Type 1010 has no insert branch and is only linked.
        if (!isPersistent(child))
        {
          if (child.getType() == 1001 || child.getType() == 1008 || child.getType() == 1007)
          {
            insert().project(getLocalUser(), (Project) child);
          }
          else if (child.getType() == 1006)
          {
            insert().remark(getLocalUser(), (Remark) child);
          }
          else if (child.getType() == 1002)
          {
            insert().document(getLocalUser(), (Document) child);
          }
        }
        // Example: a new Remark of type 1006 is inserted with insert().remark and then linked here
        // with the given layout.
        add().child(getLocalUser(), getProject(), child, layout);
      }
    }
    else
    {
      LOG.error("Already contains a reference to this concept.");
    }
  }
  else
  {
    LOG.error("Only concept that are projects, project bundles, remarks or documents can be added to another project as a child object.");
  }
}

public void setTransform(Child c, AffineTransform transform, boolean sendEvent)
{
  // The flag takes its value from sendEvent only for this one layout change and is reset to true
  // afterwards, so later changes use true whatever was passed.
  getDataAccess().convertToMsg(sendEvent);
  change().layout(getLocalUser(), getProject(), c, transform);
  getDataAccess().convertToMsg(true);
}

public boolean containsChild(Concept c)
{
  return getProject().getChildren().contains(c);
}

protected boolean isSelf(Concept c)
{
  return getProject().equals(c);
}

public void addDocument(Document doc)
{
  // A new document is inserted and then linked. A stored document already in the document list is
  // skipped with a console message, and any other stored document is linked.
  if (!isPersistent(doc))
  {
    insert().document(getLocalUser(), doc);
  }
  else
  {

    if (getProject().getDocuments().contains(doc))
    {
      System.out.println("Document already exists in project \"" + getProject().getTitle() + "\"");
      return;
    }
  }
  add().document(getLocalUser(), getProject(), doc);
}

public void removeProject()
{
  throw new UnsupportedOperationException("Not implemented at this time.");
}

public boolean removeConcept(Concept c)
{
  // The type checks run before the child-membership check. Documents go through removeDocument,
  // other concepts that are children through removeChild, and the rest go to the superclass.
  if (c.getType() == 1004)
  {
    Child child = (Child) c;
    return removeChild(child);
  }
  else if (c.getType() == 1001 || c.getType() == 1008 || c.getType() == 1007)
  {
    // Types 1001, 1008 and 1007 are unlinked as children of this project rather than deleted.
    return removeProject((Project) c);
  }
  else if (c.getType() == 1003)
  {
    return removeRelationship((Relationship) c);
  }
  else if (c.getType() == 1002)
  {
    return removeDocument((Document) c);
  }
  else if (getProject().getChildren().contains(c))
  {
    return removeChild(c);
  }
  else
  {
    return super.removeConcept(c);
  }
}

/**
 * Logs the wrapped concept's text but passes the Child wrapper itself to the remove request.
 */
public boolean removeChild(Child child)
{
  LOG.info(getText(child.getConcept()));
  remove().child(getLocalUser(), getProject(), child);
  updateAclIfConceptIsInTrash(child.getConcept());
  return true;
}

public boolean removeChild(Concept child)
{
  LOG.info(getText(child));
  remove().child(getLocalUser(), getProject(), child);
  updateAclIfConceptIsInTrash(child);
  return true;
}

public boolean removeProject(Project project)
{
  LOG.info(getText(project));
  remove().child(getLocalUser(), getProject(), project);
  updateAclIfConceptIsInTrash(project);
  return true;
}


/**
 * A document linked as a child is unlinked as a child; otherwise it is taken off the project's
 * document list.
 */
public boolean removeDocument(Document doc)
{
  LOG.info(getText(doc));
  if (getProject().getChildren().contains(doc))
  {
    return removeChild(doc);
  }
  else
  {
    remove().document(getLocalUser(), getProject(), doc);
    updateAclIfConceptIsInTrash(doc);
    return true;
  }
}

/**
 * A task outside the children falls back to the superclass removal. Either path returns true, as
 * does removeRemark.
 */
public boolean removeTask(Task task)
{
  LOG.info(getText(task));
  if (getProject().getChildren().contains(task))
  {
    return removeChild(task);
  }
  else
  {
    super.removeTask(task);
    updateAclIfConceptIsInTrash(task);    
    return true;
  }
}

public boolean removeRemark(Remark remark)
{
  LOG.info(getText(remark));
  if (getProject().getChildren().contains(remark))
  {
    return removeChild(remark);
  }
  else
  {
    super.removeRemark(remark);
    updateAclIfConceptIsInTrash(remark);
    return true;
  }
}

/**
 * Only logs, so the calls made here after each removal have no further effect.
 */
protected void updateAclIfConceptIsInTrash(Concept c)
{
  LOG.debug("Method not currently being used.");
}

protected String getText(Concept concept)
{
  // Types 1005 and 1006 are labelled by description and all others by title. Newlines become
  // spaces, and the string goes to truncateString with a limit of 25.
  switch (concept.getType())
  {
    case 1005:
      return Utilities.truncateString(concept.getDescription().replaceAll("\n", " "), 25);
    case 1006:
      return Utilities.truncateString(concept.getDescription().replaceAll("\n", " "), 25);
    default:
      return Utilities.truncateString(concept.getTitle().replaceAll("\n", " "), 25);
  }
}

public Document getDocument(File file)
{
  Document doc = null;
  // The query matches the file's normalized name only as a substring of the stored path. The loop
  // narrows the candidates by resolving each path and comparing it with the file; the first equal
  // one wins, or null is returned.
  List results = select().query(Document.class, "getDocumentPath().indexOf(\"" + Utilities.normalizePath(file.getName()) + "\") > -1");

  if (!results.isEmpty())
  {
    int size = results.size();
    for (int i = 0; i < size; i++)
    {
      Document d = (Document) results.get(i);
      File f = Utilities.resolveLink(d.getDocumentPath());
      if (file.equals(f))
      {
        doc = d;
        break;
      }
    }
  }
  return doc;
}

public Document getDocument(URL url)
{
  Document doc = null;
  // Unlike the file lookup, this needs the stored path to equal the URL text exactly, and it takes
  // the first result.
  List results = select().query(Document.class, "getDocumentPath().equals(\"" + url.toString() + "\")");

  if (!results.isEmpty())
  {
    doc = (Document) results.get(0);
  }
  return doc;
}
}
