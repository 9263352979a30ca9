/*
 * Checks that an agent reconnects to its master after the master process is killed and started
 * again, and that a manager can still reach the agent through the restarted master. Master and
 * agent are started through AgentHome, and the test waits for marker lines in their output. It
 * counts "Master Agent Connected" lines in the agent's output and requires exactly a second one
 * after the restart.
 */
package com.fendanex.agent.was.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendanex.agent.was.AgentHome;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.codec.tag.INNPTag;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class MasterReconnectTest {
	private AgentHome home;

	@After
	public void stop() throws Exception {
		home.stopAll();
	}

	private int connects() throws Exception {
		// The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number
		// of markers even when the output ends with one. For example, "a Master Agent Connected b
		// Master Agent Connected" splits into three pieces, which gives 2.
		return home.output(home.home, "Agent").split("Master Agent Connected", -1).length - 1;
	}

	@Test
	public void agentReconnectsAfterTheMasterRestarts() throws Exception {
		home = new AgentHome();
		// Written into the agent's config before either process is started.
		AgentHome.set(new File(home.home, "conf/config.properties"), "CHECK_CONNECTED_WAIT_TIME", "1000");
		Process master = home.startMaster();
		assertTrue(home.waitFor(home.master, "MasterAgent", "listening on", 30));
		home.startAgent();
		assertTrue(home.waitFor(home.home, "Agent", "Master Agent Connected", 30));

		master.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		// The master's old output is removed so that the later wait for "listening on" can only
		// match a line from the restarted master.
		Files.delete(new File(home.master, "MasterAgent.out").toPath());
		assertTrue(home.waitFor(home.home, "Agent", "MasterAgent Session open Failure", 30));
		home.startMaster();
		assertTrue(home.waitFor(home.master, "MasterAgent", "listening on", 30));
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, until the agent's output
		// shows a second connect.
		for (int i = 0; i < 300 && connects() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, connects());

		OMPAdaptor.getInstance().setIdentificationKey("TestManager");
		Session session = OMPAdaptor.getInstance().newSession("127.0.0.1", home.masterPort, 5).open(20000);
		IPDU reply = ManagerRequestTest.request(session, Session.GET, "5.1.2.0", INNPTag.NULL, null);
		assertEquals(Util.getIp(), reply.getValue(1));
	}
}
