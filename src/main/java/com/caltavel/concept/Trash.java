package com.caltavel.concept;

import java.util.ArrayList;
import java.util.List;

/**
 * The trash (1000) of a concept, whose id is beingUsedBy. Its items do not travel with it.
 */
public class Trash extends Concept
{
    private static final long serialVersionUID = 1L;

    private String beingUsedBy;
    private transient List items;

    Trash(String beingUsedBy)
    {
        super(1000);
        this.beingUsedBy = beingUsedBy;
    }

    public String getBeingUsedBy()
    {
        return beingUsedBy;
    }

    public List getItems()
    {
        if (items == null) items = new ArrayList();
        return items;
    }
}
