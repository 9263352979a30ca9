/*
 * Drives JmxConfiguration, DataManagementBean and JClient against child JVMs with remote JMX
 * enabled. Connections are kept by JmxConnection in a static registry keyed "host:port", which all
 * tests in this JVM share, so each test looks only at its own keys. Config.WAS_AGENT_HOME_PATH is
 * set to a fresh home before each call, so the presence or content of conf/jmx.properties decides
 * the outcome.
 */
package com.fendanex.agent.was.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendanex.agent.was.AgentHome;
import com.fendanex.was.jmx.JClient;
import com.fendanex.was.jmx.JmxConnection;
import com.fendanex.was.share.BeansUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The agent's JMX side against JVMs started with remote JMX on loopback ports. */
public class JmxConfigurationTest {
	private static AgentHome home;
	private static int port;

	/**
	 * A single JMX host serves the whole class on one free port.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		home = new AgentHome();
		port = AgentHome.freePort();
		home.startJmxHost("JmxHost", port);
	}

	@AfterClass
	public static void stopHosts() throws Exception {
		home.stopAll();
	}

	/**
	 * Polls every 100 ms until a connection for key exists and is not dead; false after the given
	 * seconds.
	 */
	private static boolean connected(String key, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			JmxConnection conn = JmxConnection.getProxyClient(key);
			if (conn != null && !conn.isDead()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * A connection target in the map form the bean reads, with an empty id and password.
	 */
	private static HashMap target(String host, int port) {
		HashMap map = new HashMap();
		map.put("host", host);
		map.put("port", port);
		map.put("id", "");
		map.put("pw", "");
		return map;
	}

	/**
	 * A null argument means no jmx.properties file at all, while "" writes an empty one, and the
	 * two cases behave differently.
	 */
	private static File homeWith(String jmxProperties) throws Exception {
		File dir = Files.createTempDirectory("wahome").toFile();
		new File(dir, "conf").mkdirs();
		if (jmxProperties != null) {
			Files.write(new File(dir, "conf/jmx.properties").toPath(), jmxProperties.getBytes());
		}
		return dir;
	}

	@Test
	public void loadJmxConfAddsEveryCompleteTripleAndSkipsABadPort() throws Exception {
		int dead = AgentHome.freePort();
		// The lines hold three ports: the live host, "abc" and a free port with no listener. "abc"
		// must be skipped, while the dead port still gets a registry entry, so two localhost keys
		// are expected.
		Config.WAS_AGENT_HOME_PATH = homeWith("JMX_ID=\nJMX_PW=\nJMX_PORT=" + port + "\nJMX_PORT=abc\n"
				+ "JMX_PORT=" + dead + "\nJMX_ID=monitorRole\nJMX_PW=secret\n").getPath();

		JmxConfiguration.loadJmxConf();

		assertTrue(connected("localhost:" + port, 20));
		TreeSet keys = new TreeSet();
		for (Object entry : JmxConnection.getProxyClients()) {
			String key = (String) ((Map.Entry) entry).getKey();
			if (key.startsWith("localhost:")) {
				keys.add(key);
			}
		}
		assertEquals(new TreeSet(Arrays.asList("localhost:" + port, "localhost:" + dead)), keys);
		// Nothing listens on the dead port, so its connection stays dead.
		assertTrue(JmxConnection.getProxyClient("localhost:" + dead).isDead());
	}

	@Test
	public void setConnectJmxInfoConnectsTheListedVmUnlessJmxPropertiesRules() throws Exception {
		DataManagementBean bean = DataManagementBean.getInstance();
		int other = AgentHome.freePort();
		ArrayList ruled = new ArrayList(Arrays.asList(target("127.0.0.1", other)));
		// With an empty jmx.properties present, setConnectJmxInfo must not connect the listed VM.
		Config.WAS_AGENT_HOME_PATH = homeWith("").getPath();
		// The bean takes its argument as a serialized ArrayList of target maps.
		bean.setConnectJmxInfo(BeansUtil.getBytes(ruled));
		assertNull(JmxConnection.getProxyClient("127.0.0.1:" + other));

		// Without jmx.properties, the listed VM is connected.
		Config.WAS_AGENT_HOME_PATH = homeWith(null).getPath();
		bean.setConnectJmxInfo(BeansUtil.getBytes(new ArrayList(Arrays.asList(target("127.0.0.1", port)))));
		String key = "127.0.0.1:" + port;
		assertTrue(connected(key, 20));

		boolean listed = false;
		// getVMinfos lists one map per connection, with the connection's "host:port" under "key".
		for (Object info : (ArrayList) bean.getVMinfos()) {
			listed |= key.equals(((Map) info).get("key"));
		}
		assertTrue(listed);
		HashMap request = new HashMap();
		request.put("key", key);
		request.put("type", "ATTRI");
		request.put("target", new ObjectName("java.lang:type=Runtime"));
		request.put("attri", "VmName");
		// An ATTRI request reads attribute attri of MBean target; the reply list holds one map per
		// request, with the value under "result".
		ArrayList result = (ArrayList) bean.invokeJmx(BeansUtil.getBytes(new ArrayList(Arrays.asList(request))));
		// The host runs on the same java binary, so its VmName equals this JVM's java.vm.name.
		assertEquals(System.getProperty("java.vm.name"), ((Map) result.get(0)).get("result"));
	}

	@Test
	public void checkerReconnectsADeadConnection() throws Exception {
		Config.WAS_AGENT_HOME_PATH = homeWith(null).getPath();
		JmxConfiguration.loadJmxConf();
		int restarted = AgentHome.freePort();
		Process host = home.startJmxHost("Restarted", restarted);
		String key = "127.0.0.1:" + restarted;
		JClient.add("127.0.0.1", restarted, "", "");
		assertTrue(connected(key, 20));

		host.destroyForcibly().waitFor();
		// After the host is killed, this getVMinfos call is what marks the connection dead, as the
		// next line checks.
		JClient.getVMinfos();
		assertTrue(JmxConnection.getProxyClient(key).isDead());

		// A new host on the same port but with another output folder; the 30 s wait gives the
		// checker time to reconnect with no further calls.
		home.startJmxHost("Restarted2", restarted);
		assertTrue(connected(key, 30));
	}
}
