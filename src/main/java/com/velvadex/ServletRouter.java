package com.velvadex;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The servlet context at "/" without sessions; the app's class loader creates its servlets.
 */
public class ServletRouter extends ServletContextHandler {

	public ServletRouter(android.content.Context context) {
		super(ServletContextHandler.NO_SESSIONS);
		setContextPath("/");
		setClassLoader(context.getClassLoader());
	}

}
