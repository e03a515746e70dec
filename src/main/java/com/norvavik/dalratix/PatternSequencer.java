/*
 * Sequencer view whose rows are the patterns of the Track singleton. reloadPatterns rebuilds every
 * row with its name, volume, solo and mute state and step data, while onScrolled refreshes step
 * data for visible rows only when the first column has changed. Step edits and the playing
 * position go to and come from the Track, and mixer events go to a PatternMixerListener.
 */
package com.norvavik.dalratix;

import android.content.Context;
import android.util.AttributeSet;

public final class PatternSequencer extends MixerSequencer implements ChannelOwner {
	int cachedOrderPos = 0;

	public PatternSequencer(Context context, AttributeSet attrs) {
		super(context, attrs);

		cachedOrderPos = firstColumn;
		showNextButton = true;
		showPlayhead = true;
		updatePlayingStep();
		listener2 = new PatternMixerListener(this);
	}

	@Override
	final void setNote2(int row, int orderPos, int pattern) {
		Track.getInstance().setStep(row, orderPos, pattern);
	}

	@Override
	final void onScrolled() {
		if (cachedOrderPos != firstColumn) {
			int first = getFirstVisibleRow();
			// The last visible row is clamped to rowCount - 1; for example, first 10, visibleRows
			// 8 and rowCount 15 give rows 10 to 14.
			int last = Math.min(getFirstVisibleRow() + visibleRows + 1, rowCount) - 1;
			for (int i = first; i <= last; i++) {
				ChannelRow channel = (ChannelRow) rows.get(i);
				Track.getInstance().getChannelData(i, firstColumn, channel.stepData);
			}
			cachedOrderPos = firstColumn;
		}
	}

	@Override
	public final void updatePlayingStep() {
		playingStep = Track.getInstance().getOrderPos();
		postInvalidate();
	}

	final void reloadPatterns() {
		synchronized (rows) {
			// Set pattern cell label (names) list
			Track t = Track.getInstance();

			reset();
			final int patterns = t.getPatternCount();
			addRows(patterns);
			setStepCount(16);
			for (int i = 0; i < patterns; i++) {
				if (i < rows.size()) {
					t = Track.getInstance();
					ChannelState channel = (ChannelState) columnAt(i);
					channel.index = i;
					channel.name = t.getName(i);
					channel.volume = t.getPatternVolume(i);
					int state = t.getPatternState(i);
					// Pattern state 1 means solo and 2 means mute.
					channel.mute = (state == 2);
					channel.solo = (state == 1);
					t.getChannelData(i, firstColumn, channel.stepData);
				}
			}

			invalidate();
		}
	}

}
