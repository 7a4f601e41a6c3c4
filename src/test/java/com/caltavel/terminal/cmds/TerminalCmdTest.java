package com.caltavel.terminal.cmds;

import com.caltavel.concept.Child;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.terminal.TerminalFixture;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Command tests start a terminal on a registered profile (Ann Lee, the local user) with a second
 * person in the store (Bob Ray, inserted as the data access inserts users); work is the Work root
 * under Collections, which is selected.
 */
public abstract class TerminalCmdTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected TerminalFixture fixture;
    protected DataAccess da;
    protected User ann;
    protected Person bob;
    protected Project work;

    @Before
    public void startTerminal() throws Exception
    {
        fixture = new TerminalFixture(tmp.newFolder("home"));
        fixture.start();
        da = fixture.terminal.getDataServices().getDataAccess();
        ann = fixture.terminal.getUserServices().getLocalUser();
        bob = person("Bob Ray", "bob@example.com");
        work = (Project) ((Child) ((Project) fixture.terminal.getSelectedNode()).getChildren().get(0)).getConcept();
    }

    @After
    public void quitTerminal() throws Exception
    {
        fixture.quit();
    }

    protected Person person(String name, String email)
    {
        Person person = UserFactory.createPerson(name, email);
        da.insert().user(person);
        return person;
    }
}
