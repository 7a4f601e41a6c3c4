/*
 * Holds a concept's keywords; getList returns the stored list itself, so callers add and remove
 * entries on it directly.
 */
package com.caltavel.concept.keyword;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The keywords of a concept.
 */
public class KeywordList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List list = new ArrayList();

    public List getList()
    {
        return list;
    }
}
