package com.caltavel.security.acl;

import com.caltavel.security.Principal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An access list: an owner and one entry per principal, the owner's entry (with Owner permissions)
 * included. Entries are only ever raised: adding an entry for a principal that is already listed
 * keeps the higher of the two permissions.
 */
public class Acl implements Serializable
{
    private static transient Logger LOG = Logger.getLogger(Acl.class);

    private static final long serialVersionUID = 1L;

    private String name;
    private AclUser owner;
    private List entries = new ArrayList();

    public Acl(String name, AclUser owner)
    {
        this.name = name;
        this.owner = owner;
        entries.add(new AclEntry(owner, Permissions.Owner()));
    }

    public String getName()
    {
        return name;
    }

    public Principal getOwner()
    {
        return owner;
    }

    public boolean isOwner(String userId)
    {
        return owner.getID().equals(userId);
    }

    public AclEntry[] getEntries()
    {
        return (AclEntry[]) entries.toArray(new AclEntry[entries.size()]);
    }

    public String[] getPrincipalIDs()
    {
        String[] ids = new String[entries.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ((AclEntry) entries.get(i)).getPrincipal().getID();
        return ids;
    }

    /**
     * The public ids (e-mail addresses) of the users in the list.
     */
    public String[] getUserPublicIDs()
    {
        List ids = new ArrayList();
        for (int i = 0; i < entries.size(); i++)
        {
            Principal p = ((AclEntry) entries.get(i)).getPrincipal();
            if (p instanceof AclUser && ((AclUser) p).getUser().getPublicID() != null)
                ids.add(((AclUser) p).getUser().getPublicID());
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    public boolean hasEntry(String principalId)
    {
        return getEntry(principalId) != null;
    }

    /**
     * Null when the principal is not listed.
     */
    public Permissions getPermissions(String principalId)
    {
        AclEntry entry = getEntry(principalId);
        return entry == null ? null : entry.getPermissions();
    }

    public Principal getPrincipal(String principalId)
    {
        AclEntry entry = getEntry(principalId);
        return entry == null ? null : entry.getPrincipal();
    }

    /**
     * True when the principal is the owner or is listed with all the given bits.
     */
    public boolean checkPermission(String principalId, int bits)
    {
        Permissions p = getPermissions(principalId);
        return isOwner(principalId) || (p != null && p.hasPermission(bits));
    }

    /**
     * Adds the entry, or raises the listed principal's permissions to the entry's when those are
     * higher. The caller must be the owner or hold the sharing bit (512); otherwise nothing changes
     * and false is returned.
     */
    public boolean addEntry(String callerId, AclEntry entry)
    {
        if (!checkPermission(callerId, Permissions.SHARE))
        {
            LOG.warn("Not allowed to change the acl \"" + name + "\" [caller=" + callerId + "]");
            return false;
        }
        AclEntry old = getEntry(entry.getPrincipal().getID());
        if (old == null)
            entries.add(entry);
        else if (old.getPermissions().getPermissions() < entry.getPermissions().getPermissions())
            entries.set(entries.indexOf(old), entry);
        return true;
    }

    /**
     * Removes the principal's entry; the owner's stays. The caller must be that principal, the
     * owner or hold the sharing bit (512).
     */
    public boolean removeEntry(String callerId, String principalId)
    {
        AclEntry entry = getEntry(principalId);
        if (entry == null || isOwner(principalId) || (!principalId.equals(callerId) && !checkPermission(callerId, Permissions.SHARE)))
            return false;
        return entries.remove(entry);
    }

    /**
     * Makes the user the owner, with an Owner entry; the former owner's entry stays. Only the owner
     * may do this.
     */
    public boolean setOwner(String callerId, AclUser owner)
    {
        if (!isOwner(callerId)) return false;
        AclEntry old = getEntry(owner.getID());
        if (old != null) entries.remove(old);
        entries.add(new AclEntry(owner, Permissions.Owner()));
        this.owner = owner;
        return true;
    }

    private AclEntry getEntry(String principalId)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            AclEntry entry = (AclEntry) entries.get(i);
            if (entry.getPrincipal().getID().equals(principalId)) return entry;
        }
        return null;
    }
}
