/*
 * Implements Jetty's Logger with methods that discard everything, so installing it silences
 * Jetty's logging.
 */
package com.velvadex;

/**
 * A no-op logger.
 */
public class NullLogger implements org.eclipse.jetty.util.log.Logger {

	@Override
	public String getName() {
		return "null";
	}

	@Override
	public void debug(Throwable throwable) {
	}

	@Override
	public void debug(String s, Object... objects) {
	}

	@Override
	public void debug(String s, Throwable throwable) {
	}

	@Override
	public void debug(String s, long l) {
	}

	@Override
	public org.eclipse.jetty.util.log.Logger getLogger(String s) {
		// Every named child logger is this same silent instance.
		return this;
	}

	@Override
	public boolean isDebugEnabled() {
		// Debug always reports disabled, and setDebugEnabled ignores its argument, so callers that
		// check never build debug messages.
		return false;
	}

	@Override
	public void info(Throwable throwable) {
	}

	@Override
	public void info(String s, Object... objects) {
	}

	@Override
	public void info(String s, Throwable throwable) {
	}

	@Override
	public void warn(Throwable throwable) {
	}

	@Override
	public void warn(String s, Object... objects) {
	}

	@Override
	public void warn(String s, Throwable throwable) {
	}

	@Override
	public void setDebugEnabled(boolean enabled) {
	}

	@Override
	public void ignore(Throwable ignored) {
	}
}
