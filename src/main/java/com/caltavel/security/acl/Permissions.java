package com.caltavel.security.acl;

import java.io.Serializable;

/**
 * A set of permission bits. The levels are cumulative masks, so their numeric order is their order of
 * privilege (Read < Write < Control < Owner) and the higher of two levels holds all the bits of the
 * lower. Bit 512 authorises sharing; Control (shown as "leader") and Owner hold it.
 */
public class Permissions implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int CONTROL = 4;
    public static final int SHARE = 512;
    public static final int OWNER = 1024;

    private int permissions;

    public Permissions(int permissions)
    {
        this.permissions = permissions;
    }

    public static Permissions Read()
    {
        return new Permissions(READ);
    }

    public static Permissions Write()
    {
        return new Permissions(READ | WRITE);
    }

    public static Permissions Control()
    {
        return new Permissions(READ | WRITE | CONTROL | SHARE);
    }

    public static Permissions Owner()
    {
        return new Permissions(READ | WRITE | CONTROL | SHARE | OWNER);
    }

    public int getPermissions()
    {
        return permissions;
    }

    /**
     * True when every given bit is set.
     */
    public boolean hasPermission(int bits)
    {
        return (permissions & bits) == bits;
    }

    /**
     * The level's name as the acl command takes it (read, write, leader, owner), else the number.
     */
    public String toString()
    {
        if (permissions == Owner().permissions) return "owner";
        if (permissions == Control().permissions) return "leader";
        if (permissions == Write().permissions) return "write";
        if (permissions == READ) return "read";
        return String.valueOf(permissions);
    }
}
