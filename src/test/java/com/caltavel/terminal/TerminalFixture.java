package com.caltavel.terminal;

import com.caltavel.ShutdownController;
import com.caltavel.components.registration.RegistrationService;
import com.caltavel.security.auth.LoginService;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Shutdownable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A Terminal on a temporary Env home, for command tests. The constructor registers a profile
 * behind the licence check, as the code does once a key is accepted (RegistrationService.registar
 * with name, email, password and login=y); being the first profile, it is the default one.
 * start() runs Terminal.run() on its own thread, on a Console fed from a pipe, up to the first
 * prompt; send(line) types a line and returns what the console printed up to the next prompt;
 * quit() types "quit" and waits for run() to end; end(text) ends the input after the text. A
 * startup failure still ends the JVM (Terminal.run calls System.exit(1)); a start that must end
 * so runs in a child JVM. The shutdown controller set here disposes components, network and
 * messaging as the GUI's does, but does not exit the JVM; the run's service threads (file
 * watchers, alarms, mailbox queue), which the program ends by its exit, stay behind in the test
 * JVM.
 */
public class TerminalFixture
{
    public static final long TIMEOUT = 60000;
    public static final String PROMPT = "caltavel:[";

    public final File home;
    public Terminal terminal;

    private final String oldUserHome = System.getProperty("user.home");
    private final ByteArrayOutputStream output = new ByteArrayOutputStream()
    {
        public synchronized void write(byte[] b, int off, int len)
        {
            super.write(b, off, len);
            notifyAll();
        }

        public synchronized void write(int b)
        {
            super.write(b);
            notifyAll();
        }
    };
    private int read;
    private PrintStream input;
    private Thread thread;

    public TerminalFixture(File home)
    {
        this(home, "Ann Lee", "ann@example.com", "secret");
    }

    public TerminalFixture(File home, String name, String email, String password)
    {
        this.home = home;
        System.setProperty("user.home", home.getPath());
        Env.initialize(home.getPath(), "Caltavel");
        final Map properties = new HashMap();
        properties.put("name", name);
        properties.put("email", email);
        properties.put("password", password);
        properties.put("login", "y");
        new RegistrationService()
        {
            {
                registar(properties);
            }
        };
        reset();
        System.setProperty("user.home", oldUserHome);
    }

    /**
     * Starts the terminal and returns what it printed up to its first prompt. After quit() it
     * may be called again: a new Terminal starts on the same home.
     */
    public String start() throws IOException
    {
        return start(null);
    }

    /** The same start, on the database of that name (Terminal.main's argument). */
    public String start(String database) throws IOException
    {
        System.setProperty("user.home", home.getPath());
        PipedInputStream in = new PipedInputStream();
        input = new PrintStream(new PipedOutputStream(in), true);
        terminal = new Terminal(new Console(in, new PrintStream(output, true, "UTF-8")), database);
        terminal.getShutdownService().setShutdownController(new ShutdownController()
        {
            public boolean shutdown(Shutdownable shutdownable)
            {
                return true;
            }

            public void shutdown()
            {
                terminal.getComponents().dispose();
                terminal.getNetwork().dispose();
                terminal.getMessaging().dispose();
            }
        });
        thread = new Thread(terminal, "TerminalFixture");
        thread.start();
        return next();
    }

    /** Types a line and returns what the console printed up to the next prompt. */
    public String send(String line)
    {
        input.println(line);
        return next();
    }

    /** Types "quit", waits for Terminal.run() to end and resets Env and the settings cache. */
    public void quit() throws InterruptedException
    {
        input.println("quit");
        join();
    }

    /** Types the text, ends the input there and waits for Terminal.run() to end, as quit() does. */
    public void end(String text) throws InterruptedException
    {
        input.print(text);
        input.close();
        join();
    }

    private void join() throws InterruptedException
    {
        thread.join(TIMEOUT);
        if (thread.isAlive())
            throw new IllegalStateException("The terminal did not end:\n" + output());
        reset();
        System.setProperty("user.home", oldUserHome);
    }

    /** Everything the console printed so far. */
    public String output()
    {
        try
        {
            return output.toString("UTF-8");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the next prompt and returns what was printed before it. */
    private String next()
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (output)
        {
            String printed;
            int at;
            while ((at = (printed = output()).indexOf(PROMPT, read)) < 0 || printed.indexOf("]> ", at) < 0)
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !thread.isAlive())
                    throw new IllegalStateException("No prompt came:\n" + printed);
                try
                {
                    output.wait(Math.min(left, 200));
                }
                catch (InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
            }
            int from = read;
            read = printed.indexOf("]> ", at) + 3;
            return printed.substring(from, at);
        }
    }

    private static void reset()
    {
        new LoginService().logout();
        System.clearProperty("new_reg");
        Env.reset();
        PropertyList.clearCache();
    }
}
