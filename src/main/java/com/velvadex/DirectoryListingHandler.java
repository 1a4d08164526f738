/*
 * Answers GET with JSON describing the filesystem path given by the request path info, or "/" when
 * there is none. The object holds name, directory flag, size, modification time and read/write
 * flags; for a directory it adds a "content" array with the same fields for each child. Paths that
 * don't exist, or that FileOpsServlet.isInAppFilesDir places in the app's files directory, get
 * 404, and write errors get 500.
 */
package com.velvadex;

import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.http.MimeTypes;

public class DirectoryListingHandler extends HttpServlet {

	/**
	 * Writes fields into an object the caller has already opened, so every call must sit between
	 * beginObject and endObject. For a directory "size" is the child count, e.g. 3 entries gives
	 * 3. It is 0 when list() returns null. For a file it is the byte length, plus a MIME type from
	 * ContentTypes.
	 */
	private void writeFileInfo(File file, JsonWriter writer) throws IOException {

		writer.name("name").value(file.getName());

		boolean isDir = file.isDirectory();
		writer.name("isDir").value(isDir);
		if (isDir) {
			String[] list = file.list();
			writer.name("size").value(list != null ? list.length : 0);
		} else {
			writer.name("mime").value(ContentTypes.getContentType(file));
			writer.name("size").value(file.length());
		}
		// mTime is milliseconds since the epoch, and File.lastModified gives 0 when it cannot
		// tell.
		writer.name("mTime").value(file.lastModified());

		writer.name("isReadable").value(file.canRead());
		writer.name("isWritable").value(file.canWrite());

	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String path = request.getPathInfo();
		if (path == null)
			path = "/";
		File file = new File(path);

		// These three headers cover HTTP/1.1 caches, HTTP/1.0 caches and expiry, so every listing
		// is fetched fresh.
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		try {
			HttpService service = (HttpService) getServletContext().getAttribute("service");
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					response.getOutputStream(), "utf-8"), 262144);
			JsonWriter writer = new JsonWriter(bufferedWriter);

			// The check runs before the content type and status are set, so sendError can still
			// replace the response.
			if (!file.exists() ||
					FileOpsServlet.isInAppFilesDir(service, file)) {
				response.sendError(404);
				return;
			}
			response.setContentType(MimeTypes.Type.APPLICATION_JSON.toString());
			response.setStatus(200);

			writer.beginObject();
			writeFileInfo(file, writer);
			if (file.isDirectory()) {
				// directory content
				writer.name("content");
				writer.beginArray();
				// listFiles returns null on an I/O error, and the "content" array is then left
				// empty.
				File[] files = file.listFiles();
				if (files != null) {
					for (File f : files) {
						writer.beginObject();
						writeFileInfo(f, writer);
						writer.endObject();
					}
				}
				writer.endArray();
			}
			writer.endObject();

			writer.close();
		} catch (IOException e) {
			response.sendError(500);
		}

	}

}
