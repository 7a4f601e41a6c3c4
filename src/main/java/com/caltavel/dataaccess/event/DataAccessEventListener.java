/*
 * Receives data access changes and user actions as DataAccessEvents through one callback.
 */
package com.caltavel.dataaccess.event;

public interface DataAccessEventListener
{
    public void dataAccessCallback(DataAccessEvent e);
}
