/*
 * A setup step builds a small concept graph: a "Collections" bundle holding four roots, one of
 * which holds a project retyped to 1008. Lineage is checked against that graph as the path runs
 * from the top location down to a concept. A project sent through Java serialization must still
 * equal the original while arriving without its children or locations.
 */
package com.caltavel.concept;

import static org.junit.Assert.*;

import com.caltavel.concept.lineage.Lineage;
import com.caltavel.concept.lineage.PathPart;
import com.caltavel.security.acl.AclUser;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ModelStructureTest
{
    private Person user = UserFactory.createPerson("Ann Lee", "ann@example.com");
    private Project roots, work, play, school, oldHome, oldHomeProjects;

    /**
     * The graph that Terminal.checkForDataStoreUpdates builds, with the same factory calls.
     */
    @Before
    public void buildMigration()
    {
        oldHomeProjects = ConceptFactory.createProject("Home", user);
        roots = ConceptFactory.createRootBundle("Collections", user);
        work = ConceptFactory.createRoot("Work", user);
        play = ConceptFactory.createRoot("Play", user);
        // Each placement is made in both directions, a Child in the parent and a location in the
        // child. Lineage climbs by locations, so leaving out addLocation would cut the path at
        // that concept.
        roots.addChild(ConceptFactory.createChild(work, new Layout(200.0, 200.0)));
        work.addLocation(roots);
        roots.addChild(ConceptFactory.createChild(play, new Layout(300.0, 200.0)));
        play.addLocation(roots);
        school = ConceptFactory.createRoot("School", user);
        roots.addChild(ConceptFactory.createChild(school, new Layout(250.0, 125.0)));
        school.addLocation(roots);
        oldHome = ConceptFactory.createRoot("Old Home", user);
        roots.addChild(ConceptFactory.createChild(oldHome, new Layout(250.0, 275.0)));
        oldHome.addLocation(roots);
        oldHome.addChild(ConceptFactory.createChild(oldHomeProjects, new Layout(25.0, 25.0)));
        // createProject gave the title "Home", so this makes it "Old Home Project", the last part
        // of the path checked below.
        oldHomeProjects.setTitle("Old " + oldHomeProjects.getTitle() + " Project");
        oldHomeProjects.addLocation(oldHome);
        // 1008 is the code that createProjectBundle gives, so the project becomes a bundle after
        // it is placed.
        oldHomeProjects.setType(1008);
    }

    @Test
    public void lineageRunsFromTheTopLocationToTheConcept()
    {
        assertEquals(Arrays.asList(roots, oldHome, oldHomeProjects), concepts(new Lineage(oldHomeProjects)));
        assertEquals("/Collections/Old Home/Old Home Project", new Lineage(oldHomeProjects).getPath().toString());

        // With two locations the path goes through the last accessed one, else the first.
        oldHomeProjects.addLocation(work);
        // The second placement needs both the location and the Child, as in the setup.
        work.addChild(new Child(oldHomeProjects, new Layout()));
        assertEquals(Arrays.asList(roots, oldHome, oldHomeProjects), concepts(new Lineage(oldHomeProjects)));
        // Marking work as last accessed switches the middle of the path from Old Home to Work.
        oldHomeProjects.getLocations().setLastAccessed(work);
        assertEquals(Arrays.asList(roots, work, oldHomeProjects), concepts(new Lineage(oldHomeProjects)));

        // A cycle ends the path.
        roots.addLocation(oldHomeProjects);
        // Climbing from roots would reach oldHomeProjects again, yet the path keeps its three
        // concepts, so a concept already on it is not added twice.
        assertEquals(Arrays.asList(roots, work, oldHomeProjects), concepts(new Lineage(oldHomeProjects)));
    }

    @Test
    public void receivedConceptsMatchLocalOnesWithoutTheirLinks() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(roots);
        out.close();
        Project received = (Project) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Equality and hash code still hold, although the original has four children and the copy
        // none, so neither looks at links.
        assertEquals(roots, received);
        assertEquals(roots.hashCode(), received.hashCode());
        assertEquals(0, received.getChildren().size());
        assertEquals(0, received.getLocations().size());
        // The owner comes through inside the ACL, so ownership checks on the copy still work by
        // the user's id.
        assertEquals(user, ((AclUser) received.getAcl().getOwner()).getUser());
        assertTrue(received.isOwner(user.getID()));

        // XMLTemplate.createProjectPList keeps the children whose concepts are exported
        List children = roots.getChildren().getConcepts();
        // retainAll compares each Child with the given concepts and keeps two, so a Child is equal
        // to the concept it places.
        children.retainAll(Arrays.asList(play, oldHome));
        assertEquals(2, children.size());
        assertTrue(children.get(0) instanceof Child);
        // Pruning the returned list leaves the project with four children, so getConcepts hands
        // back a separate list.
        assertEquals(4, roots.getChildren().size());
    }

    private static List concepts(Lineage lineage)
    {
        List result = new ArrayList();
        // Parts come in order from the top location down to the concept, matching the lists
        // expected above.
        for (Object part : lineage.getPath().getParts())
            result.add(((PathPart) part).getConcept());
        return result;
    }
}
