package com.caltavel;

/**
 * An item known by a unique id: concepts and users, the sources of data access events.
 */
public interface IdentifiableItem
{
    public String getID();
}
