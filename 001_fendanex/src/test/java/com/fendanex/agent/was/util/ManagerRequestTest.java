package com.fendanex.agent.was.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendanex.agent.was.AgentHome;
import com.fendanex.net.omp.IPDU;
import com.fendanex.net.omp.OMPAdaptor;
import com.fendanex.net.omp.Session;
import com.fendanex.net.omp.codec.OMPPDU;
import com.fendanex.net.omp.codec.tag.IHeader;
import com.fendanex.was.share.BeansUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The master stand-in and the agent run in child JVMs; this JVM is the manager.
 */
public class ManagerRequestTest {
	private static AgentHome home;
	private static ClientTest client;
	private static Session session;

	@BeforeClass
	public static void start() throws Exception {
		home = new AgentHome();
		home.startMaster();
		assertTrue(home.waitFor(home.master, "MasterAgent", "listening on", 30));
		home.startAgent();
		assertTrue(home.waitFor(home.home, "Agent", "Master Agent Connected", 30));
		// The adaptor needs an identification key before it opens a session.
		OMPAdaptor.getInstance().setIdentificationKey("TestManager");
		client = new ClientTest();
		client.open("127.0.0.1", home.masterPort, 5, 20000);
		session = OMPAdaptor.getInstance().newSession("127.0.0.1", home.masterPort, 5).open(20000);
	}

	@AfterClass
	public static void stop() throws Exception {
		home.stopAll();
	}

	/**
	 * Sends one varbind of the given value type and reads back the decoded reply; decode must run
	 * before getOID or getValue.
	 */
	static IPDU request(Session session, int type, String oid, int valueType, Object value) throws Exception {
		OMPPDU pdu = new OMPPDU();
		pdu.addVarBind(oid, valueType, value);
		IPDU reply = (IPDU) session.request(type, pdu).getValue();
		reply.decode();
		return reply;
	}

	/**
	 * Reads the agent's config.properties from its home, so a test sees exactly what the agent
	 * wrote.
	 */
	private static Properties conf() throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home.home, "conf/config.properties"))) {
			props.load(in);
		}
		return props;
	}

	@Test
	public void getAnswersTheHostname() throws Exception {
		IPDU reply = client.request(Session.GET, new String[] { "5.1.1.0" });
		// Varbinds are numbered from 1, and an error status of 0 means success.
		assertEquals(0, reply.getHeader(IHeader.ERROR_STATUS));
		assertEquals("5.1.1.0", reply.getOID(1));
		assertEquals(Util.getHostname(), reply.getValue(1));
	}

	/**
	 * The timeout makes a walk that never ends fail the test.
	 */
	@Test(timeout = 60000)
	public void walkVisitsEveryGetOidAndEnds() throws Exception {
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger(ClientTest.class);
		// ClientTest's DEBUG lines are captured, so the order of the walked OIDs can be read from
		// them.
		logger.setLevel(Level.DEBUG);
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		client.requestAll("5");
		String text = log.toString();
		int hostname = text.indexOf("OID=5.1.1.0");
		int ip = text.indexOf("OID=5.1.2.0");
		int vms = text.indexOf("OID=5.1.3.0");
		assertTrue(text, 0 <= hostname && hostname < ip && ip < vms);
		assertTrue(text.contains("Value=" + Util.getIp()));
		assertTrue(text, text.indexOf("OID=5.1.3.0", vms + 1) > vms);
		assertTrue(!text.contains("null.0"));
	}

	@Test
	public void getRowAnswersEachOidThroughTheGenericPath() throws Exception {
		// A WALK with a known prefix and an unknown one gives two varbinds: "" for 5.1.1 and null
		// for 5.9.9.
		IPDU reply = client.request(Session.WALK, new String[] { "5.1.1", "5.9.9" });
		assertEquals(2, reply.getVarBindSize());
		assertEquals("5.1.1", reply.getOID(1));
		assertEquals("", reply.getValue(1));
		assertEquals("5.9.9", reply.getOID(2));
		assertNull(reply.getValue(2));
	}

	@Test
	public void unknownOidAnswersNull() throws Exception {
		IPDU reply = client.request(Session.GET, new String[] { "5.9.9.0" });
		assertEquals("5.9.9.0", reply.getOID(1));
		assertNull(reply.getValue(1));
		// An unknown OID answers null, and the agent logs the OID it could not find.
		assertTrue(home.waitFor(home.home, "Agent", "OID Not Found : OID = 5.9.9.0", 10));
	}

	@Test
	public void setAgentConfRewritesConfigProperties() throws Exception {
		HashMap map = new HashMap();
		map.put("LogLevel", "WARN");
		map.put("TRY_CONNECT_WAIT_TIME", "6000");
		IPDU reply = request(session, 8, "5.3.1.0", 192, BeansUtil.getBytes(map));
		assertEquals(map, BeansUtil.getObject((byte[]) reply.getValue(1)));
		Properties props = conf();
		// LogLevel is written as the first item of log4j.rootCategory, and the appenders R and
		// stdout are kept.
		assertEquals("WARN, R, stdout", props.getProperty("log4j.rootCategory"));
		assertEquals("6000", props.getProperty("TRY_CONNECT_WAIT_TIME"));
		// Keys not present in the map, such as AGENT_PID, keep their old values.
		assertEquals("5", props.getProperty("AGENT_PID"));
	}

	@Test
	public void getAgentConfAnswersTheAskedKeys() throws Exception {
		ArrayList keys = new ArrayList(Arrays.asList("LogLevel", "AGENT_PID", "MASTER_AGENT_IP"));
		// Request type 3 sends a serialized list of key names and answers a serialized map of
		// their values.
		IPDU reply = request(session, 3, "5.3.1.0", 192, BeansUtil.getBytes(keys));
		HashMap values = (HashMap) BeansUtil.getObject((byte[]) reply.getValue(1));
		String level = conf().getProperty("log4j.rootCategory");
		// Test order is not fixed, so the expected level is read from the file. For example,
		// "WARN, R, stdout" gives "WARN".
		assertEquals(level.substring(0, level.indexOf(',')), values.get("LogLevel"));
		assertEquals("5", values.get("AGENT_PID"));
		assertEquals("127.0.0.1", values.get("MASTER_AGENT_IP"));
		// The reply holds only the keys asked for.
		assertArrayEquals(new Object[] { "AGENT_PID", "LogLevel", "MASTER_AGENT_IP" },
				new java.util.TreeSet(values.keySet()).toArray());
	}
}
