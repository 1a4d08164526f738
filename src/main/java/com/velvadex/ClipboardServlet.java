/*
 * Exposes the Android clipboard over HTTP. GET answers with a JSON object whose "content" is the
 * text of the primary clip's first item, or null. POST reads a JSON body and stores its "content"
 * as a plain-text primary clip. Both handlers take the HttpService from the servlet context
 * attribute "service" and use it as the Android context for the clipboard service. Both also make
 * sure the request thread has a Looper before they touch that service.
 */
package com.velvadex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.http.MimeTypes;
import org.apache.commons.fileupload.util.Streams;

public class ClipboardServlet extends HttpServlet {
	private void readContent(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Looper.prepare throws if the thread already has a Looper, so it is called only when
			// myLooper is null; reused request threads keep theirs.
			if (Looper.myLooper() == null)
				Looper.prepare();
			HttpService context = (HttpService)getServletContext().getAttribute("service");
			// Content type and status are set before the writer opens, because headers must be in
			// place before body bytes go out.
			response.setContentType(MimeTypes.Type.APPLICATION_JSON.toString());
			response.setStatus(200);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"), 256 * 1024);
			JsonWriter jsonWriter = new JsonWriter(writer);
			jsonWriter.beginObject();
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			jsonWriter.name("content");
			String content = null;
			// With no clipboard service, or no primary clip, content stays null and is written as
			// a JSON null.
			if (clipboard != null && clipboard.hasPrimaryClip()) {
				ClipData clipData = clipboard.getPrimaryClip();
				// Only the first item is read; coerceToText turns non-text items, such as URIs,
				// into text.
				if (clipData.getItemCount() > 0)
					content = clipData.getItemAt(0).coerceToText(context).toString();
			}
			jsonWriter.value(content);
			jsonWriter.endObject();
			jsonWriter.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Velvadex", "unknown encoding", e);
			response.setStatus(500);
		} catch (IOException e) {
			Log.e("Velvadex", "unable to write JSON data", e);
			response.setStatus(500);
		}
	}

	private void writeContent(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (Looper.myLooper() == null)
				Looper.prepare();
			HttpService context = (HttpService)getServletContext().getAttribute("service");
			String postString = Streams.asString(request.getInputStream(), "utf-8");
			JSONObject requestJson = new JSONObject(postString);
			// A body without "content" gives null here, and that null is still placed as the
			// clip's text.
			String content = requestJson.optString("content", null);
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText("text", content);
				clipboard.setPrimaryClip(clip);
			}
			response.setStatus(200);
		} catch (JSONException e) {
			Log.e("Velvadex", "FileOpsServlet", e);
			response.sendError(400);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		readContent(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		writeContent(request, response);
	}
}
