package com.velvadex;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
		HashSet<String> names = new HashSet<>();
		BufferedReader reader = new BufferedReader(new FileReader(listFile));
		ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()));
		String path;
		while ((path = reader.readLine()) != null) {
			File picked = new File(path);
			// a zip holds each entry name once: a pick whose name another pick's entries have goes
			// under its parent folders' names
			String pickName = picked.getName();
			for (File parent = picked.getParentFile(); overlaps(names, pickName) && parent != null
					&& !parent.getName().isEmpty(); parent = parent.getParentFile())
				pickName = parent.getName() + "/" + pickName;
			if (overlaps(names, pickName))
				continue;
			names.add(pickName);
			ArrayList<File> files = new ArrayList<>();
			MediaFileUtils.collectFiles(Collections.singletonList(picked), files);
			for (File file : files)
				if (file.isFile() && !FileOpsServlet.isInAppFilesDir(service, file))
					MediaFileUtils.addFileToZip(zipStream, buffer,
							pickName + file.getPath().substring(picked.getPath().length()), file);
		}
		reader.close();
		zipStream.close();
	}

	/** Whether name and a taken name are the same or one is a folder of the other. */
	private static boolean overlaps(HashSet<String> names, String name) {
		for (String taken : names)
			if ((taken + "/").startsWith(name + "/") || (name + "/").startsWith(taken + "/"))
				return true;
		return false;
	}

}
