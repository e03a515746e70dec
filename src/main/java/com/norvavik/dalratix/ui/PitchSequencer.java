/*
 * Draws a piano-roll step editor and handles its touches. The grid has one row per note from
 * NOTE_MIN upward and one column per step, with a key column on the left and a beat ruler in the
 * footer. All data comes through a ContentPresenter, which holds one note and volume per step, so
 * each step colours at most one cell. onDraw calls init lazily after a size change, then draws the
 * rows from the bottom, the playback cursor, the key labels and the ruler. Scroll and touch state
 * come from Sequencer, and touches are turned into note numbers from mChanOffset and reported to
 * mListener.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.norvavik.utils.Log;

public class PitchSequencer extends Sequencer {

	/**
	 * Step-indexed source for the editor: init treats a negative note as an empty step, and the
	 * cursor is drawn only when getCurrentStep is zero or more.
	 */
	public interface ContentPresenter {
		public int getCurrentStep();
		public int getNotesCount();
		public int getNotesPerBeat();
		public int getNote(int index);
		public float getNoteVolume(int index);
	}
	
	/**
	 * Two characters per pitch class, indexed by note % 12, so every label has the same width in
	 * the monospace font.
	 */
	static final String[] mNoteName = new String[] { "C-", "C#", "D-", "D#", "E-", "F-", "F#", "G-", "G#", "A-", "A#", "B-" };
	/**
	 * Rows run from NOTE_MIN up to but not including NOTE_MAX, which gives 60 rows.
	 */
	static final int NOTE_MIN = 0x24, NOTE_MAX = 0x60, NOTES_PER_OCTAVE = 12;
	
	/**
	 * Static scratch buffer that holds two name characters followed by mOctBuf's three. Every call
	 * and every instance overwrites it, so use the result before the next call.
	 */
	private static final char[] mNoteBuf = new char[5];
	private static final char[] mOctBuf = new char[3];
	/**
	 * 1 marks the pitch classes whose names contain '#', and isKeyBlack paints those as black
	 * keys.
	 */
	private static final int[] semi = {0,1,0,1,0,0,1,0,1,0,1,0};	
	
	private final Paint mKeysPaint = new Paint();
	private final Paint mPaint = new Paint();
	private final Paint mCursorPaint = new Paint();
	private ContentPresenter mContent;
	
	private final Rect rect = new Rect();
	private final Rect currentBounds = new Rect();	
	private Paint mNoteTextPaint;
	
	// note of the key currently pressed, -1 if none
	int mKeyPressed = -1;		
	
	public PitchSequencer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	/**
	 * Only this constructor sets mContent and mNoteTextPaint, and init and the draw methods
	 * dereference both. Alpha 120 keeps the cursor column translucent.
	 */
	public PitchSequencer(Context context, ContentPresenter p) {
		super(context);
		
		mContent = p;
		
		mNoteTextPaint = new Paint();
		mNoteTextPaint.setAntiAlias(true);
		mNoteTextPaint.setColor(Color.parseColor("#412111"));
		mNoteTextPaint.setTypeface(Typeface.MONOSPACE);
		
		mCursorPaint.setColor(Color.rgb(0x55, 0x51, 0x52));
		mCursorPaint.setAlpha(120);
	}

	/**
	 * A negative note returns before the modulo, because Java's % keeps the sign and would index
	 * semi with a negative value.
	 */
	private boolean isKeyBlack(int note) {
		if (note < 0) return false;
		
		return semi[note % NOTES_PER_OCTAVE] == 1;
	}
	
	@Override
	void init(int w, int h) {
		super.init(w, h);
		
		// With no note set, the bottom row is NOTE_MIN + 23.
		mChanOffset = mChanHeight * 23;
		// scroll to the first note that is set
		int nc = mContent.getNotesCount();
		for (int i = 0; i < nc; i++) {
			int n = mContent.getNote(i);
			if (n >= 0) {
				// Puts the first set note one row above the bottom. With rows of 40 and n = 48,
				// the offset is (48-36)*40 - 40 = 440, so the bottom row is note 47.
				mChanOffset = (n - NOTE_MIN) * mChanHeight;
				if (n > 0) mChanOffset -= mChanHeight;
				break;
			}
		}
	}

	/**
	 * Example: note 38 gives pitch class 2 ("D-") and octave 3, which intToChars writes into the
	 * last three slots.
	 */
	private char[] getNoteName(int note) {
		int nn = note % NOTES_PER_OCTAVE;
		int oct = note / NOTES_PER_OCTAVE;
		
		mNoteBuf[0] = mNoteName[nn].charAt(0);
		mNoteBuf[1] = mNoteName[nn].charAt(1);		

		intToChars(oct, mOctBuf);		
		System.arraycopy(mOctBuf, 0, mNoteBuf, 2, mOctBuf.length);
		
		return mNoteBuf;
	}

	/**
	 * Scales the shared paint so that "ABCDEFG" is 45% of the row height; a 40-pixel row and a
	 * 10-pixel reference height multiply the size by 1.8. The baseline is centred vertically, the
	 * text turns white when inv is set, and size and colour are restored because every row reuses
	 * the paint.
	 */
	public void drawNoteName(Canvas canvas, Rect rect, char[] name, boolean inv) {
		Paint p = mNoteTextPaint;
		p.getTextBounds("ABCDEFG", 0, 7, currentBounds);
		float ts = p.getTextSize();
		float dest = (rect.height() * 0.45f) / currentBounds.height();
		p.setTextSize(ts * dest);
		
		p.getTextBounds(name, 0, name.length, currentBounds);
		float spare = rect.height() - currentBounds.height();
		int x = rect.left + 4;
		int y = rect.top + (int) spare / 2 + (int) (currentBounds.height() * 3.75 / 4);
		
		int c = p.getColor();
		if (inv) p.setColor(Color.WHITE);

		canvas.drawText(name, 0, name.length, x, y, p);
		
		p.setTextSize(ts);
		p.setColor(c);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		final int w = getWidth();
		final int h = getHeight();		

		if (measurementChanged) {
			Log.d("-- onDraw: w: ", w, " h: ", h);
			init(w, h);
			measurementChanged = false;
		}
		
		// With a zero step width or row height, the integer modulo and division below would throw,
		// so nothing is drawn until both are set.
		if (!initialized || mStepWidth == 0 || mChanHeight == 0) return;
		
		canvas.save();		
		rect.set(0, 0, w, h - mFooterHeight);
		canvas.clipRect(rect);
			
		final int x = (int) mOffset;
		drawNotes(canvas, w, h, x, mChanOffset);

		// Rows needed is (grid height + partial scroll) / row height, rounded up. With a 400-pixel
		// grid, rows of 40 and mChanOffset 450, firstCell is 410 and 11 rows are drawn, the lowest
		// partly clipped.
		int firstCell = h - mFooterHeight + mChanOffset % mChanHeight;
		int firstCellsCount = firstCell / mChanHeight;
		if (firstCell % mChanHeight != 0) firstCellsCount++;
		int y1 = firstCell;

		// channels
		for (int i = 0; i < firstCellsCount; i++) {
			y1 -= mChanHeight;			
			rect.set(0, y1, mChanWidth, y1 + mChanHeight - 1);
			// Counted upward from the bottom; in that example the bottom row is note 36 + 11 = 47.
			int nn = i + NOTE_MIN + mChanOffset / mChanHeight;
			char[] name = getNoteName(nn);
			drawNoteName(canvas, rect, name, isKeyBlack(nn));
		}

		canvas.restore();
		
		final int notesPerBeat = mContent.getNotesPerBeat();
		final int beatw = mStepWidth * notesPerBeat;
		final int y = h - mFooterHeight;
		
		// ruler
		rect.set(mChanWidth, y, w, y + mFooterHeight);
		canvas.save();
		canvas.clipRect(rect);	
		
		drawRule(canvas, w, h, mFooterHeight, mStepWidth, notesPerBeat);		

		// ruler sync
		int beat = mStepOffset + (notesPerBeat - mStepOffset % notesPerBeat) - notesPerBeat;
		// Example: with mStepOffset % notesPerBeat = 2, step width 30 and no sub-step scroll, rx
		// is 30 + (3-2)*30 = 60.
		int rx = mStepWidth - (int) (mOffset % mStepWidth) + (3 - (mStepOffset%notesPerBeat)) * mStepWidth;

		rect.set(rx, y + mFooterHeight / 6, rx + beatw, h - mFooterHeight / 6);

		int chunks = mStepsPerPage/notesPerBeat;
		// Labels start at 1, so beat 4 with 4 steps per beat is labelled 2.
		int beatNum = (beat / notesPerBeat) + 1;
		
		// Draws one more label than there are whole beats in a page, each one beat width right of
		// the last.
		for (int i = 0; i <= chunks; i++) {
			drawRulerText(canvas, rect, String.valueOf(beatNum).intern());
			rect.left += beatw;
			rect.right += beatw;
			beatNum++;
		}
		
		canvas.restore();		
	}
	
	@Override
	void onTouchDown(int x, int y) {
		super.onTouchDown(x, y);
		
		// Key presses count only when Sequencer's handling has selected a channel.
		if (mChanSel == -1) return;
		
		int chan = mChanOffset / mChanHeight + (getNotesPerPage() - 1);
		int dy = y - mChanOffset % mChanHeight;		
		// Takes the top row as offset row + 7 and counts down from there. With mChanOffset 450,
		// rows of 40 and y 100: top is 18, dy is 90, note is 36+18-2 = 52. floorDiv puts y = 5 (dy
		// -5) one row higher, giving 55.
		mKeyPressed = NOTE_MIN + chan - Math.floorDiv(dy, mChanHeight);
		if (mListener != null) mListener.onChannelClick(mKeyPressed);
		invalidate();	
	}	
	
	@Override
	void onTouchMove(int x, int y) {
		// While a key is held, horizontal movement is dropped so the drag only scrolls notes.
		// mScrolled sums absolute movement for the slop checks on touch up, and the view redraws
		// only when normalizeOffset reports a change.
		final boolean scrolling = mChanSel != -1;
		final int deltaX = scrolling ? 0 : mPos.x - x;
		final int deltaY = mPos.y - y;
		mPos.x = x;
		mPos.y = y;
	
		mDragged = true;

		mScrolled.x += Math.abs(deltaX);
		mScrolled.y += Math.abs(deltaY);
		if (normalizeOffset(deltaX, -deltaY)) invalidate();		
	}
	
	@Override
	void onTouchUp(int x, int y) {
		
		mKeyPressed = -1;
		final boolean scrolling = mChanSel != -1;
		
		// A key-column press that barely moved vertically counts as a tap, so its selection and
		// thumb state are cleared.
		if (scrolling && mScrolled.y < mTouchSlop) {
			mDragged = false;
			mChanSel = -1;
			thumbSelected = -1;
			invalidate();
			return;
		}
		
		// drag ended: fling if fast enough
		if ((mScrolled.x > mTouchSlop || mScrolled.y > mTouchSlop) && !scrolling) {
			
			if (mDragged && mVelocityTracker != null) {
				int vx = (int) mVelocityTracker.getXVelocity();
				int vy = (int) mVelocityTracker.getYVelocity();
				// Velocities are negated to match the drag deltas, and a fling needs their summed
				// magnitudes to exceed mMinimumVelocity.
				if ((Math.abs(vx) + Math.abs(vy)) > mMinimumVelocity) fling(-vx, -vy);
			}
			
			mChanSel = -1;
			mDragged = false;
			invalidate();
			return;
		}
		
		if (x > mChanWidth) {

			final int step = getStep(x);
			int chan = getChannel(y);
			
			if (chan != -1 && mListener != null) {
				int topChan = mChanOffset / mChanHeight + (getNotesPerPage() - 1);
				int dy = y - mChanOffset % mChanHeight;	
				// Uses the same top-row arithmetic as onTouchDown; getChannel only rejects taps
				// outside the rows.
				int note = NOTE_MIN + topChan - Math.floorDiv(dy, mChanHeight);
				mListener.onStepClicked(note, step);
				Log.d("-- note: ", getNoteName(note), " step: ", step, " offset: ", mChanOffset / mChanHeight);
				mDragged = false;
				return;
			}
		}

		if (y > mFooterBegin) onFooterTouch(x, y);
		
		mDragged = false;
		mChanSel = -1;
		invalidate();		
	}
	
	private void drawRule(Canvas canvas, int w, int h, int footerHeight, int stepWidth, int notesPerBeat) {
		
		int c1 = Color.rgb(0x87, 0x23, 0x23);
		int c2 = Color.rgb(0x2e, 0x2e, 0x2e);
		int c3 = Color.rgb(0x55, 0x55, 0x55);
		final Paint paint = mPaint;
		
		paint.setColor(c1);
		final int y = h - footerHeight;
		canvas.drawRect(0, y, w, h, paint);
		paint.setColor(c2);
		canvas.drawLine(0, y, w, y, paint);		
		
		// Starts ticks at the beginning of the current beat so each beat start gets the long tick
		// (footerHeight/3) and other steps the short one (footerHeight/6).
		int x = mChanWidth - (int) (mOffset % stepWidth) - (mStepOffset % notesPerBeat) * stepWidth;
		// Both x and beat are moved back to the start of the current beat. Example: offset 6, 4
		// per beat, steps of 30, key width 60 and no sub-step scroll give x = 0 at beat 4, so long
		// ticks fall at 0 and 120. The ruler clip in onDraw hides ticks left of the keys.
		int beat = mStepOffset + (notesPerBeat - mStepOffset % notesPerBeat) - notesPerBeat;
		
		paint.setColor(c3);
		final int longTick = footerHeight / 3;
		final int shortTick = footerHeight / 6;
		
		while (x <= w) {
			int h1 = (beat % notesPerBeat) == 0 ? y + longTick : y + shortTick;
			canvas.drawLine(x, y, x, h1, paint);
			x += stepWidth;
			beat++;
		}
	}
		
	private void drawNotes(Canvas c, int w, int h, int offset, int chanOffset) {

		int firstCell = h - mFooterHeight + chanOffset % mChanHeight;
		int firstCellsCount = firstCell / mChanHeight;
		int remainder = firstCell % mChanHeight;
		if (remainder != 0) firstCellsCount += 1;
		
		int y1 = h - mFooterHeight + chanOffset % mChanHeight;
		
		if (mStepOffset < 0) mStepOffset = 0;
		
		int step = mStepWidth * mStepsPerPage;
		// X of the current page's first step: steps of 30, 16 per page and an offset of 500 give
		// mChanWidth - 20.
		int cursor = mChanWidth - (offset % step);

		for (int i = 0; i < firstCellsCount; i++) {
			y1 -= mChanHeight;			
			drawPianoCells(c, cursor, w, y1);
			
			int note = i + NOTE_MIN + chanOffset / mChanHeight;
			drawPianoNotes(c, cursor, w, y1, note);
			drawPianoKeys(c, y1, note);
			
			// splitter
			if (note > 0 && (note % NOTES_PER_OCTAVE) == 0) {
				int color = Color.argb(55, 56, 56, 56);
				mPaint.setColor(color);
				// Marks the bottom edge of each C row, separating it from the B below.
				int lineY = y1 + mChanHeight;
				c.drawLine(0, lineY, w, lineY, mPaint);				
			}
		}
		
		rect.set(mChanWidth, y1, w, (h - mFooterHeight));		
		c.save();
		c.clipRect(rect); 
			// Clipped to the grid right of the keys, from the top row down.
			int playingStep = mContent.getCurrentStep();
			if (playingStep >= 0) {
				int curX = cursor + playingStep * mStepWidth;
				c.drawRect(curX, y1, curX + mStepWidth, y1 + h, mCursorPaint);
			}
		c.restore();	}
	
	private int getNotesPerPage() {
		// Integer arithmetic gives 24 / 3 = 8 rows.
		return NOTES_PER_OCTAVE * 2 / 3;
	}
	
	/**
	 * The fill alternates after every notesPerBeat cells, and each cell gets a dark right edge.
	 * Cells continue while x <= w, so the last partial cell is filled.
	 */
	private void drawPianoCells(Canvas c, int x, int w, int y) {
		int clr1 = Color.rgb(0xb4, 0xb0, 0xb0);
		int clr2 = Color.rgb(0xd2, 0xcf, 0xcf);
		int pc = clr2;
		int beats = 0;
		int notesPerBeat = mContent.getNotesPerBeat();
		final int startX = x;
		
		while (x <= w) {
			mPaint.setColor(pc);
			c.drawRect(x, y, x + mStepWidth, y + mChanHeight, mPaint);
			
			if (++beats == notesPerBeat) {
				pc = (pc == clr1) ? clr2 : clr1;
				beats = 0;
				mPaint.setColor(clr2);
			}
			
			mPaint.setColor(Color.rgb(41, 41, 41));
			c.drawLine(x + mStepWidth - 1, y, x + mStepWidth - 1, y + mChanHeight, mPaint);
			x += mStepWidth;
		}
		
		mPaint.setColor(Color.rgb(41, 41, 41));
		c.drawLine(startX, y + mChanHeight - 1, w, y + mChanHeight - 1, mPaint);
	}

	private void drawPianoNotes(Canvas c, int x, int w, int y, int note) {
		int nc = Color.rgb(231, 110, 102);
		int ph = Color.rgb(199, 78, 70);
		
		int step = mStepWidth * mStepsPerPage;
		int i = (int) (mOffset / step * mStepsPerPage);
		
		while (x <= w) {
			int n = mContent.getNote(i);
			float volume = mContent.getNoteVolume(i);
			
			if (note == n) {
						
				int notew = mStepWidth;
				
				mPaint.setColor(nc);
				c.drawRect(x, y, x + notew - 1, y + mChanHeight - 1, mPaint);								
				
				// Example: rows of 40 give a bar max(5, 3) = 5 high at y + 33; volume 0.5 with
				// steps of 30 gives a bar 14 wide.
				int volh = Math.max(5, (mChanHeight - 1) / 10);
				int ay = y + mChanHeight - 2 - volh;
				int volw = (int) ((mStepWidth - 1) * volume);
				
				mPaint.setColor(ph);
				c.drawRect(x, ay, x + volw, ay + volh, mPaint);
			}
			
			x += mStepWidth;
			
			i++;
		}	
	}

	private void drawPianoKeys(Canvas c, int y, int note) {
		int clr1 = Color.rgb(0x4d, 0x4d, 0x4d);
		int clr2 = Color.rgb(0xff, 0xff, 0xff);
		int clr;
		Paint p = mKeysPaint;
		
		clr = isKeyBlack(note) ? clr1 : clr2;
		p.setColor(clr);		
		if (note == mKeyPressed) p.setColor(0xff26545c);
		c.drawRect(0, y, mChanWidth, y + mChanHeight - 1, p);
			
		p.setColor(Color.argb(224, 111, 111, 111));
		c.drawLine(0, y + mChanHeight - 1, mChanWidth, y + mChanHeight - 1, p);
		p.setColor(Color.argb(196, 56, 56, 56));
		c.drawLine(mChanWidth - 1, y, mChanWidth - 1, y + mChanHeight, p);	
	}
	
	@Override
	public int getStepCount() {
		return mContent.getNotesCount();
	}

	@Override
	int getChannelCount() {
		return NOTE_MAX - NOTE_MIN;
	}

	/**
	 * Rows here are pitches, so state, pan and volume are 0 for every index.
	 */
	@Override
	int getChannelState(int i) {
		return 0;
	}

	@Override
	float getChannelPan(int i) {
		return 0;
	}

	@Override
	int getChannelVolume(int i) {
		return 0;
	}

}
