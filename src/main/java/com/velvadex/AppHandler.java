/*
 * Serves installed-app data over HTTP: GET /list streams a JSON object whose "content" array holds
 * one entry per installed package, and GET /icon/<package> returns that package's launcher icon.
 * doGet routes on the path info, and any other path gets 404. Both handlers get the PackageManager
 * from the HttpService stored under the "service" servlet-context attribute, so that attribute
 * must be set before requests arrive.
 */
package com.velvadex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.http.MimeTypes;

public class AppHandler extends HttpServlet {

	private void writeAppList(HttpServletRequest request, HttpServletResponse response) throws IOException {

		HttpService service = (HttpService) getServletContext().getAttribute("service");
		PackageManager packageManager = service.getPackageManager();

		// Content type and status are set before anything is written, because once the stream
		// starts sending they can no longer change.
		response.setContentType(MimeTypes.Type.APPLICATION_JSON.toString());
		response.setStatus(200);

		// The 256 KiB buffer keeps the JSON writer from sending many small writes to the socket.
		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
				response.getOutputStream(), "utf-8"), 262144);
		JsonWriter writer = new JsonWriter(bufferedWriter);

		// Flags 0 ask for only the basic PackageInfo fields, which is all the loop below reads.
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

		writer.beginObject();
		writer.name("content");
		writer.beginArray();
		for (PackageInfo packageInfo : packageInfos) {
			writer.beginObject();
			writer.name("name").value(packageInfo.packageName);
			writer.name("title").value(packageInfo.applicationInfo.loadLabel(packageManager)
					.toString());
			writer.name("path").value(packageInfo.applicationInfo.sourceDir);
			// An icon resource id of 0 means the package has no icon, so a client can skip asking
			// /icon for it.
			writer.name("hasIcon").value(packageInfo.applicationInfo.icon != 0);

			// Any exception while reading the APK size is swallowed, so one package cannot stop
			// the whole listing.
			try {
				File file = new File(packageInfo.applicationInfo.sourceDir);
				writer.name("size").value(file.length());
			} catch (Exception ignored) { // unknown exception.
			}
			writer.endObject();
		}
		writer.endArray();
		writer.endObject();

		// Closing flushes the 256 KiB buffer and the response stream; without it the tail of the
		// JSON may never be sent.
		writer.close();

	}

	private void writeAppIcon(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// substring(6) drops the six-character "/icon/" prefix that doGet checked, e.g.
		// "/icon/com.example.app" becomes "com.example.app".
		String packageName = request.getPathInfo().substring(6);

		HttpService service = (HttpService) getServletContext().getAttribute("service");
		PackageManager packageManager = service.getPackageManager();

		try {
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
			Resources resources = packageManager.getResourcesForApplication(info);

			// mipmap icons are sent as they are, other icons are re-encoded as PNG
			boolean isMipmap = resources.getResourceTypeName(info.icon).equals("mipmap");

			// A mipmap resource is streamed byte for byte; anything else is decoded to a Bitmap
			// and re-encoded as PNG.
			if (isMipmap) {
				byte[] buffer = new byte[262144];
				MediaFileUtils.copyStream(resources.openRawResource(info.icon), response.getOutputStream(),
						true, buffer);
			} else {
				boolean success = false;
				// decodeResource returns null when the drawable cannot be decoded as a bitmap,
				// which leads to the 404 below.
				Bitmap b = BitmapFactory.decodeResource(resources, info.icon);
				if (b != null) {
					if (b.getWidth() != 0 && b.getHeight() != 0) {
						// PNG is lossless, so the quality value 70 has no effect here.
						b.compress(Bitmap.CompressFormat.PNG, 70, response.getOutputStream());
						success = true;
					}
					b.recycle();
				}
				// if no bitmap was available
				if (!success) {
					response.setStatus(404);
					return;
				}
				response.getOutputStream().close();
			}
			response.setStatus(200);
		} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
			response.setStatus(404);
		}

	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String uri = request.getPathInfo();
		// A null path info, an exact "/list" and a "/icon/" prefix are the only cases; everything
		// else, including "/list/" or "/icon" without a slash, falls through to 404.
		if (uri != null) {
			if (uri.equals("/list")) {
				writeAppList(request, response);
				return;
			} else if (uri.startsWith("/icon/")) {
				writeAppIcon(request, response);
				return;
			}
		}
		response.sendError(404);

	}

}
