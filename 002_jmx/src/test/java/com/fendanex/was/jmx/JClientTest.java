/*
 * Starts an RMI registry and a JMX connector server that exports the platform MBean server on a
 * free loopback port, then registers it with JClient and waits for the proxy client to come alive.
 * The tests then query through the shared static key: VM descriptions, MBean names, a mixed batch
 * for invoke, and the resource texts. Afterwards all clients are removed and the server stopped.
 */
package com.fendanex.was.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JClient against a JMX connector server this test starts on loopback. */
public class JClientTest {
	private static JMXConnectorServer server;
	private static String key;

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		// Binding to port 0 lets the system pick a free port; the socket is closed again so the
		// registry can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LocateRegistry.createRegistry(port);
		server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null,
				ManagementFactory.getPlatformMBeanServer());
		server.start();
		JClient.add("localhost", port, "", "");
		key = JmxConnection.getCacheKey("localhost", port);
		// Polls up to 100 times at 100 ms, about 10 s, until the proxy exists and is not dead; a
		// timeout does not fail here, only the later assertions.
		for (int i = 0; i < 100 && (JmxConnection.getProxyClient(key) == null || JmxConnection.getProxyClient(key).isDead()); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Clients are removed before the server stops.
		JClient.removeAll();
		server.stop();
	}

	/**
	 * Builds one request map with the keys invoke reads; target must be an ObjectName, attri and
	 * oper may be null.
	 */
	private static HashMap request(String type, String target, String attri, String oper) throws Exception {
		HashMap map = new HashMap();
		map.put("key", key);
		map.put("type", type);
		map.put("target", new ObjectName(target));
		map.put("attri", attri);
		map.put("oper", oper);
		return map;
	}

	@Test
	public void getVMinfosDescribesTheConnectedVm() throws Exception {
		ArrayList infos = JClient.getVMinfos();
		// Only one host was added in setup, so one entry is expected.
		assertEquals(1, infos.size());
		Map info = (Map) infos.get(0);
		assertEquals(key, info.get("key"));
		assertEquals(System.getProperty("java.vm.name"), info.get("vmName"));
		assertEquals(System.getProperty("os.name"), info.get("osName"));
		assertEquals(ManagementFactory.getRuntimeMXBean().getClassPath(), info.get("cp"));
		assertEquals(Runtime.getRuntime().availableProcessors(), info.get("nCPU"));
	}

	@Test
	public void getMBeansListsTheVmsMBeans() throws Exception {
		Set names = JClient.getMBeans(key);
		assertTrue(names.contains(new ObjectName("java.lang:type=Runtime")));
		// An unknown key yields null rather than an exception.
		assertNull(JClient.getMBeans("nohost:1"));
	}

	@Test
	public void invokeAnswersOneMapPerKnownRequest() throws Exception {
		ArrayList list = new ArrayList();
		list.add(request("MBEAN", "java.lang:type=Runtime", null, null));
		list.add(request("ATTRIS", "java.lang:type=Runtime", null, null));
		list.add(request("OPERS", "java.lang:type=Memory", null, null));
		list.add(request("ATTRI", "java.lang:type=Runtime", "VmName", null));
		list.add(request("INVOKE", "java.lang:type=Memory", null, "gc"));
		HashMap unknownKey = request("ATTRI", "java.lang:type=Runtime", "VmName", null);
		unknownKey.put("key", "nohost:1");
		list.add(unknownKey);
		HashMap noType = request("ATTRI", "java.lang:type=Runtime", "VmName", null);
		noType.remove("type");
		list.add(noType);
		list.add(request("NOSUCH", "java.lang:type=Memory", null, "gc"));

		ArrayList result = JClient.invoke(list);

		// Eight requests in, five answers out: the unknown key, the missing type and the unknown
		// type NOSUCH each give no map, and 8 - 3 = 5.
		assertEquals(5, result.size());
		assertTrue(((Map) result.get(0)).get("result") instanceof MBeanInfo);
		AttributeList attributes = (AttributeList) ((Map) result.get(1)).get("result");
		assertFalse(attributes.isEmpty());
		MBeanOperationInfo[] operations = (MBeanOperationInfo[]) ((Map) result.get(2)).get("result");
		assertEquals("gc", operations[0].getName());
		assertEquals(System.getProperty("java.vm.name"), ((Map) result.get(3)).get("result"));
		// gc returns nothing, so only the presence of "result" is checked, along with the echoed
		// key.
		assertTrue(((Map) result.get(4)).containsKey("result"));
		assertEquals(key, ((Map) result.get(4)).get("key"));
	}

	@Test
	public void resourcesFormatKnownAndMissingKeys() {
		assertEquals("Not connected to h:1", Resources.getText("Not connected", new Object[] { "h:1" }));
		// With only two arguments, the third placeholder {2} stays unformatted in the missing-key
		// text.
		assertEquals("missing resource key: key = \"nokey\", arguments = \"a\", \"b\", \"{2}\"",
				Resources.getText("nokey", new Object[] { "a", "b" }));
		assertEquals(0, Resources.getMnemonicInt("Not connected"));
	}
}
