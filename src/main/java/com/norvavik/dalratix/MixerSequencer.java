/*
 * Extends the sequencer view with an edit mode that replaces each row's grid with a volume slider,
 * and puts a volume readout plus solo and mute buttons in the right-hand label area. onMeasure
 * sizes the button and knob bitmaps. drawRow paints the controls and records each knob's position
 * on its channel, and the touch handlers read those positions back. A touch on a row selects its
 * channel and notes whether the knob was hit. Drags and the release then turn x into a volume from
 * 0 to 100 and report it through listener2, as the solo and mute toggles also do. Outside edit
 * mode every drawing and touch hook defers to the base class.
 */
package com.norvavik.dalratix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.norvavik.dalratix.widget.CellRenderer;

import java.util.List;

/**
 * Sequencer with a mixer edit mode that shows volume, solo and mute controls
 * for each row.
 */
public abstract class MixerSequencer extends Sequencer {
	/**
	 * Space kept at each end of the slot so the knob bitmap, centred on its value, stays inside
	 * the row.
	 */
	float knobMargin;
	boolean editMode;
	/**
	 * Volume cell for row 0, inset. It is shifted sideways by cellWidth2 for the solo and mute
	 * cells, and drawRow also moves it down to each row.
	 */
	Rect gridRect;
	int cellWidth2; // In grid

	private Bitmap offBitmap;
	private Bitmap onBitmap;
	private float bitmapWidth;
	private float halfBitmapWidth;
	private float halfBitmapHeight;
	private int minVolume = 0;
	private int maxVolume = 100;
	ChannelState selectedItem;
	MixerListener listener2;
	Bitmap offIconBitmap;
	Bitmap onIconBitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MixerSequencer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = getMeasuredWidth();
		final int h = rowHeight;

		// Volume label plus solo and mute buttons of equal width
		cellWidth2 = labelWidth / 3;
		// The three cells start labelWidth from the right edge; for example, width 480 and
		// labelWidth 90 give x 390 and cells 30 wide.
		final int x = width - labelWidth;
		final int y = 0;
		int x2 = x + cellWidth2;
		int y2 = y + h;
		gridRect = new Rect(x, y, x2, y2);
		gridRect.inset(cellWidth / 10, rowHeight / 12);
		int w = gridRect.width();
		int h2 = gridRect.height();
		offIconBitmap = CellRenderer.buttonBitmap(w, h2, false);
		onIconBitmap = CellRenderer.buttonBitmap(w, h2, true);

		// Volume knob
		w = cellWidth * 2;
		h2 = gridRect.height();
		offBitmap = CellRenderer.knobBitmap(w, h2, false);
		onBitmap = CellRenderer.knobBitmap(w, h2, true);
		// halfBitmapWidth centres the knob on its value; knobMargin adds a tenth of a cell on top
		// of it.
		bitmapWidth = offBitmap.getWidth();
		halfBitmapWidth = bitmapWidth / 2.0f;
		halfBitmapHeight = offBitmap.getHeight() / 2.0f;
		knobMargin = halfBitmapWidth + cellWidth / 10;
	}

	@Override
	protected final ChannelRow createRow() {
		return new ChannelState(this, rowCount, columnCount * 2);
	}

	/**
	 * Repaints at once, because row, ruler and cursor drawing all switch on editMode.
	 */
	final void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
		invalidate();
	}

	@Override
	final void drawRow(Canvas canvas, int index, int top) {
		if (!editMode) {
			super.drawRow(canvas, index, top);
		} else {
			// Draw a custom edit control
			final int w = getWidth();
			final int h = rowHeight;
			final int x = labelWidth;
			final int y = top;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(CellRenderer.backgroundColor);
			paint.setAntiAlias(true);
			// Fills from labelWidth to the full width, then trims labelWidth off the right so the
			// slot spans only the middle area.
			Rect r = new Rect(x, y, w, y + h);
			canvas.drawRect(r, paint);
			r.right -= labelWidth;

			final int w2 = r.right;
			final int h2 = r.height();
			final int x2 = r.left;
			final int y2 = r.top;
			// h2 / 10 is integer division, so a row 45 pixels tall gets a slot 4 pixels tall.
			float slotHeight = h2 / 10;

			// Draw the slot
			RectF slotRect = new RectF(x2 + knobMargin, y2 + (h2 - slotHeight)
					* 0.5f, w2 - knobMargin, y2 + (h2 + slotHeight) * 0.5f);

			paint.setColor(Color.GRAY);
			canvas.drawRect(slotRect, paint);

			ChannelState channel = (ChannelState) rows.get(index);
			float volume = channel.volume;
			float startX = getPlayheadX();
			float endX = getRightBound();
			// Volume is scaled from the slot start; for example, volume 50 with start 100 and end
			// 300 puts the filled end and the knob centre at 200.
			slotRect.right = (volume / (maxVolume - minVolume)) * (endX - startX)
					+ startX;
			paint.setColor(CellRenderer.fillColor);
			canvas.drawRect(slotRect, paint);

			float controlX = slotRect.right;

			// Draw the control
			boolean played = channel.knobPressed;
			float lz = controlX - halfBitmapWidth;
			float ly = 0.5f * rowHeight - halfBitmapHeight + y2;
			// Kept on the channel so onTouchDown can hit-test the knob where it was last drawn.
			channel.knobX = lz;
			channel.knobY = ly;
			canvas.drawBitmap(played ? onBitmap : offBitmap, channel.knobX,
					channel.knobY, paint);

			// Draw bottom line
			Paint linPaint = new Paint();
			linPaint.setColor(Color.DKGRAY);
			canvas.drawLine(x, y + h - 1, x + w2, y + h - 1, linPaint);

			// Draw volume level and bitmap buttons
			ChannelState c = (ChannelState) rows.get(index);
			// gridRect is laid out for row 0, so shifting it by top places the three cells in this
			// row.
			Rect cr = new Rect(gridRect);
			cr.offset(0, top);
			canvas.drawBitmap(offIconBitmap, cr.left, cr.top, paint);
			drawLabel(canvas, cr, Integer.toString((int) c.volume), false);

			cr.offset(cellWidth2, 0);
			canvas.drawBitmap(iconBitmap(c.solo), cr.left, cr.top, paint);
			drawLabel(canvas, cr, "S", c.solo);

			cr.offset(cellWidth2, 0);
			canvas.drawBitmap(iconBitmap(c.mute), cr.left, cr.top, paint);
			drawLabel(canvas, cr, "M", c.mute);
		}
	}

    private void drawLabel(Canvas canvas, Rect rect, String label, boolean revert) {
        Paint labelPaint = renderer.getLabelPaint();
        Rect textBounds = new Rect();
        // Scales the text so that the height of a sample string is 45% of the cell, then centres
        // the label. The new size stays on the paint while the colour is put back.
        labelPaint.getTextBounds("abc", 0, "abc".length(), textBounds);
        float targetHeight = rect.height() * .45f;
        float proportion = targetHeight / textBounds.height();
        labelPaint.setTextSize(labelPaint.getTextSize() * proportion);
        labelPaint.getTextBounds(label, 0, label.length(), textBounds);
        float labelZInY = rect.height() - textBounds.height();
        float labelZInX = rect.width() - textBounds.width();
        // A label wider than the cell starts at its left edge and is cut off by the clip below.
        if (labelZInX < 0) labelZInX = 0;
        int lx = rect.left + ((int)labelZInX) / 2;
        int ly = rect.top + ((int)labelZInY) / 2 + (int) (3.75 * textBounds.height() / 4);
        int color = labelPaint.getColor();
        if (revert) {
            labelPaint.setColor(Color.WHITE);
        }
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawText(label, lx, ly, labelPaint);
        canvas.restore();
        labelPaint.setColor(color);
    }

	@Override
	final void drawCursor(Canvas canvas, int x, int y) {
		if (!editMode) {
			super.drawCursor(canvas, x, y);
		}
	}

	@Override
	final void drawRuler(Canvas canvas) {
		if (!editMode) {
			super.drawRuler(canvas);
		} else {
			// Line up marks with the size of the slot
			float x1 = getPlayheadX();
			float x2 = getRightBound();
			int count = 4;
			// Integer step: a slot from 100 to 303 gives dx 50 and five ticks at 100, 150, 200,
			// 250 and 300.
			int dx = ((int) x2 - (int) x1) / count;
			int x = (int) x1;
			final Paint tickPaint = new Paint();
			tickPaint.setColor(0xff777777);
			int y = headerHeight - 1;
			int tickMarkHeight = headerHeight / 4;
			for (int i = 0; i <= count; i++) {
				canvas.drawLine(x, y, x, y - tickMarkHeight, tickPaint);
				x += dx;
			}
		}
	}

	@Override
	final boolean onTouchDown(int x, int y) {
		boolean modificationDone = true;

		if (!editMode) {
			modificationDone = super.onTouchDown(x, y);
		} else {
			selectedItem = null;
			// Only a touch that the base class does not consume reaches the mixer controls.
			if (!super.onTouchDown(x, y)) {
				int index = rowAt(y);
				if (index >= 0) {
					// columnAt returns the channel state of the row, or null for a negative index.
					selectedItem = (ChannelState) columnAt(index);

					ChannelState channel = (ChannelState) selectedItem;
					// The earlier knob state lets the result report whether the pressed flag
					// changed.
					boolean playedWasOn = channel.knobPressed;

					boolean playedOn = false;
					// Handle the volume knob
					if (editMode) {
						int touchedRow = rowAt((int) y);
						if (touchedRow >= 0) {
							channel = columnAt(touchedRow);
							float controlLeft = channel.knobX;
							float controlTop = channel.knobY;
							float controlRight = channel.knobX + bitmapWidth;
							float controlBottom = channel.knobY
									+ halfBitmapHeight * 2;
							// The hit box is the knob bitmap as last drawn, with its edges
							// excluded.
							if (x > controlLeft && x < controlRight
									&& y > controlTop && y < controlBottom) {
								playedOn = true;
							}
						}
					}

					selectedItem.knobPressed = playedOn;
					modificationDone = selectedItem.knobPressed ^ playedWasOn;

					MixerListener l2 = listener2;
					Rect rect = new Rect(gridRect);
					rect.offset(cellWidth2, 0);
					// Only x is tested, because index already picks the row; one cell offset from
					// gridRect is solo and two are mute.
					if (x > rect.left && x < rect.right) {
						toggleSolo(index);
						modificationDone = true;
					}
					// Handle the mute button
					rect = new Rect(gridRect);
					rect.offset(cellWidth2 * 2, 0);
					if (x > rect.left && x < rect.right) {
						// Muting clears solo, and audible always mirrors the mute flag.
						selectedItem.mute = !selectedItem.mute;
						selectedItem.audible = !selectedItem.mute;
						if (selectedItem.mute) {
							selectedItem.solo = false;
						}
						l2.onMuteChanged(index, selectedItem.mute);
						modificationDone = true;
					}

					if (modificationDone) {
						invalidate();
					}
				}
				// When a row was hit, false is returned even after a change that was already
				// repainted above, and selectedItem stays set for the move and up handlers. When
				// no row is under the touch, the base class gets it a second time.
				if (selectedItem == null) {
					modificationDone = super.onTouchDown(x, y);
				} else {
					modificationDone = false;
				}
			}
		}
		return modificationDone;
	}

	@Override
	final void onTouchMove(int x, int y) {
		// Handle the track volume level
		if (selectedItem == null || !editMode) {
			super.onTouchMove(x, y);
		} else {
			// Only a drag that began on the knob changes the volume.
			if (selectedItem.knobPressed) {
				selectedItem.volume = valueAtX(x);
				MixerListener l = listener2;
				l.onVolumeChanged(selectedItem.index, (int) selectedItem.volume);
				invalidate();
			}
		}
	}

	@Override
	final void onTouchUp(int x, int y) {
		if (selectedItem == null || !editMode) {
			super.onTouchUp(x, y);
		} else {
			// A release inside the slot span sets the volume even when the knob was not pressed;
			// the selection is cleared after that.
			boolean playedOn = selectedItem.knobPressed;
			if (!playedOn) {
				float startX = getPlayheadX();
				float endX = getRightBound();
				playedOn = x > startX && x < endX;
			}
			if (playedOn) {
				selectedItem.volume = valueAtX(x);
				MixerListener l = listener2;
				l.onVolumeChanged(selectedItem.index, (int) selectedItem.volume);
			}
			selectedItem.knobPressed = false;
			selectedItem = null;
			invalidate();
		}
	}

	/**
	 * Solo is exclusive: every other row loses it without a listener call, then this row toggles.
	 * Turning solo on also unmutes the row.
	 */
	private void toggleSolo(int index) {
		for (ChannelRow channelRow : (List<ChannelRow>) rows) {
			ChannelState channel = (ChannelState) channelRow;
			if (channel.index != index) {
				channel.solo = false;
			}
		}
		selectedItem.solo = !selectedItem.solo;
		if (selectedItem.solo) {
			selectedItem.mute = false;
			selectedItem.audible = true;
		}

		MixerListener l = listener2;
		l.onSoloChanged(index, selectedItem.solo);
	}

	/**
	 * Slot start in pixels: the left label area plus the knob margin.
	 */
	private float getPlayheadX() {
		return labelWidth + knobMargin;
	}

	private float getRightBound() {
		return getWidth() - knobMargin - labelWidth;
	}

	/**
	 * Maps x linearly onto minVolume..maxVolume, truncates to a whole number and clamps. With
	 * start 100 and end 300, x 250 gives 75 and x 50 gives 0.
	 */
	private float valueAtX(float x) {
		float startX = getPlayheadX();
		float endX = getRightBound();
		float value = (int) ((x - startX) / (endX - startX) * (maxVolume - minVolume)
				+ minVolume);
		if (value < minVolume) value = minVolume;
		else if (value > maxVolume) value = maxVolume;
		return value;
	}

	private Bitmap iconBitmap(boolean on) {
		return on ? onIconBitmap : offIconBitmap;
	}

	final ChannelState columnAt(int index) {
		return index < 0 ? null : (ChannelState) rows.get(index);
	}
}
