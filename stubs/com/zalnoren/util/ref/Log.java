/*
 * Stand-in for the maker's log library, which no registry serves: writes to standard error.
 */
package com.zalnoren.util.ref;

public class Log {
	/**
	 * 1 error, 2 warning, 3 info, 4 debug; from the mbs.log.level system property, 2 by default.
	 */
	private final int level = Integer.getInteger("mbs.log.level", 2).intValue();

	public boolean getDebug() {
		return level >= 4;
	}

	public int getLogLevel() {
		return level;
	}

	public void debug(String msg, Throwable t) {
		if (level >= 4) write("DEBUG", msg, t);
	}

	public void info(String msg) {
		if (level >= 3) write("INFO", msg, null);
	}

	public void warning(String msg, Throwable t) {
		if (level >= 2) write("WARNING", msg, t);
	}

	public void error(String msg, Throwable t) {
		if (level >= 1) write("ERROR", msg, t);
	}

	public void begin(String msg) {
		debug("begin " + msg, null);
	}

	public void end(String msg) {
		debug("end " + msg, null);
	}

	private static void write(String kind, String msg, Throwable t) {
		System.err.println(kind + ": " + msg);
		if (t != null) t.printStackTrace();
	}
}
