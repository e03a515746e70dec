/*
 * Builds the distortion panel: sliders for mix, drive, threshold, master and k, a three-way
 * clipping choice, and the enable switch. Each control is seeded from the current parameter values
 * of this fragment's effect id, and each later change is written back through the FxFragment
 * setters. The fragment itself handles all five sliders and tells them apart by view id, while the
 * radio group and switch use their own lambdas.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Distortion;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxDistortionFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_distortion, container, false);

        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Distortion.MIX));
        sliderView = root.findViewById(R.id.fx_slider_drive);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Distortion.DRIVE));
        sliderView = root.findViewById(R.id.fx_slider_threshold);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Distortion.THRESHOLD));
        sliderView = root.findViewById(R.id.fx_slider_master);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Distortion.MASTER));

        RadioGroup radioGroup = root.findViewById(R.id.fx_clipping);
        // The stored clipping mode selects the matching button; any value not listed shares the
        // default branch with CLIPPING_HARD and shows as hard clipping.
        int mode = getIntParameter(Distortion.CLIPPING);
        switch (mode) {
            case Distortion.CLIPPING_HARD:
            default:
                radioGroup.check(R.id.fx_clip_hard);
                break;
            case Distortion.CLIPPING_SOFT:
                radioGroup.check(R.id.fx_clip_soft);
                break;
            case Distortion.CLIPPING_EXP:
                radioGroup.check(R.id.fx_clip_exp);
                break;
        }

        // Attached after the initial check() so seeding the group does not write the mode back.
        // Any checked id other than soft or exp, including -1 when the group is cleared, stores
        // hard clipping.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int m = Distortion.CLIPPING_HARD;
            if (checkedId == R.id.fx_clip_soft) {
                m = Distortion.CLIPPING_SOFT;
            }
            else if (checkedId == R.id.fx_clip_exp) {
                m = Distortion.CLIPPING_EXP;
            }

            setParameter(Distortion.CLIPPING, m);
        });


        // The k slider is set up after the radio group but reports through the same listener as
        // the other sliders.
        sliderView = root.findViewById(R.id.fx_slider_k);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Distortion.K));

        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        // Only a stored 1 shows as enabled, and the switch writes back 1 or 0.
        switchCompat.setChecked(getIntParameter(Distortion.ENABLED) == 1);
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Distortion.ENABLED, enabled ? 1 : 0));

        return root;
    }

    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(Distortion.MIX, progress);
        } else if (id == R.id.fx_slider_drive) {
            setParameter(Distortion.DRIVE, progress);
        } else if (id == R.id.fx_slider_threshold) {
            setParameter(Distortion.THRESHOLD, progress);
        } else if (id == R.id.fx_slider_master) {
            setParameter(Distortion.MASTER, progress);
        } else if (id == R.id.fx_slider_k) {
            setParameter(Distortion.K, progress);
        }
    }
}
