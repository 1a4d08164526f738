/*
 * Reads and writes files at the absolute filesystem path given by the request path info. GET
 * streams a regular file with a ContentTypes MIME type, no-cache headers and, when an "attachment"
 * query parameter is present, a Content-Disposition header. POST either stores each file part of a
 * multipart upload in the target directory or writes the raw body to the target file, in both
 * cases through FileWorker. The files written are then passed to MediaFileUtils.scanFiles. Paths
 * that FileOpsServlet.isInAppFilesDir places in the app's files directory are refused or skipped.
 */
package com.velvadex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticFileHandler extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String path = request.getPathInfo();
		if (path == null)
			path = "/";
		// With no path info the path is "/", a directory, so GET answers 404 for it.
		File file = new File(path);

		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		try {
			/* Enabled access only if the requested file matches several conditions:
			 * - exists
			 * - is a file (not directory)
			 * - is NOT in the private app files directory! */
			HttpService service = (HttpService) getServletContext().getAttribute("service");
			if (!file.exists() || !file.isFile() ||
					FileOpsServlet.isInAppFilesDir(service, file)) {
				response.setStatus(404);
				return;
			}
			response.setStatus(200);
			String mime = ContentTypes.getContentType(file);
			response.setContentType(mime);

			// if the "attachment" parameter is present, then set the "Content-Disposition" header
			String attachment = null;
			// The query is split by hand and only the first "attachment" parameter counts.
			// "attachment=my%20file.txt" yields "my file.txt", while a bare "attachment" yields an
			// empty value.
			String query = request.getQueryString();
			if (query != null) {
				String[] parts = query.split("&");
				for (String part : parts) {
					String name;
					String value = "";
					int i = part.indexOf('=');
					if (i != -1) {
						name = part.substring(0, i);
						value = URLDecoder.decode(part.substring(i + 1), "utf-8");
					} else {
						name = part;
					}
					if (name.equals("attachment")) {
						attachment = value;
						break;
					}
				}
			}
			if (attachment != null) {
				String dispositionValue;
				// A non-empty name yields a quoted filename with backslashes and quotes escaped,
				// plus a UTF-8 percent-encoded filename*. URLEncoder turns spaces into '+', so
				// they are rewritten as %20. For example, a b"c gives filename="a b\"c";
				// filename*=UTF-8''a%20b%22c.
				if (attachment.length() > 0)
					dispositionValue = "attachment; filename=\"" + attachment.replace("\\", "\\\\").replace("\"", "\\\"")
							+ "\"; filename*=UTF-8''" + URLEncoder.encode(attachment, "utf-8").replace("+", "%20");
				else
					dispositionValue = "attachment";
				response.setHeader("Content-Disposition", dispositionValue);
			}


			FileInputStream fileStream = new FileInputStream(file);
			byte[] buffer = new byte[262144];
			MediaFileUtils.copyStream(fileStream, response.getOutputStream(), true, buffer);
			fileStream.close();
		} catch (IOException e) {
			response.sendError(500);
		}

	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Collects only the files that were written completely; this list is what gets
		// media-scanned.
		ArrayList<File> filesList = new ArrayList<>();

		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				HttpService service = (HttpService) getServletContext().getAttribute("service");
				String targetDirPath = request.getPathInfo();
				if (targetDirPath == null)
					targetDirPath = "/";


				ServletFileUpload fileUpload = new ServletFileUpload();
				// The streaming iterator reads parts in request order, and each part's stream must
				// be consumed before asking for the next.
				FileItemIterator it = fileUpload.getItemIterator(request);

				byte[] buffer = new byte[262144];
				FileWorker worker = new FileWorker(service);

				while (it.hasNext()) {
					FileItemStream itItem = it.next();
					if (!itItem.isFormField()) {
						File targetDir = new File(targetDirPath);
						// The part name is resolved against the target directory and checked with
						// canonical paths, so a name like "../x" under /sdcard/Download resolves
						// to /sdcard/x and is skipped.
						File destFile = new File(targetDir, itItem.getName());
						if (!isInsideDir(targetDir, destFile) ||
								FileOpsServlet.isInAppFilesDir(service, destFile))
							continue;
						OutputStream outputStream = worker.openOutputStream(destFile);
						boolean copyOk = MediaFileUtils.copyStream(itItem.openStream(), outputStream,
								true, buffer);
						// A failed copy deletes the partial file and leaves it out of the scan
						// list.
						if (!copyOk) {
							worker.deleteFile(destFile);
							continue;
						}
						filesList.add(destFile);
					}
				}

				// The scan runs once, after all parts are stored.
				MediaFileUtils.scanFiles(service, filesList);

				response.setStatus(200);
			} catch (FileUploadException e) {
				response.sendError(500);
			}
		} else {
			String targetFilePath = request.getPathInfo();
			if (targetFilePath != null) {
				HttpService service = (HttpService) getServletContext().getAttribute("service");

				File targetFile = new File(targetFilePath);
				// A target inside the app's files directory is not written, yet the answer is
				// still 200 after scanning the empty list.
				if (FileOpsServlet.isInAppFilesDir(service, targetFile)) {
					// scan the files before sending the response
					MediaFileUtils.scanFiles(service, filesList);
					response.setStatus(200);
					return;
				}

				FileWorker worker = new FileWorker(service);
				OutputStream outputStream = worker.openOutputStream(targetFile);
				byte[] buffer = new byte[262144];
				boolean copyOk = MediaFileUtils.copyStream(request.getInputStream(), outputStream, true,
						buffer);
				// Only a complete copy is kept and scanned; a partial file is deleted.
				if (!copyOk) {
					worker.deleteFile(targetFile);
				} else {
					filesList.add(targetFile);
				}

				MediaFileUtils.scanFiles(service, filesList);
				response.setStatus(200);
			} else {
				// A raw-body POST needs a target path; without one the answer is 400.
				response.setStatus(400);
			}
		}

	}

	/**
	 * Appending a separator stops a sibling with a longer name from matching: dir /sdcard/Down
	 * then rejects /sdcard/Download/x. A file equal to the directory itself also fails, because
	 * "/sdcard/Down" does not start with "/sdcard/Down/".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return filePath.startsWith(dirPath);
	}

}
