/*
 * Sorts message recipients drawn from one or two ID arrays into four groups: all recipients,
 * online ones, offline ones and non-Caltavel ones. Each generate call empties the result fields
 * through reset, removes the sender and local user, and merges two arrays by intersection,
 * symmetric difference or union. It then asks PresenceManager who is offline and UserServices who
 * is non-Caltavel. Those two steps write into the offline and non-Caltavel fields as side effects,
 * so they must run in the order setRecipientArrays uses. Getters return the fields themselves,
 * which stay null until the first generate or reset.
 */
package com.caltavel.util;

import com.caltavel.UserServices;
import com.caltavel.presence.PresenceManager;
import com.caltavel.security.acl.AccessControlledItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Splits a set of user IDs into all, online, offline and non-Caltavel recipients, leaving out the
 * sender and the local user. Results stay in fields until the next generate call.
 */
public class EMRecipientsGen
{
    private static transient Logger LOG = Logger.getLogger(EMRecipientsGen.class.getName());
    
    /**
     * Merge modes for two arrays; generate treats any value other than COMMON or UNCOMMON as a
     * union.
     */
    public static final int COMMON = 0;
    public static final int UNCOMMON = 1;
    public static final int UNION = 2;
    /**
     * When null, removeSenderFromRecipients removes only the sender.
     */
    private String localUserPublicID = null;
    private PresenceManager pm = null;
    /**
     * May be null, in which case no recipient is classed as non-Caltavel.
     */
    private UserServices us = null;
    
    private String[] onlineRecipients = null;
    private String[] offlineRecipients = null;
    private String[] allRecipients = null;
    private String[] nonCaltavelRecipients = null;
    
    public EMRecipientsGen(PresenceManager pm, String localUserPublicID, UserServices us)
    {
        this.pm = pm;
        this.localUserPublicID = localUserPublicID;
        this.us = us;
    }
    
    public EMRecipientsGen(PresenceManager pm)
    {
        this(pm, null, null);
    }
    
    public void setLocalUserID(String localUserPublicID)
    {
        this.localUserPublicID = localUserPublicID;
    }
    
    /**
     * Uses empty arrays rather than null, so appendArray and the getters see empty results when
     * nothing is generated.
     */
    public void reset()
    {
        onlineRecipients = new String[0];
        offlineRecipients = new String[0];
        allRecipients = new String[0];
        nonCaltavelRecipients = new String[0];
    }
    
    public void generate(String[] item1, String[] item2, String senderid)
    {
        generate(item1, item2, senderid, COMMON);
    }

    /**
     * With one array null, only the other is used and filterType is ignored; with both null every
     * result stays empty.
     */
    public void generate(String[] item1, String[] item2, String senderid, int filterType)
    {
        reset();
        if(item1 != null) {
            if(item2 != null)
                setRecipientArrays(item1, item2, senderid, filterType);
            else
                setRecipientArrays(item1, senderid);
        } else {
            if(item2 != null)
                setRecipientArrays(item2, senderid);
    }
    }
    
    /**
     * Reads the user IDs from each item's ACL, treating a missing item or ACL as a null array, and
     * merges with COMMON.
     */
    public void generate(AccessControlledItem item1, AccessControlledItem item2, String senderid)
    {
        generate( ((item1 != null) && (item1.getAcl() != null) ? item1.getAcl().getUserPublicIDs():null),
                  ((item2 != null && item2.getAcl() != null) ? item2.getAcl().getUserPublicIDs():null),
                  senderid);
    }
    
    /**
     * The returned arrays are the live fields, which the next generate replaces rather than
     * changes.
     */
    public String[] getRecipients()
    {
        return allRecipients;
    }
    
    public String[] getOnlineRecipients()
    {
        return onlineRecipients;
    }
    
    public String[] getOfflineRecipients()
    {
        return offlineRecipients;
    }
        
    public String[] getNonCaltavelRecipients()
    {
        return nonCaltavelRecipients;
    }
    
    /**
     * Order matters: removeOfflineRecipients fills the offlineRecipients field, so that field can
     * only be filtered after it. Non-Caltavel users from both the online and offline lists end up in
     * nonCaltavelRecipients.
     */
    private void setRecipientArrays(String[] item1, String senderid)
    {
        allRecipients = removeSenderFromRecipients(item1, senderid);
        onlineRecipients = removeOfflineRecipients(allRecipients, pm);
        onlineRecipients = removeNonCaltavelRecipients(onlineRecipients, us);
        offlineRecipients = removeNonCaltavelRecipients(offlineRecipients, us);
    }
    
    /**
     * Example with UNCOMMON and no local user: item1 [a,b], item2 [b,c] and sender a give
     * recipients1 [b], recipients2 [b,c] and allRecipients [c].
     */
    private void setRecipientArrays(String[] item1, String[] item2, String senderid, int filterType)
    {
        String[] recipients1 = null;
        String[] recipients2 = null;
        recipients1 = removeSenderFromRecipients(item1, senderid);
        recipients2 = removeSenderFromRecipients(item2, senderid);
        
        if(filterType == COMMON) {
            allRecipients = getCommonRecipients(recipients1, recipients2);
        } else  if(filterType == UNCOMMON) {
            allRecipients = getUnCommonRecipients(recipients1, recipients2);
        } else {
            allRecipients = getUnionRecipients(recipients1, recipients2);
        }
        
        onlineRecipients = removeOfflineRecipients(allRecipients, pm);
        onlineRecipients = removeNonCaltavelRecipients(onlineRecipients, us);
        offlineRecipients = removeNonCaltavelRecipients(offlineRecipients, us);
    }
    
    /**
     * List.remove drops only the first match, so a sender listed twice stays once. The local user
     * is removed too unless it is the sender, already gone. Example: [s,x,me] with sender s and
     * local user me gives [x].
     */
    public String[] removeSenderFromRecipients(String[] recipients, String userId)
    {
        ArrayList recipientsList = new ArrayList(Arrays.asList(recipients));
        recipientsList.remove(userId);
        
        if ( localUserPublicID != null && !localUserPublicID.equals(userId) )
            recipientsList.remove(localUserPublicID);
        
        recipients = new String[recipientsList.size()];
        recipientsList.toArray(recipients);
        return recipients;
    }
    
    /**
     * Keeps a's order by copying it before a is sorted in place for binarySearch, then appends
     * each b entry absent from a. Example: a [c,a] and b [a,d] give [c,a,d]; a duplicate in b that
     * is absent from a is appended twice.
     */
    private String[] getUnionRecipients(String[] a, String[] b) {
        String[] recipients = new String[a.length];
        System.arraycopy(a,0,recipients,0,a.length);
        java.util.Arrays.sort(a);
        int size = b.length;
        for(int i = 0; i < size; i++) {
            if(java.util.Arrays.binarySearch(a, b[i]) < 0)
                recipients = appendArray(b[i], recipients);
        }
        return recipients;
    } 
    
    /**
     * Sorts both input arrays in place, then walks the shorter one and keeps entries that binary
     * search finds in the longer, so the result comes out sorted. Example: a [y,x] and b [z,y,x]
     * give [x,y].
     */
    private String[] getCommonRecipients(String[] a, String[] b)
    {
        String[] recipients = new String[0];
        java.util.Arrays.sort(a);
        java.util.Arrays.sort(b);
        
        int size = a.length >  b.length ? b.length : a.length;
        String[] _a = a.length > b.length ? b : a;
        String[] _b = a.length > b.length ? a : b;
        
        for(int i = 0; i < size; i++)
        {
            // A NullPointerException raised for an entry is swallowed and that entry skipped.
            try{
                String s = _a[i];
                if (java.util.Arrays.binarySearch(_b, s) >= 0)
                    recipients = appendArray(s, recipients);
            } catch(java.lang.NullPointerException e) {};
        }
        return recipients;
    }
    
    /**
     * Symmetric difference: entries of a, then of b, that are not in the intersection. Because
     * getCommonRecipients sorted a and b in place, both parts come out sorted. Example: a [x,y]
     * and b [y,z] give [x,z].
     */
    private String[] getUnCommonRecipients(String[] a, String[] b) {
        String[] commonRecipts = getCommonRecipients(a, b);
        java.util.Arrays.sort(commonRecipts);
        String[] recipients  = new String[0];
        String s;
        int size = a.length;
        for(int i = 0; i < size; i++) {
            s = a[i];
            if(java.util.Arrays.binarySearch(commonRecipts, s) < 0)
                recipients = appendArray(s, recipients);
        }
        
        size = b.length;
        for(int i = 0; i < size; i++) {
            s = b[i];
            if(java.util.Arrays.binarySearch(commonRecipts, s) < 0)
                recipients = appendArray(s, recipients);
        }
        
        return recipients;
    }
    
    
    /**
     * Each entry whose presence status equals "Offline" is appended to the offlineRecipients field
     * and removed from the returned copy, while null entries stay. Indexing the original array
     * while removing from the list keeps the indexes valid.
     */
    private String[] removeOfflineRecipients(String[] recipients, PresenceManager pm)
    {
        ArrayList recipientsList = new ArrayList(Arrays.asList(recipients));
        int size = recipientsList.size();
        for(int i = 0; i < size; i++)
        {
            if((recipients[i] != null) && pm.getStatus(recipients[i]).equals("Offline"))
            {
                offlineRecipients = appendArray(recipients[i], offlineRecipients);
                recipientsList.remove(recipients[i]);
            }
        }
        recipients = new String[recipientsList.size()];
        recipientsList.toArray(recipients);
        return recipients;
    }
    
    /**
     * Appends to nonCaltavelRecipients across both calls in one generate run, rather than replacing
     * it. Without user services (the one-argument constructor) no recipient is taken for a
     * non-Caltavel user.
     */
    private String[] removeNonCaltavelRecipients(String[] recipients, UserServices us)
    {
        ArrayList recipientsList = new ArrayList(Arrays.asList(recipients));
        int size = recipientsList.size();
        for(int i = 0; i < size; i++)
        {
            if((recipients[i] != null) && us != null && us.isNonCaltavelUser(recipients[i]) )
            {
                nonCaltavelRecipients = appendArray( recipients[i], nonCaltavelRecipients);
                recipientsList.remove(recipients[i]);
            }
        }
        recipients = new String[recipientsList.size()];
        recipientsList.toArray(recipients);
        return recipients;
    }

    /**
     * Treats null as empty and returns a new array one longer, so every append copies the whole
     * array.
     */
    private String[] appendArray(String value, String[]values) {
        values = values == null ? new String[0]:values;
        String[] copy = values;
        values = new String[values.length + 1];
        System.arraycopy(copy, 0, values, 0, copy.length);
        values[copy.length] = value;
        return values;
    }
    
    /**
     * Each entry is followed by a comma, so [a,b] under the name all prints all=[a,b,]; null
     * prints name=[].
     */
    private String formatRecipientsArray(String name, String[] recipients)
    {
        String string = name+"=[";
        
        if(recipients == null) {
            string += "]";
            return string;
        }
        
        for(int i = 0; i < recipients.length; i++)
            string += recipients[i]+",";
        
        string += "]";
        return string;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(formatRecipientsArray("allRecipients", allRecipients)+";");
        buffer.append(formatRecipientsArray("onlineRecipients", onlineRecipients)+";");
        buffer.append(formatRecipientsArray("offlineRecipients", offlineRecipients)+";");
        buffer.append(formatRecipientsArray("nonCaltavelRecipients", nonCaltavelRecipients));
        return buffer.toString();
    }
}
