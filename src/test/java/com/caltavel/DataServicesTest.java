package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data store jobs, through DataServices on the store that Env names for a user.
 */
public class DataServicesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Person ann = UserFactory.createPerson("Ann Lee", "ann@example.com");

    @Before
    public void home()
    {
        Env.initialize(tmp.getRoot().getPath(), null);
        Env.initializeUser("ann@example.com");
    }

    @After
    public void reset()
    {
        Env.reset();
    }

    private DataServices start()
    {
        DataServices ds = new DataServices();
        ds.start();
        return ds;
    }

    @Test
    public void theVersionIsStoredWithTheData()
    {
        DataServices ds = start();
        assertEquals(0, ds.getDataStoreVersion());
        synchronized (DataAccessTool.transactionLock)
        {
            ds.getDataAccess().getTransaction().begin();
            ds.setDataStoreVersion(1);
            ds.getDataAccess().getTransaction().commit();
        }
        assertEquals(1, start().getDataStoreVersion());
    }

    /**
     * As Terminal.checkForDataStoreUpdates does: one makePersistent of the roots stores the graph.
     */
    @Test
    public void aMigratedGraphIsStoredFromItsRoot()
    {
        DataServices ds = start();
        Project roots = ConceptFactory.createRootBundle("Collections", ann);
        Project oldHome = ConceptFactory.createRoot("Old Home", ann);
        Project projects = ConceptFactory.createProject("Home", ann);
        roots.addChild(ConceptFactory.createChild(oldHome, new Layout(250.0, 275.0)));
        oldHome.addLocation(roots);
        oldHome.addChild(ConceptFactory.createChild(projects, new Layout(25.0, 25.0)));
        synchronized (DataAccessTool.transactionLock)
        {
            ds.getDataAccess().getTransaction().begin();
            projects.addLocation(oldHome);
            ds.getDataAccess().getPersistenceManager().makePersistent(roots);
            projects.setType(1008);
            ds.getDataAccess().getTransaction().commit();
        }

        Concept found = start().getDataAccess().select().concept(projects.getID());
        assertEquals(1008, found.getType());
        assertEquals("Old Home", found.getLocations().get(0).getTitle());
        assertEquals("Collections", found.getLocations().get(0).getLocations().get(0).getTitle());
    }
}
