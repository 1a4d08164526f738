package com.velvadex;

/**
 * A no-op logger.
 */
public class NullLogger implements org.b.a.f.b.c {

	@Override
	public String a() {
		return "null";
	}

	@Override
	public void a(Throwable throwable) {
	}

	@Override
	public void a(String s, Object... objects) {
	}

	@Override
	public void a(String s, Throwable throwable) {
	}

	@Override
	public void a(String s, long l) {
	}

	@Override
	public org.b.a.f.b.c a(String s) {
		return this;
	}

	@Override
	public boolean b() {
		return false;
	}

	@Override
	public void b(Throwable throwable) {
	}

	@Override
	public void b(String s, Object... objects) {
	}

	@Override
	public void b(String s, Throwable throwable) {
	}

	@Override
	public void c(Throwable throwable) {
	}

	@Override
	public void c(String s, Object... objects) {
	}

	@Override
	public void c(String s, Throwable throwable) {
	}
}
