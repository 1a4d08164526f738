package com.velvadex;

import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class DirectoryListingHandler extends javax.a.b.b {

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
		writer.name("mTime").value(file.lastModified());

		writer.name("isReadable").value(file.canRead());
		writer.name("isWritable").value(file.canWrite());

	}

	@Override
	protected void a(javax.a.b.c request, javax.a.b.e response) {

		String path = request.m();
		if (path == null)
			path = "/";
		File file = new File(path);

		response.b("Cache-Control", "no-cache, no-store, must-revalidate");
		response.b("Pragma", "no-cache");
		response.b("Expires", "0");
		try {
			HttpService service = (HttpService) c().c("service");
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					response.b(), "utf-8"), 262144);
			JsonWriter writer = new JsonWriter(bufferedWriter);

			if (!file.exists() ||
					MediaFileUtils.isInAppFilesDir(service, file.getAbsolutePath())) {
				response.b(404);
				return;
			}
			response.a(org.b.a.a.p.a.APPLICATION_JSON.toString());
			response.c(200);

			writer.beginObject();
			writeFileInfo(file, writer);
			if (file.isDirectory()) {
				// directory content
				writer.name("content");
				writer.beginArray();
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
			response.b(500);
		}

	}

}
