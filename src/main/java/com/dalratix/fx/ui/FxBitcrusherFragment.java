/*
 * Builds the bitcrusher effect's control panel: each slider and the enable switch is seeded from
 * this effect's current parameters through the FxFragment getters, and every later change is
 * written back through setParameter for the same effect id. One listener, this fragment itself,
 * serves all three sliders and tells them apart by view id.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Bitcrusher;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxBitcrusherFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_bitcrusher, container, false);
        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Bitcrusher.MIX));
        sliderView = root.findViewById(R.id.fx_slider_bits);
        sliderView
                .setOnSliderChangeListener(this)
                .setRange(Bitcrusher.BITS_MIN, Bitcrusher.BITS_MAX)
                .setProgress(getIntParameter(Bitcrusher.BITS));
        sliderView = root.findViewById(R.id.fx_slider_freq);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Bitcrusher.FREQ));

        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        // Enabled is stored as an int and only 1 counts as on; the listener is attached after
        // setChecked, so seeding the switch writes nothing back.
        switchCompat.setChecked(getIntParameter(Bitcrusher.ENABLED) == 1);
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Bitcrusher.ENABLED, enabled ? 1 : 0));

        return root;
    }

    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(Bitcrusher.MIX, progress);
        } else if (id == R.id.fx_slider_freq) {
            setParameter(Bitcrusher.FREQ, progress);
        } else if (id == R.id.fx_slider_bits) {
            // Bit depth is stored as an int, so fractional progress is rounded to the nearest
            // whole value: 7.4 gives 7, 7.5 gives 8.
            setParameter(Bitcrusher.BITS, Math.round(progress));
        }

    }
}
