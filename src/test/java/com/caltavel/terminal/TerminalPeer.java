package com.caltavel.terminal;

import com.caltavel.Messaging;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * A terminal of the program in its own JVM (Env is static), started by PeerProcess: a
 * TerminalFixture on the home, with user settings, whose comm is started directly once the prompt
 * came (Network.start() refuses without an account in good standing). Arguments: home name email
 * [key=value ...] (user settings; true and false are booleans, com.caltavel.storagepeers takes ids
 * joined by ','). Logs to stderr.
 * <p>
 * Prints: CHILD title id, for each project in the home; READY email; NETWORK code text; ONLINE
 * email; OFFLINE email; RECEIVED type sender content; OUTBOX event owner (Added, Sent, Failed);
 * OUT line, for each line the console printed; DONE line, after each line read. Reads a command
 * per line and types it on the terminal, "\n" standing for the end of a line (answers to the
 * command's questions follow it), except "!start", which starts the comm directly again.
 */
public class TerminalPeer
{
    public static void main(String[] args) throws Exception
    {
        BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n"), "System.err"));
        Logger.getRootLogger().setLevel(Level.INFO);
        File home = new File(args[0]);
        TerminalFixture fixture = new TerminalFixture(home, args[1], args[2], "secret");
        PropertyList settings = new PropertyList(new File(home, "Caltavel/users/" + args[2] + "/uistore.plist"));
        for (int i = 3; i < args.length; i++)
        {
            String key = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(key.length() + 1);
            if (key.equals("com.caltavel.storagepeers"))
                settings.put(key, Arrays.asList(value.split(",")));
            else
                settings.put(key, value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        print(fixture.start());

        Terminal terminal = fixture.terminal;
        for (Concept child : ((Project) terminal.getSelectedNode()).getChildren().toArray())
            say("CHILD " + child.getTitle() + " " + child.getID());
        Messaging messaging = terminal.getMessaging();
        terminal.getNetwork().addNetworkListener(e -> say("NETWORK " + e.getType() + " " + e.getMessage()));
        messaging.getPresenceManager().addPresenceListener((PresenceEvent e) -> {
            boolean online = e.getType() != PresenceEvent.REMOVE && "Online".equals(e.getPresenceData().getStatus());
            say((online ? "ONLINE " : "OFFLINE ") + e.getPresenceData().getEmail());
        });
        messaging.addMessageListener(null, new MessageAdapter()
        {
            public void messageReceived(MessageEvent e)
            {
                say("RECEIVED " + e.getType() + " " + e.getSender() + " " + e.getBody().getContent());
            }
        });
        messaging.addMailboxEventListener("outbox", e -> {
            if (e.getType().equals("Added") || e.getType().equals("Sent") || e.getType().equals("Failed"))
                say("OUTBOX " + e.getType() + " " + e.getMailbox().getID());
        });
        terminal.getNetwork().getComm().start();
        say("READY " + args[2]);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (line.equals("!start"))
                terminal.getNetwork().getComm().start();
            else
                print(fixture.send(line.replace("\\n", "\n")));
            say("DONE " + line);
        }
        System.exit(0);
    }

    private static void print(String output)
    {
        for (String line : output.split("\n"))
            say("OUT " + line);
    }

    static synchronized void say(String line)
    {
        System.out.println(line);
        System.out.flush();
    }
}
