package com.caltavel.components.registration;

import static org.junit.Assert.*;

import com.caltavel.DataServices;
import com.caltavel.UserServices;
import com.caltavel.concept.Project;
import com.caltavel.user.Person;
import com.caltavel.util.Env;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrationServiceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset()
    {
        Env.reset();
    }

    /**
     * What registar stores (after an accepted key) is what the next start finds: the person, by the
     * user id it leaves in Env, and the home with its roots.
     */
    @Test
    public void aRegisteredPersonAndHomeAreFoundByTheNextStart()
    {
        Env.initialize(tmp.getRoot().getPath(), null);
        Map properties = new HashMap();
        properties.put("name", "Ann Lee");
        properties.put("email", "ann@example.com");
        properties.put("password", "secret");
        new RegistrationService().registar(properties);

        DataServices ds = new DataServices();
        ds.start();
        UserServices users = new UserServices(ds, true);
        Person ann = (Person) users.getLocalUser();
        assertEquals("ann@example.com", ann.getPublicID());
        assertFalse(ann.isBuddy());
        Project home = (Project) users.getHomeConceptFor(ann);
        assertEquals(3, home.getChildren().size());
        assertEquals("Work", home.getChildren().get(0).getTitle());
        assertTrue(home.isOwner(ann.getID()));
    }
}
