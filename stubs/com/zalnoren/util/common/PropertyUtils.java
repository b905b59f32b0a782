/*
 * Stand-in for the maker's property library, which no registry serves.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {

	/**
	 * The context's property when a context is given, else the system property, else the default.
	 */
	public static String getProperty(BundleContext context, String name, String def) {
		String value = (context != null) ? context.getProperty(name) : System.getProperty(name);
		return (value != null) ? value : def;
	}

	public static boolean getBoolean(BundleContext context, String name) {
		return "true".equals(getProperty(context, name, null));
	}

	public static int getInteger(BundleContext context, String name, int def) {
		String value = getProperty(context, name, null);
		try {
			return (value != null) ? Integer.parseInt(value.trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
