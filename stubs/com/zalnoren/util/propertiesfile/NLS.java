/*
 * Stand-in for the maker's message library, which no registry serves.
 */
package com.zalnoren.util.propertiesfile;

public class NLS {

	protected NLS() {
	}

	/**
	 * Replaces {0}, {1}, ... in the pattern with the arguments by position, quoted or not.
	 */
	public static String fmt(String pattern, Object... args) {
		for (int i = 0; i < args.length; i++) {
			pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return pattern;
	}
}
