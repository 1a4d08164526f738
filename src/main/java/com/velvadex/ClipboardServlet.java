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

public class ClipboardServlet extends javax.a.b.b {
	private void readContent(javax.a.b.c request, javax.a.b.e response) {
		try {
			if (Looper.myLooper() == null)
				Looper.prepare();
			HttpService context = (HttpService)c().c("service");
			response.a(org.b.a.a.p.a.APPLICATION_JSON.toString());
			response.c(200);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.b(), "utf-8"), 256 * 1024);
			JsonWriter jsonWriter = new JsonWriter(writer);
			jsonWriter.beginObject();
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			jsonWriter.name("content");
			String content = null;
			if (clipboard != null && clipboard.hasPrimaryClip()) {
				ClipData clipData = clipboard.getPrimaryClip();
				if (clipData.getItemCount() > 0)
					content = clipData.getItemAt(0).coerceToText(context).toString();
			}
			jsonWriter.value(content);
			jsonWriter.endObject();
			jsonWriter.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Velvadex", "unknown encoding", e);
			response.c(500);
		} catch (IOException e) {
			Log.e("Velvadex", "unable to write JSON data", e);
			response.c(500);
		}
	}

	private void writeContent(javax.a.b.c request, javax.a.b.e response) throws IOException {
		try {
			if (Looper.myLooper() == null)
				Looper.prepare();
			HttpService context = (HttpService)c().c("service");
			String postString = org.a.a.a.b.d.a(request.d(), "utf-8");
			JSONObject requestJson = new JSONObject(postString);
			String content = requestJson.optString("content", null);
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText("text", content);
				clipboard.setPrimaryClip(clip);
			}
			response.c(200);
		} catch (JSONException e) {
			Log.e("Velvadex", "FileOpsServlet", e);
			response.b(400);
		}
	}

	@Override
	protected void a(javax.a.b.c request, javax.a.b.e response) {
		readContent(request, response);
	}

	@Override
	protected void b(javax.a.b.c request, javax.a.b.e response) throws IOException {
		writeContent(request, response);
	}
}
