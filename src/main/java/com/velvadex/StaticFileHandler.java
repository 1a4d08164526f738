package com.velvadex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.a.a.a.a.a;
import org.a.a.a.b_2;

public class StaticFileHandler extends javax.a.b.b {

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
			/* Enabled access only if the requested file matches several conditions:
			 * - exists
			 * - is a file (not directory)
			 * - is NOT in the private app files directory! */
			HttpService service = (HttpService) c().c("service");
			if (!file.exists() || !file.isFile() ||
					MediaFileUtils.isInAppFilesDir(service, file.getAbsolutePath())) {
				response.c(404);
				return;
			}
			response.c(200);
			String mime = ContentTypes.getContentType(file);
			response.a(mime);

			// if the "attachment" parameter is present, then set the "Content-Disposition" header
			String attachment = null;
			String query = request.o();
			if (query != null) {
				String[] parts = query.split("&");
				for (String part : parts) {
					String name;
					String value = "";
					int i = part.indexOf('=');
					if (i != -1) {
						name = part.substring(0, i);
						value = part.substring(i + 1);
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
				if (attachment.length() > 0)
					dispositionValue = "attachment; filename=\"" + attachment + "\"";
				else
					dispositionValue = "attachment";
				response.b("Content-Disposition", dispositionValue);
			}


			FileInputStream fileStream = new FileInputStream(file);
			byte[] buffer = new byte[262144];
			MediaFileUtils.copyStream(fileStream, response.b(), true, buffer);
			fileStream.close();
		} catch (IOException e) {
			response.b(500);
		}

	}

	@Override
	protected void b(javax.a.b.c request, javax.a.b.e response) throws IOException {

		ArrayList<File> filesList = new ArrayList<>();

		if (a.a(request)) {
			try {
				HttpService service = (HttpService) c().c("service");
				String targetDirPath = request.m();
				if (targetDirPath == null)
					targetDirPath = "/";


				a fileUpload = new a();
				b_2 it = fileUpload.b(request);

				byte[] buffer = new byte[262144];
				FileWorker worker = new FileWorker(service);

				while (it.a()) {
					org.a.a.a.c itItem = it.b();
					if (!itItem.c()) {
						File targetDir = new File(targetDirPath);
						File destFile = new File(targetDir, itItem.b());
						if (!isInsideDir(targetDir, destFile) ||
								MediaFileUtils.isInAppFilesDir(service, destFile.getAbsolutePath()))
							continue;
						OutputStream outputStream = worker.openOutputStream(destFile);
						boolean copyOk = MediaFileUtils.copyStream(itItem.a(), outputStream,
								true, buffer);
						if (!copyOk) {
							worker.deleteFile(destFile);
							continue;
						}
						filesList.add(destFile);
					}
				}

				MediaFileUtils.scanFiles((HttpService) c().c("service"), filesList);

				response.c(200);
			} catch (org.a.a.a.f e) {
				response.b(500);
			}
		} else {
			String targetFilePath = request.m();
			if (targetFilePath != null) {
				HttpService service = (HttpService) c().c("service");

				File targetFile = new File(targetFilePath);
				if (MediaFileUtils.isInAppFilesDir(service, targetFile.getAbsolutePath())) {
					// scan the files before sending the response
					MediaFileUtils.scanFiles((HttpService) c().c("service"), filesList);
					response.c(200);
					return;
				}

				FileWorker worker = new FileWorker(service);
				OutputStream outputStream = worker.openOutputStream(targetFile);
				byte[] buffer = new byte[262144];
				boolean copyOk = MediaFileUtils.copyStream(request.d(), outputStream, true,
						buffer);
				if (!copyOk) {
					worker.deleteFile(targetFile);
				} else {
					filesList.add(targetFile);
				}

				MediaFileUtils.scanFiles((HttpService) c().c("service"), filesList);
				response.c(200);
			} else {
				response.c(400);
			}
		}

	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return filePath.startsWith(dirPath);
	}

}
