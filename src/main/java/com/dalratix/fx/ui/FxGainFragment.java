/*
 * Builds the gain panel with mix and gain sliders and an enable switch. Each is seeded from the
 * stored parameters of this fragment's effect id through FxFragment, and slider moves come back to
 * this fragment, which picks the parameter by view id and writes it through setParameter.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Gain;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxGainFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_gain, container, false);

        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Gain.MIX));
        sliderView = root.findViewById(R.id.fx_slider_gain);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Gain.GAIN));

        // Any stored value other than 1 shows as off, and the listener is attached only after
        // seeding.
        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        switchCompat.setChecked(getIntParameter(Gain.ENABLED) == 1);
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Gain.ENABLED, enabled ? 1 : 0));


        return root;
    }

    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(Gain.MIX, progress);
        } else if (id == R.id.fx_slider_gain) {
            setParameter(Gain.GAIN, progress);
        }
    }
}
