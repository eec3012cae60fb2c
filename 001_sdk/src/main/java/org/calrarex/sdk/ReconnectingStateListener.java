package org.calrarex.sdk;

import java.util.ArrayList;
import java.util.TreeMap;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFOperation;

public class ReconnectingStateListener implements DOFConnection.StateListener
{    
public static final int DEFAULT_MINIMUM_DELAY = 5000;
public static final int DEFAULT_MAXIMUM_DELAY = 120000;
private static final int MIN_TIMEOUT = 20000;
public static final int MINIMUM_DELAY = 1000;
private volatile int  minimumDelay = DEFAULT_MINIMUM_DELAY;
private volatile int  maximumDelay = DEFAULT_MAXIMUM_DELAY;
private final ArrayList<DOFConnection> referencedConnections;
private final ArrayList<DOFConnection> pendingConnections;
private final Thread reconnector;
private final Object listMonitor = new Object ();
private volatile boolean isRunning = true;
private final TreeMap <Long, ConnectionState> reconnectSchedule = new TreeMap <Long, ConnectionState> ();

//--------------------------------------------------------------------------------------------------------------------
public ReconnectingStateListener()
{
	this.referencedConnections = new ArrayList<DOFConnection> ();
	this.pendingConnections = new ArrayList<DOFConnection> ();
	this.reconnector = new ReconnectingManager ();
	this.reconnector.setName( "ReconnectingStateListener" );
	// As a daemon, this thread does not keep the JVM alive. cancel ends its loop.
	this.reconnector.setDaemon(true);
	this.reconnector.start();
}

//--------------------------------------------------------------------------------------------------------------------
public void setMinimumDelay (final int minimumDelay)
{
	if( minimumDelay < 0 )
		throw new IllegalArgumentException( "minimumDelay < 0" );
	
	int theDelay = minimumDelay;
	// Negative values are rejected, and 0 to 999 are raised to MINIMUM_DELAY.
	if( minimumDelay < MINIMUM_DELAY ) 
		theDelay = MINIMUM_DELAY;
	
	this.minimumDelay = theDelay;
}

//--------------------------------------------------------------------------------------------------------------------
public int getMinimumDelay ()
{
	return minimumDelay;
}
	
//--------------------------------------------------------------------------------------------------------------------
public void setMaximumDelay (final int maximumDelay)
{
	if( maximumDelay < 0 )
		throw new IllegalArgumentException( "maximumDelay < 0" );
	this.maximumDelay = maximumDelay;
}

//--------------------------------------------------------------------------------------------------------------------
public int getMaximumDelay ()
{
	return maximumDelay;
}

//--------------------------------------------------------------------------------------------------------------------
public void stateChanged (final DOFConnection connection, final DOFConnection.State state)
{
	if( DOF.Log.isLogInfo() ) DOF.Log.message( "ReconnectingStateListener", DOF.Log.Level.INFO, "State Changed " + connection + " - " + state );
	
	// If the connection becomes CONNECTED remove it from reconnectSchedule if it is present; otherwise begin a connect so it gets referenced.
	if( state.isConnected() )
	{
		synchronized ( reconnectSchedule )
		{		
			for( final Long nextTime : reconnectSchedule.keySet() )
    		{
    			if( reconnectSchedule.get( nextTime ).getConnection().equals( connection ) )
    			{
    				// Returning right after remove stops the key-set iteration before it can fail
    				// on the changed map. A connection found in the schedule gets no new connect
    				// here.
    				reconnectSchedule.remove (nextTime);
    				return;
    			}
    		}
		}
		
		synchronized (  listMonitor )
		{
			if( !referencedConnections.contains( connection ))
			{
				if( !pendingConnections.contains( connection ) )
					pendingConnections.add( connection );
				// The cast holds because ReconnectingManager implements ConnectOperationListener.
				// Success moves the connection from pending to referenced in complete.
				connection.beginConnect( MIN_TIMEOUT, (DOFConnection.ConnectOperationListener) reconnector, null );
			}
		}
	}
	else
	{
		// If the connection becomes anything other than connected add it to the reconnectSchedule for handling.
		// First get the next schedule time for reconnect.
		synchronized ( reconnectSchedule )
		{
			// Each call adds a fresh entry whose attempt count starts at zero.
			reconnectSchedule.put( getNextTime (minimumDelay), new ConnectionState( connection ) );

			// Notify the reconnector thread in the event that it may be waiting for an interval for a reconnect, this will jostle it out of the wait if
			// if that is the case.
			reconnectSchedule.notify();
		}
	}
}

//--------------------------------------------------------------------------------------------------------------------
private long getNextTime (final int delay)
{
	long nextTime =  System.currentTimeMillis() + delay;
	// Keys must be unique, or put would replace another connection's entry. Bumping by 1 ms keeps
	// them distinct. Callers hold the reconnectSchedule lock.
	while ( reconnectSchedule.containsKey( nextTime ))
		nextTime = nextTime + 1;

	return nextTime;
}

//--------------------------------------------------------------------------------------------------------------------
/**
 * When this event occurs the listener has been removed from the connection and the connection is
 * disconnected if it was referenced.
 * 
 * @param connection The connection from which the listener was removed.
 */
public void removed (final DOFConnection connection, final DOFException exception)
{
	if( DOF.Log.isLogInfo() ) DOF.Log.message( "ReconnectingStateListener", DOF.Log.Level.INFO, "Listener removed from " + connection + " Exception=" + exception );
    
	// Iterate through the reconnectSchedule and look for the connection and remove it from the schedule.
	synchronized ( reconnectSchedule )
	{		
		for( final Long nextTime : reconnectSchedule.keySet() )
		{
			if( reconnectSchedule.get( nextTime ).getConnection().equals( connection ) )
			{
				reconnectSchedule.remove (nextTime);
				break;
			}
		}
	}
	
	boolean dofDisconnect = false;
	
	// Drop the connection from the pending and referenced lists; disconnect it if it was referenced.
	synchronized ( listMonitor )
	{
		pendingConnections.remove( connection );
		if( referencedConnections.remove( connection ))
			dofDisconnect = true;
	}
	
	// Only a connection this listener had referenced is disconnected.
	if( dofDisconnect )
		connection.disconnect();
}

//--------------------------------------------------------------------------------------------------------------------
public void cancel()
{
	synchronized ( reconnectSchedule )
	{
		// The flag is set and all waiters are woken under the schedule lock, so a waiting
		// reconnector returns to its loop test.
		isRunning = false;
		reconnectSchedule.notifyAll();
	}
}

//********************************************************************************************************************************************
//* PRIVATE THREAD CLASS
//********************************************************************************************************************************************
private class ReconnectingManager extends Thread implements DOFConnection.ConnectOperationListener
{
public void run ()
{
	// General connector loop
	while( isRunning )
	{
		// If no connections have been queued to reconnect. Wait until there is one if none is coming up next.
		synchronized ( reconnectSchedule  )
		{
			if( reconnectSchedule.size() > 0 )
			{
				final long nextTime = reconnectSchedule.firstKey().longValue();
				
		        // If a connection has been queued and next time to connect is not after the current time, then reconnect.
		        if( nextTime <= System.currentTimeMillis() )
		        {
		        	// attemptReconnect reads firstKey, so it must run before the remove. The entry
		        	// it adds is at least minimumDelay (1000 ms or more) past now, so it never
		        	// takes the key removed next.
		        	attemptReconnect();
		        	reconnectSchedule.remove( nextTime );
		        }
		        else
		        {
		        	// Otherwise wait until next time to attempt a reconnect.
		        	final long timeToWait = nextTime - System.currentTimeMillis();
		        	// wait(0) would block with no timeout, so a time that has already passed must
		        	// skip the wait.
		        	if( timeToWait > 0 )
					{
		        		try { reconnectSchedule.wait( timeToWait ); } catch ( InterruptedException ie ) {}
					}
		        }
			}
			else
			{
				try { reconnectSchedule.wait(); } catch ( InterruptedException ie ) {}
			}
		}
	} // End while isRunning
}

private void attemptReconnect ()
{
	final Long nextTime = reconnectSchedule.firstKey();
	final ConnectionState connectionState = reconnectSchedule.get( nextTime );
	int attempts = connectionState.getAttempts();
	attempts++;
	connectionState.setAttempts( attempts );
	int backoff;
	// Attempt to avoid overflow on the number we use for the backoff in the case of 
	// a lot of loops
    if (attempts > 31)
    	backoff = Integer.MAX_VALUE;
    else
    {
    	// Backoff doubles per attempt from minimumDelay. With the default 5000 ms: attempt 1 gives
    	// 10000, attempt 2 gives 20000, and attempt 5 gives 160000, which the maximumDelay of
    	// 120000 caps below. Above 31 attempts the power is skipped and the value pinned to
    	// Integer.MAX_VALUE.
    	double backoffd = minimumDelay * Math.pow (2, attempts);
    	if (backoffd > Integer.MAX_VALUE)
    		backoff = Integer.MAX_VALUE;
    	else
    		backoff = (int) backoffd;
    }
    
    // This next section schedules the next attempt to reconnect and also sets the timeout for connection.
    // The timeout will either the next attempt interval, or if less, the value MIN_TIMEOUT, this is to ensure that timeouts 
    // are not occurring too frequently.
    int timeout = backoff;
    // maximumDelay can be set below minimumDelay, including zero. Backoff is then off and every
    // retry waits a flat minimumDelay.
    if( minimumDelay > maximumDelay )
    {
    	// reachable only if min_delay > max_delay, which means no exponential back off:
    	// just schedule the next connect after the minimum delay
    	reconnectSchedule.put( getNextTime (minimumDelay), connectionState);
    	if( minimumDelay > MIN_TIMEOUT )
        	timeout = minimumDelay;
    	else
        	timeout = MIN_TIMEOUT;
    }
    else
    {
    	if (backoff > maximumDelay)
    	{
    	    reconnectSchedule.put( getNextTime (maximumDelay), connectionState);
			if( maximumDelay > MIN_TIMEOUT )
				timeout = maximumDelay;
			else
				timeout = MIN_TIMEOUT;
    	}
    	else
    	{
	        reconnectSchedule.put( getNextTime (backoff), connectionState);
    		if( backoff > MIN_TIMEOUT )
    			timeout = backoff;
    		else
    			timeout = MIN_TIMEOUT;
    	}
	}
    
    if( DOF.Log.isLogInfo() ) DOF.Log.message( "ReconnectingStateListener", DOF.Log.Level.INFO, "Attempting reconnect on " + connectionState.getConnection() + " - Number of Attempts = "+ attempts + " - Timeout = " + timeout );
   
    // Run connect for the target connection.
    
	if( timeout > DEFAULT_MINIMUM_DELAY )
		timeout = timeout - MINIMUM_DELAY;
    
    // This runs while the caller holds reconnectSchedule, so the lock order is reconnectSchedule
    // then listMonitor. No code may take reconnectSchedule while holding listMonitor.
    synchronized ( listMonitor )
    {
    	if( !referencedConnections.contains( connectionState.getConnection())) 
	    {
    		if( !pendingConnections.contains( connectionState.getConnection()))
    			pendingConnections.add( connectionState.getConnection() );
    		// Unreferenced connections get a connect whose result comes to complete. Referenced
    		// ones only get beginReconnect, which reports to no listener.
    		connectionState.getConnection().beginConnect( timeout, this, null );
	    }
    	else
    		connectionState.getConnection().beginReconnect( timeout,  null,  null );
    }
}

//--------------------------------------------------------------------------------------------------------------------
// Callback from when a pending connect completes for this listener.
public void complete (final DOFOperation operation, final DOFException exception)
{
	final DOFOperation.Connect connectOperation = (DOFOperation.Connect)operation;
	final DOFConnection connection = connectOperation.getConnection();
	
	boolean dofDisconnect = false;
	synchronized ( listMonitor )
	{
		// A failed connect changes neither list and leaves the connection pending.
		if( exception == null )
		{
			if( pendingConnections.contains( connection ) && !referencedConnections.contains( connection ))
			{
				pendingConnections.remove( connection );
				referencedConnections.add( connection );
			}
			else
			{
				// If the connection is already referenced, or is neither pending nor referenced, the extra connect is disconnected.
				if( referencedConnections.contains( connection ) )
					dofDisconnect = true;
				else if( !pendingConnections.contains( connection ) && !referencedConnections.contains( connection ) )
					dofDisconnect = true;
			}
		}
	}
	
	// disconnect is called after listMonitor is released, so the lock is not held during the call.
	if( dofDisconnect )
		connection.disconnect();
}
} // end connector thread class

//--------------------------------------------------------------------------------------------------------------------
private static class ConnectionState
{
private final DOFConnection connection;
/**
 * This is read and written only by the reconnector thread while it holds reconnectSchedule.
 */
private int attempts;

public ConnectionState (final DOFConnection connection)
{
	this.connection = connection;
	this.attempts = 0;
}

public void setAttempts (final int attempts)
{
	this.attempts = attempts;
}

public int getAttempts ()
{
	return attempts;
}

public DOFConnection getConnection()
{
	return connection;
}
    
} // end ConnectionState

} // end ReconnectingStateListener
