package com.caltavel.user;

/**
 * A person. The profile is kept locally and does not travel with the person; a person that arrives
 * in a message gets an empty one.
 */
public class Person extends User
{
    private static final long serialVersionUID = 1L;

    private String homeID;
    private byte[] password;
    private boolean isBuddy;
    private String presence;
    private transient UserProfile profile;

    Person(String type, Name name, String publicID)
    {
        super(type, name, publicID);
    }

    public String getHomeID()
    {
        return homeID;
    }

    public void setHomeID(String homeID)
    {
        this.homeID = homeID;
    }

    public byte[] getPassword()
    {
        return password;
    }

    public void setPassword(byte[] password)
    {
        this.password = password;
    }

    public boolean isBuddy()
    {
        return isBuddy;
    }

    public void setIsBuddy(boolean isBuddy)
    {
        this.isBuddy = isBuddy;
    }

    public void setPresence(String presence)
    {
        this.presence = presence;
    }

    public UserProfile getProfile()
    {
        if (profile == null) profile = new UserProfile();
        return profile;
    }
}
