/*
 * Decides whether a user id may store data on this peer. An open policy, which is also the default
 * when none is stored, allows everyone. A restricted policy needs a match on the accept list, by
 * wildcard, domain or full id, and no match on the reject list, by domain or full id. Any other
 * policy refuses everyone. The add and remove methods change a list only when needed and then
 * write it back under its key.
 */
package com.caltavel;

import com.caltavel.storagepeer.BasicStoragePolicies;
import com.caltavel.util.PropertyList;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the storage policy and the accept and reject lists in the PropertyList for
 * "com.caltavel.storageservice".
 */
public class StorageService {

  private static transient Logger LOG = Logger.getLogger(StorageService.class);

  public static final String ACCEPT_KEY = "accept";
  public static final String REJECT_KEY = "reject";
  public static final String POLICY_KEY = "policy";

  private BasicStoragePolicies basicStoragePolicies = new BasicStoragePolicies();

  public StorageService() {
  }

  public PropertyList getData() {
    return(PropertyList.forObject("com.caltavel.storageservice"));
  }

  public boolean isAuthorizedToStoreLocally(String userid) {

    // get policy
    String storagePolicy = getStoragePolicy();

    // open everywhere
    if (storagePolicy.equals(BasicStoragePolicies.STORAGE_POLICY_OPEN)) {
      return true;
    } 

    // accept and reject lists
    if (storagePolicy.equals(BasicStoragePolicies.STORAGE_POLICY_RESTRICTED)) {

      boolean isAuthorized = false;

      // get lists
      PropertyList data = getData();

      // check accept list
      List acceptedUsers = data.get(ACCEPT_KEY, new ArrayList(0));
      // A * entry admits every id, though the reject list is still checked.
      isAuthorized = acceptedUsers.contains("*");
      if (!isAuthorized) {
        // The domain is the text after the first @. An id without @ gives one part and can only
        // match as a whole id.
        String[] parts = userid.split("@");
        if (parts.length > 1) {
          isAuthorized = acceptedUsers.contains(parts[1]);
        }
        if (!isAuthorized) {
          isAuthorized = acceptedUsers.contains(userid);
        }
      }

      // check reject list (if allowed above)
      if (isAuthorized) {

        List restrictedUsers = data.get(REJECT_KEY, new ArrayList(0));
        String[] parts = userid.split("@");
        if (parts.length > 1) {
          // A rejected domain denies the user even when their full id is on the accept list.
          isAuthorized = !restrictedUsers.contains(parts[1]);
        }
        if (isAuthorized) {
          isAuthorized = !restrictedUsers.contains(userid);
        }
      }

      // return the authorization 
      return isAuthorized;
    }

    // Any policy that is neither open nor restricted denies every user.
    return false;
  }

  public String getStoragePolicy() {
    PropertyList list = PropertyList.forObject("com.caltavel.storageservice");
    // With no stored policy this returns the open policy, so isAuthorizedToStoreLocally allows
    // everyone.
    return list.get(POLICY_KEY, BasicStoragePolicies.STORAGE_POLICY_OPEN);
  }

  public void setStoragePolicy(String storagePolicyValue) {
    PropertyList data = PropertyList.forObject("com.caltavel.storageservice");
    data.put(POLICY_KEY, storagePolicyValue);
  }

  /*
   * ACCEPT USER LIST MANAGEMENT
   */
  public List getAcceptUsers() {
    return getData().get(ACCEPT_KEY, new ArrayList(0));
  }

  public void addAcceptUser(String userid) {

    // get lists
    PropertyList data = getData();
    List acceptedUsers = getAcceptUsers();

    // add the user
    if (!acceptedUsers.contains(userid)) {
      // Nothing is written when the id is already present, so the list holds no duplicates added
      // through this method.
      acceptedUsers.add(userid);
      data.put(ACCEPT_KEY, acceptedUsers);
    }
  }

  public void removeAcceptUser(String userid) {

    // get lists
    PropertyList data = getData();
    List acceptedUsers = getAcceptUsers();

    // remove the user
    if (acceptedUsers.contains(userid)) {
      acceptedUsers.remove(userid);
      data.put(ACCEPT_KEY, acceptedUsers);
    }
  }

  /*
   * REJECT USER LIST MANAGEMENT
   */
  public List getRejectUsers() {
    return getData().get(REJECT_KEY, new ArrayList(0));
  }

  public void addRejectUser(String userid) {

    // get lists
    PropertyList data = getData();
    List users = getRejectUsers();

    // add the user
    if (!users.contains(userid)) {
      users.add(userid);
      data.put(REJECT_KEY, users);
    }
  }

  public void removeRejectUser(String userid) {

    // get lists
    PropertyList data = getData();
    List users = getRejectUsers();

    // remove the user
    if (users.contains(userid)) {
      users.remove(userid);
      data.put(REJECT_KEY, users);
    }
  }
}
