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

public class AppHandler extends javax.a.b.b {

	private void writeAppList(javax.a.b.c request, javax.a.b.e response) throws IOException {

		HttpService service = (HttpService) c().c("service");
		PackageManager packageManager = service.getPackageManager();

		response.a(org.b.a.a.p.a.APPLICATION_JSON.toString());
		response.c(200);

		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
				response.b(), "utf-8"), 262144);
		JsonWriter writer = new JsonWriter(bufferedWriter);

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
			writer.name("hasIcon").value(packageInfo.applicationInfo.icon != 0);

			try {
				File file = new File(packageInfo.applicationInfo.sourceDir);
				writer.name("size").value(file.length());
			} catch (Exception ignored) { // unknown exception.
			}
			writer.endObject();
		}
		writer.endArray();
		writer.endObject();

		writer.close();

	}

	private void writeAppIcon(javax.a.b.c request, javax.a.b.e response) throws IOException {

		String packageName = request.m().substring(6);

		HttpService service = (HttpService) c().c("service");
		PackageManager packageManager = service.getPackageManager();

		try {
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
			Resources resources = packageManager.getResourcesForApplication(info);

			// mipmap icons are sent as they are, other icons are re-encoded as PNG
			boolean isMipmap = resources.getResourceTypeName(info.icon).equals("mipmap");

			if (isMipmap) {
				byte[] buffer = new byte[262144];
				MediaFileUtils.copyStream(resources.openRawResource(info.icon), response.b(),
						true, buffer);
			} else {
				boolean success = false;
				Bitmap b = BitmapFactory.decodeResource(resources, info.icon);
				if (b != null) {
					if (b.getWidth() != 0 && b.getHeight() != 0) {
						b.compress(Bitmap.CompressFormat.PNG, 70, response.b());
						success = true;
					}
					b.recycle();
				}
				response.b().close();
				// if no bitmap was available
				if (!success) {
					response.c(404);
					return;
				}
			}
			response.c(200);
		} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
			response.c(404);
		}

	}

	@Override
	protected void a(javax.a.b.c request, javax.a.b.e response) throws IOException {

		String uri = request.m();
		if (uri != null) {
			if (uri.equals("/list")) {
				writeAppList(request, response);
				return;
			} else if (uri.startsWith("/icon/")) {
				writeAppIcon(request, response);
				return;
			}
		}
		response.b(404);

	}

}
