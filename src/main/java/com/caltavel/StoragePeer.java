package com.caltavel;

import com.caltavel.components.registration.RegistrationService;
import com.caltavel.event.ApplicationEvent;
import com.caltavel.event.ApplicationListener;
import com.caltavel.event.NetworkEvent;
import com.caltavel.event.NetworkListener;
import com.caltavel.security.auth.LoginService;
import com.caltavel.util.PropertyList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The basis for the basic storage peer.
 */
public class StoragePeer implements Application {

  private List appListeners;
  protected DataServices dataServices;
  protected Messaging messaging;
  protected Network network;
  protected Notifications notifications;
  protected Components components;
  protected UserServices userServices;
  protected RegistrationService registrationService;
  protected LoginService loginService;
  /**
   * The only service created at construction; the other services stay null until start() runs
   * loadServices.
   */
  protected ShutdownService shutdownService = new ShutdownService();

  /**
   * The application will be started.
   * 
   * @param properties
   */
  @SuppressWarnings("rawtypes")
  public void start(Map properties) {

    // load all of the services
    loadServices(properties);
  }


  /**
   * Load all of the services to be used by the application.
   */
  @SuppressWarnings("rawtypes")
  protected void loadServices(Map properties) {

    // create and start services
    registrationService = new RegistrationService();
    // Order matters. Login needs the data access of started data services. User services take the
    // data services. Messaging takes network, data and user services.
    registrationService.start(properties);

    dataServices = new DataServices();
    dataServices.start();

    loginService = new LoginService();
    loginService.setDataAccess(dataServices.getDataAccess());
    // Logs in with an empty byte array before user services start.
    loginService.login(new byte[0]);

    userServices = new UserServices(dataServices);
    userServices.setIsLocalUserAStoragePeer(true);
    userServices.start();

    // the storage peer account is always in good standing
    network = new Network();
    network.setAccountService(new AccountService() {
      
      // Account loading never reports an error.
      public Exception loadAccountInformation() { return null; }
      public boolean isInGoodStanding() { return true; }});

    // Messaging is started before network.start(), while the network object already exists.
    messaging = new Messaging(network, dataServices, userServices);
    messaging.start();

    // the storage peer is the JXTA rendezvous that the other peers are seeded with
    PropertyList.forUser().put("com.caltavel.jxta.mode", "rendezvous");
    network.start();
    // The failure listener is added only after network.start() has returned.
    network.addNetworkListener(new NetworkFaliedController());
  }


  public void addApplicationListener(ApplicationListener listener) {

    if (appListeners == null) {
      appListeners = new ArrayList();
    }
    appListeners.add(listener);
  }


  public void removeApplicationListener(ApplicationListener listener) {

    if (appListeners != null) {
      appListeners.remove(listener);
    }
  }


  /**
   * Notify the application listeners that the application has now been loaded.
   */
  protected void notifyApplicationListeners() {

    // check if there are listeners
    if (appListeners != null) {
      for (int i = 0; i < appListeners.size(); i++) {
        ApplicationListener listener = (ApplicationListener) appListeners.get(i);
        // Each listener receives its own event object.
        listener.loaded(new ApplicationEvent(this));
      }
    }
  }


  /**
   * The data services are used to store and synchronize data.
   */
  public DataServices getDataServices() {
    return (dataServices); 
  }


  /**
   * The messaging is used to allow components of the application to
   * communicate.
   */
  public Messaging getMessaging() {
    return (messaging);
  }

  
  /**
   * The network is the entry point for accessing IP data on the network.
   */
  public Network getNetwork() {
    return (network);
  }
  
  
  /**
   * Get a pointer to the notifications service.
   */
  public Notifications getNotifications() {
    // Not set by loadServices; null unless a subclass assigns it.
    return (notifications);
  }

  /**
   * Get a pointer to the components.
   */
  public Components getComponents() {
    // Not set by loadServices; null unless a subclass assigns it.
    return (components);
  }

  
  /**
   * The user services.
   */
  public UserServices getUserServices() {
    return (userServices);
  }

  
  /**
   * The registration service is used to register a user with Caltavel hosted
   * services.
   */
  public RegistrationService getRegistrationService() {
    return (registrationService);
  }


  /**
   * The login service is used to manage a user login.
   */
  public LoginService getLoginService() {
    return (loginService);
  }


  /**
   * The shutdown service used to shutdown the application.
   */
  public ShutdownService getShutdownService() {
    return (shutdownService);
  }


  /**
   * If the network has failed, report the failure and exit the application.
   */
  protected class NetworkFaliedController implements NetworkListener {


    public void networkChanged(NetworkEvent e) {

      // check if the network has failed
      if ((e.getType() == NetworkEvent.UNABLE_TO_RECEIVE_MESSAGES) || (e.getType() == NetworkEvent.UNABLE_TO_SEND_MESSAGES)) {

        // Exits on a new thread so that networkChanged returns to the code firing the event
        // instead of blocking inside System.exit.
        new Thread() {

          public void run() {

            System.out.println("FATAL ERROR: Network failed");
            System.out.println(e.getMessage());

            // brute force shutdown
            System.exit(-1);
          }
        }.start();
      }
    }
  }
}
