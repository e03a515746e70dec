/*
 * Browses storage for audio sample files and folders. A tap opens folders, offers to unzip
 * archives, or previews a file and marks it as the single selected row; a long press selects a row
 * and, at the root level, flags it as a picked sample folder. The expandable row menu then binds
 * or adds the selected file through the controller, or removes a picked folder. Folders picked
 * through the storage access framework are kept in the newline-joined Options.sampleFolders value,
 * with persisted URI grants, and the root list is re-queried after each change. The controller's
 * answer arrives in onReceiveResult, which stores the returned sample id on the selected row
 * through reload().
 */
package com.norvavik.dalratix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvavik.components.browser.CustomTabsBrowser;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.FileAdapter;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.dialogs.UnzipDialogFragment;
import com.norvavik.utils.Log;
import com.norvavik.utils.WebLink;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SampleFileFragment2 extends FileBaseFragment {

    /**
     * Row-map key holding the sample id returned after an add or bind; its presence means the file
     * is already in the project and disables Add.
     */
    private static final String TAG_ADDED = "added";
    /**
     * The same read and write grants are used when taking and when releasing a folder's persisted
     * permission, so the two calls match.
     */
    private final static int GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /**
     * Project and target ids handed to addSample and bindSample; they stay -1 unless the arguments
     * supply EXTRA_PID and EXTRA_CID.
     */
    private int mPid = -1;
    private int mCid = -1;

    /**
     * Set from EXTRA_SAMPLE; a value of 0 or more means this screen replaces that sample.
     * onReceiveResult later overwrites it with the id the controller returns.
     */
    private int mSample = -1;
    /**
     * Index into mData of the marked row, or -1; it is reset before each re-query because old
     * indices no longer match the new list.
     */
    private int mSelected = -1;
    /**
     * Derived once from mSample; in replace mode add() passes mSample as the replace target and
     * the Add button is disabled.
     */
    private boolean mReplace = false;

    private LinearLayout mExpandedLayout;

    private View mProgress;

    private FloatingActionButton mFab;
    private View mBack;

    private ListView mListView;

    public SampleFileFragment2() {
    }

    /** Event on item click */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            boolean isDir;
            boolean canRead;
            String path = getFilePath(pos);

            Log.d("-- (File) filepath: ", path);

            // Picked folders are tree URIs and must be read through DocumentFile; ordinary paths
            // go through java.io.File.
            if(Utils.isDocumentFile(path)) {
                DocumentFile file = DocumentFile.fromTreeUri(requireContext(), Uri.parse(path));
                isDir = file.isDirectory();
                canRead = file.canRead();
            }
            else {
                File file = new File(path);
                isDir = file.isDirectory();
                canRead = file.canRead();
            }

            // Opening a folder drops the selection first, since the queried list gets new row
            // indices.
            if (isDir) {
                mSelected = -1;
                if (canRead) {
                    queryFiles(path);
                } else {
                    mController.showMessage(R.string.cant_read_folder);
                }
                return;
            }

            // Archives get an unzip confirmation instead of a preview and are never marked.
            if (Utils.isZip(path)) {
                extractZip(path);
                return;
            }

            // Request sample preview
            mController.preview(-1, path);

            // The preview request above has already been sent, so tapping the marked row again
            // previews it again without touching the markers.
            if (mSelected == pos) {
                return;
            }

            // Remove previous marker
            if (mSelected != -1) {
                // Only one row carries TAG_SELECTED at a time, so the old row's flag is cleared
                // before the new one is set.
                mData.get(mSelected).remove(FileAdapter.TAG_SELECTED);
            }

            // Set new marker
            mData.get(pos).put(FileAdapter.TAG_SELECTED, true);

            // Update view
            mAdapter.notifyDataSetChanged();
            mSelected = pos;
        }
    };

    /** Button click handler */
    final private View.OnClickListener mOnClickListener = (v) -> {
        int id = v.getId();
        if (id == R.id.back) {
            mSelected = -1;
            back();
        }
        else if (id == R.id.storage) {
            toggleStorage();
        }
        else if (id == R.id.download) {
            download();
        }
        else if (id == R.id.accept) {
            // The Accept button is disabled after one press, so further taps on it send no second
            // add or bind request.
            accept();
            v.setEnabled(false);
        }
        else if (id == R.id.add) {
            add(false);
        }
        else if (id == R.id.help) {
            CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_tutorial_files));
        }
        else if (id == R.id.fab) {
            // Folder picking and removal only act when Utils.isSAF() is true; otherwise these
            // buttons do nothing.
            if (Utils.isSAF()) {
                pickFolder();
            }
        }
        else if (id == R.id.remove) {
            if(Utils.isSAF()) {
                removeFolder();
            }
        }
    };

    @Override
    protected void toggleStorage() {
        super.toggleStorage();
    }

    /**
     * Example: if the selected row holds TAG_ADDED = 7, this calls bindSample(mPid, mCid, 7). If
     * the row has no id yet, add(true) adds the file and passes mCid in the same request.
     */
    private void accept() {
        if(mSelected < 0) {
            return;
        }
        Object sid = mData.get(mSelected).get(TAG_ADDED);

        if(sid == null) {
            add(true);
        }
        else {
            Log.d("-- accept(): sid = ", sid);
            // sample has been already bound
            mController.bindSample(mPid, mCid, (Integer) sid);
        }
    }

    /**
     * The target id is passed only when accepting (else -1, so the file is only added), and
     * mSample only in replace mode. Example: replacing sample 3 and accepting gives
     * addSample(path, mPid, mCid, 3). The current directory is also handed to the controller.
     */
    private void add(boolean isAccept) {
        if(mSelected < 0) {
            return;
        }
        Log.d("-- addsample: ", getCurrentDirectory());

        String path = getFilePath(mSelected);
        mController.addSample(path, mPid, isAccept ? mCid : -1, mReplace ? mSample : -1);
        mController.saveCurrentPath(getCurrentDirectory());
    }

    @Override
    protected void back() {
        Log.d("--- back to: ", mPrevDirectories);
        // With more than one entry in the history, the base class steps up a level. Otherwise the
        // root list of picked folders is shown again, the preview cache is cleared, and the pick
        // button replaces the back button.
        if (mPrevDirectories.size() > 1) {
            super.back();

            Log.d("--- getCurrentDirectory ", getCurrentDirectory());
        }
        else {

            Utils.clearCachePreviewDir(getContext());
            queryFiles("");
            mFab.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.GONE);
        }
    }

    private void download() {
        WebLink.open(requireContext(), getString(R.string.gm_samples));
    }

    private void extractZip(String fileName) {

        // The controller's extraction is started from the dialog callback; completion comes back
        // as ACTION_UNZIP in onReceiveResult.
        UnzipDialogFragment
                .newInstance((d, w) -> mController.extractZip(fileName), R.string.unzip_samples)
                .show(getFragmentManager(), "unzip");

    }

    private void pickFolder() {
        // The chosen folder comes back through mOpenDocumentResultLauncher, which calls
        // pickFolderComplete only on RESULT_OK.
        mOpenDocumentResultLauncher.launch(Intents.selectFolder(getString(R.string.pickdir_button)));
    }

    /**
     * A folder already in the list is ignored: no grant is taken and no reload happens. The list
     * is rebuilt from a HashSet, so the stored order can change when a folder is added.
     */
    private void pickFolderComplete(Intent intent) {

        Uri folderUri = intent.getData();
        String path = folderUri.toString().trim();

        Log.d("-- folderUri ", folderUri, " ", path);

        String[] folders = Options.sampleFolders.value().split("\n");
        Set<String> sampleFolders = new HashSet<>(Arrays.asList(folders));

        Log.d("-- sampleFolders ", sampleFolders);

        // Update Options with the new value
        if(!sampleFolders.contains(path)) {
            sampleFolders.add(path);
            String joinedFolders = String.join("\n", sampleFolders.toArray(new String[0]));
            Log.d("---- folders ", joinedFolders);

            Options.sampleFolders.setValue(joinedFolders);
            Options.save(getContext());

            // The persistable grant keeps access to the tree URI across restarts, so saved folders
            // can still be listed later.
            requireContext().getContentResolver().takePersistableUriPermission(folderUri, GRANT_FLAGS);

            queryFiles(""); // reload list
        }
    }

    private void removeFolder() {

        // Acts on the row marked by a long press at the root, where the entries are the picked
        // folder URIs.
        String path = getFilePath(mSelected);

        Log.d("-- removeFolder ", path);

        ContentResolver contentResolver = requireContext().getContentResolver();

        try {
            // A failed release is only logged, so the folder is still removed from the option
            // below.
            contentResolver.releasePersistableUriPermission(Uri.parse(path), GRANT_FLAGS);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // check
        List<UriPermission> plist = contentResolver.getPersistedUriPermissions();
        Log.d("-- persist items ", plist);

        String[] folders = Options.sampleFolders.value().split("\n");
        Set<String> sampleFolders = new HashSet<>(Arrays.asList(folders));

        // Removing a path that is not in the set leaves it unchanged, yet the option is still
        // saved and the list reloaded.
        sampleFolders.remove(path);
        String joinedFolders = String.join("\n", sampleFolders.toArray(new String[0]));
        Log.d("---- folders ", joinedFolders);

        Options.sampleFolders.setValue(joinedFolders);
        Options.save(getContext());

        queryFiles(""); // reload list
        mSelected = -1;
    }


    /** Called when screen initializing */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time a row expands and builds a fresh menu, choosing the folder or file layout
        // from the flags on the selected row.
        mAdapter.setOnExpandListener((frame) -> {
            LayoutInflater li = LayoutInflater.from(frame.getContext());

            boolean isAdded = false; // selected supported file is already added
            boolean isFolder = false;

            if(mSelected >= 0) {
                HashMap<String, Object> data = mData.get(mSelected);
                isAdded = data.containsKey(TAG_ADDED);
                isFolder = data.containsKey(FileAdapter.TAG_DIRMENU);
            }

            // Inflate on demand. This reduces the total amount of used views
            mExpandedLayout = (LinearLayout) li.inflate(isFolder ?
                            R.layout.expanded_dir_menu : R.layout.expanded_file_menu,
                    (ViewGroup) frame.getParent(), false);

            if(isFolder) {
                // remove folder button
                mExpandedLayout.findViewById(R.id.remove).setOnClickListener(mOnClickListener);
            }
            else {
                mExpandedLayout.findViewById(R.id.accept).setOnClickListener(mOnClickListener);
                mExpandedLayout.findViewById(R.id.add).setOnClickListener(mOnClickListener);
                // disable Add btn in replace mode
                mExpandedLayout.findViewById(R.id.add).setEnabled(!mReplace);

                // disable Add btn if selected sample is already added
                if(isAdded) {
                    mExpandedLayout.findViewById(R.id.add).setEnabled(false);
                }
            }

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            mExpandedLayout.setLayoutParams(layoutParams);
            // Index 0 puts the menu ahead of the frame's existing children.
            frame.addView(mExpandedLayout, 0);

        });

        // Onclick listener
        mListView.setOnItemClickListener(mOnItemClickListener);
        // Onlong listener
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            Log.d("-- long: ", mSelected, ", ", position);
            if(mSelected == position) {
                return true;
            }
            // Remove previous marker
            if(mSelected != -1) {
                mData.get(mSelected).remove(FileAdapter.TAG_SELECTED);
            }
            HashMap<String, Object> elem;
            elem = mData.get(position);
            elem.put(FileAdapter.TAG_SELECTED, true);

            // at the root level the entries are sample folders, so show the folder menu
            if(getCurrentDirectory().isEmpty()) {
                elem.put(FileAdapter.TAG_DIRMENU, true);
            }

            // Update view
            mAdapter.notifyDataSetChanged();
            mSelected = position;

            return true;
        });

        mListView.setAdapter(mAdapter);

        // Parse extras
        Bundle extras = getArguments();
        if (extras != null) {
            // Missing keys keep the -1 defaults, and a missing EXTRA_SAMPLE leaves replace mode
            // off.
            mPid = extras.getInt(Intents.EXTRA_PID, mPid);
            mCid = extras.getInt(Intents.EXTRA_CID, mCid);

            mSample = extras.getInt(Intents.EXTRA_SAMPLE, mSample);
            mReplace = mSample >= 0;

            Log.d("-- mReplace ", mReplace," mSample ", mSample);
        }

        // Set filter
        setFileTypeFilter(new String[]{"wav", "au", "aif", "aiff", "zip", "ogg", "flac", "ds", "mp3"});

        // Restore directory
        String lastPath = Options.lastPath.value();

        Log.d("--- lastPath ", lastPath);

        // The back button starts invisible; showCurrentPath shows it once a non-empty path is
        // displayed.
        mBack.setVisibility(View.INVISIBLE);

        queryFiles(lastPath);

        // The import hint is shown once, and its flag is cleared and saved at once so it does not
        // show on later openings.
        if (Options.showImportSamplesAlert.value()) {

            new ImportSamplesAlert().show(getParentFragmentManager(), ImportSamplesAlert.TAG);
            Options.showImportSamplesAlert.setValue(false);
            Options.save(requireContext());
        }
    }

    /**
     * Called on UI Result
     *
     * @param pid      Sample ID or error code
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle data) {

        // A resultCode of -1 means the add or bind failed. Any other value is the sample id.
        boolean isError = resultCode == -1;

        // A result code of -1 only shows an error message; no action is read and no row is marked.
        if(isError) {
            getAppController().showMessage(R.string.bad_sample);
            return;
        }

        String action = data.getString(Intents.EXTRA_ACTION);

        if(action == null) {
            return;
        }

        if (action.equals(Intents.ACTION_SAMPLE_ADD) || action.equals(Intents.ACTION_SAMPLE_BIND)) {

            // The returned id is stored before reload() so that reload can write it under
            // TAG_ADDED on the selected row.
            mSample = resultCode;
            reload();

            // Show popup
            int res = action.equals(Intents.ACTION_SAMPLE_ADD) ?
                    R.string.sample_added_success : R.string.sample_bound_success;

            getAppController().showMessage(res);
        } else
            //  Zip extracted
            if (action.equals(Intents.ACTION_UNZIP)) {
                // Extraction adds files to the current folder, so the selection is dropped and
                // that folder is queried again.
                mSelected = -1;
                queryFiles(getCurrentDirectory(), false);
                getAppController().showMessage(R.string.file_extracted_success);
            }
    }

    /** Reloads the file list and marks the selected file as added */
    @Override
    public void reload() {
        // Example: an add returns id 12, so mSample is 12, the selected row gets TAG_ADDED = 12, a
        // later Accept binds 12, and Add is disabled for that row. The range check skips marking
        // if the selection is stale or the list is shorter.
        super.reload();
        // Reload current file ( mark as added )
        if(mSelected >= 0 && mSelected < mData.size()) {
            Integer sid = (Integer) mData.get(mSelected).get(TAG_ADDED);
            Log.d("-- reload(): sid: ", sid, " ", mSample);

            // mark this file as added
            if (sid == null) {
                mData.get(mSelected).put(TAG_ADDED, mSample);
            }
            mAdapter.notifyDataSetChanged();
        }

        Log.d("-- reload(): sample: ", mSample, " cid: ", mCid);
    }

    /**
     * Info dialog shown on first use; its help button opens the import-samples help page.
     */
    public static class ImportSamplesAlert extends DialogFragment {

        public static final String TAG = "ImportSamplesAlert";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            LayoutInflater li = getLayoutInflater();

            @SuppressLint("InflateParams")
            View layout = li.inflate(R.layout.importsamples_dialog, null);

            View helpBtn = layout.findViewById(R.id.help);

            helpBtn.setOnClickListener(v -> {
                CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_help_import_samples));
            });

            // Build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AlertDialogTheme);

            return builder.setView(layout).create();
        }
    }

    @Override
    public void onPause() {
        // Dismisses the unzip and import dialogs by their tags when the screen pauses.
        FragmentManager fm = this.getFragmentManager();
        if (fm != null) {
            DialogFragment frag = (DialogFragment) fm.findFragmentByTag("unzip");
            if(frag != null) frag.dismiss();

            frag = (DialogFragment) fm.findFragmentByTag(ImportSamplesAlert.TAG);
            if(frag != null) frag.dismiss();
        }
        super.onPause();
    }

    /** Fragment ui initialization */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("-- SampleFileFragment creating...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_files2, container, false);

        // Folders button
        mBack = view.findViewById(R.id.back);
        mBack.setOnClickListener(mOnClickListener);
        // Download button
        (view.findViewById(R.id.download)).setOnClickListener(mOnClickListener);
        // Help button
        (view.findViewById(R.id.help)).setOnClickListener(mOnClickListener);

        mListView = view.findViewById(R.id.list);
        mProgress = view.findViewById(R.id.progressBar);

        // Back is enabled only when external storage is readable.
        boolean ext = Utils.isExternalStorageReadable();
        mBack.setEnabled(ext);

        mFab = view.findViewById(R.id.fab);
        mFab.setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onDestroy() {
        Utils.clearCachePreviewDir(getContext());
        super.onDestroy();
        Log.d("-- SampleFileFragment2 destroyed");
    }

    /** Shows navigation path */
    @Override
    public void showCurrentPath(String path) {
        Log.d("-- current path 2: ", path);
        // An empty path changes nothing here; back() restores the pick button at the root.
        if(!path.isEmpty()) {
            mFab.setVisibility(View.INVISIBLE);
            mBack.setVisibility(View.VISIBLE);
        }
    }

    /** Toggle progressbar visibility */
    @Override
    public void showProgress(boolean show) {

        // The list and the progress bar swap visibility, so only one of them shows at a time.
        if(show) {
            mListView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created,
     * which registerForActivityResult requires.
     */
    final ActivityResultLauncher<Intent> mOpenDocumentResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

                if (result.getResultCode() != Activity.RESULT_OK) {
                    return; // denied
                }
                pickFolderComplete(result.getData());
            });

}
