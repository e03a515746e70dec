/*
 * Builds the compressor panel with five sliders for mix, ratio, threshold, attack and release plus
 * an enable switch. Each control is first filled from this effect's current parameter values read
 * through FxFragment, and each later slider move is written back by the fragment itself, which
 * handles all five sliders and picks the parameter from the view id.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Compressor;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxCompressorFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_compressor, container, false);

        // None of these sliders gets a setRange call, so each value is read and written in the
        // slider's own default range without any conversion.
        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Compressor.MIX));
        sliderView = root.findViewById(R.id.fx_slider_ratio);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Compressor.RATIO));
        sliderView = root.findViewById(R.id.fx_slider_threshold);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Compressor.THRESHOLD));
        sliderView = root.findViewById(R.id.fx_slider_attack);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Compressor.ATTACK));
        sliderView = root.findViewById(R.id.fx_slider_release);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Compressor.RELEASE));

        // The switch is seeded before its listener is attached, so restoring it sends nothing
        // back; any stored value other than 1 shows as off.
        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        switchCompat.setChecked(getIntParameter(Compressor.ENABLED) == 1);
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Compressor.ENABLED, enabled ? 1 : 0));

        return root;
    }

    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(Compressor.MIX, progress);
        } else if (id == R.id.fx_slider_ratio) {
            setParameter(Compressor.RATIO, progress);
        } else if (id == R.id.fx_slider_threshold) {
            setParameter(Compressor.THRESHOLD, progress);
        } else if (id == R.id.fx_slider_attack) {
            setParameter(Compressor.ATTACK, progress);
        } else if (id == R.id.fx_slider_release) {
            setParameter(Compressor.RELEASE, progress);
        }
    }
}
