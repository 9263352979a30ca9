package com.fendanex.agent.was.core;

import com.fendanex.net.omp.Session;

public interface SessionManager {
	
	/**
	 * Manager에 Connectting하기 위한 method
	 */
	public void connect();

	/**
	 * Manager와 disconnect 하기위한 method
	 */
	public void close();
	
	/**
	 * Manager와 Connected 여부
	 */
	public boolean isConnected();

	/**
	 * @return Session
	 */
	public Session getSession();

	/**
	 * Registers the request handler on the current session.
	 */
	public void registRequestHandler();
}
