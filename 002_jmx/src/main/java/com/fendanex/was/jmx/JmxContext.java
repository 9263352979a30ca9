/*
 * Describes a source of an MBeanServerConnection whose connection state can be read, with
 * listeners that are notified of property changes; CONNECTION_STATE_PROPERTY names the property
 * for that state.
 */
package com.fendanex.was.jmx;

import java.beans.PropertyChangeListener;

import javax.management.MBeanServerConnection;

public abstract interface JmxContext
{
  public static final String CONNECTION_STATE_PROPERTY = "connectionState";

  public abstract MBeanServerConnection getMBeanServerConnection();

  public abstract ConnectionState getConnectionState();

  public abstract void addPropertyChangeListener(PropertyChangeListener listener);

  public abstract void removePropertyChangeListener(PropertyChangeListener listener);

  public static enum ConnectionState
  {
    CONNECTED, 

    DISCONNECTED, 

    CONNECTING;
  }
}
