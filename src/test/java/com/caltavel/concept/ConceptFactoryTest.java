/*
 * Checks that ConceptFactory maps each type code from 1000 to 1010 to a concrete class and keeps
 * the code. It also checks that createNode gives a copy with the same class, title and visual
 * properties but a new id, no children and a layout of its own.
 */
package com.caltavel.concept;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConceptFactoryTest
{
    @Test
    public void eachTypeCodeGivesItsSubtype()
    {
        // Index i stands for code 1000 + i, so 1001, 1007, 1008 and 1009 all give Project; only
        // getType, not the class, tells those kinds apart.
        Class[] kinds = {Trash.class, Project.class, Document.class, Relationship.class, Child.class, Task.class,
            Remark.class, Project.class, Project.class, Project.class, Line.class};
        for (int i = 0; i < kinds.length; i++)
        {
            Concept c = ConceptFactory.createConcept(1000 + i, "t", null);
            assertSame(kinds[i], c.getClass());
            assertEquals(1000 + i, c.getType());
        }
        assertEquals(1009, ConceptFactory.createRootBundle("Collections", null).getType());
        assertEquals(1007, ConceptFactory.createRoot("Work", null).getType());
        assertEquals(1008, ConceptFactory.createProjectBundle("B", null).getType());
        assertEquals(1001, ConceptFactory.createProject("P", null).getType());
        assertEquals("call back", ConceptFactory.createConcept(1005, "call back", null).getDescription());
    }

    @Test
    public void createNodeCopiesTheKindAndValuesButNotTheLinks()
    {
        Project p = ConceptFactory.createProject("Plan", null);
        p.putVisualProperty("shape", "10");
        p.addChild(new Child(ConceptFactory.createTask("t", null), new Layout()));
        Concept n = ConceptFactory.createNode(p);
        assertSame(Project.class, n.getClass());
        assertEquals("Plan", n.getTitle());
        assertEquals("10", n.getVisualProperty("shape"));
        assertNotEquals(p.getID(), n.getID());
        assertEquals(0, ((Project) n).getChildren().size());
        // Translating the copy by (5, 5) must leave element 4 of the original's matrix at zero, so
        // the two do not share a Layout.
        n.getLayout().translate(5, 5);
        assertEquals(0.0, p.getLayout().getMatrix()[4], 0);
    }
}
