/*
 * Builds the reverb panel: sliders for mix, room, damp, wet, dry and width, a normal or freeze
 * mode choice, and the enable switch. Each control is seeded from the stored parameters of this
 * fragment's effect id through FxFragment, and each later change is written back for the same id.
 * The fragment itself dispatches all six sliders by view id, while the mode group and switch use
 * their own lambdas.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Reverb;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxReverbFragment extends FxFragment implements SliderView.OnSliderChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_reverb, container, false);

        SliderView sliderView = root.findViewById(R.id.fx_slider_mix);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Reverb.MIX));
        sliderView = root.findViewById(R.id.fx_slider_room);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Reverb.ROOM));
        sliderView = root.findViewById(R.id.fx_slider_damp);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Reverb.DAMP));
        sliderView = root.findViewById(R.id.fx_slider_wet);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Reverb.WET));
        sliderView = root.findViewById(R.id.fx_slider_dry);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Reverb.DRY));
        sliderView = root.findViewById(R.id.fx_slider_width);
        sliderView
                .setOnSliderChangeListener(this)
                .setProgress(getFloatParameter(Reverb.WIDTH));

        RadioGroup radioGroup = root.findViewById(R.id.fx_mode);
        // Unlike the distortion and filter panels, an unrecognised stored mode has no fallback:
        // the RuntimeException is thrown from onCreateView, so the panel cannot be built for such
        // a value. The 0 read while no presenter is attached passes through this same switch.
        int mode = getIntParameter(Reverb.MODE);
        switch (mode) {
            case Reverb.MODE_NORMAL:
                radioGroup.check(R.id.fx_mode_normal);
                break;
            case Reverb.MODE_FREEZE:
                radioGroup.check(R.id.fx_mode_freeze);
                break;
            default:
                throw new RuntimeException("Unknown reverb mode");
        }

        // Registered after check() so seeding does not write the mode back; any id other than the
        // normal button, including -1 for a cleared group, stores freeze.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int m = Reverb.MODE_NORMAL;
            if (checkedId != R.id.fx_mode_normal) {
                m = Reverb.MODE_FREEZE;
            }

            setParameter(Reverb.MODE, m);
        });

        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        switchCompat.setChecked(getIntParameter(Reverb.ENABLED) == 1);
        // Writes 1 for on and 0 for off; on reading, only a stored 1 shows as on.
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Reverb.ENABLED, enabled ? 1 : 0));

        return root;
    }

    @Override
    public void onProgressChanged(SliderView view, float progress, boolean isFromUser) {
        int id = view.getId();
        if (id == R.id.fx_slider_mix) {
            setParameter(Reverb.MIX, progress);
        } else if (id == R.id.fx_slider_room) {
            setParameter(Reverb.ROOM, progress);
        } else if (id == R.id.fx_slider_damp) {
            setParameter(Reverb.DAMP, progress);
        } else if (id == R.id.fx_slider_wet) {
            setParameter(Reverb.WET, progress);
        } else if (id == R.id.fx_slider_dry) {
            setParameter(Reverb.DRY, progress);
        } else if (id == R.id.fx_slider_width) {
            setParameter(Reverb.WIDTH, progress);
        }
    }
}
