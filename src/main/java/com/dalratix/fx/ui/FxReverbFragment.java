package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

/**
 * Parameter slots: 0 enabled, 1 mix, 2 room, 3 damp, 4 wet, 5 dry, 6 width, 7 mode (int).
 */
public class FxReverbFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_fx_reverb;
        View root = inflater.inflate(layout, container, false);

        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(1));
        sliderView = root.findViewById(R.id.fx_slider_room);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(2));
        sliderView = root.findViewById(R.id.fx_slider_damp);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(3));
        sliderView = root.findViewById(R.id.fx_slider_wet);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(4));
        sliderView = root.findViewById(R.id.fx_slider_dry);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(5));
        sliderView = root.findViewById(R.id.fx_slider_width);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(6));

        RadioGroup radioGroup = root.findViewById(R.id.fx_mode);
        int mode = getIntParameter(7);
        // Mode 0 is normal and 1 is freeze. Any other stored value throws while the view is built,
        // unlike the fallbacks in the distortion and filter editors.
        switch (mode) {
            case 0:
                radioGroup.check(R.id.fx_mode_normal);
                break;
            case 1:
                radioGroup.check(R.id.fx_mode_freeze);
                break;
            default:
                throw new RuntimeException("Unknown reverb mode");
        }

        // Attached after check(), so the initial mode is not written back. Any id other than
        // fx_mode_normal, including -1 from a cleared group, stores 1.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int m = 0;
            if (checkedId != R.id.fx_mode_normal) {
                m = 1;
            }

            setParameter(7, m);
        });

        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        switchCompat.setChecked(getIntParameter(0) == 1);
        // setChecked runs first, so the stored flag is not echoed back.
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(0, enabled ? 1 : 0));

        return root;
    }

    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        // isFromUser is ignored, so programmatic changes are written too.
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(1, progress);
        } else if (id == R.id.fx_slider_room) {
            setParameter(2, progress);
        } else if (id == R.id.fx_slider_damp) {
            setParameter(3, progress);
        } else if (id == R.id.fx_slider_wet) {
            setParameter(4, progress);
        } else if (id == R.id.fx_slider_dry) {
            setParameter(5, progress);
        } else if (id == R.id.fx_slider_width) {
            setParameter(6, progress);
        }
    }
}
