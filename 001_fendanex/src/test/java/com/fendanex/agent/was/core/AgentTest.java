/*
 * Starts the agent from a home whose path holds spaces, waits for its listening and data-folder
 * setup and for its failed master connection, then runs Admin stop and expects the agent to exit
 * with status 0.
 */
package com.fendanex.agent.was.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendanex.agent.was.AgentHome;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class AgentTest {
	private AgentHome home;

	/**
	 * stopAll kills any child JVM that is still running, even when an assertion failed.
	 */
	@After
	public void stop() throws Exception {
		home.stopAll();
	}

	@Test
	public void agentStartsFromItsHomeAndStopsOnAdminStop() throws Exception {
		// A home whose path holds two spaces, encoded twice in the classpath URL.
		home = new AgentHome("agent  home");
		Process agent = home.startAgent();
		// The port comes from AgentHome, which writes AGENT_MANAGER_PORT into the copied
		// config.properties.
		assertTrue(home.waitFor(home.home, "Agent", "listening port = " + home.managerPort, 20));
		assertTrue(new File(home.home, "data").isDirectory());
		assertTrue(home.waitFor(home.home, "Agent", "MasterAgent Session open Failure", 20));

		// Admin runs in the same home with the same conf/ first on its classpath, so it reaches
		// the agent's port.
		Process admin = home.start("Admin", home.home, new File(home.home, "conf"),
				"com.fendanex.agent.was.core.Admin", "stop");
		assertTrue(admin.waitFor(20, TimeUnit.SECONDS));
		assertTrue("agent exits", agent.waitFor(20, TimeUnit.SECONDS));
		// Exit status 0 means the agent shut down through the stop request and was not killed.
		assertEquals(0, agent.exitValue());
	}
}
