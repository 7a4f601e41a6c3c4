package com.caltavel;

import com.cluck.jxta.presence.PresenceData;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.event.ConfirmationRequestListener;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.messaging.MessagingController;
import com.caltavel.models.ConceptModel;
import com.caltavel.presence.PresenceManager;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.PropertyList;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Turns NON_CALTAVEL_PERSON users into PERSON users once their account is in good standing, or
 * through presence data when testing-account is set. It then re-sends the projects the local user
 * owns to them.
 */
public class NonCaltavelUserConverter
{
	private static transient Logger LOG = Logger.getLogger( NonCaltavelUserConverter.class );

	private AccountService acctService;
	private DataServices ds;
	private PresenceManager pm;
	private Messaging messaging;
	private UserServices us;
	private ConfirmationRequestListener confirmationRequestListener;

	public NonCaltavelUserConverter( Messaging messaging, DataServices ds, PresenceManager pm, UserServices us )
	{
		this.messaging = messaging;
		this.ds = ds;
		this.pm = pm;
		this.us = us;
		this.acctService = new AccountService( );

		// add ourself as a presence listener
		this.pm.addPresenceListener( new CaltavelUserPresenceListener( ) );
	}

	public void setConfirmationRequestListener( ConfirmationRequestListener listener )
	{
		this.confirmationRequestListener = listener;
	}

	/**
	 * Both overloads are synchronized on this converter. A timer-driven conversion and a direct
	 * call therefore never run at the same time.
	 */
	public synchronized boolean convertNonCaltavelUser( User user )
	{
		if ( user == null )
		{
			LOG.info( "Since the user is null the convertion request is rejected." );
			return false;
		}

		if ( !isNonCaltavelUser( user ) )
		{
			LOG.info( "Since the user is a caltavel user the convertion request is rejected." );
			return false;
		}

		return convertNonCaltavelUser( user, us.getAccountInformationForEmailFromServer( user.getPublicID( ) ) );
	}

	/**
	 * Returns true only when the user was converted and the projects were re-sent. The user must
	 * not be null here, because isNonCaltavelUser dereferences it.
	 */
	public synchronized boolean convertNonCaltavelUser( User user, AccountService acct )
	{
		if ( !isNonCaltavelUser( user ) )
		{
			LOG.info( "Since the user is a caltavel user the convertion request is rejected." );
			return false;
		}
		
		// If the user's account has expired then they must not get through the converter
		if ( acct != null && acct.isInGoodStanding() )
		{
			// request confirmation
			if ( requestConfirmation( user ) )
			{
				try
				{
					// Users of type NON_CALTAVEL_PERSON are assumed to be Person instances.
					user = updateNonCaltavelPersonToCaltavelPerson( (Person) user, acct );
					if( user == null )
					{
						// could not convert
						LOG.warn( "Unable to convert the non-caltavel user to a caltavel user." );
						return false;
					}
					
					// REDISTRIBUTE THESE PROJECTS
					reSendAllOwnedProjectBundlesToUser( user );

					return true;
				}
				catch ( Exception x )
				{
					LOG.warn( "Unable to convert the non-caltavel user to a caltavel user." , new NullPointerException());
				}
			}
			else
			{
				LOG.info( "The request to convert a non-caltavel user was rejected by the local user." );
			}
		}
		else
		{
		    // Check to see if account lookup failed, but in any case if it did then
			// test if testing acct is running for conversion.
			if (!PropertyList.forApp().get("testing-account",  false)) {
				if (acct != null && acct.isLapsed()) {
					LOG.info("The request to convert a non-caltavel user was rejected becuase the non-caltavel user's account has lapsed.");
				} else {
					LOG.info("The request to convert a non-caltavel user was rejected. [acct=" + acct + ", user="+ user + "]");
				}
				return false;
			}
			
			// Lookup did fail, but testing acct is running so it's safe to convert
			
			// get the presence information
			PresenceData presenceData = getNonCaltavelUsersPresenceData( user.getPublicID( ) );
			// Presence data exists only for online users. An offline user is therefore not
			// converted and false is returned.
			if ( presenceData != null )
			{
				// request confirmation
				if ( requestConfirmation( user ) )
				{
					user = updateNonCaltavelPersonToCaltavelPerson( (Person) user, presenceData );
					if( user != null )
					{
						// REDISTRIBUTE THESE PROJECTS
						reSendAllOwnedProjectBundlesToUser( user );

						return true;
					}
					else
					{
						LOG.warn( "Unable to convert the non-caltavel user to a caltavel user." , new NullPointerException());
					}
				}
				else
				{
					LOG.info( "The request to convert a non-caltavel user was rejected." );
				}
			}
		}

		return false;
	}

	//---------------------------------------------
	// HELPER METHODS
	//---------------------------------------------

	public boolean isNonCaltavelUser( User user )
	{
		// Requires a non-null user. The type is compared as a plain string.
		return user.getType( ).equals( "NON_CALTAVEL_PERSON" );
	}

	private void reSendAllOwnedProjectBundlesToUser( User userToReSendTo )
	{
		// ok, we need to get all of the projects this person owns and re-send
		// them out to this person as invitations
		if ( userToReSendTo != null && !isNonCaltavelUser( userToReSendTo ) )
		{
			// get the user's messaging controller data to create the bundles
			MessagingController mc = messaging.getUserMessagingController( userToReSendTo.getPublicID( ), true );
			if ( mc != null )
			{
				// The controller is stopped before its mailboxes are cleared, so it is not using
				// them while they are emptied.
				mc.stop( );
				mc.getMailboxes( ).getOutbox( ).clear( );
				mc.getMailboxes( ).getInbox( ).clear( );
				mc.getMailboxes( ).getSentbox( ).clear( );

				// remove the controller
				messaging.removeUserMessagingController( userToReSendTo.getPublicID( ) );
			}

			// we should send to the user that we are invitataed to messaging again
			messaging.sendInvitation( InvitationFactory.createInvitation( messaging.getUserServices( ).getLocalUser( ), userToReSendTo ) );

			ConceptModel model = new ConceptModel( ds, null, false );
			
			// Selects Project concepts of type 1008 whose ACL has an entry for the converted
			// user's ID.
			String queryString = "getType( ) == 1008 && hasAcl( ) && getAcl( ).hasEntry(\"" + userToReSendTo.getID( ) + "\")";

			List projects = ds.getDataAccess( ).select( ).query( Project.class,  queryString);
						
			if ( !projects.isEmpty( ) )
			{
				for ( int i = 0; i < projects.size( ); i++ )
				{
					model.setConcept( (Concept) projects.get( i ) );
					// the local user must be the owner in order to be able to
					// re-send the projects out to the user
					if ( model.isOwner( ) )
					{
						// re-send the project to the user
						model.updateUser( userToReSendTo, true, false );
					}
				}
			}
		}
		else
		{
			LOG.info( "The userToReSendTo is null or still a non-caltavel user. [userToReSendTo=" + userToReSendTo + "]" );
		}
	}

	private Person updateNonCaltavelPersonToCaltavelPerson( Person personToUpdate, AccountService acct )
	{
		if ( acct != null )
		{
			return updateNonCaltavelPersonToCaltavelPerson( personToUpdate, acct.getAccountID( ), acct.getAccountName( ) );
		}

		return null;
	}

	private PresenceData getNonCaltavelUsersPresenceData( String id )
	{
		return pm.getOnlineUsersPresenceData( id );
	}

	private Person updateNonCaltavelPersonToCaltavelPerson( Person personToUpdate, PresenceData personsPresenceData )
	{
		if ( personsPresenceData != null )
		{
			return updateNonCaltavelPersonToCaltavelPerson( personToUpdate, personsPresenceData.getID( ), personsPresenceData.getName( ) );
		}

		return null;
	}

	/**
	 * A null guid changes nothing and returns null. A null name updates only the identifier and
	 * the type.
	 */
	private Person updateNonCaltavelPersonToCaltavelPerson( Person personToUpdate, String guid, String name )
	{
		// get id and name
		if ( guid != null )
		{
			// update object identifier
			ds.getDataAccess( ).change( ).stringValue( personToUpdate, guid, DataAccessConstants.CHANGE_USER_ID );

			// set the user object name
			if ( name != null )
			{
				// create a name
				Name newName = Name.createPersonName( name );
				ds.getDataAccess( ).change( ).name( personToUpdate, newName );
			}

			// change the type
			ds.getDataAccess( ).change( ).stringValue( personToUpdate, "PERSON", DataAccessConstants.CHANGE_USER_TYPE );

			return personToUpdate;
		}

		return null;
	}

	private User getUserForId( String id )
	{
		return ds.getDataAccess().select().user( id );
	}

	private boolean requestConfirmation( User user )
	{
		// every conversion is currently confirmed
		return true;
	}

	//--------------------------------------------------------
	// INNER CLASS - CaltavelUserPresenceListener
	//--------------------------------------------------------

	class CaltavelUserPresenceListener implements PresenceListener
	{
		List nonCaltavelUsersPresenceAdded = new Vector( );

		public void presenceEvent( PresenceEvent e )
		{
			// A type 4 event schedules one conversion per public ID, 10000 ms later. A type 2
			// event clears the ID, so the user's next type 4 event schedules another conversion.
			if ( e.getType( ) == PresenceEvent.BULK_ADD )
			{
				// get the user
				PresenceData data = e.getPresenceData( );
				// Users are looked up by the email in the presence data.
				User user = NonCaltavelUserConverter.this.getUserForId( data.getEmail( ) );
				if ( user != null && !nonCaltavelUsersPresenceAdded.contains( user.getPublicID( ) ) )
				{
					// add this one to the list
					nonCaltavelUsersPresenceAdded.add( user.getPublicID( ) );

					// create a timer task
					Timer timer = new Timer( );
					timer.schedule( new ConverterTask( user ), 10000 );
				}
			}
			else if ( e.getType( ) == PresenceEvent.REMOVE )
			{
				// get the user
				PresenceData data = e.getPresenceData( );
				User user = NonCaltavelUserConverter.this.getUserForId( data.getEmail( ) );
				if ( user != null )
				{
					nonCaltavelUsersPresenceAdded.remove( user.getPublicID( ) );
				}
			}
		}
	}

	/*	------------------------
	 * Inner class 
	 *  ------------------------*/
	class ConverterTask extends TimerTask
	{
		public User user;

		/** Creates a new instance of ConverterTask */
		public ConverterTask( User user )
		{
			this.user = user;
		}

		@Override
		public void run( )
		{
			// This runs on the timer's thread and waits for any conversion already in progress.
			convertNonCaltavelUser( user );
		}
	}

}
