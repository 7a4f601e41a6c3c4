package com.caltavel.util;

import java.util.UUID;

/**
 * Creates the globally unique ids of messages, notifications and invitations,
 * in the 8-4-4-4-12 upper case hex form that Utilities.isCaltavelID recognises.
 */
public class GUIDFactory
{
    public static String createGUID()
    {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
