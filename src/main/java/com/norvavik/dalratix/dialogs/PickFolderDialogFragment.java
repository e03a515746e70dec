/*
 * Dialog that asks the user to pick a samples folder. Its button opens the system folder picker
 * built by Intents.selectFolder, and the help button opens a help page in a custom tab. When the
 * picker returns OK, the result intent goes to the callback, the dialog is cancelled and the
 * launcher is unregistered. The callback lives only in a field set by newInstance; a fragment that
 * the system recreates has it null, and then a result only closes the dialog.
 */
package com.norvavik.dalratix.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvavik.components.browser.CustomTabsBrowser;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.api.Intents;

public class PickFolderDialogFragment extends DialogFragment {
    public static final String TAG = "pickdir";
    private Dialog mDialog;
    private OnCallback mOnComplete;

    public static PickFolderDialogFragment newInstance(OnCallback callback) {
        PickFolderDialogFragment fragment = new PickFolderDialogFragment();
        fragment.mOnComplete = callback;
        return fragment;
    }

    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the fragment is created.
     */
    final ActivityResultLauncher<Intent> mOpenDocumentResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Any other result, such as the user backing out of the picker, leaves the dialog
                // open for another try.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (mOnComplete != null) {
                        mOnComplete.onFolderSelected(intent);
                    }
                    cancel();
                }
            });

    private void selectFolder() {
        mOpenDocumentResultLauncher.launch(Intents.selectFolder(getString(R.string.pickdir_button)));
    }

    /**
     * Uses the dialog built in onCreateDialog, so it may only be called after the dialog has been
     * created.
     */
    public void cancel() {
        mDialog.cancel();
        // After this the launcher cannot start the picker again, so this fragment instance cannot
        // be used a second time.
        mOpenDocumentResultLauncher.unregister();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.importsamples_dialog, null);
        mDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme).setTitle(R.string.pickdir_title)
                .setView(view).create();
        view.findViewById(R.id.select_folder).setOnClickListener(v -> selectFolder());
        view.findViewById(R.id.help).setOnClickListener(
                v -> CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_help_find_grooves)));
        return mDialog;
    }

    /**
     * Returns this fragment so the caller can keep it, for example to call cancel later.
     */
    public PickFolderDialogFragment show(FragmentManager fm) {
        show(fm, TAG);
        return this;
    }

    @Override
    public void show(@NonNull FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public interface OnCallback {
        void onFolderSelected(Intent intent);
    }
}
