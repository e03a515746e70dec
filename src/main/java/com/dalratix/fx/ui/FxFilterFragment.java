/*
 * Builds the filter panel: sliders for mix, cutoff and resonance, a choice of low-pass, high-pass
 * or band-pass, and the enable switch. Every control is filled from this effect's stored
 * parameters through FxFragment before its listener takes effect, and every change is written back
 * for the same effect id, with the fragment itself dispatching slider moves by view id.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Filter;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxFilterFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_filter, container, false);

        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Filter.MIX));
        sliderView = root.findViewById(R.id.fx_slider_cutoff);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Filter.CUTOFF));
        sliderView = root.findViewById(R.id.fx_slider_resonance);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Filter.RESONANCE));

        RadioGroup radioGroup = root.findViewById(R.id.fx_filter_type);
        // An unrecognised stored type selects the low-pass button, since it shares the default
        // branch with TYPE_LP.
        int mode = getIntParameter(Filter.TYPE);
        switch (mode) {
            case Filter.TYPE_LP:
            default:
                radioGroup.check(R.id.fx_lpf);
                break;
            case Filter.TYPE_HP:
                radioGroup.check(R.id.fx_hpf);
                break;
            case Filter.TYPE_BP:
                radioGroup.check(R.id.fx_bpf);
                break;
        }
        // Attached after check() so seeding does not echo the type back; band-pass and high-pass
        // are matched by id, and every other id, including -1 for a cleared group, stores
        // low-pass.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int m = Filter.TYPE_LP;
            if (checkedId == R.id.fx_bpf)
                m = Filter.TYPE_BP;
            else if (checkedId == R.id.fx_hpf)
                m = Filter.TYPE_HP;

            setParameter(Filter.TYPE, m);
        });

        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        // Only a stored 1 shows as on; the switch is seeded before its listener exists.
        switchCompat.setChecked(getIntParameter(Filter.ENABLED) == 1);
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Filter.ENABLED, enabled ? 1 : 0));


        return root;
    }



    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(Filter.MIX, progress);
        } else if (id == R.id.fx_slider_cutoff) {
            setParameter(Filter.CUTOFF, progress);
        } else if (id == R.id.fx_slider_resonance) {
            setParameter(Filter.RESONANCE, progress);
        }
    }
}
