package com.caltavel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.Random;

/**
 * Remote service is a mechanism to allow running java applications to be
 * control though the command line.  It is intended to tell the application to
 * smoothly shutdown or stop.
 * 
 * The implementation is done using ports and sockets.  When the application
 * that is implementing the remote service is started, a socket connection
 * is opened for listening.  To tell the application to close, a connection
 * is made to the socket and commands are send (i.e. SHUTDOWN).
 */
public class RemoteService {

  /**
   * The port to listen
   */
  private int port = 10428;

  /**
   * The shutdown command.
   */
  private String shutdown = "SHUTDOWN";

  /**
   * The ip address to listen for connections.
   */
  private String ipAddress = "127.0.0.1";

  /**
   * Used to extend the number of bytes read for long shutdown commands.
   */
  private Random random = null;


  public RemoteService() {
  }


  public RemoteService(int port) {
    this.port = port;
  }


  public RemoteService(int port, String shutdown) {

    this.port = port;
    this.shutdown = shutdown;
  }


  public RemoteService(String ipAddress, int port, String shutdown) {

    this.ipAddress = ipAddress;
    this.port = port;
    this.shutdown = shutdown;
  }


  /**
   * Blocks the calling thread until the shutdown command arrives, then ends in stopped().
   */
  public void start() {
    await();
  }


  /**
   * Client side of await(). Each char is written as one byte (its low 8 bits). Any IOException
   * exits the VM with status 1.
   */
  public void stop() {

    try {

      // create and open socket connection
      Socket socket = new Socket(ipAddress, port);
      OutputStream stream = socket.getOutputStream();

      // send tell to close
      for (int i = 0; i < shutdown.length(); i++) {
        stream.write(shutdown.charAt(i));
      }

      // clean up
      stream.flush();
      stream.close();
      socket.close();
    } catch (IOException e) {

      // exit with error
      System.exit(1);
    }
  }


  /**
   * Listen for a shutdown command
   */
  protected void await() {

    ServerSocket serverSocket = null;
    try {

      // Listens only on ipAddress with a backlog of 1. If the port cannot be bound, the VM exits
      // with status 1 and no marker is created.
      serverSocket = new ServerSocket(port, 1, InetAddress.getByName(ipAddress));
    } catch (IOException e) {

      // exit with error
      System.exit(1);
    }

    // create a marker when running
    createRunningMarker();

    // continual listen for shutdown
    while (true) {

      Socket socket = null;
      InputStream stream = null;
      try {

        // wait for incomming connections
        socket = serverSocket.accept();
        // A silent client is dropped after 10 seconds: the read times out and counts as end of
        // input.
        socket.setSoTimeout(10 * 1000); // 10 sec
        stream = socket.getInputStream();

      } catch (AccessControlException ace) {

        continue;
      } catch (IOException e) {
        System.exit(1);
      }

      // read command
      StringBuffer command = new StringBuffer();
      // Up to 1024 bytes are read; the loop below only runs for commands longer than that.
      int expected = 1024; // read in the first 1024 bytes
      while (expected < shutdown.length()) {
        if (random == null) {
          random = new Random(System.currentTimeMillis());
        }
        expected += (random.nextInt() % 1024);
      }

      // read in the result
      while (expected > 0) {

        int ch = -1;
        try {
          ch = stream.read();
        } catch (IOException e) {
          ch = -1;
        }
        // End of stream, a read error or any control byte below 32 ends the command, so a trailing
        // newline is not part of the match.
        if (ch < 32) {
          break;
        }
        command.append((char) ch);
        expected--;
      }

      // close result
      try {
        socket.close();
      } catch (IOException e) {
        // ignore
      }

      // check command
      boolean match = command.toString().equals(shutdown);

      // check for shutdown
      if (match) {
        break;
      }
    }

    try {
      serverSocket.close();
    } catch (IOException e) {
      // swallow
    }

    stopped();
  }


  /**
   * This is the last call before the vm is shutdown.  This gives the
   * implementation a chance to shutdown gracefully.  The default behavior
   * is to shutdown.
   */
  public void stopped() {
    System.exit(0);
  }


  /**
   * Create a file marker to indicate that the service is running.
   */
  protected void createRunningMarker() {

    // Relative to the working directory, and removed on normal VM exit. A failure to create it is
    // only printed.
    File tmpFile = new File("running");
    try {
      tmpFile.createNewFile();
      tmpFile.deleteOnExit();
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }
}
