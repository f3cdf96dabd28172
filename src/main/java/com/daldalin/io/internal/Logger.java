/*
 * Prints timestamped lines to standard output, each gated by a Context flag for its type, so a
 * flag left unset prints nothing. The log helpers serialize an object to JSON with the shared
 * mapper and return the same object, letting callers wrap a value inline; a serialization failure
 * is reported as an ERROR line and not thrown.
 */
package com.daldalin.io.internal;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Print history logged throughout the operations.
 *
 */
public final class Logger {

	private Logger() {
		// Private.
	}

	/**
	 * SimpleDateFormat is not thread-safe, which is why both print methods are synchronized.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private static final String PATTERN = "[%s] [%s] %s";

	private enum HistoryType {
		WRITE, READ, URL, ERROR, DEBUG, INFO
	}

	/**
	 * Each message rereads its flag from Context rather than caching it here.
	 */
	private static boolean isToPrint(HistoryType type) {
		switch (type) {
		case WRITE:
			return Context.isPrintWrite();
		case READ:
			return Context.isPrintRead();
		case URL:
			return Context.isPrintURL();
		case ERROR:
			return Context.isPrintError();
		case DEBUG:
			return Context.isPrintDebug();
		case INFO:
			return Context.isPrintInfo();
		default:
			return false;
		}
	}

	private static synchronized void printMessage(HistoryType type, String message) {
		if (isToPrint(type)) {
			System.out.println(String.format(PATTERN,
					format.format(new Date()), type, message));
		}
	}

	private static synchronized void printError(HistoryType type, Throwable t) {
		if (isToPrint(type)) {
			System.out.println(String.format(PATTERN,
					format.format(new Date()), type, t.getMessage()));
			// The message line goes to standard output while the stack trace goes to standard
			// error.
			t.printStackTrace();
		}
	}

	public static void debug(String msg) {
		printMessage(HistoryType.DEBUG, msg);
	}

	public static void info(String msg) {
		printMessage(HistoryType.INFO, msg);
	}

	public static void error(Throwable t) {
		printError(HistoryType.ERROR, t);
	}

	public static <E> E logObject(E o) {
		try {
			printMessage(HistoryType.DEBUG, Context.getMapper()
					.writeValueAsString(o));
		} catch (Throwable t) {
			printError(HistoryType.ERROR, t);
		}
		return o;
	}

	public static <E> E logWrite(E o) {
		try {
			printMessage(HistoryType.WRITE, Context.getMapper()
					.writeValueAsString(o));
		} catch (Throwable t) {
			printError(HistoryType.ERROR, t);
		}
		return o;
	}

	public static <E> E logRead(E o) {
		try {
			printMessage(HistoryType.READ, Context.getMapper()
					.writeValueAsString(o));
		} catch (Throwable t) {
			printError(HistoryType.ERROR, t);
		}
		return o;
	}

	public static String logURL(String url) {
		try {
			printMessage(HistoryType.URL, url);
		} catch (Throwable t) {
			printError(HistoryType.ERROR, t);
		}
		return url;
	}

}
