package com.velvadex;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET /q/NAME answers one zip of the files listed in the list file NAME that quick share wrote
 * to the app's cache folder, one absolute path a line.
 */
public class QuickShareServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpService service = (HttpService) getServletContext().getAttribute("service");
		String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		File listFile = new File(service.getCacheDir(), name);
		if (name.isEmpty() || name.contains("/") || !listFile.isFile()) {
			response.sendError(404);
			return;
		}

		response.setStatus(200);
		response.setContentType(ContentTypes.forName(name + ".zip"));
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name + ".zip\"");
		byte[] buffer = new byte[256 * 1024];
		HashSet<String> entries = new HashSet<>();
		BufferedReader reader = new BufferedReader(new FileReader(listFile));
		ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
		String path;
		while ((path = reader.readLine()) != null) {
			File file = new File(path);
			// a zip holds each entry name once
			if (file.isFile() && !FileOpsServlet.isInAppFilesDir(service, file)
					&& entries.add(file.getName()))
				MediaFileUtils.addFileToZip(zipStream, buffer, file.getName(), file);
		}
		reader.close();
		zipStream.close();
	}

}
