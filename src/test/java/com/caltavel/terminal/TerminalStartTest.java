package com.caltavel.terminal;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Terminal.run() on a registered default profile: registration finds the profile, login goes
 * through without a question, the services start and the prompt shows the home project until quit.
 */
public class TerminalStartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRegisteredProfileStartsAtThePromptAndQuits() throws Exception
    {
        TerminalFixture fixture = new TerminalFixture(tmp.getRoot());
        String started = fixture.start();
        assertTrue(started, started.startsWith("\nStarting Caltavel.\nStarting Registration Service.\nRegistration Complete.\nStarting Login Service.\nLogin Successful."));
        assertTrue(started, started.contains("Welcome to Caltavel."));
        assertTrue(fixture.output(), fixture.output().endsWith("caltavel:[Collections]> "));
        assertEquals("The \"nosuch\" command could not be found.\n", fixture.send("nosuch"));
        fixture.quit();
    }
}
