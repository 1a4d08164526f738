/*
 * Answers GET with one JSON object describing the device's storage. It gives free and total bytes
 * for the root filesystem, the primary shared storage and each volume from
 * FileWorker.getStorageVolumes. It lists the paths and existence of MediaFileUtils' public
 * directories and camera directory, then adds brand, model, SDK level, a persisted-permission flag
 * and the "premium" servlet-context attribute. Encoding and write failures are logged and answered
 * with 500.
 */
package com.velvadex;

import android.annotation.SuppressLint;
import android.content.UriPermission;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.http.MimeTypes;

public class StorageInfoHandler extends HttpServlet {

	@SuppressLint("InlinedApi")
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		try {
			HttpService service = (HttpService) getServletContext().getAttribute("service");

			// Content type and status go out before the body is written, because they cannot
			// change once output has started.
			response.setContentType(MimeTypes.Type.APPLICATION_JSON.toString());
			response.setStatus(200);

			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					response.getOutputStream(), "utf-8"), 262144);
			JsonWriter writer = new JsonWriter(bufferedWriter);
			writer.beginObject();

			// main storage info
			writer.name("storagePaths").beginObject();
			writer.name("root").beginObject();
			StatFs statFs = new StatFs("/");
			writer.name("name").nullValue();
			writer.name("path").value("/");
			// The byte counts need API 18. On older releases "availableBytes" and "totalBytes" are
			// simply left out, so clients must handle their absence; the same holds for each
			// volume below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				writer.name("availableBytes").value(statFs.getAvailableBytes());
				writer.name("totalBytes").value(statFs.getTotalBytes());
			}
			writer.endObject();
			writer.name("internal").beginObject();
			// The "internal" entry is Environment's primary external storage directory, not the
			// app's private storage.
			String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			statFs = new StatFs(internalPath);
			writer.name("name").nullValue();
			writer.name("path").value(internalPath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				writer.name("availableBytes").value(statFs.getAvailableBytes());
				writer.name("totalBytes").value(statFs.getTotalBytes());
			}
			writer.endObject();
			writer.name("externals").beginArray();
			for (FileWorker.StorageVolume volume : FileWorker.getStorageVolumes(service)) {
				statFs = new StatFs(volume.getPath());
				writer.beginObject();
				writer.name("name").value(volume.getName());
				writer.name("path").value(volume.getPath());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					writer.name("availableBytes").value(statFs.getAvailableBytes());
					writer.name("totalBytes").value(statFs.getTotalBytes());
				}
				writer.endObject();
			}
			writer.endArray();
			writer.endObject();

			// Directories
			writer.name("directories").beginObject();
			// publicDirPaths and publicDirNames are read as parallel arrays at the same index, so
			// the names array needs at least as many entries as the paths.
			for (int i = 0; i < MediaFileUtils.publicDirPaths.length; i++) {
				String path = MediaFileUtils.publicDirPaths[i];
				writer.name(MediaFileUtils.publicDirNames[i]);
				writer.beginObject();
				writer.name("path").value(path);
				writer.name("exists").value(new File(path).exists());
				writer.endObject();
			}
			// The camera directory is added as an extra "camera" key after the public directories.
			String camPath = MediaFileUtils.findCameraDirectory();
			writer.name("camera");
			writer.beginObject();
			writer.name("path").value(camPath);
			writer.name("exists").value(new File(camPath).exists());
			writer.endObject();
			writer.endObject();

			// other info
			writer.name("brand").value(Build.BRAND);
			writer.name("model").value(Build.MODEL);
			writer.name("sdk").value(Build.VERSION.SDK_INT);
			// From Lollipop on, any persisted URI permission counts as SD-card write access; on
			// earlier releases the flag is always true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<UriPermission> permissions = service.getContentResolver()
						.getPersistedUriPermissions();
				boolean writeAccess = !permissions.isEmpty();
				writer.name("hasSdCardWritePermission").value(writeAccess);
			} else {
				writer.name("hasSdCardWritePermission").value(true);
			}
			// The cast unboxes the attribute, so "premium" must be set to a Boolean before
			// requests arrive; a null value fails on unboxing.
			writer.name("premium").value((boolean) getServletContext().getAttribute("premium"));

			writer.endObject();
			// Closing flushes the buffered JSON to the client.
			writer.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Velvadex", "unknown encoding", e);
			response.setStatus(500);
		} catch (IOException e) {
			Log.e("Velvadex", "unable to write JSON data", e);
			response.setStatus(500);
		}

	}

}
