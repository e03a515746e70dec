/*
 * Static helpers for the app's storage: finding and creating the app, cache and preview folders,
 * copying bundled assets into plain folders or document trees, deleting folders, and reading
 * names, extensions and MIME types from paths. isSAF chooses the storage model. From Android 10
 * paths may be content URIs handled through DocumentFile; below it they are plain files under
 * external storage. Folder paths from getAppDirectory and getCacheDir end with a separator, which
 * createNomediaFile and getFilepath rely on when they append a name. removeDirectory uses the
 * native routine when the library loaded in the static block, and otherwise deletes recursively in
 * Java.
 */
package com.norvavik.dalratix;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.norvavik.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
	public static final String MIME_GROOVE = "application/octet-stream";
	public static final String ZIP_EXT = "zip";
	public static final String SONG_EXT = "groove";
	public static final String SONG_DIR = "songs";
	public static final String EXPORT_DIR = "exported";
	public static final String SAMPLES_DIR = "samples";
	public static final String RECORD_DIR = "records";
	
	/**
	 * Set only when the native library loads; while false, removeDirectory relies on its Java
	 * fallback alone.
	 */
	private static boolean fileUtils = false;
	static {
		try {
			System.loadLibrary("fileutils");
			fileUtils = true;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
	public static void clearCacheDir(Context context)
	{
		Log.w("--- clearCacheDir");
		try {
			// Below Android 6.0, getCacheDir itself empties and recreates the folder before this
			// removal runs.
			File cacheDir = new File(Utils.getCacheDir(context));
			if (cacheDir.exists()) removeDirectory(cacheDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void clearCachePreviewDir(Context context)
	{
		Log.w("--- clearCachePreviewDir");
		try {
			File cacheDir = new File(Utils.getCachePreviewDir(context));
			if (cacheDir.exists()) removeDirectory(cacheDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matching is case-sensitive: "loop.wav" gives audio/x-wav, while "loop.WAV" or a name without
	 * a dot falls through to the octet-stream type.
	 */
	static String mimeFromFile(String filename)
	{
		String ext = extractExt(filename);
		if (ext.compareTo("wav") == 0) 	return "audio/x-wav";
		if (ext.compareTo("ogg") == 0)	return "audio/ogg";
		if (ext.compareTo("flac") == 0)	return "audio/flac";
		if (ext.compareTo("mp3") == 0) 	return "audio/mpeg";
		if (ext.compareTo("mid") == 0) 	return "audio/midi";
		return MIME_GROOVE;
	}
	
	/**
	 * Copies in 500000-byte chunks until read returns -1; neither stream is flushed or closed
	 * here, so the caller owns both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[500000];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void copyAssetFiles(ContentResolver cr, AssetManager assetManager, String assetPath, DocumentFile targetDirectory)
	{
		String[] files;
		String assetPathSlash;
		
		// A null tree leaves nowhere to write, so nothing is copied.
		if (targetDirectory == null) return;
		
		files = getAssets(assetManager, assetPath);
		
		assetPathSlash = assetPath.endsWith(File.separator) ? assetPath : assetPath + File.separator;
		byte[] buffer = new byte[500000];
		int read;
		for (String f : files)
		{
			// Files already in the target tree are left alone, so repeated calls only fill in
			// missing assets.
			DocumentFile target = targetDirectory.findFile(f);
			if (target == null)
			{
				target = targetDirectory.createFile(mimeFromFile(f), f);
				if (target != null)
				{
					Log.d("--- created", target.getUri());
					try (InputStream in = assetManager.open(assetPathSlash + f);
						 OutputStream out = cr.openOutputStream(target.getUri())) {
						while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
						out.flush();
					} catch (Exception e) {
						Log.d("-- cannot copy: ", f, " ", e.getMessage());
						// Drops the partly written document so a later call sees it as missing and
						// retries the copy.
						target.delete();
					}
					Log.d("-- copied: ", assetPathSlash + f, " as ", target.getUri());
				}
			}
		}
	}

	public static void copyFiles(AssetManager assetManager, String path, String targetDirectory)
	{
		String[] files = getAssets(assetManager, path);
		
		if (files == null) return;
		File targetDir = new File(targetDirectory);
		if (!targetDir.exists()) targetDir.mkdirs();
		
		path = path.endsWith(File.separator) ? path : path + File.separator;
		targetDirectory = targetDirectory.endsWith(File.separator) ? targetDirectory : targetDirectory + File.separator;
		for (String f : files)
		{
			String targetFileName = targetDirectory + f;
			// Existing targets are kept and only missing files are copied; a failed copy deletes
			// its partial file so the next run tries again.
			if (!(new File(targetFileName)).exists())
			{
				try (InputStream in = assetManager.open(path + f);
					 OutputStream out = new FileOutputStream(targetFileName)) {
					copyFile(in, out);
					out.flush();
				} catch (Exception e) {
					Log.d("-- cannot copy: ", targetFileName, " ", e.getMessage());
					new File(targetFileName).delete();
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static void createNomediaFile(Context context, String path)
	{
		Log.d("-- createNomediaFile: ", path);
		String nomedia = ".nomedia";
		// Content URIs are treated as document trees only from Android 10; otherwise the marker
		// name is appended straight to the path, so the path must end with a separator.
		if (isSAF() && path.startsWith("content://"))
		{
			DocumentFile target = DocumentFile.fromTreeUri(context, Uri.parse(path));
			if (target == null) return;
			if (target.findFile(nomedia) == null) target.createFile(MIME_GROOVE, nomedia);
		} else {
			File nomediaFile = new File(path + nomedia);
			try {
				if (!nomediaFile.exists()) nomediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private native static boolean deleteCacheDirectory(String path);
	
	/**
	 * Under SAF the string is parsed as a URI and only its path part is kept; the result is
	 * everything before the last separator, e.g. "/music/beat.groove" gives "/music", and a path
	 * with no separator is returned whole.
	 */
	public static String extractDirectory(String path)
	{
		if (path == null) return null;
		if (isSAF())
		{
			path = Uri.parse(path).getPath();
			if (path == null) return "";
		}
		int pos = path.lastIndexOf(File.separatorChar);
		return pos >= 0 ? path.substring(0, pos) : path;
	}
	
	public static String extractExt(String filename)
	{
		// Uses the last dot, so "a.b.zip" gives "zip"; a name without a dot gives an empty string.
		int pos = filename.lastIndexOf(".");
		if (pos == -1) return "";
		return filename.substring(pos + 1);
	}

	public static String extractFilename(String path)
	{
		if (isSAF())
		{
			path = Uri.parse(path).getPath();
			if (path == null) return "";
		}
		// With no separator lastIndexOf gives -1 and substring(0) returns the whole path.
		int pos = path.lastIndexOf(File.separatorChar);
		return path.substring(pos + 1);
	}

	private static String getAbsolutePath(String dir)
	{
		return Environment.getExternalStorageDirectory() + File.separator + APP_DIR + File.separator + dir;
	}
	
	private static final String APP_DIR = "dalratix";
	private static final String CACHE_DIR = ".cache";
	
	/**
	 * Creates the folder if needed and returns it with a trailing separator, e.g. "songs" gives
	 * the external storage root followed by dalratix/songs/.
	 */
	public static String getAppDirectory(String dir)
	{
		File newDir = new File(getAbsolutePath(dir));
		if (!newDir.exists()) newDir.mkdirs();
		return newDir.getAbsolutePath() + File.separator;
	}
	
	static String[] getAssets(AssetManager assetManager, String path)
	{
		// Starts as an empty array so a failed listing yields no files instead of throwing.
		String[] files = new String[0];
		try {
			files = assetManager.list(path);
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
		return files;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getCacheDir(Context context)
	{
		// From Android 6.0 this returns the first available of external cache, external files and
		// internal cache; earlier versions use a .cache folder inside the app directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			File cacheDir = context.getExternalCacheDir();
			if (cacheDir != null) return cacheDir.getAbsolutePath() + File.separator;
			cacheDir = context.getExternalFilesDir(null);
			if (cacheDir != null) return cacheDir.getAbsolutePath() + File.separator;
			cacheDir = context.getCacheDir();
			return cacheDir.getAbsolutePath() + File.separator;
		}
		
		// Below Android 6.0 each call empties this folder, so callers get a fresh cache every
		// time.
		File cacheDir = new File(getAbsolutePath(CACHE_DIR));
		if (cacheDir.exists()) removeDirectory(cacheDir);
		
		String cachePath = getAppDirectory(CACHE_DIR); 
		createNomediaFile(context, cachePath);
		
		return cachePath;
	}
	
	public static String getCachePreviewDir(Context context)
	{
		// Unlike getCacheDir, the returned path has no trailing separator.
		File cacheDir = new File(getCacheDir(context), "preview");
		if (!cacheDir.exists()) cacheDir.mkdirs();
		return cacheDir.getAbsolutePath();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	static String getFilepath(String dir, String filename, String ext)
	{
		// For dir "songs", filename "beat" and ext "groove" this yields
		// .../dalratix/songs/beat.groove, creating the folder along the way.
		String path = getAppDirectory(dir) + filename;
		return path + "." + ext;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getFreeSpace()
	{
		return Environment.getExternalStorageDirectory().getFreeSpace();
	}
	
	public native static String getPathByFd(int descriptor);
	
	public static String getVersion()
	{
		return "2.7.10";
	}
	
	static public int getVersionCode()
	{
		return 2704;
	}
	
	public static boolean hasFreeSpace(String path)
	{
		// A missing file has length 0, so the check then only needs some free space on external
		// storage.
		long fileSize = (new File(path)).length();
		
		return getFreeSpace() > fileSize;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static void initDirs(Context context, String sampledDir)
	{
		String cachePath = getCacheDir(context);
		createNomediaFile(context, cachePath);

		// Below Android 10 the song, export and sample folders are created up front, and the
		// sample folder also gets a .nomedia marker.
		if (!isSAF())
		{
			getAppDirectory(SONG_DIR);
			getAppDirectory(EXPORT_DIR);
			
			String samplePath = getAppDirectory(SAMPLES_DIR);
			createNomediaFile(context, samplePath);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isChildDocument(ContentResolver cr, Uri uri)
	{
		try {
			String docPath = uri.getLastPathSegment();
			// A null last segment throws inside the try and is reported as false.
			if (docPath.endsWith("children")) return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	public static boolean isDocumentFile(String file)
	{
		boolean result = true;
		try {
			 result = !Uri.parse(file).getAuthority().isEmpty();		
		} catch(Exception e) {
			result = false;
		}
		return result;
	}
	
	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Checks if external storage is available for at least reading
	 */
	public static boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return true;
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isPackageInstalled(String uri, PackageManager pm)
	{
	    try
	    {
	        ApplicationInfo info = pm.getApplicationInfo(uri, 0);
	        // A package that is installed but disabled also yields false.
	        return info.enabled;
	    } catch (NameNotFoundException e) {
	    }
	    return false;
	 }
	
	static public boolean isSAF()
	{
		// From Android 10 (API 29) this class uses its document-based storage paths.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
	
	public static boolean isZip(String filename)
	{
		// Only all-lowercase or all-uppercase extensions match, so "a.Zip" does not.
		return filename.endsWith(".zip") || filename.endsWith(".ZIP");
	}
	
	static void removeDirectory(File dir)
	{
		if (dir == null) return;

		// The native routine is tried at every level of the recursion; when it is unavailable or
		// reports failure, children are removed depth-first and then the entry itself, which also
		// handles plain files.
		if (fileUtils && deleteCacheDirectory(dir.getAbsolutePath()))
			return;
		
		try {
			if (dir.exists() && dir.isDirectory())
			{
				File[] entries = dir.listFiles();
				if (entries != null && entries.length > 0)
				{
					for (File entry: entries)
					{
						removeDirectory(entry);
					}
				}
			}
			dir.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String renameFile(Context context, String src, String dst)
	{
		// Document URIs are renamed to dst as given and the tree's URI is returned; plain files
		// keep their own extension, so src "/m/old.groove" with dst "new.wav" becomes
		// "/m/new.groove".
		if (Utils.isDocumentFile(src))
		{
			DocumentFile target = DocumentFile.fromTreeUri(context, Uri.parse(src));
			if (target == null) return src;
			target.renameTo(dst);
			src = target.getUri().toString();
		} else {
			Log.v("-- path: ", src, " : ", dst);
			dst = extractDirectory(src) + File.separator + trimExt(dst) + "." + extractExt(src);
			File fsrc = new File(src);
			if (fsrc.renameTo(new File(dst)))
			{
				// If the rename fails, the original src is returned.
				src = dst;
			}
		}
		return src;
	}
	
	public static String trimExt(String filename)
	{
		// Removes only the last extension: "a.b.zip" gives "a.b".
		int pos = filename.lastIndexOf(".");
		if (pos == -1) return filename;
		return filename.substring(0, pos);
	}
}
