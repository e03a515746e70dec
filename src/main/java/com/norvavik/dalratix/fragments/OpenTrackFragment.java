/*
 * Lists track and zip files from the app's song folder and lets the user open, share, delete or
 * import them. Taps on the list either open a folder or mark one row as selected. The selected
 * row's index is held in mSelected, which the open, share and remove actions from the row's
 * expanded menu all read. Imports go through the system document picker and are copied into the
 * song folder, and zips are extracted only after a confirm dialog. Listing, sorting, storage
 * switching and path lookup come from FileBaseFragment. Under SAF, the path bar and back button
 * are hidden and paths are document URIs rather than file paths.
 */
package com.norvavik.dalratix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvavik.components.browser.CustomTabsBrowser;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.StorageUtils;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.FileAdapter;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.dialogs.UnzipDialogFragment;
import com.norvavik.dalratix.model.FileItem;
import com.norvavik.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class OpenTrackFragment extends FileBaseFragment {

    private TextView mPathView;
    private ListView mListView;
    private View mProgress;
    private ImageButton mStorage;
    private ImageButton mSort;
    /**
     * Index into mData of the selected row, or -1 when nothing is selected. It is reset after
     * going back, entering a folder, switching storage and any remove dialog choice, because the
     * row indexes change or the row is gone.
     */
    private int mSelected = -1;

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed. Any result other than RESULT_OK, such as the user backing out of the picker, is
     * ignored.
     */
    final ActivityResultLauncher<Intent> mOpenDocumentResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                importTrackComplete(result.getData());
            });

    /**
     * One listener serves both the toolbar buttons and the open, share and remove buttons inflated
     * into each expanded row. Those row actions therefore all act on mSelected.
     */
    private final View.OnClickListener mOnClickListener = v -> {

        int id = v.getId();

        if(id == R.id.back) {
            back();
            mSelected = -1;
        } else if(id == R.id.remove) {
            remove();
        } else if(id == R.id.storage) {
            toggleStorage();
        } else if(id == R.id.sort) {
            toggleSort();
        } else if(id == R.id.open) {
            openFile();
        } else if(id == R.id.share) {
            shareFile();
        } else if(id == R.id.import_track) {
            importTrack();
        }

    };

    private final AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {

        // Tapping the row that is already selected does nothing.
        if(mSelected == position)
            return;

        // The bounds check guards against a stale index after the list has been reloaded or
        // shortened.
        if(mSelected >= 0 && mSelected < mData.size()) { // deselect old data
            mData.get(mSelected).remove(FileAdapter.TAG_SELECTED);
            Log.d("-- old data: ", mData.get(mSelected));
        }

        FileItem item = (FileItem) mData.get(position).get(FileAdapter.TAG_DATA);

        // A folder is opened at once and never stays selected. Any other item becomes the single
        // selected row and is redrawn with the selected tag.
        if(item != null && item.directory) {  // open directory
            queryFiles(item.path);
            mSelected = -1;
        } else { // select this file item
            mData.get(position).put(FileAdapter.TAG_SELECTED, Boolean.TRUE);
            mAdapter.notifyDataSetChanged();
            mSelected = position;
        }

        Log.d("-- mSelected: ", mSelected);
    };

    private void extractZip(String inputFile)
    {
        FragmentManager fm = getFragmentManager();

        if(fm != null)
        {
            // Extraction starts only from the dialog's button callback. The "unzip" tag lets
            // onPause find and dismiss this dialog.
            UnzipDialogFragment dialog = UnzipDialogFragment.newInstance((d, which) -> getAppController().extractZip(inputFile), R.string.unzip_grooves);
            dialog.show(fm, "unzip");
        }
    }

    private void importTrack() {
        Log.d("-- importTrack");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        mOpenDocumentResultLauncher.launch(intent);
    }

    private void importTrackComplete(Intent data) {
        try {
            Uri inputUri = data.getData();

            // The display name comes from the document provider, not from the URI path.
            DocumentFile file = DocumentFile.fromSingleUri(requireContext(), inputUri);
            String fileName = file.getName();

            if(fileName != null) {
                // Only the last path component is kept, so a name such as "a/b.groove" becomes
                // "b.groove" and cannot point outside the song folder.
                fileName = new File(fileName).getName();
            }

            if(fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                throw new Exception("Invalid filename");
            }

            // Name parts are taken before the loop, so every retry is built from the original
            // name. Only the last dot splits, so "my.beat.groove" keeps its extension.
            String[] separated = fileName.split("\\.(?=[^.]*$)");

            File output = new File(StorageUtils.getSongFile(getContext(), fileName));

            int index = 1;

            // Existing names get a numbered suffix. For example, if "beat.groove" exists, it tries
            // "beat(1).groove", then "beat(2).groove". The loop stops after index 998 and uses the
            // last name it built.
            while (index < 999 && output.exists())
            {
                fileName = String.format(Locale.getDefault(), "%s(%d).%s", separated[0], index++, separated[1]);
                Log.d("-- fullname: ", fileName);
                output = new File(StorageUtils.getSongFile(getContext(),fileName));
            }

            // Both streams are closed by try-with-resources, even when the copy throws.
            try (InputStream input = requireContext().getContentResolver().openInputStream(inputUri);
                 OutputStream os = new FileOutputStream(output)) {

                Utils.copyFile(input, os);

                os.flush();
            }

            getAppController().showMessage(R.string.import_success_message);
            // The copied file, not the picked document, is loaded as the current track.
            getAppController().loadTrack(output.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            getAppController().showMessage(R.string.import_error_message);
        }
    }

    private void openFile() {
        // An empty path means there is nothing usable selected.
        String filepath = getFilePath(mSelected);

        if(filepath.isEmpty()) {
            return;
        }

        File file = new File(filepath);

        if(file.isDirectory()) {
            if(file.canRead()) {
                queryFiles(filepath);
            } else {
                getAppController().showMessage(R.string.cant_read_folder);
            }
        } else {
            String ext = Utils.extractExt(filepath);
            // Zip archives are not loaded directly; they go through the unzip confirm dialog.
            if(ext.equalsIgnoreCase(Utils.ZIP_EXT)) {
                extractZip(filepath);
            } else {
                getAppController().loadTrack(filepath);
            }
        }
    }

    private void remove() {

        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {

            // Any choice other than Yes cancels the dialog and clears the selection without
            // deleting.
            if(which != DialogInterface.BUTTON_POSITIVE) {
                dialog.cancel();
                mSelected = -1;
                return;
            }

            if (mSelected >= 0 && mSelected < mData.size()) {

                boolean deleted = false;

                String urlString = getFilePath(mSelected);

                // Under SAF, a document URI is deleted through DocumentFile. Any other path is
                // treated as a plain file.
                if(Utils.isSAF() && Utils.isDocumentFile(urlString)) {
                    Uri uri = Uri.parse(urlString);
                    try {
                        DocumentFile documentFile = DocumentFile.fromTreeUri(requireContext(), uri);
                        deleted = documentFile.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    File file = new File(urlString);
                    deleted = file.delete();
                }

                // The row is removed only after the delete succeeded. A failed delete leaves the
                // list as it was but still clears the selection.
                if(deleted) {
                    mData.remove(mSelected);
                }

                mAdapter.notifyDataSetChanged();

                mSelected = -1;
            }

        };

        new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.remove)
                .setMessage(R.string.remove_message)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onClickListener)
                .create()
                .show();
    }

    private void shareFile() {
        // Sharing works on the same selected row as open and remove.
        String filepath = getFilePath(mSelected);
        if(filepath.isEmpty()) {
            return;
        }

        Intent intent = Intents.shareFile(getContext(), filepath);
        startActivity(Intent.createChooser(intent, getString(R.string.share_action)));
    }

    private void toggleSort() {
        setSortByLastTime(!isSortByLastTime());
        // The sort button's selected state is the inverse of sort-by-last-time, so it is
        // highlighted when the list is not sorted by time.
        mSort.setSelected(!isSortByLastTime());

        String currentDirectory = getCurrentDirectory();
        // The current folder is queried again so the new order takes effect.
        queryFiles(currentDirectory);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter.setOnExpandListener(view -> {
            // The menu is inserted at child index 0, before the row's own content. Its buttons are
            // wired here because the menu exists only once a row is expanded.
            View expanded = LayoutInflater.from(view.getContext()).inflate(R.layout.expanded_track_menu, (ViewGroup)view.getParent(), false);
            expanded.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.addView(expanded, 0);
            expanded.findViewById(R.id.open).setOnClickListener(mOnClickListener);
            expanded.findViewById(R.id.share).setOnClickListener(mOnClickListener);
            expanded.findViewById(R.id.remove).setOnClickListener(mOnClickListener);
        });

        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setAdapter(mAdapter);

        // Only song files and zip archives are listed, and names are shown without their
        // extension.
        setFileTypeFilter(new String[]{Utils.SONG_EXT, Utils.ZIP_EXT});
        setSortByLastTime(true);
        setTrimExtension(true);
        mSort.setSelected(!isSortByLastTime());

        String currentDirectory = StorageUtils.getSongDir(requireContext());
        queryFiles(currentDirectory);

        // Under SAF the import hint is shown once. Clearing and saving the option keeps it from
        // appearing on later visits.
        if(Utils.isSAF() && Options.showImportTrackAlert.value()) {
            new ImportTrackAlert().show(getParentFragmentManager(), ImportTrackAlert.TAG);
            Options.showImportTrackAlert.setValue(false);
            Options.save(requireContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_tracks, container, false);
        mPathView = view.findViewById(R.id.path);
        mListView = view.findViewById(R.id.list);
        mProgress = view.findViewById(R.id.progressBar);

        if(Utils.isSAF()) {
            mPathView.setVisibility(View.GONE);
        }

        final boolean isExternalStorageReadable = Utils.isExternalStorageReadable();

        View back = view.findViewById(R.id.back);
        back.setOnClickListener(mOnClickListener);
        // The back button is disabled when external storage cannot be read, and a toast explains
        // why below.
        back.setEnabled(isExternalStorageReadable);

        if(Utils.isSAF()) {
            back.setVisibility(View.GONE);
        }

        if(!isExternalStorageReadable) {
            Toast.makeText(getActivity(), R.string.error_mount, Toast.LENGTH_LONG).show();
        }

        mStorage = view.findViewById(R.id.storage);
        // The storage toggle and its label appear only without SAF and when external storage exists.
        ((View) mStorage.getParent()).setVisibility(!Utils.isSAF() && hasExternalStorage() ? View.VISIBLE : View.GONE);
        mStorage.setOnClickListener(mOnClickListener);
        mSort = view.findViewById(R.id.sort);
        mSort.setOnClickListener(mOnClickListener);
        view.findViewById(R.id.import_track).setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onPause() {

        FragmentManager fm = getFragmentManager();

        if(fm != null)
        {
            {
                // Both dialogs are dismissed on pause, so neither stays on screen when the
                // fragment resumes.
                DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("unzip");
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            {
                DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(ImportTrackAlert.TAG);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }

        super.onPause();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        if (resultCode == Activity.RESULT_OK) {
            return;
        }

        String action = resultData.getString(Intents.EXTRA_ACTION);

        if(action == null) {
            return;
        }

        // After a finished unzip, the current folder is read again so the extracted files appear.
        if(action.equals(Intents.ACTION_UNZIP)) {
            // After a finished unzip, the list is reloaded with false as the second argument to
            // queryFiles.
            queryFiles(getCurrentDirectory(), false);
            getAppController().showMessage(R.string.file_extracted_success);
        }
    }

    @Override
    public void showCurrentPath(String path) {

        String newpath = path;

        if(!Utils.isSAF()) {
            mPathView.setText(newpath);
            return;
        }

        // Under SAF the path is a document URI. Its last segment, such as "root:Songs", is shown
        // as "/Songs". Any parse failure falls back to showing the raw path.
        try {
            Uri uri = Uri.parse(newpath);
            newpath = uri.getLastPathSegment();
            String[] pathWithoutId = newpath.split(":");
            if(pathWithoutId.length > 0) {
                newpath = "/" + pathWithoutId[1];
            }
            mPathView.setText(newpath);
        } catch (Exception ex) {
            mPathView.setText(path);
        }
    }

    @Override
    public void showProgress(boolean show) {
        // The list and the progress bar are never shown together; one is always hidden while the
        // other is visible.
        if(show) {
            mListView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void toggleStorage() {
        super.toggleStorage();
        // Keeps the button's selected state in step with the storage now in use. The selection is
        // cleared because the listed folder has changed.
        mStorage.setSelected(isStorageUsed());
        mSelected = -1;
    }

    /**
     * Tells the user how to bring tracks in under SAF, with a help link opened in a browser. No
     * buttons are set on this dialog.
     */
    public static class ImportTrackAlert extends DialogFragment {
        public static final String TAG = "ImportTrackAlert";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            @SuppressLint("InflateParams")
            View view = getLayoutInflater().inflate(R.layout.importtrack_dialog, null);
            view.findViewById(R.id.help).setOnClickListener(v -> CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_help_find_grooves)));
            return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setView(view)
                    .create();
        }
    }

}
