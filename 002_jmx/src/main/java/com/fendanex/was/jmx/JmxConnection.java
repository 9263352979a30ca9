/*
 * Keeps one JmxConnection per "host:port" in a static ConcurrentHashMap and wraps the JMX remote
 * connector for that VM. getProxyClient creates entries without connecting them. connect() closes
 * any earlier connector, opens a new one with optional credentials, and records the state. Every
 * MBean read and invoke goes through connection(), which throws IOException while no server
 * connection is held. State changes go to PropertyChangeListeners under CONNECTION_STATE_PROPERTY.
 */
package com.fendanex.was.jmx;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A cached connection to one JMX-enabled VM, reached through the JMX remote API at
 * service:jmx:rmi:///jndi/rmi://host:port/jmxrmi. Connections are kept by their cache key
 * "host:port"; a connection that failed is marked dead until connect() succeeds again.
 */
public class JmxConnection implements JmxContext {

	/**
	 * Maps each cache key String to its JmxConnection. It is raw-typed, so callers cast what they
	 * read.
	 */
	private static final Map cache = new ConcurrentHashMap();

	private final String host;
	private final int port;
	private final String userName;
	private final String password;
	private final JMXServiceURL url;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private JMXConnector connector = null;
	private MBeanServerConnection server = null;
	private ConnectionState state = ConnectionState.DISCONNECTED;
	/**
	 * True from construction, so a connection that was never connected reads as dead.
	 */
	private boolean dead = true;

	private JmxConnection(String host, int port, String userName, String password) throws IOException {
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		// The URL is built here, so a malformed host or port fails in the constructor with
		// MalformedURLException, which is an IOException.
		this.url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
	}

	public static String getCacheKey(String host, int port) {
		// For example, host "localhost" and port 9010 give "localhost:9010".
		return host + ":" + port;
	}

	/**
	 * Returns the cached connection for host and port, creating (not yet connecting) it when there
	 * is none.
	 */
	public static synchronized JmxConnection getProxyClient(String host, int port, String userName, String password)
			throws IOException {
		String key = getCacheKey(host, port);
		JmxConnection conn = (JmxConnection) cache.get(key);
		// An existing entry is returned unchanged, so the userName and password of later calls for
		// the same key are not used. The class lock keeps two callers from creating two
		// connections for one key.
		if (conn == null) {
			conn = new JmxConnection(host, port, userName, password);
			cache.put(key, conn);
		}
		return conn;
	}

	public static JmxConnection getProxyClient(String key) {
		// A null key returns null here because ConcurrentHashMap.get throws NullPointerException
		// on null.
		return key == null ? null : (JmxConnection) cache.get(key);
	}

	/** The cache's entries: cache key to JmxConnection. */
	public static Set getProxyClients() {
		// A view backed by the map, so later puts and removes show through it.
		return cache.entrySet();
	}

	public static void remove(String key) {
		// The entry leaves the cache before it is closed, so a later getProxyClient for the key
		// builds a new connection.
		JmxConnection conn = (JmxConnection) cache.remove(key);
		if (conn != null) {
			conn.disconnect();
		}
	}

	public static void removeAll() {
		// The keys are copied to an array first, and each key is then removed through remove,
		// which also disconnects it.
		Object[] keys = cache.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			remove((String) keys[i]);
		}
	}

	/**
	 * Connects to the VM. Returns the exception of a failed connect, or null.
	 */
	public synchronized Exception connect() {
		// Any previous connector is closed first, so calling connect again does not leave the old
		// one open.
		disconnect();
		setConnectionState(ConnectionState.CONNECTING);
		try {
			Map env = new HashMap();
			// Credentials are sent only for a non-empty user name. The password is passed as
			// given, even if it is null.
			if (userName != null && userName.length() > 0) {
				env.put(JMXConnector.CREDENTIALS, new String[] { userName, password });
			}
			connector = JMXConnectorFactory.connect(url, env);
			server = connector.getMBeanServerConnection();
			// dead is cleared only after both the connect and the fetch of the server connection
			// succeed.
			dead = false;
			setConnectionState(ConnectionState.CONNECTED);
			return null;
		} catch (Exception e) {
			// A failure is returned rather than thrown. The state moves from CONNECTING to
			// DISCONNECTED, and the message carries the cache key and the cause.
			markAsDead();
			return new IOException(Resources.getText("Connection failed", new Object[] { getCacheKey(host, port), e }), e);
		}
	}

	/**
	 * Errors from close are ignored, and both fields are cleared either way. Neither dead nor the
	 * state is touched here.
	 */
	private void disconnect() {
		if (connector != null) {
			try {
				connector.close();
			} catch (Exception ignore) {
			}
		}
		connector = null;
		server = null;
	}

	public boolean isDead() {
		return dead;
	}

	/**
	 * Marks the connection as lost; the checker connects it again.
	 */
	public void markAsDead() {
		// Only the flag and the state change. The connector and server fields stay as they are.
		dead = true;
		setConnectionState(ConnectionState.DISCONNECTED);
	}

	public MBeanServerConnection getMBeanServerConnection() {
		return server;
	}

	public RuntimeMXBean getRuntimeMXBean() throws IOException {
		// Builds a proxy over the current server connection. It throws IOException when no
		// connection is held.
		return ManagementFactory.newPlatformMXBeanProxy(connection(), ManagementFactory.RUNTIME_MXBEAN_NAME,
				RuntimeMXBean.class);
	}

	public OperatingSystemMXBean getOperatingSystemMXBean() throws IOException {
		return ManagementFactory.newPlatformMXBeanProxy(connection(), ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME,
				OperatingSystemMXBean.class);
	}

	public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
		return connection().getMBeanInfo(name);
	}

	/**
	 * Reads every readable attribute that info names in one call.
	 */
	public AttributeList getAttributes(ObjectName name, MBeanAttributeInfo[] info) throws Exception {
		// Readable names are packed at the front of names and then copied into an array of exact
		// size. For example, three attributes of which the second is write-only give two names.
		int count = 0;
		String[] names = new String[info.length];
		for (int i = 0; i < info.length; i++) {
			if (info[i].isReadable()) {
				names[count++] = info[i].getName();
			}
		}
		String[] readable = new String[count];
		System.arraycopy(names, 0, readable, 0, count);
		return connection().getAttributes(name, readable);
	}

	public Object getAttribute(ObjectName name, String attribute) throws Exception {
		return connection().getAttribute(name, attribute);
	}

	public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
		return connection().invoke(name, operation, params, signature);
	}

	private MBeanServerConnection connection() throws IOException {
		// The field is read once, so the null check and the returned value are the same reference.
		MBeanServerConnection conn = server;
		if (conn == null) {
			throw new IOException(Resources.getText("Not connected", new Object[] { getCacheKey(host, port) }));
		}
		return conn;
	}

	public ConnectionState getConnectionState() {
		return state;
	}

	private void setConnectionState(ConnectionState newState) {
		ConnectionState oldState = state;
		state = newState;
		// PropertyChangeSupport fires nothing when the old and new states are equal, so markAsDead
		// on a connection that is already DISCONNECTED notifies no one.
		support.firePropertyChange(CONNECTION_STATE_PROPERTY, oldState, newState);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public String toString() {
		// For example, "localhost:9010(CONNECTED)".
		return getCacheKey(host, port) + "(" + state + ")";
	}
}
