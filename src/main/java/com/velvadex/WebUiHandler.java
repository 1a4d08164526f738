/*
 * The service comes from the "service" context attribute. The request path is looked up under the
 * app's webui/ assets, an asset that cannot be opened gives 404, and otherwise the asset is
 * streamed back with a type taken from its extension.
 */
package com.velvadex;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the web UI from the app's assets folder webui/; "/" gives index.html.
 */
public class WebUiHandler extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpService service = (HttpService) getServletContext().getAttribute("service");
		String path = request.getPathInfo();
		if (path == null || path.equals("/"))
			path = "/index.html";

		InputStream input;
		try {
			input = service.getAssets().open("webui" + path);
		} catch (IOException e) {
			response.sendError(404);
			return;
		}
		// A path with an unknown extension is served as application/octet-stream.
		response.setContentType(ContentTypes.forName(path));
		response.setStatus(200);
		MediaFileUtils.copyStream(input, response.getOutputStream(), true, new byte[65536]);
	}

}
