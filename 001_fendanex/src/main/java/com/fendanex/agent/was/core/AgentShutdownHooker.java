package com.fendanex.agent.was.core;

import org.apache.log4j.Logger;

/**
 * Shutdown hook whose work runs in start, before the empty run: the session closes on the thread
 * that starts the hook.
 */
public class AgentShutdownHooker extends Thread {
	private static final Logger logger = Logger
			.getLogger(AgentShutdownHooker.class);

	public AgentShutdownHooker() {
		super("WAS Agent Shutdown Hooker");
	}

	public void run() {
	}

	public void start() {
		if (logger.isInfoEnabled()) {
			logger.debug("WAS Agent Shutdown ....");
		}

		SessionManagerImpl.getInstance().close();
		super.start();
	}
}
