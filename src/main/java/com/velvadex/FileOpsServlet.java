/*
 * Carries out file operations sent by POST, chosen by path info: /delete, /mkdir, /move and /zip;
 * any other path, or none, gets 404. Each handler parses a JSON body and takes the HttpService
 * from the "service" context attribute. It then skips or refuses any path that
 * MediaFileUtils.isInAppFilesDir reports, checking both the absolute and the canonical form
 * through isInAppFilesDir here. The real work goes to FileWorker (delete, createDirectory, move)
 * and to MediaFileUtils (media-store cleanup and zip entries). JSON errors give 400, while
 * IOExceptions are passed on to the container.
 */
package com.velvadex;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.fileupload.util.Streams;

public class FileOpsServlet extends HttpServlet {
	/**
	 * A match on either the absolute or the canonical path counts; getCanonicalPath resolves ".."
	 * and symbolic links and can throw IOException.
	 */
	static boolean isInAppFilesDir(HttpService context, File file) throws IOException {
		return MediaFileUtils.isInAppFilesDir(context, file.getAbsolutePath())
				|| MediaFileUtils.isInAppFilesDir(context, file.getCanonicalPath());
	}

	private void deleteItems(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			HttpService context = (HttpService)getServletContext().getAttribute("service");
			String postString = Streams.asString(request.getInputStream(), "utf-8");
			JSONObject json = new JSONObject(postString);
			// A missing "baseDir" gives "", and a File built with an empty parent resolves its
			// child against a system-dependent default directory.
			String baseDir = json.optString("baseDir");
			JSONArray deleteArray = json.getJSONArray("items");
			ArrayList<File> toDelete = new ArrayList<File>(deleteArray.length());
			for (int i = 0; i < deleteArray.length(); i++) {
				File df = new File(baseDir, deleteArray.getString(i));
				// Only absolute paths outside the app files directory are kept; the rest are
				// dropped without notice and the reply is still 200.
				if (!isInAppFilesDir(context, df) && df.isAbsolute())
					toDelete.add(df);
			}
			ArrayList<File> checkFileList = new ArrayList<File>(deleteArray.length());
			// Media-store rows for the files gathered from toDelete are removed before the files
			// themselves are deleted.
			MediaFileUtils.collectFiles(toDelete, checkFileList);
			MediaFileUtils.deleteFromMediaStore(context, checkFileList);
			FileWorker fs = new FileWorker(context);
			for (File df : toDelete) {
				// The result of each delete is ignored, so partial failures still end in 200.
				fs.delete(df);
			}
			response.setStatus(200);
		} catch (JSONException e) {
			Log.e("Velvadex", "FileOpsServlet", e);
			response.sendError(400);
		}
	}

	private void makeDirectory(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			HttpService context = (HttpService)getServletContext().getAttribute("service");
			BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "utf-8"));
			// Only the first line of the body is read, so the JSON must fit on one line; an empty
			// body becomes "", which JSONObject rejects, giving 400.
			String postString = reader.readLine();
			if (postString == null)
				postString = "";
			JSONObject json = new JSONObject(postString);
			File dir = new File(json.getString("dir"));
			// A target inside the app files directory gets 500, the same as a failed creation.
			boolean r = isInAppFilesDir(context, dir) ? false : new FileWorker(context).createDirectory(dir);
			response.setStatus(r ? 200 : 500);
		} catch (JSONException e) {
			Log.e("Velvadex", "FileOpsServlet", e);
			response.sendError(400);
		}
	}

	private void moveItems(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			HttpService context = (HttpService)getServletContext().getAttribute("service");
			BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "utf-8"));
			String postString = reader.readLine();
			if (postString == null)
				postString = "";
			JSONObject json = new JSONObject(postString);
			File src = new File(json.getString("src"));
			File dst = new File(json.getString("dst"));
			// If either the source or the destination is protected, the move is refused and the
			// reply is 500.
			boolean r = isInAppFilesDir(context, src)
					|| isInAppFilesDir(context, dst) ? false : new FileWorker(context).move(src, dst);
			response.setStatus(r ? 200 : 500);
		} catch (JSONException e) {
			Log.e("Velvadex", "FileOpsServlet", e);
			response.sendError(400);
		}
	}

	private void zipItems(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// One 256 KiB copy buffer is shared by every entry written to this archive.
		byte[] buffer = new byte[256 * 1024];
		BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "utf-8"));
		try {
			String postString = reader.readLine();
			if (postString == null)
				postString = "";
			// the body may arrive as a form field "json=..."
			int prefix = "json=".length();
			// For example, "json={...}" becomes "{...}"; the rest is parsed as it stands, so it
			// must be raw JSON, not URL-encoded.
			if (postString.startsWith("json="))
				postString = postString.substring(prefix);
			JSONObject json = new JSONObject(postString);
			// get throws JSONException when "items" is missing, which leads to 400.
			Object items = json.get("items");
			// Absent fields fall back to a null baseDir, an empty zipName and flatten=false.
			String baseDir = json.optString("baseDir", null);
			String zipName = json.optString("zipName");
			boolean noSubDirs = json.optBoolean("flatten");
			// Items must be an array of paths relative to baseDir, or an object mapping entry
			// names to a path or an array of paths.
			if (!(items instanceof JSONArray || items instanceof JSONObject)) {
				response.setStatus(400);
				return;
			}
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "0");
			if (items instanceof JSONArray) {
				JSONArray array = (JSONArray)items;
				// An empty zipName skips both branches and ends in the 400 at the bottom of the
				// method.
				if (!zipName.isEmpty()) {
					response.setStatus(200);
					response.setContentType(ContentTypes.forName(""));
					// The download name is zipName plus ".zip"; for example, "photos" is offered
					// as photos.zip.
					response.setHeader("Content-Disposition", "attachment; filename=\"" + zipName + ".zip\"");
					ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
					zipStream.setLevel(Deflater.BEST_COMPRESSION);
					for (int i = 0; i < array.length(); i++)
						MediaFileUtils.addPathToZip(zipStream, buffer, baseDir, "", array.getString(i), noSubDirs);
					// Closing the stream finishes the archive; it must happen before returning, or
					// the client gets a truncated zip.
					zipStream.close();
					return;
				}
			} else {
				JSONObject obj = (JSONObject)items;
				if (!zipName.isEmpty()) {
					HttpService context = (HttpService)getServletContext().getAttribute("service");
					response.setStatus(200);
					response.setContentType(ContentTypes.forName(""));
					response.setHeader("Content-Disposition", "attachment; filename=\"" + zipName + ".zip\"");
					ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
					zipStream.setLevel(Deflater.BEST_COMPRESSION);
					// Each key names the entry. {"docs":["/sdcard/a.txt"]} yields "docs/a.txt",
					// and {"b.txt":"/sdcard/x"} yields "b.txt".
					Iterator<String> keys = obj.keys();
					while (keys.hasNext()) {
						String name = keys.next();
						Object itemPaths = obj.get(name);
						// Values that are neither an array nor a string are skipped.
						if (itemPaths instanceof JSONArray) {
							JSONArray array = (JSONArray)itemPaths;
							for (int i = 0; i < array.length(); i++) {
								File src = new File(array.getString(i));
								if (!isInAppFilesDir(context, src))
									MediaFileUtils.addFileToZip(zipStream, buffer, name + "/" + src.getName(), src);
							}
						} else if (itemPaths instanceof String) {
							String path = (String)itemPaths;
							File src = new File(path);
							if (!isInAppFilesDir(context, src))
								MediaFileUtils.addFileToZip(zipStream, buffer, name, src);
						}
					}
					zipStream.close();
					return;
				}
			}
		} catch (JSONException e) {
			Log.e("Velvadex", "FileOpsServlet", e);
			response.sendError(400);
			return;
		}
		// Reached only when zipName was empty.
		response.setStatus(400);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo();
		if (path != null) {
			if (path.equals("/delete")) {
				deleteItems(request, response);
				return;
			} else if (path.equals("/mkdir")) {
				makeDirectory(request, response);
				return;
			} else if (path.equals("/move")) {
				moveItems(request, response);
				return;
			} else if (path.equals("/zip")) {
				zipItems(request, response);
				return;
			}
		}
		response.sendError(404);
	}
}
