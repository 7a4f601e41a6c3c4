/*
 * Receives each data-layer failure as a DataAccessError through one callback.
 */
package com.caltavel.dataaccess.error;

public interface DataAccessErrorListener
{
    public void dataAccessErrorCallback(DataAccessError e);
}
