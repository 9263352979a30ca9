package com.fendanex.was.jmx.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the JMX client, keyed by their English wording; arguments are MessageFormat
 * placeholders.
 */
public class ListResources extends ListResourceBundle {

	protected Object[][] getContents() {
		return new Object[][] {
			{ "Connection failed", "Connection to {0} failed: {1}" },
			{ "Not connected", "Not connected to {0}" },
		};
	}
}
