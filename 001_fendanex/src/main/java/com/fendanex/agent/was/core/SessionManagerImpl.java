/*
 * Singleton that owns the OMP session to the master agent. The constructor sets the identification
 * key, creates the session and registers a SessionNotifier, which replaces the session whenever
 * the adaptor delivers a new one. The first connect starts a Connector thread that keeps reopening
 * the session while it is disconnected; later connect calls open it directly. The request handler
 * is registered only on the first successful connection, and close stops the retry loop and closes
 * the session. The session field is volatile because the connector thread, the notifier and the
 * request workers all read or replace it.
 */
package com.fendanex.agent.was.core;

import com.fendanex.net.omp.ChannelException;
import com.fendanex.net.omp.ISessionReceiveHandler;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.PolicyViolationException;
import com.fendanex.net.omp.Session;

import org.apache.log4j.Logger;

public class SessionManagerImpl implements SessionManager {
	
	/**
	 * Sleep in milliseconds between Connector checks; after each attempt it becomes
	 * CHECK_CONNECTED_WAIT_TIME on success or TRY_CONNECT_WAIT_TIME on failure, and 5000 applies
	 * only until then.
	 */
	public static int WAIT_TIME = 5 * 1000;
	Connector connector = null;

	RequestHandlerImpl handler = new RequestHandlerImpl();
	volatile Session session = null;
	/**
	 * Counts successful connections, so the request handler is registered only while this is still
	 * 0.
	 */
	static int firstConnected = 0;

	private static final Logger logger = Logger.getLogger(SessionManagerImpl.class);

	/**
	 * New-up 
	 * 단, Singleton Patterns 적용
	 */
    private SessionManagerImpl() {
	  // OMP Adaptor:Singleton class
	  OMPAdaptor adaptor = OMPAdaptor.getInstance();
	  adaptor.setIdentificationKey(Config.MASTER_AGENT_KEY, Config.AGENT_ID);
	  // The session is created here and opened later in Connector.connect.
	  session=adaptor.newSession(Config.MASTER_AGENT_IP, Config.MASTER_AGENT_LISTEN_PORT,Config.MASTER_AGENT_ID);
	  SessionNotifier notifier = new SessionNotifier();
	  adaptor.registSessionReceiver(notifier);
	}
	
	/**
     * @category Singleton Pattern
     */
	private static class SingletonHolder {
        static final SessionManagerImpl SINGLETON = new SessionManagerImpl();
    }
   
	/**
     * @category Singleton Pattern
     */
	public static SessionManager getInstance(){
	  return SingletonHolder.SINGLETON;
	}
	
	/* (non-Javadoc)
	 * @see com.fendanex.agent.was.core.SessionManager#connect()
	 */
	public void connect() {
		// The first call starts the retry thread; later calls open the session at once on the
		// caller's thread, serialised with the thread by the synchronized method.
		if( connector == null ) {
			connector = new Connector();
			connector.start();
		} else {
			connector.connect();
		}
	}

	/* (non-Javadoc)
	 * @see com.fendanex.agent.was.core.SessionManager#close()
	 */
	public void close() {
		if( connector != null ) {
			// Only clears the loop flag, so the thread ends after its current sleep, up to
			// WAIT_TIME later.
			connector.isRunnable(false);
		}
		if(null != session && session.isConnected()) {
			try{
			  session.connectMode(3);
		      session.close();
			} catch(ChannelException e) {
			  logger.error("MasterAgent Session Close Failure : " + e.getMessage());
			}
	        if(logger.isDebugEnabled()) {
		      logger.debug("Master Agent Session Closed");
	        }
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fendanex.agent.was.core.SessionManager#isConnected()
	 */
	public boolean isConnected() {
		return session==null?false:session.isConnected();
	}
	
	/* (non-Javadoc)
	 * @see com.fendanex.agent.was.core.SessionManager#getSession()
	 */
	public Session getSession() {
	  return session;
	}
	
	/* (non-Javadoc)
	 * @see com.fendanex.agent.was.core.SessionManager#registRequestHandler()
	 */
	public void registRequestHandler() {
	  // Requires a non-null session; it is called from Connector.connect after a successful open.
	  session.registRequest(handler);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * <pre>Manager의 연결을 관리하기 위한 Connector</pre>
	 *
	 */
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	class Connector extends Thread {
		
	    volatile boolean isRunnable = true;
		
	    @Override
	    public void run() {
	    	while(isRunnable) {
	    	  if(session == null || (null != session && !session.isConnected() )) {
	    		if(logger.isInfoEnabled()) {
	    		  logger.debug("MasterAgent is not connect -> try connecting...");
	    		}
	    		// Inside Connector this calls Connector's own synchronized connect, not the outer
	    		// SessionManagerImpl.connect.
	    		connect();
	    		if(null != session && session.isConnected()){
	    			WAIT_TIME = Config.CHECK_CONNECTED_WAIT_TIME * 1;
	    		} else {
	    			WAIT_TIME = Config.TRY_CONNECT_WAIT_TIME * 1;
	    		}
	    	  }
	    	  try {
	    	    // An interrupt only prints a stack trace; the loop keeps running while isRunnable
	    	    // is true.
	    	    Thread.sleep(WAIT_TIME);
	    	  } catch (InterruptedException e) {
	     	    e.printStackTrace();
	    	  }
	    	}
	    }
	    
	    protected void isRunnable(boolean value) {	    
	    	isRunnable = value;
	    }

	    protected synchronized void connect() {
		  try {
		    // open returns the session used from now on; if it throws, the previous session object
		    // is kept.
		    session = session.open(Config.WAIT_TIME);
		  } catch(IllegalArgumentException e) {
		    logger.error("MasterAgent Session open Failure : " + e.getMessage());
		  } catch(PolicyViolationException e) {
		    logger.error("MasterAgent Session open Failure : " + e.getMessage());
		  } catch(Exception e){
			logger.error("MasterAgent Session open Failure : " + e.getMessage()); 
		  }

		  if(session.isConnected()) {
	        if(logger.isInfoEnabled()) {
		      logger.info("Master Agent Connected");
	        }
	        // Reconnections skip registration, so the handler is registered once however often the
	        // link drops.
	        if(firstConnected == 0) {
	          registRequestHandler();
	        }
		    firstConnected++;
	      }
	    }
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * <pre>Manager와 연결을 위한 SessionReceiver</pre>
	 *
	 */
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	class SessionNotifier implements ISessionReceiveHandler {
		public boolean isAvailable() {
			return true;
		}
		public void isAvailable(boolean available) {}
		/**
		 * Replacing the field means getSession can return a different object over time, so callers
		 * should not cache it.
		 */
		public void receiveSession(Session sessionTmp) {
			session = sessionTmp;
		}
	}

}
