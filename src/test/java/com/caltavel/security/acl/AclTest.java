/*
 * Exercises the access-control model of concepts: the four permission levels, how entries for one
 * user combine, who may add entries, how a concept without a list of its own is governed by a
 * location's list, and that a copied document gets its own list. Each test builds persons and
 * concepts through the factories with no environment setup. It reads the result back through Acl
 * and the concept methods checkPermission, canModify, isOwner and getAcl. Grants always pass the
 * granting person's id to addEntry, and the return value tells whether that person was allowed to
 * add the entry.
 */
package com.caltavel.security.acl;

import static org.junit.Assert.*;

import com.caltavel.concept.Child;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import org.junit.Test;

public class AclTest
{
    /**
     * Passed to createProject as owner, so a new project's list already holds this person's entry,
     * first in getUserPublicIDs.
     */
    private final Person owner = UserFactory.createPerson("Olive Owner", "olive@example.com");
    private final Person member = UserFactory.createPerson("Max Member", "max@example.com");
    private final Person leader = UserFactory.createPerson("Lea Leader", "lea@example.com");

    @Test
    public void levelsAreOrderedAndEachHoldsTheBitsBelowIt()
    {
        // Ascending order: each level is compared with the one just before it.
        Permissions[] levels = {Permissions.Read(), Permissions.Write(), Permissions.Control(), Permissions.Owner()};
        for (int i = 1; i < levels.length; i++)
        {
            // Value, containment and non-containment checked pairwise, so hasPermission acts as a
            // bit test: Write holds Read's bits, and Read lacks Write's.
            assertTrue(levels[i - 1].getPermissions() < levels[i].getPermissions());
            assertTrue(levels[i].hasPermission(levels[i - 1].getPermissions()));
            assertFalse(levels[i - 1].hasPermission(levels[i].getPermissions()));
        }
        // The Control level prints as "leader".
        assertEquals("leader", Permissions.Control().toString());
    }

    @Test
    public void entriesCombineByTheHigherAndAreOnlyRaised()
    {
        Acl acl = ConceptFactory.createProject("Plan", owner).getAcl();
        AclUser m = AclUserFactory.createAclUser(member);
        acl.addEntry(owner.getID(), AclEntryFactory.createAclEntry(m, Permissions.Write()));
        // A lower grant for a user who already has an entry leaves the higher level in place: Read
        // after Write still gives Write.
        acl.addEntry(owner.getID(), AclEntryFactory.createAclEntry(m, Permissions.Read()));
        assertEquals(Permissions.Write().getPermissions(), acl.getPermissions(member.getID()).getPermissions());
        // A higher grant raises the same entry instead of adding one, so the list still has two
        // entries, owner and member, in the order they were added.
        acl.addEntry(owner.getID(), AclEntryFactory.createAclEntry(m, Permissions.Control()));
        assertEquals(Permissions.Control().getPermissions(), acl.getPermissions(member.getID()).getPermissions());
        assertEquals(2, acl.getEntries().length);
        assertArrayEquals(new String[] {"olive@example.com", "max@example.com"}, acl.getUserPublicIDs());
    }

    @Test
    public void onlyOwnerOrHolderOfBit512MayShare()
    {
        Project p = ConceptFactory.createProject("Plan", owner);
        Acl acl = p.getAcl();
        acl.addEntry(owner.getID(), AclEntryFactory.createAclEntry(AclUserFactory.createAclUser(member), Permissions.Write()));
        acl.addEntry(owner.getID(), AclEntryFactory.createAclEntry(AclUserFactory.createAclUser(leader), Permissions.Control()));
        // Read after the owner has granted entries to two other persons.
        assertTrue(p.isPublic());
        // Write lets the member modify the project but does not give SHARE, which the leader has
        // through Control.
        assertTrue(p.canModify(member.getID()));
        assertFalse(p.checkPermission(member.getID(), Permissions.SHARE));
        assertTrue(p.checkPermission(leader.getID(), Permissions.SHARE));
        // An id with no entry gets not even READ.
        assertFalse(p.checkPermission("stranger", Permissions.READ));

        Person other = UserFactory.createPerson("Otto Other", "otto@example.com");
        // addEntry returns false when the granting id lacks the right to share, and true when the
        // leader grants.
        assertFalse(acl.addEntry(member.getID(), AclEntryFactory.createAclEntry(AclUserFactory.createAclUser(other), Permissions.Read())));
        assertTrue(acl.addEntry(leader.getID(), AclEntryFactory.createAclEntry(AclUserFactory.createAclUser(other), Permissions.Read())));
        assertTrue(acl.hasEntry(other.getID()));
    }

    @Test
    public void conceptWithoutOwnListIsGovernedByItsLocation()
    {
        Project p = ConceptFactory.createProject("Plan", owner);
        // Created with a null owner, so this project and the document below have no list of their
        // own.
        Project sub = ConceptFactory.createProject("Sub", null);
        Document d = ConceptFactory.createDocument(new java.io.File("notes.txt"), null);
        // The chain d → sub → p is built through addLocation; the child link alone does not add a
        // location.
        p.addChild(new Child(sub, new Layout()));
        sub.addLocation(p);
        d.addLocation(sub);

        assertFalse(d.hasAcl());
        // The first list found up the chain is p's, returned as the same object, so ownership is
        // also read through it.
        assertSame(p, d.getLocationOfAcl());
        assertSame(p.getAcl(), d.getAcl());
        assertTrue(d.isOwner(owner.getID()));

        // With no owner and no location, the concept is its own location of acl, its list is null,
        // and isOwner answers false.
        Project loose = ConceptFactory.createProject("Loose", null);
        assertSame(loose, loose.getLocationOfAcl());
        assertNull(loose.getAcl());
        assertFalse(loose.isOwner(owner.getID()));
    }

    @Test
    public void documentCopyGetsItsOwnListAndAddPrincipalLeavesTheOriginal()
    {
        Document doc = ConceptFactory.createDocument(new java.io.File("report.txt"), owner);
        // Copy made from the original document.
        Document copy = ConceptFactory.createDocument(doc);
        // A grant made on the copy does not appear on the original, so the two lists are separate
        // while the owner and the document path carry over.
        copy.addPrincipal(owner.getID(), AclUserFactory.createAclUser(member), Permissions.Write());
        assertTrue(copy.getAcl().hasEntry(member.getID()));
        assertFalse(doc.getAcl().hasEntry(member.getID()));
        assertTrue(copy.isOwner(owner.getID()));
        assertEquals(doc.getDocumentPath(), copy.getDocumentPath());
    }
}
