/*
 * Builds the overdrive panel with mix and drive sliders and an enable switch. Each control starts
 * from this effect's stored value read through FxFragment, and slider moves return to this
 * fragment, which maps the view id to a parameter and writes the float progress back.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Overdrive;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxOverdriveFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_overdrive, container, false);

        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Overdrive.MIX));
        sliderView = root.findViewById(R.id.fx_slider_drive);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Overdrive.DRIVE));

        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        // Only a stored 1 shows as enabled; the switch is seeded before its listener is attached,
        // so seeding writes nothing.
        switchCompat.setChecked(getIntParameter(Overdrive.ENABLED) == 1);
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Overdrive.ENABLED, enabled ? 1 : 0));

        return root;
    }

    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(Overdrive.MIX, progress);
        } else if (id == R.id.fx_slider_drive) {
            setParameter(Overdrive.DRIVE, progress);
        }
    }
}
