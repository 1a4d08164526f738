package com.velvadex;

import java.io.File;

import org.eclipse.jetty.http.MimeTypes;

/**
 * MIME types by file name extension, from Jetty's table.
 */
public class ContentTypes {

	public static String getContentType(File file) {
		return forName(file.getName());
	}

	public static String forName(String name) {
		String type = MimeTypes.getDefaultMimeByExtension(name);
		return type != null ? type : "application/octet-stream";
	}

}
