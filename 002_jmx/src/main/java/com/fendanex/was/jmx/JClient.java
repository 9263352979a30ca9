/*
 * Provides static entry points to a set of JMX connections held by JmxConnection. add connects to
 * a remote VM in the background. getVMinfos gathers operating-system and runtime details from each
 * registered connection. getMBeans lists the MBean names of one connection. invoke runs a batch of
 * request maps by dispatching each on its "type" to a handler, and every handler appends a {"key",
 * "result"} map to a shared result list. When a step fails, the connection is marked dead and
 * reconnected, and the step is retried once.
 */
package com.fendanex.was.jmx;

import java.io.IOException;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JClient {
	/**
	 * When true, invoke adds a {"key", "result"} map holding the exception for any request that
	 * still fails after its retry; when false, such requests leave no trace in the result.
	 */
	public static boolean debug = false;

	/**
	 * Names matched exactly against a request's "type" string in invoke; NONMBEAN, NOTI and any
	 * type with no case in invokeByType produce nothing.
	 */
	public enum Type {
		MBEAN, NONMBEAN, ATTRIS, OPERS, NOTIS, ATTRI, INVOKE, NOTI
	}

	private JClient() {
	}

	// Return debug
	public static boolean isDebug() {
		return debug;
	}

	// Add a JMX-enabled Java VM
	public static void add(final String hostName, final int port,
			final String userName, final String password) {
		// Connecting runs on a new thread, so add returns at once and the caller is never told
		// whether the connection succeeded; an IOException is swallowed.
		Thread new_thread = new Thread("JClient.add") {
			public void run() {
				try {
					JmxConnection jmxclient = JmxConnection.getProxyClient(hostName,
							port, userName, password);
					jmxclient.connect();

				} catch (IOException ex) {
				}
			}
		};
		new_thread.start();
	}

	// Remove all JMX-enabled Java VMs
	public static void removeAll() {
		JmxConnection.removeAll();
	}

	// Return all VM infos
	@SuppressWarnings("deprecation")
	public static ArrayList getVMinfos() throws Exception {
		ArrayList list = new ArrayList();
		Map.Entry entry = null;
		String key = "";
		JmxConnection client = null;
		HashMap map = null;
		String osName = "";
		String osVersion = "";
		String osArch = "";
		String vmName = "";
		String vmVender = "";
		String vmVersion = "";
		String args, arg;

		// With no registry this returns null rather than an empty list.
		Set set = JmxConnection.getProxyClients();
		if (set == null) {
			return null;
		}

		// Each entry pairs a String key with a JmxConnection; entries whose connection is null are
		// skipped.
		for (Iterator iterer = set.iterator(); iterer.hasNext();) {
			// Get key
			entry = (Map.Entry) iterer.next();
			key = (String) entry.getKey();
			client = (JmxConnection) entry.getValue();
			if (client == null) {
				continue;
			}

			try {
				RuntimeMXBean rmBean = client.getRuntimeMXBean();
				OperatingSystemMXBean osMBean = client.getOperatingSystemMXBean();

				osName = osMBean.getName();
				osVersion = osMBean.getVersion();
				osArch = osMBean.getArch();

				vmName = rmBean.getVmName();
				vmVender = rmBean.getVmVendor();
				vmVersion = rmBean.getVmVersion();

				// Arguments are joined with a trailing space each, so "-Xmx1g" and "-Dx=1" become
				// "-Xmx1g -Dx=1 ".
				args = "";

				for (Iterator inputArguments = rmBean.getInputArguments().iterator(); inputArguments
						.hasNext();) {
					arg = (String) inputArguments.next();
					args += (arg + " ");
				}

				map = new HashMap();
				map.put("key", key);
				map.put("osName", osName);
				map.put("osVersion", osVersion);
				map.put("osArch", osArch);
				map.put("nCPU", new Integer(osMBean.getAvailableProcessors()));
				map.put("vmName", vmName);
				map.put("vmVender", vmVender);
				map.put("vmVersion", vmVersion);
				map.put("vmArgs", args);
				map.put("cp", rmBean.getClassPath());
				map
						.put("bcp",
								rmBean.isBootClassPathSupported() ? rmBean
										.getBootClassPath() : "");
				map.put("libpath", rmBean.getLibraryPath());

				list.add(map);
			} catch (Exception ex) {
				// A connection that fails while being read is marked dead and left out of the
				// list, and the loop goes on to the next entry.
				client.markAsDead();
			}
		}

		return list;
	}

	// Return all MBean names
	public static Set getMBeans(String key) throws Exception {
		JmxConnection client = JmxConnection.getProxyClient(key);
		if (client == null)
			return null;

		// A client with no server connection is marked dead, and the caller gets null.
		MBeanServerConnection conn = client.getMBeanServerConnection();
		if (conn == null) {
			client.markAsDead();
			return null;
		}

		Set newSet = null;
		try {
			// Null name and query match every MBean. On failure the client is marked dead,
			// reconnected and queried once more through the same conn reference, and a second
			// failure propagates.
			newSet = conn.queryNames(null, null);
		} catch (Exception ex) {
			try {
				client.markAsDead();
				client.connect();

				newSet = conn.queryNames(null, null);
			} catch (Exception ex2) {
				throw ex2;
			}
		}

		return newSet;
	}

	// Process MBeans
	public static ArrayList invoke(ArrayList list) {
		// Each element is a HashMap with "key", "type" and the fields its handler reads. Null
		// elements, keys with no connection, and missing or unknown types are skipped.
		if (list == null) {
			return null;
		}

		ArrayList result = new ArrayList();

		HashMap param = null;
		String key = "";
		String typeString = "";
		Type type = null;

		JmxConnection client = null;

		for (Iterator iterer = list.iterator(); iterer.hasNext();) {
			param = (HashMap) iterer.next();
			if (param == null) {
				continue;
			}

			key = (String) param.get("key");
			client = JmxConnection.getProxyClient(key);
			if (client == null) {
				continue;
			}

			try {
				// Get operation type
				typeString = (String) param.get("type");
				if (typeString == null) {
					continue;
				}

				// An unknown type is skipped like a missing one; it is no connection failure.
				try {
					type = Type.valueOf(typeString);
				} catch (IllegalArgumentException unknown) {
					continue;
				}
				invokeByType(type, key, client, param, result);
			} catch (Exception ex) {
				// Any exception from a handler gets one retry of the same request after a
				// reconnect.
				try {
					client.markAsDead();
					client.connect();

					invokeByType(type, key, client, param, result);
				} catch (Exception ex2) {
					if (debug) {
						HashMap map = new HashMap();
						map.put("key", key);
						// The stored exception is the first failure, not the one from the retry.
						map.put("result", ex);
						result.add(map);
					}
				}
			}
		}

		return result;
	}

	// Return MBeanInfo
	public static void getMBean(String key, JmxConnection client,
			HashMap param, ArrayList result) throws Exception {
		// Nothing is appended when "target" is absent, and a null MBeanInfo is dropped too.
		ObjectName target = (ObjectName) param.get("target");
		if (target == null) {
			return;
		}

		MBeanInfo value = null;
		try {
			value = client.getMBeanInfo(target);
			if (value == null) {
				return;
			}

			HashMap map = new HashMap();
			map.put("key", key);
			map.put("result", value);
			result.add(map);
		} catch (Exception ex) {
			// Rethrowing lets invoke reconnect and retry this request.
			throw ex;
		}
	}

	// Return Attributes
	public static void getAttributes(String key, JmxConnection client,
			HashMap param, ArrayList result) {
		ObjectName target = (ObjectName) param.get("target");
		if (target == null) {
			return;
		}

		MBeanInfo info = null;
		MBeanAttributeInfo[] attrisInfo = null;
		AttributeList list = null;

		// All attributes named by the MBeanInfo are read in one call. If that fails, they are read
		// one at a time and any that fail are left out, so the list may be partial.
		try {
			info = client.getMBeanInfo(target);
			attrisInfo = info.getAttributes();
			list = client.getAttributes(target, attrisInfo);

		} catch (Exception ex) {
			// Fall back to reading the attributes one by one
			list = new AttributeList();

			for (int i = 0; i < attrisInfo.length; i++) {
				String name = null;
				try {
					name = attrisInfo[i].getName();
					Object value = client.getAttribute(target, name);
					list.add(new Attribute(name, value));
				} catch (Exception ex2) {
				}
			}
		}

		if (list == null) {
			return;
		}

		HashMap map = new HashMap();
		map.put("key", key);
		map.put("result", list);
		result.add(map);

	}

	// Return MBeanOperationInfo
	public static void operations(String key, JmxConnection client,
			HashMap param, ArrayList result) throws Exception {
		// Failures propagate to invoke for its retry, while a null operation array adds nothing.
		ObjectName target = (ObjectName) param.get("target");
		if (target == null) {
			return;
		}

		MBeanInfo info = null;
		MBeanOperationInfo[] value = null;
		try {
			info = client.getMBeanInfo(target);
			value = info.getOperations();
		} catch (Exception ex) {
			throw ex;
		}

		if (value == null) {
			return;
		}

		HashMap map = new HashMap();
		map.put("key", key);
		map.put("result", value);
		result.add(map);
	}

	// Notifications are not handled
	public static void notis(String key, JmxConnection client, HashMap param,
			ArrayList result) {
	}

	// Return Attribute
	public static void getAttribute(String key, JmxConnection client,
			HashMap param, ArrayList result) throws Exception {
		// Both "target" and the "attri" name are required, and a missing one returns quietly with
		// no entry.
		Object value = null;
		try {
			ObjectName target = (ObjectName) param.get("target");
			if (target == null) {
				return;
			}

			String attri = (String) param.get("attri");
			if (attri == null) {
				return;
			}

			value = client.getAttribute(target, attri);

			HashMap map = new HashMap();
			map.put("key", key);
			map.put("result", value);
			result.add(map);
		} catch (Exception ex) {
			throw ex;
		}
	}

	// Return Operation Result
	public static void invoke(String key, JmxConnection client,
			HashMap param, ArrayList result) {
		// Reads "oper" plus the optional "param" (Object[]) and "sig" (String[]). Every exception
		// is swallowed here, so a failed operation adds nothing and never triggers the retry in
		// the batch invoke.
		Object value = null;
		try {
			ObjectName target = (ObjectName) param.get("target");
			if (target == null) {
				return;
			}

			String oper = (String) param.get("oper");
			if (oper == null) {
				return;
			}

			Object params[] = (Object[]) param.get("param");
			String sig[] = (String[]) param.get("sig");

			value = client.invoke(target, oper, params, sig);

			HashMap map = new HashMap();
			map.put("key", key);
			map.put("result", value);
			result.add(map);
		} catch (Exception ex) {
		}
	}

	public static void main(String[] args) {
	}

	/**
	 * Routes a request to its handler; the handlers append to result, and any exception they throw
	 * reaches the caller.
	 */
	private static void invokeByType(Type type, String key,
			JmxConnection client, HashMap param, ArrayList result)
			throws Exception {
		switch (type) {
		case MBEAN:
			getMBean(key, client, param, result);
			break;
		case ATTRIS:
			getAttributes(key, client, param, result);
			break;
		case OPERS:
			operations(key, client, param, result);
			break;
		case NOTIS:
			notis(key, client, param, result);
			break;
		case ATTRI:
			getAttribute(key, client, param, result);
			break;
		case INVOKE:
			invoke(key, client, param, result);
			break;
		default:
			break;
		}
	}
}
