/*
 * Builds the delay panel with sliders for mix, delay time and feedback plus an enable switch,
 * seeding each from the presenter-backed parameters of this fragment's effect id. Unlike most
 * sibling panels, slider changes go to a listener held in a field rather than to the fragment
 * itself. This layout names its sliders fx_seekbar_*, and the listener's id checks must match
 * those names.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Delay;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxDelayFragment extends FxFragment {

    /**
     * Maps a slider's view id to its delay parameter and stores the float progress as-is, whether
     * or not the change came from the user; ids not listed are ignored.
     */
    private final SliderView.OnSliderChangeListener mOnSliderChangeListener =
            (view, progress, isFromUser) -> {
                int id = view.getId();
                if (id == R.id.fx_seekbar_mix) {
                    setParameter(Delay.MIX, progress);
                } else if (id == R.id.fx_seekbar_delay) {
                    setParameter(Delay.DELAY, progress);
                } else if (id == R.id.fx_seekbar_feedback) {
                    setParameter(Delay.FEEDBACK, progress);
                }

            };
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.e("FX", "-- FxDelayFragment finalized " + this.toString());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fx_delay, container, false);
        SliderView sliderView = root.findViewById(R.id.fx_seekbar_mix);
        sliderView
                .setOnSliderChangeListener(mOnSliderChangeListener)
                .setProgress(getFloatParameter(Delay.MIX));
        sliderView = root.findViewById(R.id.fx_seekbar_delay);
        sliderView
                .setOnSliderChangeListener(mOnSliderChangeListener)
                .setProgress(getFloatParameter(Delay.DELAY));
        sliderView = root.findViewById(R.id.fx_seekbar_feedback);
        sliderView
                .setOnSliderChangeListener(mOnSliderChangeListener)
                .setProgress(getFloatParameter(Delay.FEEDBACK));

        SwitchCompat switchCompat = root.findViewById(R.id.fx_enabled);
        switchCompat.setChecked(getIntParameter(Delay.ENABLED) == 1);
        switchCompat.setOnCheckedChangeListener((compoundButton, enabled) -> setParameter(Delay.ENABLED, enabled ? 1 : 0));

        return root;
    }
}
