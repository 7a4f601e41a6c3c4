package com.caltavel.user;

/**
 * Creates users with fresh ids.
 */
public class UserFactory
{
    public static Person createPerson(String name, String email)
    {
        return new Person("PERSON", Name.createPersonName(name), email);
    }

    public static Person createPerson(String first, String last, String email)
    {
        return new Person("PERSON", Name.createPersonName(first, last), email);
    }

    /**
     * Someone outside the system, reached by e-mail and named by the address.
     */
    public static Person createNonCaltavelPerson(String email)
    {
        return new Person("NON_CALTAVEL_PERSON", Name.createPersonName(email), email);
    }

    /**
     * An unsaved stand-in for the sender of a message, named by the public id.
     */
    public static Person createTemporaryPerson(String publicID)
    {
        return new Person("PERSON", Name.createPersonName(publicID), publicID);
    }
}
