/*
 * Wraps a JXTA communication layer and a transmitter built on it, only starts it when the account
 * allows, and passes the layer's status callbacks on to network listeners. The constructor creates
 * the comm, attaches the inner CommListener, then builds the transmitter around that same comm.
 * The running flag changes only inside that listener, on STARTED or STOPPED. So stop and dispose
 * reach the comm only after a STARTED callback. Each callback becomes a NetworkEvent handed
 * synchronously to every listener in registration order.
 */
package com.caltavel;

import com.caltavel.comm.Comm;
import com.caltavel.comm.CommFactory;
import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.event.NetworkEvent;
import com.caltavel.event.NetworkListener;
import com.caltavel.transmitter.Transmitter;
import com.caltavel.transmitter.TransmitterFactory;
import com.caltavel.util.PropertyList;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Network
{
	private static transient Logger LOG = Logger.getLogger( Network.class.getName( ) );

	private List listeners;
	private Transmitter transmitter = null;
	private JxtaComm comm = null;
	private AccountService acctService;
	/**
	 * Written only from comm callbacks; start() itself never sets it.
	 */
	private boolean running;

	/** Creates a new instance of Network */
	public Network( )
	{
		// The factory result is cast to JxtaComm, so the "JXTA" kind must yield that class or
		// construction fails with ClassCastException.
		comm = (JxtaComm) CommFactory.createComm( "JXTA" );
		comm.addCommEventListener( new CommListener( ) );
		transmitter = TransmitterFactory.createTransmitter( "SIMPLE", comm );
	}

	public void setAccountService( AccountService acctService )
	{
	    this.acctService = acctService;
	}

	public Comm getComm( )
	{
		return comm;
	}
	
	public Transmitter getTransmitter( )
	{
		return transmitter;
	}

	public boolean isRunning( )
	{
		return this.running;
	}
	
	public void start( )
	{
		// Only start if account is still in good standing, or if the testing account property is set.
		if (canStartNetwork( )) {
			// A failure in comm.start is printed and not rethrown, so start() returns normally
			// either way and running stays unchanged until a callback arrives.
			try {
				comm.start( ) ;
			}
			catch ( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	public boolean canStop( )
	{
		return comm.canStop( );
	}
	
	public void stop( )
	{
		// perform the stop operation only if the application is running
		if (isRunning( )) {
			comm.stop( );
		}
	}
	
	public void dispose( )
	{
		// perform the dispose operation only if the application is running
		if (isRunning( )) {
			// Skipped unless running, so a comm that never reported STARTED is not disposed here.
			comm.dispose( );
		}
	}
	
	class CommListener implements CommEventListener 
	{
		public void commEventCallback( CommEvent e )
		{
			// Types are matched by exact string; an unrecognised type is ignored without logging
			// or an event.
			if ( e.getType( ).equals( "STARTED" ) )
			{
				LOG.info( "================== NETWORK STARTED ==================" );
				// Only STARTED and STOPPED touch running; FAILED and FAILED_TO_START pass on
				// events but leave the flag as it was.
				running = true;
				fireNetworkEvent( NetworkEvent.STARTED, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "STOPPED" ) )
			{
				LOG.info( "================== NETWORK STOPPED/FAILED ==================" );
				running = false;
				fireNetworkEvent( NetworkEvent.STOPPED, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "RECEIVING" ) )
			{
				LOG.info( "================== NETWORK RECEIVING ==================" );
				fireNetworkEvent( NetworkEvent.RECEIVING, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "SENDING" ) )
			{
				LOG.info( "================== NETWORK SENDING ==================" );
				fireNetworkEvent( NetworkEvent.SENDING, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "IDLE" ) )
			{
				LOG.info( "================== NETWORK IDLE ==================" );
				fireNetworkEvent( NetworkEvent.IDLE, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "STARTING" ) )
			{
				LOG.info( "================== NETWORK STARTING ==================" );
				fireNetworkEvent( NetworkEvent.STARTING, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "STOPPING" ) )
			{
				LOG.info( "================== NETWORK STOPPING ==================" );
				fireNetworkEvent( NetworkEvent.STOPPING, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "FAILED" ) )
			{
				LOG.info( "================== NETWORK FAILED ==================" );
				fireNetworkEvent( NetworkEvent.FAILED, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "FAILED_TO_START" ) )
			{
				LOG.info( "================== NETWORK FAILED TO START ==================" );
				fireNetworkEvent( NetworkEvent.FAILED_TO_START, e.getNotes( ) );
			}
			else if ( e.getType().equals( "FAILED_TO_SEND" ) )
			{
			    LOG.info( "================== NETWORK FAILED TO SEND ==================" );
			    fireNetworkEvent( NetworkEvent.FAILED_TO_SEND, e.getNotes( ) );
			}
			else if ( e.getType( ).equals( "CONNECTING_TO_PEER" ) )
			{
			    LOG.info( "================== CONNECTING TO PEER ==================" );
			    // Peer and session events carry the user id as the event message instead of the
			    // notes.
			    fireNetworkEvent( NetworkEvent.CONNECTING_TO_PEER, e.getUserID( ) );				
			}
			else if ( e.getType( ).equals( "FAILED_TO_CONNECT_TO_PEER" ) )
			{
			    LOG.info( "================== FAILED TO CONNECT TO PEER ==================" );
			    fireNetworkEvent( NetworkEvent.FAILED_TO_CONNECT_TO_PEER, e.getUserID( ) );
			}
			else if (e.getType( ).equals( "SESSION_CLOSED" ))
			{
			    LOG.info( "====== SESSION STOPPPED FOR " + e.getUserID( ) + " [No Connection] ======" );
				fireNetworkEvent( NetworkEvent.SESSION_CLOSED, e.getUserID( ) );
			}
			else if (e.getType( ).equals( "UNABLE_TO_RECEIVE_MESSAGES" ))
			{
			    LOG.info( "====== UNABLE_TO_RECEIVE_MESSAGES ======" );
			    fireNetworkEvent( NetworkEvent.UNABLE_TO_RECEIVE_MESSAGES, e.getUserID( ) );
			}
			else if (e.getType( ).equals( "UNABLE_TO_SEND_MESSAGES" ))
			{
			    LOG.info( "====== UNABLE_TO_SEND_MESSAGES ======" );
			    fireNetworkEvent( NetworkEvent.UNABLE_TO_SEND_MESSAGES, e.getUserID( ) );
			}
		}
	}

	public void addNetworkListener( NetworkListener l )
	{
		if ( listeners == null )
		{
			// Created on first add; the same listener can be added twice and will then be notified
			// twice per event.
			listeners = new ArrayList( );
		}
		listeners.add( l );
	}

	public void removeNetworkListener( NetworkListener l )
	{
		if ( listeners != null )
		{
			// ArrayList.remove drops only the first matching entry, so a listener added twice
			// needs two removals.
			listeners.remove( l );
		}
	}

	/**
	 * Example: with testing-account true this returns true without contacting the account service;
	 * with it false and no service set it returns false.
	 */
	protected boolean canStartNetwork( )
	{
		// Determine if app is running under test account
		boolean testingAccount = PropertyList.forApp().get("testing-account",  false);
		if (testingAccount) {
			return(true);
		}
		
		// Do a live check to the account service
		if (acctService != null) {
			// Loading before isInGoodStanding makes the standing check use a fresh lookup from the
			// service rather than earlier state.
			acctService.loadAccountInformation();
			
			return(acctService.isInGoodStanding());
		} else {
			return(false);
		}
	}

	protected void fireNetworkEvent( int type, String msg )
	{
		fireNetworkEvent( new NetworkEvent( this, type, msg ) );
	}

	protected void fireNetworkEvent( NetworkEvent e )
	{
		if ( listeners != null )
		{
			// Listeners run synchronously on the calling thread, which for comm events is
			// whichever thread the comm uses for its callbacks.
			int size = listeners.size( );
			for ( int i = 0; i < size; i++ )
			{
				NetworkListener l = (NetworkListener) listeners.get( i );
				l.networkChanged( e );
			}
		}
	}
}
