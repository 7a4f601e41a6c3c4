/*
 * Picks the user profile when the application starts, or runs registration when no profile can be
 * picked. start first initializes Env, then uses the lu system property if it is set, and
 * otherwise asks getProfiles to scan the users directory, which can also fill registrationProps
 * and hasDefaultProfile, so both fields are reset before that call. A single default profile is
 * used directly; otherwise the CallbackHandler is asked to choose. Registration either runs
 * registar on stored properties or prompts through registarCallback, whose retry dialogs call it
 * again recursively and whose failures end the process with System.exit(1).
 */
package com.caltavel.components.registration;

import com.caltavel.AccountService;
import com.caltavel.DataServices;
import com.caltavel.ProfileService;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.apache.log4j.Logger;

/**
 * Resolves the user profile at startup, or registers a new user when 
 * no profile can be selected.
 */
public class RegistrationService
{
  private static transient Logger LOG = 
                        Logger.getLogger( RegistrationService.class );
  
  /**
   * Handler for every prompt; registarCallback exits the process when it is null, while start only
   * skips the profile choice.
   */
  private CallbackHandler handler;
  /**
   * Properties for registration without prompts; start sets it from its argument, and getProfiles
   * may replace it with the data read from registration.xml.
   */
  private Map registrationProps;
  /**
   * Set by getProfiles when a profile directory is marked default; start clears it before each
   * scan.
   */
  boolean hasDefaultProfile;

  public RegistrationService() {}
  public RegistrationService( CallbackHandler handler ) { this.handler = handler; }
  public void setCallbackHandler( CallbackHandler handler ) { this.handler = handler; }
  public CallbackHandler getCallbackHandler() { return handler; }
  
  public void start( Map properties )
  {
    LOG.info( "Initializing Application Env" );
    // Relative path, so this checks for a Caltavel directory under the working directory; when it
    // exists, Env is initialized with null arguments instead of the user home.
    File alternateHome = new File("Caltavel");
    
    if ( alternateHome.exists() )
      Env.initialize( null, null );
    else
      Env.initialize( System.getProperty( "user.home" ), "Caltavel" );
    
    //
    // Initialize a specific login user
    String profile = System.getProperty( "lu" );
    
    // A non-blank lu property names the profile directly and skips both profile selection and
    // registration.
    if ( ( profile != null ) && ( profile.trim().length() > 0 ) )
    {
      // Clearing the property means a later start call in the same VM goes through normal
      // resolution instead of reusing this profile.
      System.setProperty( "lu", "" ); 
      initializeUserEnv( profile );
      return;
    }
    
    ////////////////////////////////////////////
    //
    // There isn't a user env specified in the 
    // VM args. Resolve the user env
    // 
    boolean reg = false;
    // Both fields must be set before getProfiles runs, because it may overwrite them.
    registrationProps = properties;
    hasDefaultProfile = false;
    
    List profiles = getProfiles();
    
    if ( !profiles.isEmpty() )
    {
      // With a default profile, getProfiles returns exactly that one name, so it is used without
      // prompting.
      if ( ( hasDefaultProfile ) && ( profiles.size() == 1 ) )
        initializeUserEnv( (String)profiles.get(0) );
      else
      { 
        String[] choices = new String[ profiles.size() ];
        profiles.toArray( choices );
        String firstProfile = choices[0];
        
        // Index 0 is the default choice and multiple selection is off, so getSelectedIndexes holds
        // one entry.
        ChoiceCallback choiceCallback = new ChoiceCallback( "Select a profile", 
                                                    choices, 0, false );
        try 
        { 
          // Starting at reg means a missing handler, no selection or a failing handler all fall
          // through to registration, and so does a profile actually named reg.
          firstProfile = "reg";
          
          if ( handler != null ) 
          {
            handler.handle( new Callback[] { choiceCallback } );
            int selectedIndex = (choiceCallback.getSelectedIndexes())[ 0 ];
            
            // A negative index counts as no selection and keeps reg.
            if( selectedIndex > -1 ) 
              firstProfile = choices[ (choiceCallback.getSelectedIndexes())[ 0 ] ];
          }
        }
        catch ( Exception e ) 
        {
          LOG.error( "", e );
          firstProfile = "reg";
        }
        
        if ( !firstProfile.equals( "reg" ) )
          initializeUserEnv( firstProfile );
        else
          reg = true;
      }
    }
    else 
      reg = true;
    
    ////////////////////////////////////////////
    //
    // The user env has not be initialized.
    // Execute the registration process.
    // 
    if( reg )
    {
      LOG.debug( "REG USER" );
      // Null when start got no properties and getProfiles found no usable registration.xml, so the
      // user is prompted instead.
      if ( registrationProps == null )
      {
        LOG.debug( "REG USER A" );
        registarCallback( null );
      }
      else
      {
        LOG.debug( "REG USER B" );
        registar( registrationProps );
      }
      
      // Set only after the registration branch has run.
      System.setProperty( "new_reg", "" );
    }
      
  }
  
  public void start() { start( null ); }
  
  protected void initializeUserEnv( String email )
  {
    LOG.info( "Initializing User Env: \"" + email + "\"" );
    Env.initializeUser( email );
  }

  /**
   * Creates the person, the user Env, the data services and the home concept, then stores them and
   * records the user id, auto-login flag and public id in Env. Missing name, email and id stay
   * null; password defaults to empty and login to y, which turns auto-login on. Any exception is
   * printed and swallowed, so a failure part way through leaves whatever was already stored.
   */
  protected void registar( Map properties )
  {
    try
    {
      String name = (String)getProperty( "name", null, properties );
      String email = (String)getProperty( "email", null, properties );
      String password = (String)getProperty( "password", "", properties );
      String login = (String)getProperty( "login", "y", properties );
      String home = (String)getProperty( "home", "Home", properties );
      String id = (String)getProperty( "id", null, properties );
      
      //
      // Keep the password out of the log
      Map loggedProperties = new HashMap( properties );
      // Works on a copy, so the caller's map keeps the password.
      loggedProperties.remove( "password" );
      LOG.info( "Registar Properties: " + loggedProperties );
      Person person = UserFactory.createPerson( name, email );
      
      //
      // Give user a fixed id
      if ( id != null ) person.setID( id );
      
      //
      // Create the user env
      initializeUserEnv( email );
      
      //
      // Start services
      LOG.info( "Starting Data Services" );
      // Data services start only after initializeUserEnv has set up the user's Env.
      DataServices dataServices = new DataServices();
      dataServices.start();
      DataAccess da = dataServices.getDataAccess();
      
      //
      // Create Home page
      LOG.info( "Creating home concept" );
      // The home is built first because its id is stored on the person before the person is
      // inserted.
      Project concept = createHome( home, person );
      
      //
      // Set the user's properties
      LOG.info( "Setting person properties. (email, pass, home id)" );
      person.setPassword( password.getBytes() );
      person.setHomeID( concept.getID() );
      
      //
      // Save to the user to the database
      LOG.info( "Inserting person into db" );
      // The user is inserted before the home concept, which is then inserted with this person as
      // owner.
      da.insert().user( person );
      da.change().booleanValue( person, false, 336 );
           
      //
      // Save home concept
      LOG.info( "Inserting home concept." );
      da.insert().concept( person, concept );

      //
      // Save props in the env
      LOG.info( "Setting Env's. (user id, password, public id)" );
      Env.set( "com.caltavel.user.id", person.getID() );
      // Any login value other than y stores false.
      Env.set( "com.caltavel.security.login.auto", login.equals( "y" ) );
      Env.set( "com.caltavel.user.public.id", email );
    }
    catch ( Exception e ) { e.printStackTrace(); }
  }
  
  
  /**
   * Shows eight prompts in one handler call: two information lines, then name, email, password,
   * remember password, a verification field and the account ID. Name and email are prefilled from
   * properties, with a single space when a key is absent, and null properties start a new map.
   */
  protected void registarCallback( Map properties )
  {
    ////////////////////////////////
    //
    // Check if we can't create callback
    //
    if ( handler == null )
    {
      // Nothing can be asked without a handler, so the process ends here.
      LOG.error( "RegistrationService callback handler is null. " +
                 "Unable to complete registrations. " +
                 "Exiting application." );
      System.exit( 1 );
    }
    
    
    if ( properties == null ) properties = new HashMap();
  
    Person person = null;        
    
    TextInputCallback _name = new TextInputCallback( "Name ", 
                                   (String)getProperty( "name", " ", properties ) );
    
   TextInputCallback _email = new TextInputCallback( "Email ", 
                                  (String)getProperty( "email", " ", properties ) );
    PasswordCallback _password = new PasswordCallback( "Password ", true );
    TextInputCallback _autoLogin = new TextInputCallback( "Remember password " );
    TextInputCallback _runVerification = new TextInputCallback( " " );
    TextInputCallback _accountKey = new TextInputCallback( "Account ID" );
    
    Callback[] callbacks = new Callback[ 8 ];
    callbacks[ 0 ] = new TextOutputCallback( TextOutputCallback.INFORMATION,
                                             "Welcome to Caltavel Account Activation\n" );
    callbacks[ 1 ] = new TextOutputCallback( TextOutputCallback.INFORMATION, 
    		 																				 "Enter your License Key.\n" );
    callbacks[ 2 ] = _name;
    callbacks[ 3 ] = _email;
    callbacks[ 4 ] = _password;
    callbacks[ 5 ] = _autoLogin;
    callbacks[ 6 ] = _runVerification;
    callbacks[ 7 ] = _accountKey;
    
    try
    {
      handler.handle( callbacks );
     
      // An entered key equal to this value makes the method return without verifying or
      // registering.
      String testAcctKey = "33333333-3333-3333-3333-333333333333";
      if (_accountKey != null){
      	if (!_accountKey.getText().equals(testAcctKey)){
        	try{
        		// The entered key is reformatted for the account request before the lookup.
        		AccountService acctService = new AccountService(Utilities.formatCaltavelIDForAccountInformationRequest(_accountKey.getText()));
        		Exception error = acctService.loadAccountInformation();
        		
        		// Registration proceeds when loading returned no error and the account is
        		// verified, or whenever the account is in good standing, even if an error was
        		// returned.
        		if ((error==null && acctService.isVerified()) ||(acctService.isInGoodStanding())){
        			properties.put( "name", acctService.getAccountName());
              properties.put( "email",acctService.getAccountEmail());
              properties.put( "password", "" );
              properties.put( "login","y" );
              // The key is stored in the ID template format, and registar then applies it with
              // person.setID.
              properties.put( "id", Utilities.formatStringUsingCaltavelIDTemplate(_accountKey.getText())); //this is where the user id is set
              registar( properties );
        		}else{
        			LOG.error("Error: ", error);
        			// A null error here means the account loaded but was neither verified nor in
        			// good standing.
        			if (error==null){
        				String msg = "The key you entered is not valid. Please check the key and try again.";
    		          incorrectCaltavelID(msg,false);
        			}else{
        				String msg = "There was an error in trying to validate the key. [error="+error+"]";
    		          incorrectCaltavelID(msg,false);
        			}
        		}
        		
        	}catch (Exception e){
        		// Any exception thrown in the lookup block is reported as a connection problem in
        		// the retry dialog.
        		LOG.error("", e);
              String msg = "There was a problem connecting to the verification service.";
              incorrectCaltavelID(msg,true);
        	}
      	}
      	return;
      }
      
      if ( ( _name.getText() != null ) &&
           ( _email.getText() != null ) )
      {  
      	
        
      	// The entered values fill properties with home forced to Collections, so registar reads
      	// the same keys that the account path fills.
      	properties.put( "name", _name.getText() );
        properties.put( "email", _email.getText() );
        properties.put( "password", new String( _password.getPassword() ) );
        properties.put( "login", _autoLogin.getText() );
        properties.put( "home", "Collections" );
        
      	
        ProfileService profileService = new ProfileService();
        // The email lookup is skipped only when the verification field text is exactly false; a
        // null text still runs it.
        if(!"false".equals(_runVerification.getText()))
        {
          try
          {
            ProfileService.Profile profile = profileService.getProfile( _email.getText() );
            // An existing profile for this email means the address is taken.
            if ( profile != null )
            {
              String msg = "The email \"" + (String)getProperty( "email", " ", properties ) + "\" is unavailable, please try a different email address.";
             
              unavailableEmailAddressCallback( msg, properties, false );
              return;
            }
          } 
          catch ( Exception e )
          {
            // A lookup failure passes isConnectionError as true, so the retry keeps the entered
            // email.
            String msg = "There was a problem connecting to the verification service.";
            unavailableEmailAddressCallback( msg, properties, true );
            return;
          }
        }
        
        registar( properties );
        return;
      }
    }
    catch ( Exception e ) 
    { 
      // Any handler or registration failure here ends the process.
      LOG.error( "", e );  
      System.exit( 1 );
    }
  }
  
 	/**
 	 * Offers Quit or Try again; Try again restarts registarCallback with a null map, so every
 	 * field is prompted afresh, and that nested call runs before this one returns. Quit, any other
 	 * index or a handler failure exits with status 1.
 	 */
 	protected void incorrectCaltavelID( String msg, boolean isConnectionError )
 	{
 		try 
    { 
//    	Ask the user to quit or enter the key again
      ConfirmationCallback confirmationCallback = new ConfirmationCallback(
          msg,
          ConfirmationCallback.ERROR,
          new String[] { "Quit", "Try again" }, 1 
      );
      
      Callback[] unavailableEmailIdCallback = { confirmationCallback };
      handler.handle( unavailableEmailIdCallback );

      // The index follows the options array: 0 is Quit and 1 is Try again, which is also the
      // default.
      int result = confirmationCallback.getSelectedIndex();
      
//    	Try again
      if( result == 1 )
      {
		registarCallback(null);	
      }
      else    		// Quit
      	System.exit(1);
    }
    catch ( Exception e ) 
    { 
      e.printStackTrace();
      System.exit( 1 );
    }
 	}
 	
 	
  /**
   * Shows the same Quit or Try again dialog as incorrectCaltavelID, but the retry passes the
   * filled properties back, so the name stays prefilled.
   */
  protected void unavailableEmailAddressCallback( String msg, Map properties, boolean isConnectionError )
  {
    try 
    { 
//    	The first prompt we use to ask for a valid email address
      ConfirmationCallback confirmationCallback = new ConfirmationCallback(
          msg,
          ConfirmationCallback.ERROR,
          new String[] { "Quit", "Try again" }, 1 
      );
      
      Callback[] unavailableEmailIdCallback = { confirmationCallback };
      handler.handle( unavailableEmailIdCallback );

      int result = confirmationCallback.getSelectedIndex();
      
//    	Try again
      if( result == 1 )
      {
        // For a taken address the email is reset to a single space, the same blank prefill
        // registarCallback uses; after a connection error the entered address is kept.
        if ( ! isConnectionError )
        	properties.put( "email", " " );
        
      	registarCallback( properties );	
      }
      else    		// Quit
      	System.exit(1);
    }
    catch ( Exception e ) 
    { 
      e.printStackTrace();
      System.exit( 1 );
    }
  }
  
  /**
   * Returns profile names from the users directory; either legacy marker file ends the scan with
   * an empty list, which makes start register.
   */
  public List getProfiles()
  {
    List users = new ArrayList( 1 );
    File usersDir = new File( Env.get( "com.caltavel.users.home") );
    
    //
    // Check for old registration.xml
    //
    File registrationFile = new File( usersDir, "registration.xml" );
    if ( registrationFile.exists() )
    {
      PropertyList registrationPList = new PropertyList( registrationFile );
      // Only a registration.xml flagged new-reg with both name and email supplies
      // registrationProps; otherwise registration will prompt.
      if ( registrationPList.get( "new-reg", false ) )
      {
        Map props = registrationPList.getDataStore();
        if ( ( props.get( "name" ) != null ) &&
             ( props.get( "email" ) != null ) )
        {
          if ( props.get( "pass" ) == null ) ;
          if ( props.get( "autoLogin" ) == null ) ;
          
          registrationProps = props;
        }
      }
      
      // The file is deleted whether or not it was used, so it is read at most once.
      registrationFile.delete();
      return users;
    }
    
    
    //
    // Check for old reg file
    //
    File regFile = new File( usersDir, "reg" );
    if ( regFile.exists() )
    {
      regFile.delete();
      return users;
    }
    
    // Each subdirectory is a profile candidate, and its uistore.plist name must be non-blank to
    // count.
    String[] files = usersDir.list();
    for ( int i = 0; i < files.length; i++ )
    {
      File f = new File( usersDir, files[ i ] );
  
      if ( f.isDirectory() )
      {
        File profile = new File( f, "uistore.plist" );
        PropertyList plist = new PropertyList( profile ); 
        String user = plist.get( "name", "" );
        
        if ( user.trim().length() > 0 )
        {
          boolean isDefault = plist.get( "default", false );
          
          // The first default profile in the listing order replaces any names collected so far and
          // ends the scan, so at most one default is returned.
          if ( isDefault ) 
          {
            hasDefaultProfile = true;
            users.clear();
            users.add( user );
            return users;
          }
          else
            users.add( user );
        }
      }
    }
    return users;
  }
  
  protected String filterString( String text ) { return text; }
  /**
   * True when a file of that name already exists under parent.
   */
  protected boolean isFileDupe( String parent, String file ) { return new File( parent, file ).exists(); }
  public static String parseDomainID( String text ) 
  { 
    if ( isEmailFormatCorrect( text ) )
    {
      int index = text.indexOf( "@" );
      if ( index >= 0 )
        return text.substring( index + 1 );
      else
        return text;
    }
    return null;
  }
  public static String parseDomainName( String text )
  { 
    String name = parseDomainID( text );     
    if ( name != null )
    {
      int index = name.lastIndexOf( "." );
      if ( index >= 0 )
        return name.substring( 0, name.lastIndexOf( "." ) );
    }
    
    return name;
  }
  
  public static boolean isEmailFormatCorrect( String email ) { return true; }
  
  /**
   * A key mapped to null is treated the same as a missing key.
   */
  public Object getProperty( String key, Object defaultValue, Map map )
  {
    Object value = map.get( key );
    return ( value != null ) ? value : defaultValue;
  }
  
  
  /**
   * Builds a Collections root bundle holding Work, Play and School, each wrapped in a child with
   * its own layout position and linked back to the bundle through addLocation; the bundle is
   * returned and its id becomes the home id.
   */
  protected Project createHome( String name, Person owner )
  {
    Project roots = ConceptFactory.createRootBundle( "Collections", owner ); 
    Project work = ConceptFactory.createRoot( "Work", owner );
    Project personal = ConceptFactory.createRoot( "Play", owner );
    Project school = ConceptFactory.createRoot( "School", owner );
    
    roots.addChild( ConceptFactory.createChild( work, new Layout(200.0,200.0) ) );
    work.addLocation( roots );
    roots.addChild( ConceptFactory.createChild( personal, new Layout(300.0,200.0) ) );
    personal.addLocation( roots );
    roots.addChild( ConceptFactory.createChild( school, new Layout(250.0,125.0) ) );
    school.addLocation( roots );
    
    return roots;
  }
}
