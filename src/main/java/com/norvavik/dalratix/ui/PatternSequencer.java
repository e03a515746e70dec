/*
 * Draws a step-sequencer grid for one pattern: channel buttons with names and piano icons on the
 * left, then either a note grid or per-channel mixer controls, and a footer ruler with beat
 * numbers. Counts, names, notes, volumes, mute and pan all come from the ContentPresenter, which
 * nearly every method queries. Layout fields such as mChanWidth, mStepWidth, mChanHeight, mOffset
 * and mChanOffset are inherited from Sequencer. onDraw runs init when measurementChanged is set;
 * init rebuilds the button bitmaps and the click handler and rereads the channel names.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import com.norvavik.dalratix.R;
import com.norvavik.utils.Log;

public class PatternSequencer extends Sequencer {

	/**
	 * Supplies the pattern data. Step count is beats times notes per beat; for example, 4 beats of
	 * 4 notes gives 16 steps.
	 */
	public interface ContentPresenter {
		int getBeatsCount();
		int getChannelCount();
		String getName(int channel);
		int getNotesPerBeat();
		int getCurrentStep();
		int getNote(int channel, int step);
		float getNoteVolume(int channel, int step);
		int getState(int channel);
		float getPanning(int channel);
		boolean isMuted(int channel);
		int getVolume(int channel);
	}

	public interface OnPianoClickListener {
		void onPianoClicked(int channel);
	}

	/**
	 * The button bitmaps are rebuilt by init at the channel button size. mPiano is loaded on
	 * demand in onDraw.
	 */
	Bitmap mButtonNormal;
	Bitmap mButtonPressed;
	Bitmap mPiano;
	
	/**
	 * Label drawn in place of an empty channel name.
	 */
	String mPlaceholder;
	final Rect mPianoBitmapRect = new Rect();
	final Rect rect = new Rect();
	private final Paint mPaint = new Paint();

	ContentPresenter mContent;
	OnPianoClickListener mOnPianoClickListener;
	/**
	 * Cached channel names. updateChannelNames replaces the array with one entry per channel.
	 */
	String [] mChannels = new String[8];
	
	public PatternSequencer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PatternSequencer(Context context, ContentPresenter content) {
		super(context);
		mContent = content;
		updateChannelNames();
	}
	
	@Override
	public int getChannelCount() {
		return mContent.getChannelCount();
	}

	@Override
	public int getStepCount() {
		return mContent.getBeatsCount() * mContent.getNotesPerBeat();
	}

	@Override
	public int getChannelState(int channel) {
		return mContent.getState(channel);
	}

	@Override
	public float getChannelPan(int channel) {
		return mContent.getPanning(channel);
	}
	
	@Override
	public int getChannelVolume(int channel) {
		return mContent.getVolume(channel);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight();
		int w = getWidth();
		// Layout is recomputed only after a size change. Drawing stops if setup never completed or
		// a cell size came out as zero.
		if(measurementChanged)
		{
			Log.v("-- onDraw: w: ", w, " h: ", h);
			init(w, h);
			measurementChanged = false;
		}
		if(!initialized) return;
		if(mStepWidth == 0 || mChanHeight == 0) return;

		if(!getMixerMode())
			drawNotes(canvas, w, h, (int)mOffset, mChanOffset);

		// The piano icon is loaded once and reused. init sets mPiano to null when the view is not
		// initialized, so the icon is loaded again after a recycle.
		if(mPiano == null) {
            mPiano = drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.piano, null));
			mPianoBitmapRect.set(0, 0, mPiano.getWidth(), mPiano.getHeight());
		}
		
		// The top row is shifted up by the part of it that has scrolled out of view. Example: a
		// row height of 50 with mChanOffset 120 gives an offset of -20.
		int offset = -(mChanOffset % mChanHeight);
		for(int chan = getFirstVisibleChannel(), lastChan = getLastVisibleChannel(); chan <= lastChan; chan++)
		{
			boolean selected = chan == mChanSel;
			
			// The label area leaves out the last step-width of the channel column, which holds the
			// piano icon. The buttons are drawn after the notes, so they cover any grid cells that
			// start left of mChanWidth.
			rect.set(0, offset, mChanWidth - mStepWidth, offset + mChanHeight);
			canvas.drawBitmap(selected ? mButtonPressed : mButtonNormal, 0, offset, null);

			boolean empty = mChannels[chan].isEmpty();
			// Empty channels show the placeholder in the muted color. The selected channel is
			// drawn as pushed.
			paintManager.drawText(canvas, rect, empty ? mPlaceholder : mChannels[chan], selected, mContent.isMuted(chan) || empty, 0.9f);
		
			if(getMode() != Mode.NOTE) {
				rect.set(mChanWidth, offset, w, offset + mChanHeight);
				drawChannelMixer(canvas, rect, chan);
			}

			// draw piano kb				
			rect.set(mChanWidth - mStepWidth, rect.top, mChanWidth, rect.bottom);
			// The piano is inset by a fifth of the step width on every side. Example: a step width
			// of 50 gives a 10-pixel inset, leaving a 30-pixel-wide icon.
			rect.inset(mStepWidth / 5, mStepWidth / 5);
			if(!empty) {
				canvas.drawBitmap(mPiano, mPianoBitmapRect, rect, null);
			}
			else
			{
				// On empty channels the icon is drawn faintly at alpha 40 out of 255, and mPaint's
				// alpha is restored afterwards.
				final int oldAlpha = mPaint.getAlpha();
				mPaint.setAlpha(40);
				canvas.drawBitmap(mPiano, mPianoBitmapRect, rect, mPaint);
				mPaint.setAlpha(oldAlpha);
			}

			offset += mChanHeight;
		}
		
		// Pairs with the restore at the end, which removes the footer clip.
		canvas.save();
		
		// draw footer rect
		final int beshift = 3;
		final int notesPerBeat = mContent.getNotesPerBeat();

		final int footerY = h - mFooterHeight;
		rect.set(0, footerY, w, footerY + mFooterHeight);
		mPaint.setColor(Color.rgb(35, 35, 35));
		canvas.drawRect(rect, mPaint);
		
		// Clips the footer to the grid columns so the ruler and beat numbers never draw over the
		// channel column.
		rect.set(mChanWidth, footerY, w, footerY + mFooterHeight);
		canvas.clipRect(rect);
		drawRule(canvas, w, h, mFooterHeight, mStepWidth, notesPerBeat);

		// draw bar numbers in the footer
		int x = mStepWidth - (int)(mOffset % mStepWidth) + (beshift - (mStepOffset % notesPerBeat)) * mStepWidth;
		// This rounds mStepOffset down to a beat boundary, then converts it to a 1-based beat
		// number. Example: mStepOffset 6 with 4 notes per beat gives 6 + 2 - 4 = 4, then 4 / 4 + 1
		// = 2.
		int curStep = mStepOffset + (notesPerBeat - (mStepOffset % notesPerBeat)) - notesPerBeat;
		int vskip = mFooterHeight / 6;
		rect.set(x, footerY + vskip, x + notesPerBeat*mStepWidth, h - vskip);
		
		curStep /= notesPerBeat; 
		curStep += 1;
		// The loop draws barCount + 1 labels, one beat apart. Example: 16 steps per page at 4
		// notes per beat draws 5 labels.
		int barCount = mStepsPerPage / notesPerBeat;
		for(int i = 0; i <= barCount; i++)
		{
			String message = Integer.toString(curStep);
			drawRulerText(canvas, rect, message);
			rect.left += notesPerBeat*mStepWidth;
			rect.right += notesPerBeat*mStepWidth;
			curStep++;
		}
		
		canvas.restore();
	}

	/**
	 * A BitmapDrawable's bitmap is copied into an immutable ARGB_8888 bitmap, so recycling the
	 * result leaves the drawable's own bitmap untouched. Any other drawable is rendered at its
	 * intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Out-of-range channels count as empty, so the click handler sends them to onChannelClick.
	 */
	private boolean isChannelEmpty(int chan) {
		if(chan < 0 || chan >= mChannels.length)
			return true;
		return mChannels[chan].isEmpty();
	}
	
	@Override
	void init(int w, int h)
	{
		if(!initialized)
    		mPiano = null;
		
		super.init(w, h);
		
		// A click on an empty channel, or one left of the piano column, goes to onChannelClick. A
		// click elsewhere on a named channel goes to the piano listener, if one is set.
		mButtonListener = (x, y, chan) -> {
			boolean isEmpty=isChannelEmpty(chan);
            int offset = mChanWidth - mStepWidth;
            if(isEmpty || (x >= 0 && x < offset)) {
                mListener.onChannelClick(chan);
            }
            else if(mOnPianoClickListener != null){
                mOnPianoClickListener.onPianoClicked(chan);
            }

        };
		
		// init runs again on every size change, so the previous bitmaps are released before they
		// are replaced.
		if(mButtonNormal != null)
			mButtonNormal.recycle();
		mButtonNormal = PaintManager.createButton(mChanWidth, mChanHeight, false);
		
		if(mButtonPressed != null)
			mButtonPressed.recycle();
		mButtonPressed = PaintManager.createButton(mChanWidth, mChanHeight, true);

		// The channel count may have changed, so the names are read again.
		updateChannelNames();
	}

	@Override
	public void recycle()
	{
		// Clearing initialized makes the next init set mPiano to null, so onDraw does not reuse
		// the recycled icon.
		initialized = false;
		if(mButtonNormal != null) mButtonNormal.recycle();
		if(mButtonPressed != null) mButtonPressed.recycle();
		if(mPiano != null) mPiano.recycle();
		super.recycle();
	}

	/**
	 * Fills the footer, draws a separator along its top edge, and places one tick per step. Ticks
	 * on a beat boundary are a third of the footer height; other ticks are a sixth. Example: a
	 * footer 60 tall gives ticks of 20 and 10.
	 */
	void drawRule(Canvas canvas, int w, int h, int footerHeight, int stepWidth, int notesPerBeat)
	{
		int footerY = h - footerHeight;
		// draw separator
		canvas.drawRect(0, footerY, w, h, theme.colorFooter);
		canvas.drawLine(0, footerY, w, footerY, theme.colorBorder2);
		
		// The ticks start back at the beat boundary before mStepOffset. curStep starts on that
		// boundary, so curStep % notesPerBeat marks each beat correctly.
		int stepStartOffset = -(mStepOffset % notesPerBeat) * stepWidth;
		int x = mChanWidth - (int)(mOffset % stepWidth) + stepStartOffset;
		int curStep = (mStepOffset + (notesPerBeat - (mStepOffset % notesPerBeat))) - notesPerBeat;
		
		while(x <= w)
		{
			int stickHeight = curStep % notesPerBeat == 0 ? footerHeight/3 : footerHeight/6; 
			canvas.drawLine(x, footerY, x, footerY + stickHeight, theme.colorStroke);
			x += stepWidth;
			curStep++;
		}
	}

	/**
	 * Fixed drawing colors. The int colors are set onto colorSequence during drawNotes, and muted
	 * rows use alphaMuted instead of alphaDefault.
	 */
	private static final class Theme {
		final int
			colorNote = 0xFFE05C58,
			colorNoteVol = 0xFFC74E46,
			colorCut = 0xFFE83C1C,
			colorBkgd1 = 0xFFB4B0B0,
			colorBkgd2 = 0xFFD2CFCF;
		final Paint colorBorder1 = new Paint(),
			colorStroke = new Paint(),
			colorBorder2 = new Paint(),
			colorFooter = new Paint(),
			colorSequence = new Paint(),
			colorCursor = new Paint(),
			colorCellBorder = new Paint(),
			note = new Paint();
		final int alphaMuted = 0xC0;
		final int alphaDefault = 0xFF;
		Theme() {
			colorBorder1.setColor(0xFF292929);
			colorBorder2.setColor(0xFF2E2E2E);
			colorFooter.setColor(0xFF872323);
			colorStroke.setColor(0xFF555555);
			colorCursor.setColor(0xFF555152);
			// At alpha 120 the cursor darkens the playing step without hiding the note under it.
			colorCursor.setAlpha(120);
			
			colorCellBorder.setColor(0xFFEF7D72);
			note.setColor(colorNote);
		}
	}
	final Theme theme = new Theme();

	private void drawNotes(Canvas canvas, int w, int h, int offsetX, int offsetY)
	{
		int beatsCount = mContent.getBeatsCount();
		int beatSubDiv = mContent.getNotesPerBeat();
		int stepCount = beatsCount * beatSubDiv;
		int channelCount = getChannelCount();
		int cursor = mContent.getCurrentStep(); 

		// basicOffset counts whole pages scrolled, and firstNote is the first step of that page.
		// The grid starts that far left of mChanWidth. Example: 16 steps of 40 pixels make a
		// 640-pixel page, so offsetX 700 gives firstNote 16 and xstart = mChanWidth - 60.
		int basicOffset = offsetX / (mStepsPerPage * mStepWidth);
		int firstNote = basicOffset * mStepsPerPage;
		int xstart = mChanWidth - offsetX % (mStepsPerPage * mStepWidth);
		int channel = offsetY / (mChanHeight);

		Paint colorSeqPaint = theme.colorSequence, // must be a distinct instance because of in-place color assignment 
			paintBorder1 = theme.colorBorder1,
			paintCursor = theme.colorCursor;

		// Rows start at the negative scroll remainder. Rows lying wholly above the view are
		// skipped.
		for(int y = -(offsetY % mChanHeight); y < h; y += mChanHeight, channel++)
		{
			if(y + mChanHeight < 0) continue; 

			int alpha = mContent.isMuted(channel)? theme.alphaMuted : theme.alphaDefault;
			colorSeqPaint.setColor(theme.colorBkgd2);
			colorSeqPaint.setAlpha(alpha);

			int step = firstNote;
			int subDivider = 0;
			int prevColor = 0;
			for(int x = xstart; x <= w; x += mStepWidth)
			{
				// Steps past the end of the pattern count as empty, so the grid keeps filling the
				// width.
				int note = step < stepCount ? mContent.getNote(channel, step) : 0;
				if(note > 0)
				{
					// Color and alpha are saved before the note cell is drawn one pixel smaller,
					// with a volume bar along its bottom. Example: a row 80 tall gives nh = max(5,
					// 7) = 7 and ny = y + 71; volume 0.5 with a step width of 41 gives nw = 20.
					prevColor = colorSeqPaint.getColor();
					int sentRect = colorSeqPaint.getAlpha(); 

					colorSeqPaint.setColor(theme.colorNote);
					colorSeqPaint.setAlpha(alpha);
					canvas.drawRect(x, y, x + mStepWidth - 1, y + mChanHeight - 1, colorSeqPaint);
					
					final int nh = Math.max(5, (mChanHeight - 1)/10);
					final int ny = y + (mChanHeight - 2) - nh;
					int nw = (int) (mContent.getNoteVolume(channel, step) * (float)(mStepWidth - 1));
					colorSeqPaint.setColor(theme.colorNoteVol);
					colorSeqPaint.setAlpha(alpha);
					canvas.drawRect(x, ny, x + nw, ny + nh, colorSeqPaint);

					colorSeqPaint.setColor(prevColor);
					colorSeqPaint.setAlpha(sentRect);
				}
				else
					canvas.drawRect(x, y, x + mStepWidth, y + mChanHeight, colorSeqPaint);
				
				// cursor
				if(cursor == step)
				{
					canvas.drawRect(x, y, x + mStepWidth, y + mChanHeight, paintCursor);
				}

				subDivider++;
				// After every beatSubDiv cells the background alternates between the two shades.
				// OR-ing in an opaque alpha lets the comparison match even on muted rows.
				if(subDivider == beatSubDiv)
				{
					subDivider = 0;
					// setColor makes the paint opaque, so a muted row's alpha is kept over it.
					int sa = colorSeqPaint.getAlpha();
					if((colorSeqPaint.getColor() | 0xFF000000) == theme.colorBkgd1)
						colorSeqPaint.setColor(theme.colorBkgd2);
					else
						colorSeqPaint.setColor(theme.colorBkgd1);
					colorSeqPaint.setAlpha(sa);
				}

				step++;
				// Marks the end of the pattern with a 2-pixel bar at alpha 172 on the right edge
				// of the last cell.
				if(step == stepCount)
				{
					int sa = colorSeqPaint.getAlpha();
					colorSeqPaint.setAlpha(172);
					int x1 = (x + mStepWidth - 2);
					canvas.drawRect(x1, y, x1 + 2, y + mChanHeight, colorSeqPaint);
					colorSeqPaint.setAlpha(sa);
				}

				canvas.drawLine(x, y + mChanHeight - 1, x + mStepWidth, y + mChanHeight - 1, paintBorder1);
				canvas.drawLine(x + mStepWidth - 1, y, x + mStepWidth - 1, y + mChanHeight, paintBorder1);

				// Every cell after the pattern end is drawn at alpha 0xA5.
				if(step >= stepCount) {
					colorSeqPaint.setAlpha(0xA5);
				}
			}

			// stop after the last channel
			if(channel + 1 >= channelCount) break;
		}
	}
	
	public void setOnPianoClickListener(OnPianoClickListener l) {
		mOnPianoClickListener = l;
	}

	public void setPlaceholder(String ph) {
		mPlaceholder = ph;
	}

	/**
	 * A negative count leaves the existing array unchanged.
	 */
	public void updateChannelNames() {
		int chans = getChannelCount();
		if(chans < 0) return;
		mChannels = new String[chans];
		for(int i = 0; i < chans; i++) {
			mChannels[i] = mContent.getName(i);
		}
	}
}
