/*
 * Base for file-browsing screens: lists a folder's entries, either filesystem paths or SAF
 * document URIs, as rows in mData shown by a FileAdapter, and keeps a history of visited folders
 * for back navigation. queryFiles(path, addQueue) records the new current folder, lists its files
 * with StorageUtils on a background thread and posts the result to the UI thread, where it is
 * sorted and turned into rows. An empty path instead lists the configured sample folders at once.
 * onActivityCreated must run first, since it creates the adapter and seeds the history with the
 * root.
 */
package com.norvavik.dalratix.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.norvavik.dalratix.R;
import com.norvavik.dalratix.StorageUtils;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.FileAdapter;
import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.model.FileItem;
import com.norvavik.dalratix.model.FileList;
import com.norvavik.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

abstract public class FileBaseFragment extends BaseFragment {
	FileAdapter mAdapter;
	/**
	 * Each row holds the display title, the icon resource, the original FileItem and the folder
	 * flag under FileAdapter keys. The adapter shares this list, so it is changed on the UI thread
	 * and followed by a notify.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<>();
	private String[] mFileTypeFilter = new String[0];
	private String mCurrentDirectory;
	private String mRootDirectory;
	/**
	 * Folder history; in SAF mode back() pops the last entry. setCurrentDirectory adds only
	 * entries not already present.
	 */
	protected ArrayList<String> mPrevDirectories = new ArrayList<>();
	private boolean mSortByLastTime = false;
	private boolean mTrimExtension = false;
	private String mPrevWorkingDir;
	private boolean mStorageUsed = false;

	private void addItem(FileItem item) {
		String name;
		// Only files lose their extension; folder names are shown in full.
		if (mTrimExtension && !item.directory) name = Utils.trimExt(item.name); else name = item.name;
		int icon;
		if (item.directory) icon = R.drawable.ic_folder; else {
			// zip archives keep the folder icon
			if (name.endsWith(Utils.SONG_EXT)) icon = R.drawable.ic_music; else if (name.endsWith(Utils.ZIP_EXT)) icon = R.drawable.ic_folder; else icon = R.drawable.ic_file_music;
		}
		HashMap<String, Object> data = new HashMap<>();
		data.put(FileAdapter.TAG_TITLE, name);
		data.put(FileAdapter.TAG_IMAGE, icon);
		data.put(FileAdapter.TAG_DATA, item);
		data.put(FileAdapter.TAG_ISDIR, item.directory);
		mData.add(data);
	}

	@SuppressLint("NotifyDataSetChanged")
	private void queryFilesCompleted(FileItem[] items) {
		mData.clear();
		// Sorts the array in place. Folders come first: with lhs a folder and rhs a file,
		// compare(0, 1) is negative. Then the newest modified comes first when sorting by time,
		// otherwise the order is by name with case-sensitive String.compareTo, so "Zeta" comes
		// before "alpha".
		Arrays.sort(items, (lhs, rhs) -> {
			boolean d1 = lhs.directory;
			boolean d2 = rhs.directory;
			if (d1 != d2) return Integer.compare(d2 ? 1 : 0, d1 ? 1 : 0);
			if (mSortByLastTime) return Long.compare(rhs.modified, lhs.modified);
			return lhs.name.compareTo(rhs.name);
		});

		for (FileItem item : items) {
			addItem(item);
		}
		showProgress(false);

		mAdapter.notifyDataSetChanged();
	}

	private void postQueryFilesCompleted(final FileItem[] items) {
		// Runs on the worker thread. requireActivity throws once the fragment is detached; that is
		// caught and the result is dropped.
		Log.d("--- postQueryFilesCompleted ", items.length);
		try {
			requireActivity().runOnUiThread(() -> queryFilesCompleted(items));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A null path returns false, so queryFiles starts no listing. With addQueue set, the folder
	 * being left is added to the history unless it is null or already there.
	 */
	private boolean setCurrentDirectory(String filePath, boolean addQueue) {
		if (filePath != null) {
			if (addQueue && !mPrevDirectories.contains(mCurrentDirectory)) {
				if (mCurrentDirectory != null) mPrevDirectories.add(mCurrentDirectory);
				Log.d("--- prevDirectories add ", mPrevDirectories, " ", mCurrentDirectory);
			}
			mCurrentDirectory = filePath;

			showCurrentPath(mCurrentDirectory);
			return true;
		}

		return false;
	}

	protected void back() {
		Log.d("--- prevDirectories back to: ", mPrevDirectories);
		// With an empty history, back() does nothing.
		if (mPrevDirectories.size() < 1) return;
		if (Utils.isSAF()) {
			// SAF mode pops the last history entry and lists it with addQueue false, so going back
			// does not push the folder being left.
			String parent = mPrevDirectories.get(mPrevDirectories.size() - 1);
			mPrevDirectories.remove(parent);
			if (parent == null)
				return;
			if (Utils.isDocumentFile(parent)) {
				DocumentFile documentFile = DocumentFile.fromTreeUri(requireContext(), Uri.parse(parent));
				Log.w("--- back to: ", parent, " : " + documentFile.getUri());
				queryFiles(documentFile.getUri().toString(), false);
			} else queryFiles(parent, false);
		} else {
			// In non-SAF mode the history is not used; this goes to the filesystem parent of the
			// current folder and records the current one in the history. At the filesystem root
			// the parent is null and nothing happens.
			String parent = new File(mCurrentDirectory).getParent();
			Log.d("--- back to: ", parent);
			if (parent != null) queryFiles(parent);
		}
	}

	String getCurrentDirectory() {
		return mCurrentDirectory;
	}

	/**
	 * Returns "" when the position is out of range or the row has no FileItem; the exception is
	 * printed.
	 */
	String getFilePath(int position) {
		String result = "";
		try {
			FileItem item = (FileItem)mData.get(position).get(FileAdapter.TAG_DATA);
			if (item != null) result = item.path;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	boolean hasExternalStorage() {
		File[] dirs = ContextCompat.getExternalFilesDirs(getActivity(), null);
		// True only when a second external files directory exists and both of the first two
		// entries are non-null.
		return dirs.length >= 1 && dirs[0] != null && dirs.length > 1 && dirs[1] != null;
	}

	public abstract void showCurrentPath(String path);

	public void showProgress(boolean show) {
	}

	boolean isSortByLastTime() {
		return mSortByLastTime;
	}

	boolean isStorageUsed() {
		return mStorageUsed;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (Utils.isSAF()) mRootDirectory = Options.appFolder.value();
		else mRootDirectory = Environment.getExternalStorageDirectory().getPath();

		// The history is reset to just the root, so the first back() in SAF mode returns there.
		mPrevDirectories.clear();
		mPrevDirectories.add(mRootDirectory);

		mAdapter = new FileAdapter(
				getActivity(),
				mData,
				R.layout.file_dialog_row,
				new String[] {FileAdapter.TAG_TITLE },
				new int[] { android.R.id.text1 }
		);
	}

	void queryFiles(String filePath) {
		if (!filePath.isEmpty()) {
			queryFiles(filePath, true);
		} else {
			// The sample-folders option is a newline-separated list; each entry is trimmed, and
			// blank entries and folders that do not exist are skipped.
			String[] folders = Options.sampleFolders.value().split("\n");
			FileList list = new FileList();
			for (String folder : folders) {
				Log.v("-- dir: ", folder);
				folder = folder.trim();
				if (folder.isEmpty()) continue;
				if (Utils.isDocumentFile(folder)) {
					try {
						Uri folderUri = Uri.parse(folder);
						DocumentFile documentFile = DocumentFile.fromTreeUri(requireContext(), folderUri);
						if (documentFile != null && documentFile.exists()) {
							// The display name is the part of the tree URI's last segment after
							// the first colon: "primary:Music/Samples" gives "Music/Samples".
							// Without a colon it falls back to the document's name.
							String segment = documentFile.getUri().getLastPathSegment();
							final String[] splits;
							if (segment == null) splits = new String[0];
							else splits = segment.split(":");
							FileItem item = new FileItem();
							item.directory = true;
							item.path = folder;
							item.name = splits.length > 1 ? splits[1] : documentFile.getName();
							item.modified = documentFile.lastModified();
							list.push(item);
							Log.v("-- added item: ", item.name, " " + documentFile.isDirectory(), " " + item.path);
						}
					} catch (Exception ex) {
						// A failure on one folder skips only that folder.
						ex.printStackTrace();
					}
				} else {
					File file = new File(folder);
					if (file.exists()) {
						FileItem item = new FileItem();
						item.directory = true;
						item.path = folder;
						item.name = file.getName();
						item.modified = file.lastModified();
						list.push(item);
						Log.d("-- added item: ", item.name, " " + file.isDirectory(), " " + item.path);
					}
				}
			}
			// Clearing the current folder and the history makes back() return at once from this
			// listing.
			mCurrentDirectory = "";
			mPrevDirectories.clear();
			FileItem[] items = list.toArray();
			// Unlike the path branch, this runs on the calling thread, which has to be the UI
			// thread because it notifies the adapter.
			queryFilesCompleted(items);
		}
	}

	void queryFiles(String filePath, boolean addQueue) {
		Log.d("--- queryFiles ", filePath);
		if (setCurrentDirectory(filePath, addQueue)) {
			showProgress(true);
			new Thread(() -> {
				// The file filter is read when the thread runs, so a later setFileTypeFilter may
				// affect a listing already started.
				final FileItem[] items = StorageUtils.enumFiles(getContext(), filePath, mFileTypeFilter).toArray();
				postQueryFilesCompleted(items);
			}).start();
		}
	}

	@Override
	public void reload() {
		// Only redraws the existing rows; the folder is not listed again.
		mAdapter.notifyDataSetChanged();
	}

	void setFileTypeFilter(String[] filter) {
		mFileTypeFilter = filter;
	}

	void setSortByLastTime(boolean value) {
		mSortByLastTime = value;
	}

	void setTrimExtension(boolean value) {
		mTrimExtension = value;
	}

	/**
	 * Each call flips mStorageUsed. Turning it on lists the second external files directory;
	 * turning it off lists the saved working folder, or the app directory if there is none.
	 */
	protected void toggleStorage() {
		String absRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		File[] dirs = ContextCompat.getExternalFilesDirs(getActivity(), null);
		String newWorkingDir;
		if (dirs.length < 1 || dirs[0] == null) return;
		mStorageUsed = !mStorageUsed;
		// Removing the storage root from the first app directory leaves the app-specific suffix.
		// With root /storage/emulated/0 and first directory
		// /storage/emulated/0/Android/data/app/files, the suffix is /Android/data/app/files.
		// Removing that suffix from /storage/card/Android/data/app/files leaves /storage/card.
		String abs0Path = dirs[0].getAbsolutePath().replace(absRootDir, "");
		if (dirs.length > 1 && dirs[1] != null) {
			if (mStorageUsed) {
				newWorkingDir = dirs[1].getAbsolutePath().replace(abs0Path, "");
				// If removing the suffix leaves nothing, the full directory path is used.
				if (newWorkingDir.isEmpty()) newWorkingDir = dirs[1].getAbsolutePath();
			} else {
				if (mPrevWorkingDir == null || mPrevWorkingDir.isEmpty()) newWorkingDir = Utils.getAppDirectory("");
				else newWorkingDir = mPrevWorkingDir;
			}
			// The folder being left is saved so that toggling back can return to it.
			mPrevWorkingDir = mCurrentDirectory;
			queryFiles(newWorkingDir);
		}
	}
}
