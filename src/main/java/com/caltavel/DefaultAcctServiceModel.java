package com.caltavel;

import com.caltavel.event.AccountServiceModelEvent;
import com.caltavel.event.AccountServiceModelListener;
import com.caltavel.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXParseException;

/**
 * Holds one account's fields as read from the account service's XML reply. Nothing is fetched
 * until one of the loadAccountInformation methods runs.
 */
class DefaultAcctServiceModel implements AccountServiceModel
{
	private static transient Logger LOG = Logger.getLogger( DefaultAcctServiceModel.class );
	private AccountServiceModelListener listener;
	private String accountid;
	/**
	 * A status of -1 means no status has been read yet, or the reply's accountStatus element was
	 * missing or blank.
	 */
	private int status = -1;
	private String description;
	private String name;
	private String email;
	/**
	 * Epoch milliseconds. This is 0 when subscriptionEndDate is missing or empty. If both parse
	 * attempts fail, it keeps its previous value.
	 */
	private long expirationDate;

	//---------------------------------------------
	// CONSTRUCTION
	//---------------------------------------------

	public DefaultAcctServiceModel( String accountid )
	{
		this.accountid = accountid;
	}

	//---------------------------------------------
	// ACCOUNT SERVICE MODEL INTERFACE
	//---------------------------------------------

	/**
	 * Sets the account id that the account service model represents.
	 * 
	 * @param accountid - the id of the account
	 */
	public void setAccountId( String accountid )
	{
		this.accountid = accountid;
	}

	public int getAccountStatus( )
	{
		return status;
	}

	public String getAccountStatusDescription( )
	{
		return description;
	}

	public long getAccountSubscriptionExpirationDate( )
	{
		return expirationDate;
	}

	public int getNumberOfDaysLeftBeforeAccountSubscriptionExpires( )
	{
		// setup
		long now = new Date( ).getTime( );
		long subscriptionExpirationDate = getAccountSubscriptionExpirationDate( );
		// Whole days left, truncated toward zero. For example, 2.5 days ahead gives 2 and 1.5 days
		// past gives -1. An unset date of 0 gives a large negative count.
		int daysLeft = Math.round( ( subscriptionExpirationDate - now ) / ( 1000L * 60L * 60L * 24L ) );
		return daysLeft;
	}

	public String getAccountID( )
	{
		return accountid;
	}

	public String getAccountEmail( )
	{
		return email;
	}

	public String getAccountName( )
	{
		return name;
	}

	/**
	 * Call to go to the account service to get the information about an account. This method 
	 * uses the already stored accountid to get the account information. 
	 * 
	 * @return Exception - null if no exception occurred or the exception that occurred.
	 * 
	 * @see com.caltavel.AccountServiceModel#loadAccountInformation()
	 */
	public Exception loadAccountInformation( )
	{
		return loadAccountInfoFromURLString( buidlURLString( ) );
	}

	/**
	 * Call to go to the account service to get the information about an account. This method 
	 * uses the given url string as the source location of the account information. 
	 * 
	 * @param url - the URL location of account information
	 * @return Exception - null if no exception occurred or the exception that occurred.
	 * 
	 * @see com.caltavel.AccountServiceModel#loadAccountInformation()
	 */
	public Exception loadAccountInformation( String url )
	{
		return loadAccountInfoFromURLString( url );
	}

	/**
	 * Set a listener for processing events of the account servicel model.
	 * 
	 * @param listener - the listener
	 */
	public void setAccountServiceModelListener( AccountServiceModelListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Return a string representation of the account service model containing the information about 
	 * the account.
	 * 
	 * @return String - the string representation
	 */
	public String toString( )
	{
		StringBuffer buffer = new StringBuffer( getClass( ).getName( ) );
		buffer.append( "[" );
		buffer.append( "accountid=" + accountid + "; " );
		buffer.append( "email=" + email + "; " );
		buffer.append( "status=" + status + "; " );
		buffer.append( "status-description=" + description + "; " );
		buffer.append( "expiration-date=" + expirationDate + "]" );

		return buffer.toString( );
	}

	//---------------------------------------------
	// PRIVATE METHODS
	//---------------------------------------------

	private void fireAccountServiceModelEvent( int typeOfEvent )
	{
		// see if we need to fire a message
		if ( listener != null )
		{
			listener.eventOccured( new AccountServiceModelEvent( this, typeOfEvent ) );
		}
	}

	private void fireAccountServiceModelFailedEvent( int typeOfEvent, Exception error )
	{
		// see if we need to fire a message
		if ( listener != null )
		{
			listener.eventOccured( new AccountServiceModelEvent( this, typeOfEvent, error ) );
		}
	}

	/**
	 * Helper method used to build a string that can be used to maing a connection 
	 * to the account service and get the xml information about an account's status.
	 * 
	 * The url string generated uses the default account url.
	 * 
	 * @see com.caltavel.AccountService#DEFAULT_ACCOUNT_URL_STRING
	 * 
	 * @return String - an url that can be used to make a connection to the account service
	 */
	private String buidlURLString( )
	{
		// The id query parameter carries the stored account id after it is formatted by Utilities.
		// A null or replaced id therefore changes the request.
		return AccountService.DEFAULT_ACCOUNT_URL_STRING + "?id=" + Utilities.formatCaltavelIDForAccountInformationRequest( accountid );
	}

	/**
	 * Parse errors and stream errors propagate to the caller's catch block, which returns them as
	 * the load result.
	 */
	private Document loadXML( InputStream is ) throws JDOMException, IOException
	{
		SAXBuilder builder = new SAXBuilder( );
		// do not resolve external entities of the received document
		builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		Document document = builder.build( is );

		return document;
	}

	/**
	 * Call to directly load the account information for the given url string
	 * 
	 * @param urlStr - the url to load the account information from.
	 * @return Exception - null if no exception occurred or the exception that occurred.
	 */
	private Exception loadAccountInfoFromURLString( String urlStr )
	{
		// A null result means success. Event 1 is always fired before connecting, and a plain
		// event 2 is always fired at the end, whether or not the load succeeded.
		Exception result = null;

		// send event
		fireAccountServiceModelEvent( 1 );

		try
		{
			// setup the connection
			URL url = new URL( urlStr );
			URLConnection connection = url.openConnection( );
			connection.setDoOutput( true );

			// get the input
			InputStream in = connection.getInputStream( );

			// load the XML
			Document doc = loadXML( in );

			// get the root element
			Element root = doc.getRootElement( );
			// If the reply has no account element, the next getChild call throws a
			// NullPointerException. That exception is caught below and returned.
			Element account = root.getChild( "account" );

			Element child = null;

			try
			{
				XMLOutputter outputter = new XMLOutputter( );
			}
			catch ( Exception e )
			{
			} // ignore this block if there is a problem

			// get the accountStatus
			child = account.getChild( "accountStatus" );
			if ( child != null )
			{
				String value = child.getText( );
				if ( value.trim( ).length( ) > 0 )
				{
					// Non-numeric text throws a NumberFormatException here. The fields after this
					// point then keep their old values.
					status = new Integer( value ).intValue( );
				}
				else
				{
					status = -1;
				}
			}
			else
			{
				status = -1;
			}

			// get the accountStatusDescription
			child = account.getChild( "accountStatusDescription" );
			if ( child != null )
			{
				description = child.getText( );
			}
			else
			{
				description = null;
			}

			// get the customerName
			child = account.getChild( "customerName" );
			if ( child != null )
			{
				name = child.getText( );
			}
			else
			{
				name = null;
			}

			// get the emailID
			child = account.getChild( "emailID" );
			if ( child != null )
			{
				email = child.getText( );
			}
			else
			{
				email = null;
			}

			// get the caltavelID
			child = account.getChild( "caltavelID" );
			if ( child != null )
			{
				// The stored id is replaced by the service's value, or set to null when that value
				// is absent. A later no-argument load builds its URL from this id.
				accountid = Utilities.formatStringUsingCaltavelIDTemplate( child.getText( ) );
			}
			else
			{
				accountid = null;
			}

			// get the subscriptionEndDate
			child = account.getChild( "subscriptionEndDate" );
			// Empty text is treated the same as a missing element.
			if ( child != null && child.getText( ).length( ) > 0 )
			{
				try
				{
					String datePattern = "yyyy-MM-dd";
					SimpleDateFormat formatter = new SimpleDateFormat( datePattern );
					formatter.setLenient( true );
					// Lenient parsing rolls out-of-range fields over instead of rejecting them.
					// The result is midnight in the default time zone.
					expirationDate = formatter.parse( child.getText( ) ).getTime( );
				}
				catch ( Exception error )
				{
					// If we could not set the expiration date then try one 
					// more time with a different format
					LOG.error( "Subscription Expiration Date was not initilized. Will try again. [date:" + child.getText( ) + "]" );
					try
					{
						// The fallback uses the default locale's short date and time format.
						DateFormat formatter = DateFormat.getInstance( );
						formatter.setLenient( true );
						expirationDate = formatter.parse( child.getText( ) ).getTime( );
					}
					catch ( Exception eerror )
					{
						LOG.error( "Subscription Expiration Date was not initilized [date:" + child.getText( ) + "]" );
					}
				}
			}
			else
			{
				// The child may be null here, in which case the log shows null.
				LOG.error( "Subscription Expiration Date was not initilized becuase the date value returned is empty [date:" + child + "]" );
				expirationDate = 0L;
			}

			LOG.debug( doc.toString( ) );
			LOG.debug( toString( ) );
		}
		catch ( Exception e )
		{
			result = e;
			// The exception is returned, not thrown. This chain only chooses the log text.
			// ConnectException and NoRouteToHostException extend SocketException, so they must be
			// tested before it.
			if ( result instanceof UnknownHostException )
			{
				LOG.error( "Account Service - Unable to connect to service [" + result.getMessage( ) + "]" );
			}
			else if ( result instanceof NoRouteToHostException )
			{
				LOG.error( "Account Service - Unable to connect to service [" + result.getMessage( ) + "]" );
			}
			else if ( result instanceof JDOMParseException )
			{
				LOG.error( "Account Service - Unable to parse the output [" + result.getMessage( ) + "]" );
			}
			else if ( result instanceof SAXParseException )
			{
				LOG.error( "Account Service - Unable to parse the output [" + result.getMessage( ) + "]" );
			}
			else if ( result instanceof ConnectException )
			{
				LOG.error( "Account Service - Unable to connect to service [" + result.getMessage( ) + "]" );
			}
			else if ( result instanceof SocketException )
			{
				LOG.error( "Account Service - Unable to connect to socket [" + result.getMessage( ) + "]" );
			}
			else
			{
				LOG.error( "Account Service", e );
			}
			// The listener gets this failed event first, then the plain event 2 below.
			fireAccountServiceModelFailedEvent( AccountServiceModelEvent.REQUEST_FAILED, result );
		}

		// send event
		fireAccountServiceModelEvent( 2 );

		return result;
	}
}
