/*
 * Lets the user name the current track and pick one of six output formats before saving it through
 * the controller. The format buttons act as a single-choice group: updateUi clears every button
 * and selects the tapped one, and save() turns the selected button's position in the array into
 * the format code passed to saveTrack. reload fills the name field from the controller's track
 * title once the activity is created. The soft keyboard is hidden when the field loses focus and
 * on save.
 */
package com.norvavik.dalratix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norvavik.dalratix.R;
import com.norvavik.utils.Log;

public class SaveTrackFragment extends BaseFragment {
    /**
     * Order matches saveFormatButtons in onCreateView, and each index is the format code that
     * save() sends.
     */
    private Button[] formatButton;
    private EditText nameTextView;

    /**
     * Hides the soft keyboard
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void save() {
        hideKeyboard(nameTextView);

        String name = nameTextView.getText().toString();
        // An empty name aborts silently, after the keyboard is already hidden.
        if (name.isEmpty())
            return;

        // Index 0 is the fallback, used when none of buttons 1 to 5 is selected.
        int format = 0; // gm
        if (formatButton[1].isSelected()) format = 1; // wav
        else if (formatButton[2].isSelected()) format = 2; // ogg
        else if (formatButton[3].isSelected()) format = 3; // flac
        else if (formatButton[4].isSelected()) format = 4; // midi
        else if (formatButton[5].isSelected()) format = 5; // mp3

        Log.d("-- save format: ", name, " : ", format);
        mController.saveTrack(name, format, false);
    }

    private void updateUi(View view) {
        // Clears every button before selecting the tapped one, so at most one format stays
        // selected.
        for (Button b : formatButton)
            b.setSelected(false);
        view.setSelected(true);
    }

    private final View.OnClickListener onClickListener = view -> {
        int id = view.getId();
        if (id == R.id.format_mp3) {
            updateUi(view);
        } else if (id == R.id.format_midi) {
            // MIDI is gated by a purchase; without it the store opens and the previous selection
            // stays.
            if (!mController.getStore().isMidiPurchased())
                mController.openStore();
            else
                updateUi(view);
        } else if (id == R.id.save) {
            save();
        } else {
            updateUi(view);
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_save, container, false);

        int[] saveFormatButtons = {
                R.id.format_gm, R.id.format_wav,
                R.id.format_ogg, R.id.format_flac,
                R.id.format_midi, R.id.format_mp3 };

        formatButton = new Button[saveFormatButtons.length];
        for (int i = 0; i< formatButton.length; i++) {
            formatButton[i] = root.findViewById(saveFormatButtons[i]);
            formatButton[i].setOnClickListener(onClickListener);
        }
        formatButton[0].setSelected(true); // GM selected by default

        nameTextView = root.findViewById(R.id.name);
        nameTextView.setSelectAllOnFocus(true);
        nameTextView.setOnFocusChangeListener((v, hasFocus) -> {
            Log.w("-- hasFocus: ", hasFocus);
            if (!hasFocus)
                hideKeyboard(v);
        });

        View view = root.findViewById(R.id.save);
        view.setOnClickListener(onClickListener);

        return root;
    }

    @Override
    public void reload() {
        // Does nothing while no controller is set.
        if (mController != null)
            setTrackTitle(mController.getTrackTitle());
    }

    public void setTrackTitle(String s) {
        if (nameTextView != null) {
            // Replacing the text can move the cursor, so a field being edited regains focus with
            // its cursor placed after the new title.
            final boolean hasFocus = nameTextView.hasFocus();
            nameTextView.setText(s);
            if (hasFocus) {
                nameTextView.requestFocus();
                nameTextView.setSelection(s.length());
            }
        }
    }
}
