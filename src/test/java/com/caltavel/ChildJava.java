package com.caltavel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A main class run in a child JVM with the tests' class path, a working folder and a temporary
 * user.home, for the starts that end in System.exit. Its output (stdout and stderr) is kept.
 */
public class ChildJava
{
    public static final long TIMEOUT = 60000;

    private final Process process;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Thread reader;

    public ChildJava(File folder, File home, String... mainAndArgs) throws IOException
    {
        List command = new ArrayList();
        command.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Duser.home=" + home.getPath());
        command.addAll(Arrays.asList(mainAndArgs));
        process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        reader = new Thread("ChildJava output")
        {
            public void run()
            {
                try
                {
                    InputStream in = process.getInputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0;)
                    {
                        synchronized (output)
                        {
                            output.write(buffer, 0, n);
                            output.notifyAll();
                        }
                    }
                }
                catch (IOException e)
                {
                }
            }
        };
        reader.start();
    }

    /** Types a line on the child's standard input. */
    public void type(String line) throws IOException
    {
        process.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        process.getOutputStream().flush();
    }

    /** Waits until the output holds the text, and returns the output. */
    public String waitFor(String text) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (output)
        {
            while (!output().contains(text))
            {
                if (System.currentTimeMillis() > end || (!process.isAlive() && !reader.isAlive()))
                    throw new IllegalStateException("\"" + text + "\" did not come:\n" + output());
                output.wait(200);
            }
            return output();
        }
    }

    /** Waits for the child to end and returns its exit status. */
    public int exit() throws InterruptedException
    {
        if (!process.waitFor(TIMEOUT, TimeUnit.MILLISECONDS))
        {
            process.destroyForcibly();
            throw new IllegalStateException("The child JVM did not end:\n" + output());
        }
        reader.join(TIMEOUT);
        return process.exitValue();
    }

    /** Ends the child, if it still runs. */
    public void destroy()
    {
        process.destroyForcibly();
    }

    public String output()
    {
        synchronized (output)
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
    }
}
