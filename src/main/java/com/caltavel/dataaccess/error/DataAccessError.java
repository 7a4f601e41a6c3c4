/*
 * Holds a data-layer failure as a message and an optional cause; the constructor is the only place
 * either is set.
 */
package com.caltavel.dataaccess.error;

/**
 * A failure inside the data layer, reported to the DataAccessErrorListeners.
 */
public class DataAccessError
{
    private String message;
    private Throwable cause;

    public DataAccessError(String message, Throwable cause)
    {
        this.message = message;
        this.cause = cause;
    }

    public String getMessage()
    {
        return message;
    }

    public Throwable getCause()
    {
        return cause;
    }

    public String toString()
    {
        // With a null cause there is no colon part, giving for example DataAccessError[disk full].
        return "DataAccessError[" + message + (cause == null ? "" : ": " + cause) + "]";
    }
}
