package com.caltavel.concept;

import com.caltavel.security.acl.AclEntryFactory;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.Permissions;

/**
 * A document (1002): a local file (doc type 100) or a URL (101); the path is the file's absolute path
 * or the URL.
 */
public class Document extends Concept
{
    private static final long serialVersionUID = 1L;

    private int docType;

    Document()
    {
        super(1002);
    }

    public int getDocType()
    {
        return docType;
    }

    public void setDocType(int docType)
    {
        this.docType = docType;
    }

    public boolean isURL()
    {
        return docType == 101;
    }

    public boolean isEmail()
    {
        return getDocumentPath().startsWith("mailto:");
    }

    /**
     * Adds the principal to the governing access list, on the caller's authority (see Acl.addEntry).
     */
    public void addPrincipal(String callerId, AclUser principal, Permissions permissions)
    {
        if (getAcl() != null) getAcl().addEntry(callerId, AclEntryFactory.createAclEntry(principal, permissions));
    }
}
