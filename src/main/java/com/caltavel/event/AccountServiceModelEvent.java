/*
 * Event reporting the progress of an account service request as started, finished or failed. It
 * can carry the exception behind a failure.
 */
package com.caltavel.event;

import java.util.EventObject;

public class AccountServiceModelEvent extends EventObject {
    public static final int REQUEST_STARTED = 1;
    public static final int REQUEST_FINISHED = 2;
    public static final int REQUEST_FAILED = 3;
    private int typeOfEvent;
    private Exception error;

    public AccountServiceModelEvent(Object source, int typeOfEvent) {
        // Without an exception argument the error is null, so getException returns null.
        this(source, typeOfEvent, null);
    }

    public AccountServiceModelEvent(Object source, int typeOfEvent,
        Exception error) {
        super(source);
        this.typeOfEvent = typeOfEvent;
        this.error = error;
    }

    public int getType() {
        return typeOfEvent;
    }

    public Exception getException() {
        return error;
    }
}
