/*
 * Collects concepts reachable from one or more starting concepts into a flat list, following the
 * sub-lists chosen by list IDs (tasks, remarks, locations, relationships, documents, children).
 * Every concept, starting ones included, passes through the ConceptFilter chain in the order
 * filters were added; a filter may swap a concept or drop it by returning null. Filters are reset
 * at the start of each createList, so state such as seen concepts does not carry between builds.
 * In recursive mode each kept item is expanded in turn; otherwise only the direct items of each
 * starting concept are added.
 */
package com.caltavel.util;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.concept.Task;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds a filtered list of concepts.
 */
public class FilteredNodeList {

    private static transient Logger LOG = Logger.getLogger(FilteredNodeList.class);

    public static final int TASK_LIST_ID = 0;
    public static final int REMARK_LIST_ID = 1;
    public static final int LOCATION_LIST_ID = 2;
    public static final int RELATIONSHIP_LIST_ID = 3;
    public static final int DOCUMENT_LIST_ID = 4;
    public static final int CHILD_LIST_ID = 5;

    private boolean recursive;
    private List concepts;
    private int [] lists;
    private List filters;

    public FilteredNodeList() {
        this(false, false);
    }

    public FilteredNodeList(boolean recursive) {
        this(recursive, false);
    }

    public FilteredNodeList(boolean recursive, boolean cloneTree) {
        this.recursive = recursive;
        this.concepts = new ArrayList();
        this.filters = new ArrayList();

        // The default lists leave out LOCATION_LIST_ID; the order here sets the order in which
        // items are gathered.
        lists = new int[] {TASK_LIST_ID, REMARK_LIST_ID,
        RELATIONSHIP_LIST_ID, DOCUMENT_LIST_ID,
        CHILD_LIST_ID};
    }

    public void setListsToFilter(int[] lists) {
        this.lists = lists;
    }

    public void addFilter(ConceptFilter filter) {
        filters.add(filter);
    }

    public void removeFilter(ConceptFilter filter) {
        filters.remove(filter);
    }

    public void clear() {
        concepts.clear();
    }

    public void createList(Concept concept) {
        concepts.clear();
        resetFilters();
        buildList(applyFilters(concept), recursive);
    }

    /**
     * Filters are reset once for the whole list, so their state spans all starting concepts; for
     * example, UniqueNodeFilter keeps a concept reached from two roots only once.
     */
    public void createList(List concepts) {
        this.concepts.clear();
        resetFilters();
        int size=concepts.size();
        for (int i = 0; i < size; i++) {
            buildList(applyFilters( (Concept) concepts.get(i)), recursive);
        }
    }

    /**
     * Shallow copy; getList and getNodes return the live list, which the next createList or clear
     * empties.
     */
    public List getListCopy() {
        return new ArrayList(concepts);
    }

    public List getList() {
        return concepts;
    }

    public List getNodes() {
        return concepts;
    }

    /**
     * The concept is added before its items, giving a depth-first preorder. For a Child the
     * wrapped concept supplies the sub-lists, while the Child itself is what gets added. Recursion
     * stops only where sub-lists run out or filters return null.
     */
    protected void buildList(Concept concept, boolean recursive) {
        if (concept != null) {
            concepts.add(concept);

            List conceptList = null;
             if (concept instanceof Child) 
                 conceptList=getListsToSearch(((Child)concept).getConcept());
            else
                conceptList=getListsToSearch(concept);

            Concept aNode;
            int size=conceptList.size();
            for (int i = 0; i < size; i++) {
                aNode = (Concept) conceptList.get(i);
                aNode = applyFilters(aNode);
                if (aNode != null) {
                    if (recursive) buildList(aNode, this.recursive);
                    else concepts.add(aNode);
                }
            }
        }
    }

    /**
     * Documents and children are read only from a Project, relationships are skipped when null,
     * and unknown IDs add nothing.
     */
    protected List getListsToSearch(Concept concept) {
        ArrayList  items = new ArrayList();
        int list;
        for (int i = 0; i < lists.length;i++){
            list=lists[i];
            switch (list) {
            case TASK_LIST_ID:
                items.addAll(new TaskTree().getFlattenTaskTree(concept));
                break;
            case DOCUMENT_LIST_ID:
                if(concept instanceof Project){
                Project p=(Project)concept;
                    items.addAll(p.getDocuments().getConcepts());
                }
                break;
            case REMARK_LIST_ID:
                items.addAll(concept.getRemarks().getConcepts());
                break;
            case LOCATION_LIST_ID:
                items.addAll(concept.getLocations().getConcepts());
                break;
            case CHILD_LIST_ID:
                if(concept instanceof Project){
                   Project p=(Project)concept;
                    items.addAll(p.getChildren().getConcepts());
                }
                break;
            case RELATIONSHIP_LIST_ID:
                if (concept.getRelationships() != null) 
                    items.addAll(concept.getRelationships().getConcepts());
                break;
            default:
                break;
            }
        }
        return items;
    }

    /**
     * Flattens a concept's tasks and their subtasks depth-first; the contains check adds each task
     * once and stops at a task already seen.
     */
    protected static class TaskTree {
        private List tasks;

        private TaskTree() {
            this.tasks = new ArrayList();
        }

        protected void createList(Task task) {
            if (!tasks.contains(task)) {
                tasks.add(task);
                for (int i = 0; i < task.getTasks().size(); i++)
                    createList((Task)task.getTasks().get(i));
            }
        }

        /**
         * Clears the list first and returns it directly; getListsToSearch builds a new TaskTree
         * per call so results are not shared.
         */
        public List getFlattenTaskTree(Concept concept) {
            tasks.clear();
            for(int i = 0; i < concept.getTasks().size(); i++)
                createList((Task) concept.getTasks().get(i));
            return tasks;
        }
    }

    /**
     * Each filter receives the previous filter's output; the first null ends the chain and is
     * returned.
     */
    protected Concept applyFilters(Concept concept) {
        ConceptFilter filter;
        int size=filters.size();
        for (int i = 0; i < size; i++) {
            filter = (ConceptFilter) filters.get(i);
            concept = filter.applyFilter(concept);
            if (concept == null) {
                break;
            }
        }
        return concept;
    }

    protected void resetFilters() {
        ConceptFilter filter;
        int size=filters.size();
        for (int i = 0; i < size; i++) {
            filter = (ConceptFilter) filters.get(i);
            filter.reset();
        }
    }
}
