/*
 * Draws a song-mode sequencer view from a ContentPresenter: a grid of order cells for each
 * channel, channel buttons on the left, an optional per-channel mixer, a scrollbar and a numbered
 * step ruler in the footer. Channel names are cached in mChannels by updateChannelNames and must
 * be refreshed when the presenter's channel count changes, or onDraw draws nothing. onDraw calls
 * init after a size change, which rebuilds the button bitmaps, then paints the sequence, then the
 * buttons over its left edge, then the clipped footer ruler.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.norvavik.utils.Log;

public class SongSequencer extends Sequencer {

	/**
	 * Supplies all drawn content; getOrderType returns one of the ORDER_ values for a channel and
	 * order step.
	 */
	public interface ContentPresenter {
        String getChannelName(int channelIndex);
        int getChannelCount();
        int getChannelVolume(int channelIndex);
        boolean isMuted(int channelIndex);
        int getChannelState(int channelIndex);
        boolean isSongMode();
        int getOrderPos();
        int getOrderType(int channelIndex, int order);
    }
	ContentPresenter mContent;

	/**
	 * Only EMPTY, BEGIN and CUT are tested directly; any other non-empty type is a continuation
	 * cell filled with colorNote2.
	 */
	private static final int ORDER_EMPTY = 0;
	private static final int ORDER_BEGIN = 1;
	private static final int ORDER_MID = 2;
	private static final int ORDER_END = 3;
	private static final int ORDER_CUT = 4;
	/**
	 * Background shade flips after this many cells.
	 */
	private static final int STEP_HILIGHT = 4;

    /**
     * Cached names whose length bounds the channels onDraw will draw.
     */
    String[] mChannels;
    Paint mPaint = new Paint();
    /**
     * Sized to one channel cell; init recycles the old pair before creating new ones.
     */
    Bitmap mButtonNormal;
    Bitmap mButtonPressed;

	//	colors and paints used to draw the song sequence
	static final class Theme {
		final int colorNote = 0xffe05c58;
		final int colorNote2 = 0xffec6e66;
        final int colorCut = 0xffe83c1c;
        final int colorBkgd1 = 0xffb4b0b0;
        final int colorBkgd2 = 0xffd2cfcf;
		final Paint colorBorder1 = new Paint();
		final Paint colorBorder2 =  new Paint();
        final int alphaMuted = 0xc0;
        final int alphaDefault = 0xff;
		final Paint colorStroke = new Paint();
		final Paint colorFooter = new Paint();
        final Paint colorSequence = new Paint();
        final Paint colorCursor = new Paint();
        final Paint colorCellBorder = new Paint();
        final Paint note = new Paint();

		Theme() {
			colorBorder1.setColor(Color.rgb(0x29, 0x29, 0x29));
			colorBorder2.setColor(Color.rgb(0x2e, 0x2e, 0x2e));
			colorFooter.setColor(Color.rgb(0x87, 0x23, 0x23));
            colorStroke.setColor(Color.rgb(85,85,85));
            colorCursor.setColor(Color.rgb(85, 81, 82));
            // Translucent so the cell under the play cursor stays visible.
            colorCursor.setAlpha(0xac);
            colorCellBorder.setColor(Color.rgb(0xef, 0x7d, 0x72));
            note.setColor(colorNote);
		}
	}
	/**
	 * Its note paint is recoloured per cell while drawing, so colours must be set before each use.
	 */
	Theme theme = new Theme();

	/**
	 * Shared scratch rectangle, reset before every use.
	 */
	Rect rect = new Rect();

    Paint mScrollBarPaint = new Paint();

	public SongSequencer(Context context, ContentPresenter presenter) {
		super(context);
		mContent = presenter;
		updateChannelNames();
		mScrollBarPaint.setColor(0x44333333);
	}

	/**
	 * With no presenter the count is 0 and the array is empty.
	 */
	public void updateChannelNames() {
		int count = getChannelCount();
		mChannels = new String[count];
        for (int i=0; i<count; ++i)
            mChannels[i] = mContent.getChannelName(i);
    }

	@Override
    int getStepCount() {
		// Fixed length of 9999 steps, whatever the song holds.
		return 9999;
	}

    @Override
	public int getChannelCount() {
		return (mContent != null) ? mContent.getChannelCount() : 0;
	}

	@Override
	public int getChannelState(int chan) {
		return (mContent != null) ? mContent.getChannelState(chan) : 0;
	}

	@Override
	public int getChannelVolume(int chan) {
		return (mContent != null) ? mContent.getChannelVolume(chan) : 100;
	}

	@Override
	float getChannelPan(int chan) {
		return 0.5f;
	}

	public String getPatternName(int ofs) {
		// Indexes past the cached names give an empty string.
		return ((mChannels != null) && (ofs < mChannels.length)) ? mChannels[ofs] : "";
    }

	@Override
	void init(int w, int h) {
		super.init(w, h);
		if (mButtonNormal != null)
			mButtonNormal.recycle();
		mButtonNormal = PaintManager.createButton(mChanWidth, mChanHeight, false);
		if (mButtonPressed != null)
			mButtonPressed.recycle();
		mButtonPressed = PaintManager.createButton(mChanWidth, mChanHeight, true);
	}

	void drawRule(Canvas c, int w, int h) {
		int top = h - mFooterHeight;
		c.drawRect(0, top, w, mFooterHeight, theme.colorFooter);
		c.drawLine(0, top, w, top, theme.colorBorder2);
		// Pulls x back so ticks start on a four-step group; e.g. mStepOffset 6, mStepWidth 20,
		// mOffset 45 gives x = mChanWidth - 5 - 40, and step rounds 6 down to 4.
		int x = mChanWidth - (int)(mOffset % mStepWidth) - (mStepOffset % 4) * mStepWidth;
		int step = (mStepOffset + (4-(mStepOffset % 4))) - 4;
		//	every fourth step gets a longer tick
		for (; x <= w; x += mStepWidth, ++step) {
			// Group boundaries get a third of the footer height, other steps a sixth.
			int y = (step%4 == 0) ? (mFooterHeight / 3) : (mFooterHeight / 6);
			c.drawLine(x, top, x, top + y, theme.colorStroke);
		}
	}

    @Override
	protected void onDraw(final Canvas c) {
		int w = getWidth();
		int h = getHeight();
		// Layout is rebuilt lazily on the first draw after a size change.
		if (measurementChanged) {
            Log.v("-- onDraw: w: ", w, " h: ", h);
			init(w, h);
			measurementChanged = false;
		}
		if (!initialized || mStepWidth == 0)
			return;		//	nothing to draw yet
		int firstChan = getFirstVisibleChannel();
		int lastChan = getLastVisibleChannel();
		// Skips the frame while the presenter reports more channels than are cached.
		if (lastChan >= mChannels.length)
			return;
		//	draw current sequence
		int x;
		int y;
		String text;
		if (!getMixerMode()) {
			drawSequence(c, w, h, (int)mOffset, mChanOffset);
            // E.g. 10 channels of height 40 with 5 per page and 500 pixels above the footer:
            // offset 100 gives a bar from 125 to 375, half the track.
            if (mChannels.length > getChannelsPerPage()) {
                int totalHeight = mChannels.length * mChanHeight;
                float pageHeight = getChannelsPerPage() * mChanHeight;
                float scrollTop = mChanOffset / (float) totalHeight;
                float pageHeightPct = pageHeight / (float) totalHeight;
                float scrollBarHeight = h - mFooterHeight;
                int top = (int) (scrollBarHeight * scrollTop);
                int width = mStepWidth / 4;
                int height = (int) (pageHeightPct * scrollBarHeight);
                rect.left = w - width;
                rect.right = w;
                rect.top = top;
                rect.bottom = top + height;
                c.drawRect(rect, mScrollBarPaint);
            }
		}

		// Starts above zero by the partial scroll so the first visible channel is clipped at the
		// top.
		y = 0 - mChanOffset % mChanHeight;
		//	draw channel buttons and mixers			
		for (int chan = firstChan; chan <= lastChan; chan++) {
			boolean pressed = (chan == mChanSel);
			Bitmap button = pressed ? mButtonPressed : mButtonNormal;
			rect.set(0, y, mChanWidth, mChanHeight + y);
			c.drawBitmap(button, 0, y, null);
			//	draw channel name on the button
            text = mChannels[chan];
			paintManager.drawText(c, rect, text, pressed, mContent.isMuted(chan));
			//	draw channel mixer on right side
			if (getMixerMode()) {
				rect.set(mChanWidth, y, w, mChanHeight + y);
				drawChannelMixer(c, rect, chan);
			}
			y += mChanHeight;
		}
		// Saved so restore removes the footer clip set below.
		c.save();

		//	draw bottom rule
        y = h - mFooterHeight;
		//	fill footer background
        rect.set(0, y, w, mFooterHeight + y);
        mPaint.setColor(Color.rgb(35, 35, 35));
        c.drawRect(rect, mPaint);
		//	draw rule figures over main part
		rect.set(mChanWidth, y, w, mFooterHeight + y);
        c.clipRect(rect);
        //	figure out offset of the first ruler number
        x = mStepWidth - (int)(mOffset % mStepWidth) + (3-(mStepOffset % 4)) * mStepWidth;
        int step = (mStepOffset + (4-(mStepOffset % 4))) - 4;
        int groupWidth = mStepWidth * 4;
        rect.set(x, y + (mFooterHeight/6), x+groupWidth, h - (mFooterHeight/6));
        int count = mStepsPerPage / 4;
        step += 1;	//	show the next number after in sequence
        // One extra label is drawn so a partial group at the right edge is numbered too.
        for (int i = 0; i <= count; i++) {
        	String num = Integer.toString(step);
            drawRulerText(c, rect, num);
            rect.left += groupWidth;
            rect.right += groupWidth;
            step += 4;
        }
        //	draw step rule
		drawRule(c, w, h);
		c.restore();
	}
	
	/**
	 * Draws from up to a page left of the view; cells under the channel buttons are painted over
	 * afterwards. E.g. step width 20 and 16 steps per page make frameWidth 320, so xOfs 700 gives
	 * stepBase 32 and startX mChanWidth - 60.
	 */
	private void drawSequence(final Canvas c, int w, int h, int xOfs, int y) {
		int channels = mContent.getChannelCount();
		if (channels == 0)
			return;
        int cursorPos = mContent.getOrderPos();
        boolean playing = mContent.isSongMode();
		int frameWidth = mStepWidth * mStepsPerPage;
		int stepBase = (xOfs / frameWidth) * mStepsPerPage;
		xOfs = xOfs % frameWidth;
		int startX = mChanWidth - xOfs;
		// y arrives as a pixel offset and becomes the first row index plus a negative start
		// position.
		int chan = y / mChanHeight;
		y = 0 - (y % mChanHeight);
        Paint paint = theme.colorSequence;
		while (y < h) {
			if (y + mChanHeight < 0) {
				y += mChanHeight;
				chan++; 
				continue;
			}
            paint.setColor(theme.colorBkgd2);
            // Both counters restart on each row, so a cut never carries into the next channel.
            int hiliteCount = 0;
            int opened = 0;
            for (int x = startX,step=stepBase; x<=w; x+=mStepWidth,step++) {
                c.drawRect(x, y, x + mStepWidth, y + mChanHeight, paint);
                {
                    int type = mContent.getOrderType(chan, step);
                    if (type != ORDER_EMPTY) {
                        // A cut draws an inset square and marks the run as opened; following
                        // non-BEGIN cells then stay background until a BEGIN fills its cell, draws
                        // its border and closes the run.
                        if (type == ORDER_CUT && opened == 0) {
                            // Inset is about 1/3.25 of the cell on each side.
                            int xx = (int) (mStepWidth / 3.25f);
                            int yy = (int) (mChanHeight / 3.25f);
                            theme.note.setColor(theme.colorCut);
                            c.drawRect(x + xx, y + yy, x + xx + mStepWidth - 1 - xx * 2, y + yy + mChanHeight - 1 - yy * 2, theme.note);
                            opened = 1;
                        }
                        if (opened == 0 || type == ORDER_BEGIN){
                            int color = (type == ORDER_BEGIN) ? theme.colorNote : theme.colorNote2;
                            theme.note.setColor(color);
                            c.drawRect(x, y, x + mStepWidth - 1, y + mChanHeight - 1, theme.note);
                        }
                        if (type == ORDER_BEGIN) {
                            //	draw left and top border
                            c.drawLine(x, y, x, y + mChanHeight, theme.colorCellBorder);
                            c.drawLine(x, y, x + mStepWidth - 1, y, theme.colorCellBorder);
                            opened = 0;
                        }
                    }
                    // Play cursor overlays the cell at the current order while in song mode.
                    if (playing && cursorPos == step)
                        c.drawRect(x, y, x + mStepWidth, y + mChanHeight, theme.colorCursor);
                }
                hiliteCount++;
                if (hiliteCount == STEP_HILIGHT) {
                    // Rows start on colorBkgd2 and alternate every STEP_HILIGHT cells.
                    int color = (paint.getColor() == theme.colorBkgd1) ? theme.colorBkgd2 : theme.colorBkgd1;
                    paint.setColor(color);
                    hiliteCount = 0;
                }

                //	draw grid
                c.drawLine(x, y + mChanHeight - 1, x + mStepWidth, y + mChanHeight - 1, theme.colorBorder1);
                c.drawLine(x + mStepWidth - 1, y, x + mStepWidth - 1, y + mChanHeight, theme.colorBorder1);
            }
            y += mChanHeight;
            chan++;
            // Ends after the last channel even if space remains below.
            if (chan >= channels)
                break;
		}
	}

	@Override
	void recycle() {
		super.recycle();
		// Releases the button bitmaps along with the base class resources.
		if (mButtonNormal != null)
			mButtonNormal.recycle();
		if (mButtonPressed != null)
			mButtonPressed.recycle();
	}
}
