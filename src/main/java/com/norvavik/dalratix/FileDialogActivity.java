/*
 * Browses the file system as a list, with directories first and then files, each group sorted by
 * name, and a "../" row to go up unless at the root. Subclasses supply the title, up-button and
 * mode hooks. A tap on a folder lists that folder. A tap on a file either runs a background task
 * on its path or, in the other mode, saves the current folder in preferences and reports the
 * chosen path. restoreLastDirectory sets the root to external storage and picks the starting
 * folder, so it must run before the list is used.
 */
package com.norvavik.dalratix;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.norvavik.dalratix.task.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public abstract class FileDialogActivity extends ListActivity {
	private List names = null;
	private List paths = null;
	private String rootPath = "/";
	private String currentPath = rootPath;
	/**
	 * Maps a folder path to the list position tapped in it, so that coming back up to that folder
	 * can scroll to the same place.
	 */
	private HashMap scrollPositions = new HashMap();
	private FileListFilter fileFilter = new FileListFilter(this);
	private String parentPath;
	private File selectedFile;
	ArrayList rows;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Falls back to the samples folder when the saved folder is empty or does not exist, and to
	 * the root if getFolder returns null. For example, a saved "" opens the samples folder.
	 */
	final void restoreLastDirectory() {
		SharedPreferences prefs = getPreferences(0);
		String lastDirectory = prefs.getString("filedialog.cwd", "");
		rootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (!new File(lastDirectory).exists() || lastDirectory.length() == 0)
			lastDirectory = FileUtil.getFolder("samples");
		if (lastDirectory != null)
			listDirectory(lastDirectory);
		else
			listDirectory(rootPath);
		setUpEnabled(lastDirectory != null && !lastDirectory.equals(rootPath));
	}

	private void listDirectory(String directory) {
		// A shorter path than the current one means moving up, and only then is a position
		// restored. That position is looked up by parentPath as it stood before this call.
		boolean scrollBack = directory.length() < currentPath.length();
		Integer pos = (Integer) scrollPositions.get(parentPath);
		setTitlePath(getText(R.string.location) + ": " + directory);
		currentPath = directory;
		names = new ArrayList();
		paths = new ArrayList();
		rows = new ArrayList();
		File dir = new File(directory);
		File[] files = dir.listFiles(fileFilter);
		// A folder that can't be read lists as empty
		if (files == null) files = new File[0];

		// Put the "up" button in the list
		if (!directory.equals(rootPath)) {
			names.add("../");
			addRow("../", R.drawable.folder);
			paths.add(dir.getParent());
			parentPath = dir.getParent();
		}

		// Sort the files and directories
		TreeMap orderedDirs = new TreeMap();
		TreeMap orderedDirPaths = new TreeMap();
		TreeMap orderedFiles = new TreeMap();
		TreeMap orderedFilePaths = new TreeMap();
		for (File file : files) {
			String fileName = file.getName();
			if (file.isDirectory()) {
				orderedDirs.put(fileName, fileName);
				orderedDirPaths.put(fileName, file.getPath());
			} else {
				orderedFiles.put(fileName, fileName);
				orderedFilePaths.put(fileName, file.getPath());
			}
		}
		// TreeMap values come out in key order, so names and paths stay aligned index by index
		// with the rows, after the optional "../" entry.
		names.addAll(orderedDirs.tailMap("").values());
		names.addAll(orderedFiles.tailMap("").values());
		paths.addAll(orderedDirPaths.tailMap("").values());
		paths.addAll(orderedFilePaths.tailMap("").values());
		SimpleAdapter sa = new SimpleAdapter(this, rows,
				R.layout.file_dialog_row, new String[] { "key", "image" },
				new int[] { R.id.fdrowtext, R.id.fdrowimage });
		for (Object o : orderedDirs.tailMap("").values())
			addRow((String) o, R.drawable.folder);
		for (Object o : orderedFiles.tailMap("").values()) {
			int imageId = R.drawable.file;
			String name = ((String) o).toLowerCase();
			if (name.endsWith("aif") || name.endsWith("aiff")) {
				imageId = R.drawable.file_aif;
			} else if (name.endsWith("wav")) {
				imageId = R.drawable.file_wav;
			}
			addRow((String) o, imageId);
		}
		sa.notifyDataSetChanged();
		setListAdapter(sa);
		setUpEnabled(!directory.equals(rootPath));
		if (pos != null && scrollBack)
			getListView().setSelection(pos);
	}

	private void addRow(String key, int image) {
		HashMap map = new HashMap();
		map.put("key", key);
		map.put("image", image);
		rows.add(map);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// paths is indexed like the rows, so position 0 is the parent folder whenever a "../" row
		// exists.
		File file = new File((String) paths.get(position));

		if (file.isDirectory()) {
			if (file.canRead()) {
				// Stored under the folder being left; listDirectory reads it back when coming up
				// to this folder again.
				scrollPositions.put(currentPath, position);
				listDirectory((String) paths.get(position));
			} else {
				showToast(R.string.cant_read_folder);
			}

		} else {
			if (isFileMode()) {
				runBackgroundTask((String) paths.get(position));
			} else {
				selectedFile = file;
				v.setSelected(true);
				// Only choosing a file saves the folder, so restoreLastDirectory reopens it next
				// time.
				SharedPreferences prefs = getPreferences(0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("filedialog.cwd", currentPath);
				editor.commit();
				onFileChosen(selectedFile.getPath());
			}
		}
	}

	final void showToast(int id) {
		Toast t = Toast.makeText(this, id, Toast.LENGTH_SHORT);
		t.show();
	}

	static void runBackgroundTask(String path) {
		new BackgroundTask().execute(path);
	}

	/**
	 * parentPath is the parent of the folder listed last, as set in listDirectory.
	 */
	final void goToParent() {
		if (!currentPath.equals(rootPath)) {
			listDirectory(parentPath);
		}
	}

	abstract void setUpEnabled(boolean value);

	abstract void setTitlePath(String path);

	abstract boolean isFileMode();

	abstract void onFileChosen(String path);
}
