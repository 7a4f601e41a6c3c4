package com.caltavel.terminal.cmds;

import static org.junit.Assert.*;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.models.ProjectModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * share, unshare, shared, acl, acltask, aclremark and sharetest on a registered profile (Ann Lee)
 * with a second person (Bob Ray) in the store. Plan is a project under Work whose access list
 * gives Bob write; it holds the document report.txt, a task and a remark, all Ann's.
 */
public class ShareAclTest extends TerminalCmdTest
{
    private Project plan;
    private Document report;
    private Task task;
    private Remark remark;

    @Before
    public void start() throws Exception
    {
        plan = project(work, "Plan", bob, Permissions.Write());
        report = document(plan, "report.txt", ann);
        task = ConceptFactory.createTask("a task", ann);
        da.add().task(ann, plan, task);
        remark = ConceptFactory.createRemark("a remark", ann);
        da.add().remark(ann, plan, remark);
        fixture.terminal.setSelectedNode(plan);
    }

    /**
     * Sharing copies the project's users onto the document, task or remark and names the project
     * in its access list; shared reports it, also for a task under no access list; unsharing
     * takes both off again. Refusals first.
     */
    @Test
    public void shareAndUnshareADocumentTaskAndRemarkWithTheSelectedProject()
    {
        fixture.terminal.setSelectedNode(plan.getLocations().get(0));
        assertEquals("\nSelected concept must be a project.\n", fixture.send("share -d report.txt"));
        fixture.terminal.setSelectedNode(plan);
        assertEquals("\nMissing concept name.\n", fixture.send("share -d"));
        assertEquals("\nUnable to located named concept.\n", fixture.send("share -d nosuch.txt"));
        assertEquals("\nUnable to located named concept.\n", fixture.send("share report.txt"));
        assertEquals("\n\"report.txt\" is not being shared with this project.\n\n", fixture.send("shared -d report.txt"));

        fixture.send("share -d report.txt");
        fixture.send("share -t 0");
        fixture.send("share -r 0");
        Concept[] shared = { report, task, remark };
        for (int i = 0; i < shared.length; i++)
        {
            assertEquals(shared[i].getTitle(), Permissions.Write().getPermissions(), shared[i].getAcl().getPermissions(bob.getID()).getPermissions());
            assertTrue(shared[i].getTitle(), shared[i].getAcl().hasEntry(plan.getID()));
        }
        assertEquals("\n\"report.txt\" is being shared with this project.\n\n", fixture.send("shared -d report.txt"));
        assertEquals("\n\"a remark\" is being shared with this project.\n\n", fixture.send("shared -r 0"));
        String listed = fixture.send("shared -l");
        assertTrue(listed, listed.contains("Document - report.txt\n") && listed.contains("Task - a task\n") && listed.contains("Remark - a remark\n"));
        assertTrue(fixture.send("shared -la").contains("Project - Plan\n"));

        fixture.send("unshare -d report.txt");
        fixture.send("unshare -t 0");
        fixture.send("unshare -r 0");
        for (int i = 0; i < shared.length; i++)
            assertArrayEquals(shared[i].getTitle(), new String[] { ann.getID() }, shared[i].getAcl().getPrincipalIDs());
        assertEquals("\n\"a task\" is not being shared with this project.\n\n", fixture.send("shared -t 0"));
        assertEquals("\n\n", fixture.send("shared -l"));
        Project loose = ConceptFactory.createProject("Loose", null);
        da.insert().concept(ann, loose);
        da.add().task(ann, loose, ConceptFactory.createTask("no list", null));
        fixture.terminal.setSelectedNode(loose);
        assertEquals("\n\"no list\" is not being shared with this project.\n\n", fixture.send("shared -t 0"));
    }

    /**
     * Raising, not lowering; an unshare keeps the owner and a user whom another shared location
     * of the document lists; only the owner (or a holder of the sharing bit) can share.
     */
    @Test
    public void sharingRaisesAndUnsharingKeepsOwnersAndUsersOfAnotherSharedLocation() throws Exception
    {
        Person carl = person("Carl Poe", "carl@example.com");
        da.add().user(ann, plan, carl, Permissions.Write());
        Project other = project(plan.getLocations().get(0), "Other", bob, Permissions.Read());
        da.add().document(ann, other, report);
        da.add().user(ann, report, bob, Permissions.Read());

        fixture.terminal.setSelectedNode(other);
        fixture.send("share -d report.txt");
        fixture.terminal.setSelectedNode(plan);
        fixture.send("share -d report.txt");
        assertEquals(Permissions.Write().getPermissions(), report.getAcl().getPermissions(bob.getID()).getPermissions());
        assertTrue(report.getAcl().hasEntry(carl.getID()));

        fixture.send("unshare -d report.txt");
        assertEquals(new HashSet(Arrays.asList(new String[] { ann.getID(), bob.getID(), other.getID() })), new HashSet(Arrays.asList(report.getAcl().getPrincipalIDs())));

        fixture.terminal.setSelectedNode(other);
        fixture.send("unshare -d report.txt");
        assertArrayEquals(new String[] { ann.getID() }, report.getAcl().getPrincipalIDs());

        Document bobs = document(plan, "bobs.txt", bob);
        fixture.terminal.setSelectedNode(plan);
        fixture.send("share -d bobs.txt");
        assertArrayEquals(new String[] { bob.getID() }, bobs.getAcl().getPrincipalIDs());
    }

    /**
     * acl lists, adds (asking whether enclosed items follow), changes and removes users on the
     * selected node, a task or a remark; its refusals.
     */
    @Test
    public void aclListsAddsChangesAndRemovesUsers()
    {
        assertEquals("\nowner  Ann Lee\nwrite  Bob Ray\n\n", fixture.send("acl -l"));
        assertEquals("\nFormatted incorrectly\n", fixture.send("acltask -l"));
        assertEquals("\nMissing concept\n", fixture.send("aclremark 3 -l"));
        assertEquals("\nMissing concept\n", fixture.send("aclremark 3 -la"));
        assertEquals("\nIncorrect format.\n", fixture.send("acl -a read"));
        assertEquals("\nIncorrect format.\n", fixture.send("acl -r"));
        assertEquals("\nIncorrect permissions.\n", fixture.send("acl -a boss bob@example.com"));
        assertEquals("\nCan't find user.\n", fixture.send("acl -a read nobody@example.com"));
        assertEquals("\nCan't find user.\n", fixture.send("acl -r nobody@example.com"));

        fixture.send("share -d report.txt");
        assertTrue(fixture.send("acl -a read bob@example.com\ny").contains("Apply to enclosed items? [y/n]:"));
        assertEquals("\nowner  Ann Lee\nread  Bob Ray\n\n", fixture.send("acl -l"));
        assertEquals(Permissions.Read().getPermissions(), report.getAcl().getPermissions(bob.getID()).getPermissions());

        fixture.send("aclremark 0 -a leader bob@example.com\nn");
        assertEquals("\nowner  Ann Lee\nleader  Bob Ray\n\n", fixture.send("aclremark 0 -l"));
        fixture.send("acltask 0 -a 1 bob@example.com\nn");
        assertEquals("\nowner  Ann Lee\nread  Bob Ray\n\n", fixture.send("acltask 0 -l"));
        fixture.send("aclremark 0 -r bob@example.com");
        assertEquals("\nowner  Ann Lee\n\n", fixture.send("aclremark 0 -l"));
        fixture.send("acl -r bob@example.com");
        assertEquals("\nowner  Ann Lee\n\n", fixture.send("acl -l"));
    }

    /**
     * sharetest runs the inheritance of a Read change for a person over the selected node's shared
     * items, asking for each; it is read-only, so no access list changes.
     */
    @Test
    public void sharetestAsksAboutEnclosedItemsAndChangesNothing()
    {
        assertEquals("\nMissing user's public id.\n", fixture.send("sharetest"));
        assertEquals("\nUnable to locate a person with the public id [nobody@example.com]\n", fixture.send("sharetest nobody@example.com"));
        fixture.send("share -d report.txt");
        assertEquals("\nAlso add the users to: report.txt? [y/n]: ", fixture.send("sharetest bob@example.com\ny"));
        assertEquals(Permissions.Write().getPermissions(), plan.getAcl().getPermissions(bob.getID()).getPermissions());
        assertEquals(Permissions.Write().getPermissions(), report.getAcl().getPermissions(bob.getID()).getPermissions());
    }

    /**
     * A change of Bob's permission applied to enclosed items reaches a shared project that lists
     * him past one that does not, which stays without him.
     */
    @Test
    public void aclChangeOnEnclosedItemsPassesAProjectThatDoesNotListTheUser()
    {
        Project other = project(plan, "Other", person("Carl Poe", "carl@example.com"), Permissions.Read());
        Project third = project(plan, "Third", bob, Permissions.Write());
        String changed = fixture.send("acl -a read bob@example.com\ny");
        assertFalse(changed, changed.contains("Exception"));
        assertEquals(Permissions.Read().getPermissions(), third.getAcl().getPermissions(bob.getID()).getPermissions());
        assertFalse(other.getAcl().hasEntry(bob.getID()));
    }

    /**
     * The end of the input ends sharetest's question as "n" does, and then the terminal.
     */
    @Test
    public void theEndOfTheInputEndsSharetestsQuestion() throws Exception
    {
        fixture.send("share -d report.txt");
        fixture.end("sharetest bob@example.com\n");
        assertTrue(fixture.output(), fixture.output().endsWith("\nAlso add the users to: report.txt? [y/n]: "));
    }

    private Project project(Concept in, String title, User user, Permissions permissions)
    {
        Project project = ConceptFactory.createProject(title, ann);
        new ProjectModel(fixture.terminal.getDataServices(), (Project) in).addChild(project, 0, 0);
        da.add().user(ann, project, user, permissions);
        return project;
    }

    private Document document(Project in, String name, User owner) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        FileWriter out = new FileWriter(file);
        out.write(name);
        out.close();
        Document document = ConceptFactory.createDocument(file, owner);
        new ProjectModel(fixture.terminal.getDataServices(), in).addDocument(document);
        return document;
    }
}
