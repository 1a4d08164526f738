/*
 * Static helpers for a file manager on Android external storage: mapping the public media folders
 * to names and labels, resolving paths under a parent directory, packing files into zip streams,
 * and keeping the system media index in step with the disk. For zipping, addPathToZip resolves
 * each path through resolveFile and isWithinDirectory, walks directories, and passes each file
 * through addFileToZip and addStreamToZip to copyStream with a buffer the caller owns. scanFiles
 * and deleteFromMediaStore add files to or remove them from the media index after changes on disk.
 * getFileIconRes maps a file name's extension, taken by getFileExtension, to a drawable through
 * the extension sets.
 */
package com.velvadex;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class MediaFileUtils {

    /**
     * Built once at class load. The three public arrays are parallel: index i of publicDirPaths,
     * publicDirNames and publicDirLabelIds names the same folder, and each holds nine entries in
     * the same order.
     */
    public static final String[] publicDirPaths = {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath(),
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath()
    };

    public static final String[] publicDirNames = {
            "alarms", "documents", "downloads", "movies", "music", "notifications", "pictures", "podcasts", "ringtones"
    };

    public static final int[] publicDirLabelIds = {
            R.string.alarms, R.string.documents, R.string.downloads, R.string.movies, R.string.music,
            R.string.notifications, R.string.pictures, R.string.podcasts, R.string.ringtones
    };

    /**
     * Tried in this order under DCIM by findCameraDirectory, and the first that exists wins.
     */
    private static final String[] cameraFolderNames = {"Camera", "100ANDRO", "100MEDIA"};

    /**
     * The media tables that deleteFromMediaStore clears a path from; the last one is the generic
     * files table.
     */
    public static final Uri[] mediaContentUris = {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Files.getContentUri("external")
    };

    /**
     * With a parentPath, joins parentPath, subDir and path, and returns the result only if its
     * canonical form stays inside parentPath, so a path that climbs out with enough ".." parts
     * yields null. Without a parentPath, only an absolute path is accepted, and a relative one
     * yields null.
     */
    public static File resolveFile(String parentPath, String subDir, String path) {
        if (parentPath != null) {
            File resolved = new File(parentPath + "/" + subDir, path);

            // The check is against parentPath itself, not parentPath/subDir, so a result that
            // leaves subDir but stays under parentPath is still returned.
            return isWithinDirectory(new File(parentPath + "/"), resolved) ? resolved : null;
        }
        File absPathFile = new File(path);

        return (absPathFile.isAbsolute()) ? absPathFile : null;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so a link inside baseDir
     * that points outside it is rejected. An IOException while resolving counts as outside.
     */
    private static boolean isWithinDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();

            // The trailing separator stops a sibling with a longer name from matching: a base of
            // /sdcard/a must not accept /sdcard/ab.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }

            // The second test accepts the base directory itself, whose canonical path lacks the
            // trailing separator.
            return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first camera folder that exists under DCIM, or the DCIM path itself when none
     * does.
     */
    public static String findCameraDirectory() {
        String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        String findPath = null;

        for (String cameraFolderName : cameraFolderNames) {
            File f = new File(dcimPath, cameraFolderName);

            if (f.exists()) {
                findPath = f.toString();

                break;
            }
        }

        return findPath != null ? findPath : dcimPath;
    }

    /**
     * Divides by the largest unit the size strictly exceeds and truncates with no fraction: 1536
     * gives "1 K" and 3221225472 gives "3 G". Exactly 1024 gives "1024", because the tests use >.
     */
    public static String formatFileSize(long fileSize) {
        if (fileSize > 1024 * 1024 * 1024) {
            return Long.toString(fileSize / (1024 * 1024 * 1024)) + " G";
        } else if (fileSize > 1024 * 1024) {
            return Long.toString(fileSize / (1024 * 1024)) + " M";
        } else if (fileSize > 1024) {
            return Long.toString(fileSize / 1024) + " K";
        }

        return Long.toString(fileSize);
    }

    /**
     * Returns the lower-cased text after the last dot: "Photo.JPG" gives "jpg" and "a.tar.gz"
     * gives "gz". No dot, a single leading dot as in ".nomedia", or a trailing dot as in "name."
     * all give an empty string.
     */
    public static String getFileExtension(String fileName) {
        int i = fileName.lastIndexOf('.');

        if (i > 0) {
            return fileName.substring(i + 1).toLowerCase(Locale.getDefault());
        }

        return "";
    }

    /**
     * Hands the media scanner only the files that lie under one of the public folders, then blocks
     * the calling thread until the first completion callback arrives. With no such files it
     * returns at once.
     */
    public static void scanFiles(Context context, final ArrayList<File> files) {
        ArrayList<String> paths = new ArrayList<>();

        for (File file : files) {
            String path = file.getAbsolutePath();

            // This is a prefix match on the absolute path, and the break adds each file at most
            // once.
            for (String publicDirPath : publicDirPaths) {
                if (path.startsWith(publicDirPath)) {
                    paths.add(path);

                    break;
                }
            }
        }

        String[] arrayOfPaths = new String[paths.size()];
        paths.toArray(arrayOfPaths);

        if (!paths.isEmpty()) {
            // The one-element array lets the anonymous listener set a flag that the waiting thread
            // reads. Both sides touch it only while holding lock.
            final Object lock = new Object();
            final boolean[] scanned = {false};

            MediaScannerConnection.scanFile(context, arrayOfPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    synchronized (lock) {
                        scanned[0] = true;
                        lock.notifyAll();
                    }
                }
            });

            synchronized (lock) {
                try {
                    // The loop guards against spurious wakeups. It ends as soon as any one path's
                    // completion is reported, not after all of them. An interrupt ends the wait
                    // early and the method returns.
                    while (!scanned[0])
                        lock.wait();
                } catch (InterruptedException e) {
                    // Do nothing...
                }
            }
        }
    }

    /**
     * Depth-first walk that appends every non-directory file under the given roots to
     * collectedFiles. Directories themselves are not added, and a directory whose listing returns
     * null is skipped.
     */
    public static void collectFiles(List<File> filesToZip, ArrayList<File> collectedFiles) {
        for (File file : filesToZip) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null)
                    collectFiles(Arrays.asList(children), collectedFiles);
            } else {
                collectedFiles.add(file);
            }
        }
    }

    /**
     * Starts a new entry named pathInZip, stamped with fileTime, and copies input into it through
     * copyStream without closing zos. The finally block always closes input. A failed copy becomes
     * an IOException naming the entry.
     */
    public static void addStreamToZip(ZipOutputStream zos, byte[] copyBuffer,
                                      String pathInZip, long fileTime, InputStream input) throws IOException {
        ZipEntry zEntry = new ZipEntry(pathInZip);

        zEntry.setTime(fileTime);
        try {
            zos.putNextEntry(zEntry);
            if (!copyStream(input, zos, false, copyBuffer))
                throw new IOException("Unable to read " + pathInZip);
        } finally {
            input.close();
        }
    }

    public static void addFileToZip(ZipOutputStream zos, byte[] copyBuffer,
                                    String pathInZip, File fileToZip) throws IOException {
        // fileTime is the file's last-modified time in milliseconds.
        addStreamToZip(zos, copyBuffer, pathInZip, fileToZip.lastModified(), new FileInputStream(fileToZip));
    }

    /**
     * Paths that resolve to null, do not exist or cannot be read are skipped silently. A directory
     * recurses with nestedPath extended by its name. For example, with parentPath "/p", nestedPath
     * "" and path "a", where a holds b.txt, the call recurses as ("/p", "a", "b.txt"). That reads
     * /p/a/b.txt and stores it as "a/b.txt", or as "b.txt" when flatPaths is set.
     */
    public static void addPathToZip(ZipOutputStream zos, byte[] copyBuffer,
                                    String parentPath, String nestedPath, String path,
                                    boolean flatPaths) throws IOException {
        File absPathFile = resolveFile(parentPath, nestedPath, path);

        if (absPathFile != null) {
            if (absPathFile.exists() && absPathFile.canRead()) {
                // From here on, path is the path relative to parentPath, used both for the
                // recursion and as the zip entry name.
                if (!nestedPath.isEmpty())
                    path = nestedPath + "/" + path;

                if (absPathFile.isDirectory()) {
                    for (String subNestedPath : absPathFile.list()) {
                        addPathToZip(zos, copyBuffer, parentPath, path, subNestedPath, flatPaths);
                    }

                    return;
                }

                // With flatPaths set, only the last name part is kept as the entry name.
                addFileToZip(zos, copyBuffer, (flatPaths ? (new File(path)).getName() : path), absPathFile);
            }
        }
    }

    /**
     * True when absPath starts, as a plain string prefix, with the parent of the app's files
     * directory, which is the app's private data directory.
     */
    public static boolean isInAppFilesDir(Context context, String absPath) {
        return absPath.startsWith(context.getFilesDir().getParent());
    }

    /**
     * Copies input to output through the caller's buffer until end of stream, and returns false
     * only if a read or write throws. input is always closed. output is closed when closeOutput is
     * set and otherwise only flushed, and errors from either are ignored. A null output just
     * drains input.
     */
    public static boolean copyStream(
        InputStream input, OutputStream output, boolean closeOutput, byte[] buffer) {
        try {
            int readCount;

            while ((readCount = input.read(buffer)) != -1) {
                // A read may return 0, and such reads, like any read when output is null, write
                // nothing.
                if (readCount <= 0 || output == null)
                    continue;

                output.write(buffer, 0, readCount);
            }
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(input);

            if (output != null) {
                try {
                    if (closeOutput) {
                        output.close();
                    } else {
                        output.flush();
                    }
                } catch (IOException e) {
                    // Do nothing...
                }
            }
        }

        return true;
    }

    /**
     * Checked by getFileIconRes. Entries are lower case to match what getFileExtension returns.
     */
    public static Set<String> imageExtensions = new HashSet<String>(Arrays.asList(
        "ai", "dxf", "odg", "fodg", "svg", "svgz", "bmp", "gif", "ico", "jpg", "jpeg", "png", "psd", "pdd", "tga", "tiff", "xcf", "xpm"));

    /**
     * Checks the sets in a fixed order and returns the drawable of the first match, or the generic
     * file icon. A name with no extension gets the empty string, which is in no set, so it always
     * gets the generic icon.
     */
    public static int getFileIconRes(String fileName) {
        String ext = getFileExtension(fileName);

        if (imageExtensions.contains(ext)) {
            return R.drawable.file_image;
        } else if (audioExtensions.contains(ext)) {
            return R.drawable.file_music;
        } else if (pdfExtensions.contains(ext)) {
            return R.drawable.file_pdf;
        } else if (videoExtensions.contains(ext)) {
            return R.drawable.file_video;
        } else if (presentationExtensions.contains(ext)) {
            return R.drawable.file_powerpoint;
        } else if (wordExtensions.contains(ext)) {
            return R.drawable.file_word;
        } else if (spreadsheetExtensions.contains(ext)) {
            return R.drawable.file_excel;
        } else if (markupExtensions.contains(ext)) {
            return R.drawable.file_xml;
        } else if (delimitedExtensions.contains(ext)) {
            return R.drawable.file_delimited;
        } else if (textExtensions.contains(ext)) {
            return R.drawable.file_document;
        }

        return R.drawable.file;
    }

    public static Set<String> audioExtensions = new HashSet<String>(Arrays.asList(
        "au", "aif", "aifc", "aiff", "wav", "flac", "la", "pac", "m4a", "ape", "wv", "wma", "ast", "mp2", "mp3", "spx", "aac", "mpc", "ra", "ogg", "mid", "m3u", "pls"));

    public static Set<String> pdfExtensions = new HashSet<String>(Arrays.asList(
        "pdf", "ps"));

    public static Set<String> videoExtensions = new HashSet<String>(Arrays.asList(
        "webm", "mkv", "flv", "vob", "ogv", "drc", "avi", "mov", "qt", "wmv", "rm", "rmvb", "asf", "mp4", "m4p", "m4v", "mpg", "mpeg", "mpe", "mpv", "3gp", "3g2", "mxf", "aff", "m2ts", "mts"));

    public static Set<String> presentationExtensions = new HashSet<String>(Arrays.asList(
        "ppt", "pot", "pps", "pptx", "pptm", "potx", "potm", "ppam", "ppsx", "ppsm", "sldx", "sldm", "odp", "fodp", "otp"));

    public static Set<String> wordExtensions = new HashSet<String>(Arrays.asList(
        "doc", "dot", "docx", "docm", "dotx", "dotm", "docb", "odt", "fodt", "ott"));

    public static Set<String> spreadsheetExtensions = new HashSet<String>(Arrays.asList(
        "xls", "xlt", "xlm", "xlsx", "xlsm", "xltx", "xltm", "xla", "xlam", "ods", "fods", "ots"));

    public static Set<String> markupExtensions = new HashSet<String>(Arrays.asList(
        "xml", "xslt", "html", "xhtml", "htm"));

    public static Set<String> delimitedExtensions = new HashSet<String>(Collections.singletonList(
        "csv"));

    public static Set<String> textExtensions = new HashSet<String>(Arrays.asList(
        "txt", "rtf", "c", "h", "cpp", "hpp", "cxx", "hxx", "java", "js", "rb", "py", "cs", "m", "sh", "php", "css", "go"));

    /**
     * Removes every media index row whose stored path equals a file's absolute path, trying each
     * content URI in turn. A failure on one URI is swallowed, so the remaining URIs and files are
     * still tried.
     */
    public static void deleteFromMediaStore(Context context, ArrayList<File> files) {
        ContentResolver contentResolver = context.getContentResolver();
        // One argument array is reused for every file, since the selection has a single
        // placeholder.
        String[] whereArg = new String[1];

        for (File file : files) {
            whereArg[0] = file.getAbsolutePath();

            for (Uri mediaUri : mediaContentUris) {
                try {
                    contentResolver.delete(mediaUri, MediaStore.MediaColumns.DATA + "=?", whereArg);
                } catch (Exception e) { // Do nothing...
                }
            }
        }
    }
}
