/*
 * Lets the user browse storage for audio files, preview one, and add it as a sample or bind it to
 * a channel of a pattern. Tapping a folder opens it, tapping a zip offers extraction, and tapping
 * any other file previews it and marks it as the single selection in mData. The accept and add
 * buttons sit in a row menu that the adapter inflates when a row expands; both act on mSelected
 * and pass the work to mController, whose outcome returns through onReceiveResult. A successful
 * add or bind stores the returned sample id on the selected row under TAG_ADDED, so a later accept
 * binds that id instead of adding the file again.
 */
package com.norvavik.dalratix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvavik.components.browser.CustomTabsBrowser;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.FileAdapter;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.dialogs.UnzipDialogFragment;
import com.norvavik.utils.Log;
import com.norvavik.utils.WebLink;

import java.io.File;

public class SampleFileFragment extends FileBaseFragment {
  private static final String TAG_ADDED = "added";
  private TextView mPathView;
  private ListView mListView;
  private ImageButton mStorage;

  /**
   * Pattern, channel and sample to replace; -1 means the argument was not given.
   */
  private int mPid = -1;
  private int mCid = -1;
  private int mSample = -1;
  /**
   * Index into mData of the selected file, or -1; it is cleared on back, when entering a folder
   * and after an unzip.
   */
  private int mSelected = -1;
  private boolean mReplace = false;

  private LinearLayout mExpandedLayout;

  private final View.OnClickListener mOnClickListener = view -> {
    switch (view.getId()) {
      case R.id.accept:
        accept();
        // Disabled after one press; it is enabled again only when the row menu is inflated anew.
        view.setEnabled(false);
        break;
      case R.id.add:
        add(false);
        break;
      case R.id.back:
        mSelected = -1;
        back();
        break;
      case R.id.download:
        download();
        break;
      case R.id.help:
        CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_tutorial_files));
        break;
      case R.id.storage:
        toggleStorage();
        break;
    }
  };

  private void accept() {
    if (mSelected < 0)
      return;

    // TAG_ADDED holds the sample id that reload writes after a successful add or bind.
    Integer sid = (Integer) mData.get(mSelected).get(TAG_ADDED);
    if (sid == null) {
      // sample should be added first
      add(true);
      return;
    }

    Log.d("-- accept(): sid = ", sid);
    mController.bindSample(mPid, mCid, sid);
  }

  private void add(boolean bind) {
    if (mSelected < 0)
      return;

    String sample = getFilePath(mSelected);
    // The channel is -1 unless binding and the sample is -1 unless replacing, e.g. replace mode
    // with mSample 3 passes 3.
    mController.addSample(sample, mPid, bind ? mCid : -1, mReplace ? mSample : -1);
    // Saved so the next browse starts here; onActivityCreated queries getCurrentPath().
    mController.saveCurrentPath(getCurrentDirectory());
  }

  private void download() {
    WebLink.open(getContext(), getString(R.string.gm_samples));
  }

  private void extractZip(final String filepath) {
    UnzipDialogFragment dialog = UnzipDialogFragment.newInstance((d, which) -> mController.extractZip(filepath), R.string.unzip_samples);
    dialog.show(getFragmentManager(), "unzip");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mAdapter.setOnExpandListener(v -> {
      // A fresh menu is inflated on each expansion and inserted as the row's first child; add is
      // disabled in replace mode or once the row already has a sample id.
      mExpandedLayout = (LinearLayout) LayoutInflater.from(v.getContext()).inflate(R.layout.expanded_file_menu, (ViewGroup) v.getParent(), false);
      mExpandedLayout.findViewById(R.id.accept).setOnClickListener(mOnClickListener);
      mExpandedLayout.findViewById(R.id.add).setOnClickListener(mOnClickListener);
      mExpandedLayout.findViewById(R.id.add).setEnabled(!mReplace);

      if (mSelected >= 0 && mData.get(mSelected).containsKey(TAG_ADDED))
        mExpandedLayout.findViewById(R.id.add).setEnabled(false);

      ViewGroup.LayoutParams lm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      mExpandedLayout.setLayoutParams(lm);
      v.addView(mExpandedLayout, 0);
    });
    mListView.setOnItemClickListener((parent, view, position, id) -> {
      // verify selected file type
      String file = getFilePath(position);
      File f = new File(file);
      if (f.isDirectory()) {
        mSelected = -1;
        if (f.canRead()) {
          queryFiles(file);
        } else {
          mController.showMessage(R.string.cant_read_folder);
        }
      } else if (Utils.isZip(file)) {
        extractZip(file);
      } else {
        mController.preview(-1, file);

        // Tapping the selected file again previews it but leaves the selection as it is.
        if (mSelected == position)
          return;

        // Only one row carries TAG_SELECTED at a time.
        if (mSelected != -1) {
          mData.get(mSelected).remove(FileAdapter.TAG_SELECTED);
        }
        mData.get(position).put(FileAdapter.TAG_SELECTED, true);
        mAdapter.notifyDataSetChanged();
        mSelected = position;
      }
    });

    mListView.setAdapter(mAdapter);

    Bundle args = getArguments();
    if (args != null) {
      mPid = args.getInt(Intents.EXTRA_PID, mPid);
      mCid = args.getInt(Intents.EXTRA_CID, mCid);
      mSample = args.getInt(Intents.EXTRA_SAMPLE, mSample);
      // Any sample index of 0 or more puts add into replace mode.
      mReplace = mSample >= 0;

      Log.d("-- mReplace ", mReplace, " mSample ", mSample);
    }

    setFileTypeFilter(new String[]{"wav", "au", "aif", "aiff", "zip", "ogg", "flac", "ds", "mp3"});
    queryFiles(mController.getCurrentPath());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d("-- SampleFileFragment creating...");
    View view = inflater.inflate(R.layout.frag_files, container, false);
    View back = view.findViewById(R.id.back);
    back.setOnClickListener(mOnClickListener);
    view.findViewById(R.id.download).setOnClickListener(mOnClickListener);
    view.findViewById(R.id.help).setOnClickListener(mOnClickListener);
    mPathView = view.findViewById(R.id.path);
    mListView = view.findViewById(R.id.list);

    back.setEnabled(Utils.isExternalStorageReadable());

    mStorage = view.findViewById(R.id.storage);
    ((View) mStorage.getParent()).setVisibility(hasExternalStorage() ? View.VISIBLE : View.GONE);
    mStorage.setOnClickListener(mOnClickListener);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d("-- SampleFileFragment destroyed");
  }

  @Override
  public void onPause() {
    // dismiss dialog on pause
    FragmentManager fm = getFragmentManager();
    if (fm != null) {
      DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("unzip");
      if (fragment != null) {
        fragment.dismiss();
      }
    }

    super.onPause();
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    // A result code of -1 reports failure; any other code is the sample id.
    if (resultCode == -1) {
      getAppController().showMessage(R.string.bad_sample);
      return;
    }

    String action = resultData.getString(Intents.EXTRA_ACTION);
    if (action == null)
      return;

    if (action.equals(Intents.ACTION_SAMPLE_ADD) ||
        action.equals(Intents.ACTION_SAMPLE_BIND)) {
      // reload copies this id onto the selected row.
      mSample = resultCode;
      reload();

      int msg = action.equals(Intents.ACTION_SAMPLE_ADD) ?
          R.string.sample_added_success : R.string.sample_bound_success;
      getAppController().showMessage(msg);
    } else if (action.equals(Intents.ACTION_UNZIP)) {
      mSelected = -1;
      // The selection is cleared before the folder is listed again, so the old index does not
      // point into the new list.
      queryFiles(getCurrentDirectory(), false);
      getAppController().showMessage(R.string.file_extracted_success);
    }
  }

  @Override
  public void reload() {
    super.reload();
    // The bounds check covers a list that was queried again; the id is written only to a row that
    // has none yet.
    if (mSelected >= 0 && mSelected < mData.size()) {
      Integer sid = (Integer) mData.get(mSelected).get(TAG_ADDED);

      Log.d("-- reload(): sid: ", sid, " ", mSample);
      if (sid == null)
        mData.get(mSelected).put(TAG_ADDED, mSample);

      mAdapter.notifyDataSetChanged();
    }
    Log.d("-- reload(): sample: ", mSample, " cid: ", mCid);
  }

  @Override
  public void showCurrentPath(String path) {
    mPathView.setText(path);
  }

  @Override
  protected void toggleStorage() {
    super.toggleStorage();
    // The button's selected state follows whether storage is in use after the toggle.
    mStorage.setSelected(isStorageUsed());
  }
}
