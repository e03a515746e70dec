/*
 * Builds the tremolo effect screen from three SliderView controls and an on/off switch. Each
 * control starts from the stored value read through getFloatParameter or getIntParameter, and it
 * writes user changes back through setParameter. The fragment itself listens to all three sliders,
 * so onProgressChanged tells them apart by view id. Setting the start values does not echo them
 * back, because SliderView.setProgress never calls its listener.
 */
package com.dalratix.fx.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.dalratix.fx.FxConst.Tremolo;
import com.dalratix.fx.R;
import com.dalratix.fx.widget.SliderView;

public class FxTremoloFragment extends FxFragment implements SliderView.OnSliderChangeListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_fx_tremolo, container, false);

		SliderView sliderMix    = root.findViewById(R.id.fx_slider_mix);
		SliderView sliderFreq   = root.findViewById(R.id.fx_slider_freq);
		SliderView sliderHeight = root.findViewById(R.id.fx_slider_height);

		sliderMix.setOnSliderChangeListener(this).setProgress(getFloatParameter(Tremolo.MIX));
		sliderFreq.setOnSliderChangeListener(this).setProgress(getFloatParameter(Tremolo.FREQ));
		sliderHeight.setOnSliderChangeListener(this).setProgress(getFloatParameter(Tremolo.HEIGHT));

		SwitchCompat button = root.findViewById(R.id.fx_enabled);
		button.setChecked(getIntParameter(Tremolo.ENABLED) == 1);
		// The enabled flag is stored as an int, so the switch state is written as 1 or 0 and read
		// back by comparing with 1.
		button.setOnCheckedChangeListener((cb, checked) -> setParameter(Tremolo.ENABLED, checked? 1 : 0));

		return root;
	}

	@Override
	public void onProgressChanged(SliderView slider, float progress, boolean fromUser) {
		// An id that matches none of the three sliders is ignored.
		int id = slider.getId();
		if (id == R.id.fx_slider_mix) {
			setParameter(Tremolo.MIX, progress);
		} else if (id == R.id.fx_slider_freq) {
			setParameter(Tremolo.FREQ, progress);
		} else if (id == R.id.fx_slider_height) {
			setParameter(Tremolo.HEIGHT, progress);
		}
	}

}
