/*
 * Loads the ListResources bundle once when the class is initialized and serves localized text from
 * it. getText formats a bundle string with MessageFormat, and getMnemonicInt reads a
 * "<key>.mnemonic" entry. If the bundle or a key is missing, placeholder text naming the key is
 * returned instead of an exception.
 */
package com.fendanex.was.jmx;

import com.fendanex.was.jmx.resources.ListResources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Resources {
	/**
	 * Serializes every MessageFormat.format call made through formatMessage.
	 */
	private static final Object lock = new Object();
	private static ListResources resources = null;

	static {
		// A missing bundle leaves resources null, and later lookups then fall back to placeholder
		// text.
		try {
			resources = (ListResources) ResourceBundle
					.getBundle("com.fendanex.was.jmx.resources.ListResources");
		} catch (MissingResourceException mre) {
		}
	}

	private Resources() {
		// Throwing here blocks instances, even ones created through reflection.
		throw new AssertionError();
	}

	public static String getText(String key, Object[] argv) {
		String format = getString(key);
		if (format == null) {
			format = "missing resource key: key = \"" + key + "\", "
					+ "arguments = \"{0}\", \"{1}\", \"{2}\"";
		}
		return formatMessage(format, argv);
	}

	static String formatMessage(String format, Object[] argv) {
		synchronized (lock) {
			return MessageFormat.format(format, argv);
		}
	}

	public static int getMnemonicInt(String key) {
		int mne = 0;
		if (resources != null) {
			Object obj = null;
			// A key with no mnemonic entry gives 0.
			try {
				obj = resources.getObject(key + ".mnemonic");
			} catch (MissingResourceException mre) {
			}
			// A lowercase Character is raised to uppercase, so 'b' (98) becomes 'B' (66); an
			// Integer is used as it is, and any other value gives 0.
			if (obj instanceof Character) {
				mne = ((Character) obj).charValue();
				if (mne >= 'a' && mne <= 'z') {
					mne = mne - 'a' + 'A';
				}
			} else if (obj instanceof Integer) {
				mne = ((Integer) obj).intValue();
			}
		}
		return mne;
	}

	private static String getString(String key) {
		if (resources != null) {
			try {
				return resources.getString(key);
			} catch (MissingResourceException mre) {
				return null;
			}
		} else {
			return ("missing resource bundle: key = \"" + key + "\", "
					+ "arguments = \"{0}\", \"{1}\", \"{2}\"");
		}
	}
}
