/*
 * Replaces the body of Jetty's error pages. Status 403 gets a small styled HTML page built from
 * the Android Context: the app name, the primary colour as background and localized
 * access-required texts. Every other status gets a one-line plain "code reason" text.
 */
package com.velvadex;

import android.content.Context;

import java.io.IOException;
import java.io.Writer;

public class ErrorPageRenderer extends org.eclipse.jetty.server.handler.ErrorHandler {

	private Context context;

	public ErrorPageRenderer(Context context) {
		this.context = context;
	}

	@Override
	protected void handleErrorPage(javax.servlet.http.HttpServletRequest request, Writer writer, int status, String error) {
		String message;
		if (status == 403) {
			// The colour mask drops the alpha byte, so e.g. 0xFF3F51B5 becomes "#3F51B5", a valid
			// CSS colour.
			message = String.format("<html>\n" +
					"<head>\n" +
					"<meta name='viewport' content='width=device-width, initial-scale=1'>\n" +
					"<title>%s</title>\n" +
					"<style type='text/css'>\n" +
					"* {\n" +
					"font-family: sans-serif;\n" +
					"}\n" +
					"body {\n" +
					"background-color: %s;\n" +
					"display: flex;\n" +
					"align-items: center;\n" +
					"justify-content: center;\n" +
					"position: absolute;\n" +
					"top: 0;\n" +
					"left: 0;\n" +
					"bottom: 0;\n" +
					"right: 0;\n" +
					"}\n" +
					"div {\n" +
					"max-width: 500px;\n" +
					"background-color: white;\n" +
					"padding: 24px;\n" +
					"box-shadow: 0 16px 24px 2px rgba(0, 0, 0, 0.14), 0 6px 30px 5px rgba(0, 0, 0, " +
					"0.12), 0 8px 10px -5px rgba(0, 0, 0, 0.4);\n" +
					"}\n" +
					"h2 {\n" +
					"margin: 0;\n" +
					"font-size: 20px;\n" +
					"font-weight: bold;\n" +
					"padding-bottom: 20px;\n" +
					"}\n" +
					"p {\n" +
					"margin: 0;\n" +
					"font-size: 14px;\n" +
					"}\n" +
					"</style>\n" +
					"</head>\n" +
					"<body>\n" +
					"<div>\n" +
					"<h2>%s</h2>\n" +
					"<p>%s</p>\n" +
					"</div>\n" +
					"</body>\n" +
					"</html>\n",
					context.getString(R.string.app_name),
					String.format("#%06X", (0x00FFFFFF &
							context.getResources().getColor(R.color.primary_color))),
					context.getString(R.string.access_authorization_required),
					context.getString(R.string.access_authorization_text)
			);
		} else {
			// %03d pads the code to three digits; status 404 renders as "404 Not Found" followed
			// by a newline.
			message = String.format("%03d %s\n", status, org.eclipse.jetty.http.HttpStatus.getMessage(status));
		}
		try {
			writer.write(message);
		} catch (IOException e) {
			// handleErrorPage may not declare IOException, so the write failure is rethrown
			// unchecked; the throw keyword only satisfies the compiler, because sneakyThrow never
			// returns.
			throw sneakyThrow(e);
		}
	}

	// rethrows the checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original checked exception propagates
		// unchanged and unwrapped.
		throw (T) thrown;
	}

}
