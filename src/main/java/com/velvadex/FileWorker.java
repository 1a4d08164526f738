package com.velvadex;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.support.v4.provider.DocumentFile;

import com.velvadex.settings.ServerSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File operations of the HTTP API. Where java.io cannot write to a removable volume, they go
 * through the document tree that the user granted in the settings (sdCardUri).
 */
public class FileWorker {

	/**
	 * A removable volume (SD card, USB drive) beside the primary external storage.
	 */
	public static class StorageVolume {
		private final String path;
		private final String label;

		StorageVolume(String path, String label) {
			this.path = path;
			this.label = label;
		}

		public String getPath() {
			return path;
		}

		public String getName() {
			return new File(path).getName();
		}

		public String getLabel() {
			return label;
		}
	}

	private final Context context;

	public FileWorker(Context context) {
		this.context = context;
	}

	public static List<StorageVolume> getStorageVolumes(Context context) {
		ArrayList<StorageVolume> volumes = new ArrayList<>();
		StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (manager != null) {
			for (android.os.storage.StorageVolume volume : manager.getStorageVolumes()) {
				File root = null;
				try {
					root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? volume.getDirectory()
							: (File) volume.getClass().getMethod("getPathFile").invoke(volume);
				} catch (ReflectiveOperationException ignored) {
				}
				if (volume.isRemovable() && root != null) {
					volumes.add(new StorageVolume(root.getAbsolutePath(), volume.getDescription(context)));
				}
			}
		}
		return volumes;
	}

	/**
	 * Removes a file, or a folder with all it holds.
	 */
	public boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return deleteFile(file);
	}

	public boolean deleteFile(File file) {
		if (file.delete()) {
			return true;
		}
		DocumentFile document = document(file, false, false);
		return document != null && document.delete();
	}

	public boolean createDirectory(File dir) {
		return dir.mkdir() || (!dir.exists() && document(dir, true, true) != null);
	}

	public boolean move(File src, File dst) {
		if (src.renameTo(dst)) {
			return true;
		}
		// the document tree renames within a folder only
		DocumentFile document = document(src, false, false);
		return document != null && src.getParent().equals(dst.getParent())
				&& document.renameTo(dst.getName());
	}

	public OutputStream openOutputStream(File file) throws IOException {
		try {
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			DocumentFile document = document(file, true, false);
			if (document == null) {
				throw e;
			}
			return context.getContentResolver().openOutputStream(document.getUri());
		}
	}

	/**
	 * Finds the file in the granted document tree of its volume, creating it and its missing
	 * folders when create is set. Null when no tree is granted or the file is not on a volume.
	 */
	private DocumentFile document(File file, boolean create, boolean directory) {
		String treeUri = new ServerSettings(context).getSdCardUri();
		String path = file.getAbsolutePath();
		for (StorageVolume volume : getStorageVolumes(context)) {
			if (treeUri.isEmpty() || !path.startsWith(volume.getPath() + "/")) {
				continue;
			}
			DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
			String[] names = path.substring(volume.getPath().length() + 1).split("/");
			for (int i = 0; document != null && i < names.length; i++) {
				DocumentFile child = document.findFile(names[i]);
				if (child == null && create) {
					child = i < names.length - 1 || directory ? document.createDirectory(names[i])
							: document.createFile(ContentTypes.forName(names[i]), names[i]);
				}
				document = child;
			}
			return document;
		}
		return null;
	}

}
