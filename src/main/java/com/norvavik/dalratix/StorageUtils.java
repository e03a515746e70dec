/*
 * Builds the paths of the app's folders and lists folder contents for the file browser. Paths are
 * either plain file paths or document tree URIs, and Utils.isDocumentFile picks which API each
 * method uses: java.io.File for the first, DocumentFile for the second. Listings become FileItem
 * entries in a FileList, sorted before they are returned.
 */
package com.norvavik.dalratix;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.norvavik.dalratix.model.FileItem;
import com.norvavik.dalratix.model.FileList;

import java.io.File;
import java.util.Locale;

/**
 * The app's folders (songs, exports, samples, records) under the app directory, and listing of
 * plain folders and document trees. Folder paths end with a separator.
 */
public class StorageUtils {

    /**
     * The getters' return values are discarded here, so whatever they do beyond building a path
     * happens inside Utils.getAppDirectory.
     */
    public static void initDirs(Context context) {
        Utils.initDirs(context, getSamplesDir(context));
        getSongDir(context);
        getExportDir(context);
        getRecordDir(context);
    }

    public static String getSongDir(Context context) {
        return Utils.getAppDirectory(Utils.SONG_DIR);
    }

    public static String getSongFile(Context context, String name) {
        // Plain concatenation relies on the folder path ending with a separator, so a song name
        // "a.groove" lands directly inside the song folder.
        return getSongDir(context) + name;
    }

    static String getExportDir(Context context) {
        return Utils.getAppDirectory(Utils.EXPORT_DIR);
    }

    public static String getExportFile(Context context, String name) {
        return getExportDir(context) + name;
    }

    public static String getSamplesDir(Context context) {
        return Utils.getAppDirectory(Utils.SAMPLES_DIR);
    }

    public static String getRecordDir(Context context) {
        return Utils.getAppDirectory(Utils.RECORD_DIR);
    }

    public static boolean isPathExists(Context context, String path) {
        // A null or empty path counts as missing rather than being parsed.
        if (path == null || path.isEmpty()) return false;
        if (Utils.isDocumentFile(path)) {
            DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(path));
            return df != null && df.exists();
        }
        return new File(path).exists();
    }

    public static void saveFileToMedia(Context context, String path) {
        if (path == null || path.isEmpty()) return;
        // No MIME type is passed, so the scanner infers it from the extension; no callback is
        // passed, so the caller is not told when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Folders and the files whose extension is in extFilter (any case), sorted by path.
     */
    public static FileList enumFiles(Context context, String path, String[] extFilter) {
        FileList list = new FileList();
        if (Utils.isDocumentFile(path)) {
            DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(path));
            // A tree URI that cannot be opened yields the empty list.
            if (dir == null) return list;
            for (DocumentFile f : dir.listFiles()) {
                String name = f.getName();
                // Folders are kept whatever the filter says; entries without a name are skipped;
                // this branch does not test for hidden entries.
                if (name == null || !(f.isDirectory() || accept(name, extFilter))) continue;
                list.push(item(name, f.getUri().toString(), f.isDirectory(), f.length(), f.lastModified()));
            }
        } else {
            File[] files = new File(path).listFiles();
            // listFiles gives null when the path is not a readable folder, which again yields the
            // empty list.
            if (files == null) return list;
            for (File f : files) {
                // Hidden entries are skipped only here, in plain folders.
                if (f.isHidden() || !(f.isDirectory() || accept(f.getName(), extFilter))) continue;
                list.push(item(f.getName(), f.getAbsolutePath(), f.isDirectory(), f.length(), f.lastModified()));
            }
        }
        list.sort();
        return list;
    }

    /**
     * A null filter accepts every file.
     */
    private static boolean accept(String name, String[] extFilter) {
        if (extFilter == null) return true;
        // Only the file's extension is lowercased; the filter entries are compared as they are, so
        // they must already be lowercase and in the form Utils.extractExt returns. With filter
        // {"wav"}, for example, "Beat.WAV" and "beat.wav" are both accepted.
        String ext = Utils.extractExt(name).toLowerCase(Locale.US);
        for (String e : extFilter) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    private static FileItem item(String name, String path, boolean directory, long length, long modified) {
        FileItem item = new FileItem();
        item.name = name;
        item.path = path;
        item.directory = directory;
        item.length = length;
        item.modified = modified;
        return item;
    }
}
