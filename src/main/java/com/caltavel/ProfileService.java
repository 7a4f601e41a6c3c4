/*
 * Talks to a remote profile service over HTTP POST, where each request is one form-encoded line
 * whose cmd value selects put, get one or get all. sendProfile builds a Profile from a User and
 * posts it on a new thread. getProfile and getProfiles block until the reply arrives and parse it
 * into Profile objects. The wire keys and delimiters are static fields shared by the outer class,
 * the inner Profile and the sender thread. Each request reads PROFILES_URL when it opens its
 * connection, so changing it redirects every later call. Read failures are logged and rethrown as
 * UnableToGetProfileException, while put failures are only logged.
 */
package com.caltavel;

import com.caltavel.user.User;
import com.caltavel.user.UserFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ProfileService {

  private static transient Logger LOG = Logger.getLogger(ProfileService.class);
  
  /**
   * Every request builds its URL from this at call time, so the reassignment in main redirects all
   * requests made after it.
   */
  private static String PROFILES_URL = "http://www.profiles.example/services/profile";

  private static String QUERY_TAG = "?";
  private static String DELIMITER = "&";
  private static String KEY_VALUE_DELIMITER = "=";

  private static String CMD_TAG = "cmd";
  private static String PUT_CMD = "p";
  private static String GET_CMD = "g";
  private static String GET_ALL_CMD = "ga";

  private static String ID_TAG = "id";
  private static String PUBLIC_ID_TAG = "pid";
  private static String NAME_TAG = "name";
  private static String LAST_MODIFIED_TAG = "last-modified";
  private static String MODIFIED_COUNT = "modified-count";

  /**
   * Written by each ProfileLoadThread with the last integer line of the put reply; sendProfile
   * returns before that happens, so reading it right after a send may still show 0 or an earlier
   * code.
   */
  private int putResultCode;

  public ProfileService() {
  }

  public void sendProfile(User user) {
    // Returns at once, and the post and its result happen on the new thread; network errors are
    // logged there and never reach the caller.
    new ProfileLoadThread(new Profile(user)).start();
  }

  public List getProfiles() throws RuntimeException {

    List profiles = new ArrayList();

    try {

      // create the url
      URL url = new URL(PROFILES_URL);
      URLConnection connection = url.openConnection();

      // enable posting
      connection.setDoOutput(true);

      // create post data
      String parameters = CMD_TAG + KEY_VALUE_DELIMITER + GET_ALL_CMD;

      // post data
      PrintWriter out = new PrintWriter(connection.getOutputStream());
      out.println(parameters);
      out.close();

      // read post result
      BufferedReader in = new BufferedReader(
          new InputStreamReader(connection.getInputStream()));
          
      String inputLine;
      Properties props = new Properties();
      while ((inputLine = in.readLine()) != null) {
        
        // end of object
        if (inputLine.equals(" ")) {
          if (!props.isEmpty()) {
            profiles.add(new Profile(props));
          }
          props.clear();
          continue;
        }
          
        // Example: name=Jane gives two parts and is stored. A value that holds another = gives
        // three parts, and id= gives one part because split drops the trailing empty string, so
        // both lines are skipped.
        String[] parts = inputLine.split(KEY_VALUE_DELIMITER);
        if ((parts != null) && (parts.length == 2)) {
          props.put(parts[0], parts[1]);
        }
      }
      in.close();
      
      return profiles;

    } catch (Exception e) {
      LOG.error("", e);
      // The cause goes only to the log; the thrown exception carries no message.
      throw new UnableToGetProfileException();
    }
  }

  public Profile getProfile(String id) throws RuntimeException {

    try {

      // create the url
      URL url = new URL(PROFILES_URL);
      URLConnection connection = url.openConnection();

      // enable posting
      connection.setDoOutput(true);

      // create post data
      String parameters = CMD_TAG + KEY_VALUE_DELIMITER + GET_CMD + DELIMITER
          + ID_TAG + KEY_VALUE_DELIMITER + URLEncoder.encode(id, StandardCharsets.UTF_8);

      // post data
      PrintWriter out = new PrintWriter(connection.getOutputStream());
      out.println(parameters);
      out.close();

      // read post result
      Properties props = new Properties();
      InputStream in = connection.getInputStream();
      // This reply is parsed in java.util.Properties format (key=value or key:value lines), not in
      // the space-separated records that getProfiles reads.
      props.load(in);
      in.close();
      if ((props == null) || props.isEmpty()) {
        // An empty reply means the service has no profile for that id, so the caller gets null
        // instead of an exception.
        return null;
      }

      Profile profile = new Profile(props);
      LOG.debug("PROFILE: " + profile.toString());

      return profile;

    } catch (Exception e) {
      LOG.error("", e);
      throw new UnableToGetProfileException();
    }
  }

  /**
   * Not static, so each Profile holds a reference to the ProfileService that made it.
   */
  public class Profile {

    private String id;
    private String pid;
    private String name;
    private String lastModified;
    private String modifiedCount;

    public Profile(Map data) {

      id = (String) data.get(ID_TAG);
      pid = (String) data.get(PUBLIC_ID_TAG);
      name = (String) data.get(NAME_TAG);

      lastModified = (String) data.get(LAST_MODIFIED_TAG);
      // A missing counter, or the literal text null sent by the server, is stored as "0", so
      // neither counter is null after this constructor; id, pid and name may still be null.
      lastModified = ((lastModified != null) && !lastModified.equals("null")) ? lastModified
          : "0";

      modifiedCount = (String) data.get(MODIFIED_COUNT);
      modifiedCount = ((modifiedCount != null) && !modifiedCount
          .equals("null")) ? modifiedCount : "0";
    }

    public Profile(User user) {

      id = user.getID();
      pid = user.getPublicID();
      name = user.getFormattedName();
      lastModified = "0";
      modifiedCount = "0";
    }

    public String getName() {
      return (name);
    }

    public String getID() {
      return (id);
    }

    public String getPublicID() {
      return (pid);
    }

    /**
     * Prints one tab-separated line in the order id, pid, name, lastModified, modifiedCount; a
     * null field prints as null.
     */
    public void list(PrintStream out) {

      StringBuffer buf = new StringBuffer();

      buf.append(id);
      buf.append("\t");
      buf.append(pid);
      buf.append("\t");
      buf.append(name);
      buf.append("\t");
      buf.append(lastModified);
      buf.append("\t");
      buf.append(modifiedCount);

      out.println(buf.toString());
    }

    public Map getValues() {

      Map values = new HashMap();

      values.put(ID_TAG, id);
      values.put(PUBLIC_ID_TAG, pid);
      values.put(NAME_TAG, name);
      values.put(LAST_MODIFIED_TAG, lastModified);
      values.put(MODIFIED_COUNT, modifiedCount);

      return (values);
    }

    /**
     * This string is appended directly to the put request, so its keys and delimiters are part of
     * the wire format, and each value is form-encoded. The two counters are not included.
     */
    public String toString() {

      StringBuffer buf = new StringBuffer();

      // Example: name Jane Doe, pid P1 and id 7 give name=Jane+Doe&pid=P1&id=7.
      buf.append(NAME_TAG + KEY_VALUE_DELIMITER + encode(getName()) + DELIMITER);
      buf.append(PUBLIC_ID_TAG + KEY_VALUE_DELIMITER + encode(getPublicID())
          + DELIMITER);
      buf.append(ID_TAG + KEY_VALUE_DELIMITER + encode(getID()));

      return (buf.toString());
    }

    /** A missing value is sent as the text "null", as before. */
    private String encode(String value) {
      return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
  }

  /**
   * Not static, so it writes putResultCode on the service that started it.
   */
  class ProfileLoadThread extends Thread {

    private Profile p;

    public ProfileLoadThread(Profile p) {
      this.p = p;
    }

    public void run() {

      LOG.info("SENDING PROFILE INFORMATION TO THE CALTAVEL SERVER");

      try {

        // create the url
        URL url = new URL(PROFILES_URL);
        URLConnection connection = url.openConnection();

        // enable posting
        connection.setDoOutput(true);

        // create post data
        String parameters = CMD_TAG + KEY_VALUE_DELIMITER + PUT_CMD
            + DELIMITER + p.toString();

        // post data
        PrintWriter out = new PrintWriter(connection.getOutputStream());
        out.println(parameters);
        out.close();

        // read post result
        BufferedReader in = new BufferedReader(
            new InputStreamReader(connection.getInputStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
          LOG.debug(inputLine);
          // Each reply line overwrites the previous code, so only the last one is kept. A
          // non-numeric line throws NumberFormatException, which ends the read and is logged
          // below.
          putResultCode = Integer.valueOf(inputLine);
        }
        in.close();

        LOG.info("put-result=" + putResultCode);

      } catch (Exception e) {
        LOG.error("", e);
      }
    }
  }

  class UnableToGetProfileException extends RuntimeException {

    public UnableToGetProfileException() {
    }

    public UnableToGetProfileException(String msg) {
      super(msg);
    }
  }

  public static void main(String[] args) {

    Logger.getLogger("com.caltavel").setLevel(Level.DEBUG);

    LOG.debug("Profile Services");

    ProfileService ps = new ProfileService();
    // Because the field is static, this also redirects any other ProfileService in the JVM.
    PROFILES_URL = "http://localhost:9006/caltavel-web/services/profile";

    // create profile
    User user = UserFactory.createPerson("Jane Doe", "jane.doe@mail.example");

    // put profile
    LOG.debug("Put Profile");
    LOG.debug(user);
    // The put runs on its own thread, so it may still be in progress while the get calls below
    // run.
    ps.sendProfile(user);

    // get profile
    LOG.debug("");
    LOG.debug("Get Profile");
    LOG.debug(ps.getProfile("F80C103C-F828-54E8-E18E-3899AFFED55D").toString());

    // get all profiles
    LOG.debug("");
    LOG.debug("Get Profiles");
    List profiles = ps.getProfiles();
    for (int i = 0; i < profiles.size(); i++) {
      Profile p = (Profile) profiles.get(i);
      LOG.debug(p.toString());
    }
  }
}
