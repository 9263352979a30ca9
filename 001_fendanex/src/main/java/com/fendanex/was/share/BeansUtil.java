package com.fendanex.was.share;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Turns values into the bytes a reply carries (Java serialization) and back, and beans into maps
 * of their readable properties.
 */
public class BeansUtil {

	private BeansUtil() {
	}

	/**
	 * Serializes value; null when it cannot be serialized.
	 */
	public static byte[] getBytes(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads back an object written by getBytes; null when bytes hold none.
	 */
	public static Object getObject(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Maps each readable property of bean to its value; values that cannot be serialized are
	 * given as their text.
	 */
	public static HashMap getProperties(Object bean) {
		HashMap result = new HashMap();
		if (bean == null) {
			return result;
		}
		try {
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			PropertyDescriptor[] props = info.getPropertyDescriptors();
			for (int i = 0; i < props.length; i++) {
				Method getter = props[i].getReadMethod();
				if (getter == null) {
					continue;
				}
				Object value = null;
				try {
					value = getter.invoke(bean, (Object[]) null);
				} catch (Exception e) {
					continue;
				}
				if (value != null && !(value instanceof Serializable)) {
					value = String.valueOf(value);
				}
				result.put(props[i].getName(), value);
			}
		} catch (Exception e) {
		}
		return result;
	}
}
