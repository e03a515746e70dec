/*
 * Abstract Android view that lays out a grid of channel rows and step columns above a footer
 * strip, and switches between a note grid and per-channel volume or pan seek bars. Subclasses
 * supply the channel and step counts and each channel's state, volume and pan. dispatchTouchEvent
 * feeds down, move and up events to onTouchDown, onTouchMove and onTouchUp, which share the
 * gesture fields (mPos, mTouchDownPos, mScrolled, mChanSel, thumbSelected), scroll through
 * normalizeOffset and report results to the listeners. Long presses reach doLongTouch through the
 * long-click listener. init(w, h) must run with a non-zero size before touches are handled,
 * because it sets the sizes, bitmaps and padding that hit tests and drawing helpers such as
 * drawChannelMixer and drawRulerText read.
 */
package com.norvavik.dalratix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.core.content.res.ResourcesCompat;

import com.norvavik.dalratix.R;
import com.norvavik.utils.Log;

import java.util.Arrays;

abstract public class Sequencer extends View {

    /**
     * Compared with getChannelState in drawChannelMixer; any other state draws neither the solo
     * nor the mute button as pressed.
     */
    private static final int STATE_SOLO	= 1;
    private static final int STATE_MUTED = 2;

    /**
     * Pan values run from 0 (left) to 1 (right), so PANNING_CENTER works out to 0.5.
     */
    static final float PANNING_RIGHT = 1.0f;
    static final float PANNING_LEFT = 0.0f;
    static final float PANNING_CENTER = (PANNING_LEFT + PANNING_RIGHT) * 0.5f;

    /**
     * NOTE scrolls the grid and reports step taps; VOLUME and PANNING draw a seek bar per channel
     * and lock horizontal scrolling.
     */
    public enum Mode {
        NOTE,
        VOLUME,
        PANNING
    }

    /**
     * Total movement per axis, in pixels, above which a gesture counts as a drag rather than a tap
     * or long press.
     */
    protected int mTouchSlop;

    /**
     * Exists only during a NOTE-mode gesture: obtained or cleared on down, recycled and set to
     * null on up.
     */
    protected VelocityTracker mVelocityTracker = null;
    protected int mMinimumVelocity;
    private int mMaximumVelocity;

    PaintManager paintManager = new PaintManager();

    boolean measurementChanged = true;
    /**
     * Set at the end of init once the size is non-zero; until then dispatchTouchEvent and
     * doLongTouch ignore input.
     */
    boolean initialized = false;

    Mode mMode = Mode.NOTE;

    /**
     * Reused by drawRulerText for both text measurements, so no Rect is allocated per label.
     */
    Rect mRulerBounds = new Rect();	// cache

    int mChanHeight;
    int mChanWidth;
    /**
     * Pixel scroll; the first visible channel is mChanOffset / mChanHeight, clamped by
     * normalizeOffset to at most (channels - mChansPerPage) rows.
     */
    int mChanOffset = 0;	            // scroll position in pixels [0;+]
    int mChansPerPage = 8;
    int mStepWidth;
    int mStepsPerPage = 16;             // total number of steps for window size
    /**
     * Follows mOffset as mOffset / mStepWidth in normalizeOffset and computeStepOffset.
     */
    int mStepOffset = 0;                // scroll position [0;stepcount - stepspp]
    int mStepSelected = -1;

    /**
     * Pixel scroll of the step area, kept by normalizeOffset within 0 and stepCount * mStepWidth
     * minus one page of steps.
     */
    long mOffset = 0;                   // horizontal scroll position

    /**
     * mPos is the last touch point, used to compute move deltas and the long-press cell;
     * mTouchDownPos is the point of the down event; mScrolled sums absolute movement per axis
     * since down and is compared with mTouchSlop.
     */
    Point mPos = new Point();
    Point mTouchDownPos = new Point();
    Point mScrolled = new Point();

    private Scroller mScroller;

    int mFooterHeight;                  // space for cursor and buttons

    /**
     * One-letter button labels: STEREO on the solo button, MONO on the mute button, CENTER on the
     * panning center button.
     */
    static final char[] STEREO = "S".toCharArray();
    static final char[] MONO = "M".toCharArray();
    static final char[] CENTER = "C".toCharArray();

    /**
     * Reference text measured by drawTextInCenter so every label is scaled from the same glyph
     * height.
     */
    final String abcPattern = "ABC";

    // Mixer mode attrs:
    boolean mDragged = false;
    boolean mTouched = false;
    /**
     * Set when the down lands in the channel-name column; while set, moves do not scroll
     * horizontally and the release counts as a channel tap.
     */
    int mChanSel = -1;                  // current channel selected [0;N-1], -1 = none
    /**
     * Range that screenToValue and valueToScreen map onto the seek bar; set to 0..100 by
     * setMixerMode and 0..1 by setPanningMode.
     */
    float valueMin = 0.f;
    float valueMax = 100.f;

    /**
     * Shared by both constructors after super: registers the long-click listener, creates the
     * Scroller used by fling and computeScroll, reads the system touch slop and fling velocity
     * limits, and sets the font on the shared text paint before deriving the white ruler paint
     * from it.
     */
    private void construct(Context context) {
        startLongTouch();

        mScroller = new Scroller(context);
        setFocusable(true);
        setDrawingCacheEnabled(false);

        setHapticFeedbackEnabled(true);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_light);
        paintManager.mTextPaint.setTypeface(typeface);
        mRulerTextPaint = paintManager.newTextPaint();
        mRulerTextPaint.setColor(Color.WHITE);
    }

    public Sequencer(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public Sequencer(Context context) {
        super(context);
        construct(context);
    }

    /**
     * Refreshes mStepOffset from mOffset and returns mChanWidth minus mOffset modulo one page
     * width; e.g. step width 40 with 16 steps gives 640, so mOffset 100 sets mStepOffset 2 and
     * returns mChanWidth - 100.
     */
    int computeStepOffset() {
        int stepsWidth = mStepWidth * mStepsPerPage;
        mStepOffset = (int)(mOffset / mStepWidth);
        int pixelOffset = (int)(mOffset % stepsWidth);
        return mChanWidth - pixelOffset;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int stepWidth = mStepWidth;
            if (mScroller.getStartX() > mScroller.getFinalX()) {
                stepWidth *= -1;
            }

            normalizeOffset(stepWidth, 0);

            invalidate();

            // Stop once the scroll position is back at the start
            if (mOffset == 0) {
                mScroller.abortAnimation();
            }
        }
    }

    /**
     * Only mostly horizontal flings start; velocity is quartered and the end is bounded to a
     * quarter page either side of mOffset, e.g. step width 40 and 16 steps give 640 / 4 = 160, so
     * from 400 the range is 240..560.
     */
    public void fling(int velocityX, int velocityY) {
        int widthMax = mStepWidth * mStepsPerPage;
        int speedUp = widthMax / 4;

        int startX = (int) mOffset;
        boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
        if (horizontal) {
            mScroller.fling(startX, 0, velocityX / 4, 0,
                    startX - speedUp, startX + speedUp, 0, 0);
        }
    }

    /**
     * Needs mChanHeight from init; before it, this integer division by zero throws.
     */
    public int getFirstVisibleChannel() {
        return mChanOffset / mChanHeight;
    }

    /**
     * Counts one extra row for a partly shown channel, then clamps to the last index; offset 0
     * with 8 rows per page gives 8 for 20 channels, 4 for 5 channels and -1 for none.
     */
    public int getLastVisibleChannel() {
        int lastVisibleChan = getFirstVisibleChannel() + mChansPerPage + 1;
        int count = getChannelCount();
        return Math.min(lastVisibleChan, count) - 1;
    }

    public int getFirstVisibleStep() {
        return mStepOffset;
    }

    public int getStepsPerPage() {
        return mStepsPerPage;
    }

    public int getChannelsPerPage() {
        return mChansPerPage;
    }

    abstract int getStepCount();

    abstract int getChannelCount();

    /**
     * Adds the row that y falls in to the first visible row, counting the sub-row scroll
     * remainder; e.g. height 50, offset 120, y 40 gives 2 + (40 + 20) / 50 = 3. Only the upper
     * bound is checked; past the last channel the result is -1.
     */
    int getChannel(int posY) {
        int chanIndex = mChanOffset / mChanHeight + (posY + mChanOffset % mChanHeight) / mChanHeight;
        if (chanIndex >= getChannelCount()) {
            chanIndex = -1;
        }
        return chanIndex;
    }

    /**
     * Measures x from the step area start and adds the sub-step remainder of mOffset, or a full
     * step when that remainder exceeds half a step; e.g. step width 40, mOffset 100 (remainder 20,
     * mStepOffset 2), x = mChanWidth + 30 gives 2 + 50 / 40 = 3.
     */
    int getStep(int posX) {
        int offs = posX - mChanWidth;
        int pixelOffset = (int)(mOffset % mStepWidth);
        offs += pixelOffset > mStepWidth / 2 ? mStepWidth : pixelOffset;
        int stepIndex = mStepOffset + offs / mStepWidth;
        return stepIndex;
    }

    /**
     * Volume and pan are drawn on the seek bar against valueMin..valueMax for the current mode.
     */
    abstract int getChannelState(int channel);
    abstract int getChannelVolume(int channel);
    abstract float getChannelPan(int channel);

    /**
     * Frees the four bitmaps init creates together, testing only buttonNormal; init must run again
     * before drawing uses them.
     */
    void recycle() {
        if (buttonNormal != null) {
            buttonNormal.recycle();
            buttonPressed.recycle();
            thumbImage.recycle();
            thumbPressedImage.recycle();
        }
        Log.d("-- recycle");
    }

    /**
     * Acts only after init, while the finger is still down and has moved no more than the slop on
     * either axis; outside NOTE mode only a channel-name press qualifies. Without a selected
     * channel it reports the cell under the last position above the footer; otherwise it opens
     * that channel's menu. Clearing mTouched makes the following onTouchUp return at once, so no
     * tap fires after a long press.
     */
    void doLongTouch() {
        if (!initialized) return;
        if (!mTouched) return;
        if (mScrolled.x > mTouchSlop || mScrolled.y > mTouchSlop) return;
        if (mMode != Mode.NOTE && mChanSel == -1) return;

        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (mChanSel == -1) {
            int cy = Sequencer.this.mPos.y;
            int cx = Sequencer.this.mPos.x;
            int chan = cy < mFooterBegin ? getChannel(cy) : -1;
            if (mListener != null && chan >= 0) {
                int step = getStep(cx);
                mListener.onStepLongClicked(chan, step);
            }
        } else {
            if (mListener != null) {
                mListener.onChannelMenu(mChanSel);
            }
            mChanSel = -1;
        }
        mTouched = false;
        Sequencer.this.invalidate();
    }

    public boolean getPanningMode() {
        return mMode == Mode.PANNING;
    }

    public boolean getMixerMode() {
        return mMode == Mode.VOLUME;
    }

    public Mode getMode() {
        return mMode;
    }

    void startLongTouch() {
        setLongClickable(true);
        /*
         * We need to set the long click listener to be able to detect long presses.
         */
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View current) {
                doLongTouch();
                // Returning false leaves the long click unconsumed as far as the framework is
                // concerned.
                return false;
            }
        });
    }

    /**
     * Callback which will be notified when the user clicks the sequencer.
     *
     * @see OnSequencerListener#onPageBegin()
     * @see OnSequencerListener#onPagePrev()
     * @see OnSequencerListener#onPageNext()
     * @see OnSequencerListener#onPageEnd()
     * @see OnSequencerListener#onStepClicked(int, int)
     * @see OnSequencerListener#onChannelClick(int)
     */
    public interface OnSequencerListener {
        /**
         * Every callback is an empty default, so implementers override only the ones they use;
         * these four come from the quarters of the channel column in the footer.
         */
        default void onPageBegin() {}	        // footer buttons
        default void onPagePrev() {}
        default void onPageNext() {}
        default void onPageEnd() {}

        default void onStepClicked(int channel, int step) {}
        default void onStepLongClicked(int channel, int step) {}
        /**
         * Sent when the footer is tapped to the right of the channel column, with the step under
         * the finger.
         */
        default void onCursorChanged(int step) {}

        default void onChannelClick(int channel) {} 	// mixer click
        default void onChannelMenu(int channel) {} 	// mixer long click

        default void onChannelMute(int channel) {}		// buttons
        default void onChannelSolo(int channel) {}

        /**
         * Volume arrives as the truncated mapped value in 0..100, pan as a float in 0..1.
         */
        default void onChannelVolume(int channel, int value) {} 	// seekbar
        default void onChannelPan(int channel, float value) {} 		// seekbar
    }

    /**
     * The mixer and panning touch paths call the listener without a null check, so it must be set
     * before those modes are used.
     */
    public void setListener(OnSequencerListener listener) {
        mListener = listener;
    }

    /**
     * Callback which will be notified when the user clicks the sequencer.
     *
     * @see OnButtonClickListener#onButtonClicked(int, int, int)
     */
    public interface OnButtonClickListener {
        /**
         * When set, it takes precedence over onChannelClick for channel-name taps and receives the
         * down position, not the release position.
         */
        void onButtonClicked(int x, int y, int chanSel);
    }

    /**
     * Right of the channel column the footer moves the cursor to the step under x; inside it the
     * column splits into four parts, e.g. width 200 gives parts of 50 and x 120 picks onPageNext.
     * With width 203, x 201 yields quarter 4, which the default case ignores.
     */
    void onFooterTouch(int x, int y) {
        if (mListener == null) return;

        if (x > mChanWidth) {
            int step = getStep(x);
            mListener.onCursorChanged(step);
        } else {
            int partSize = mChanWidth / 4;
            int quarter = x / partSize;
            switch (quarter) {
                case 0: mListener.onPageBegin(); break;
                case 1: mListener.onPagePrev(); break;
                case 2: mListener.onPageNext(); break;
                case 3: mListener.onPageEnd(); break;
                default: break;
            }
        }
    }

    /**
     * Scrolls by dx and dy, keeping the offsets within the content.
     *
     * @param dx
     * @param dy
     * @return always {@code true}
     */
    boolean normalizeOffset(int dx, int dy) {
        int stepsWidth = mStepWidth * mStepsPerPage;

        // horizontal lock
        int stepCount = getStepCount();

        if (dx != 0 && stepCount > mStepsPerPage) {
            mOffset += dx;
            if (mOffset < 0) {
                mOffset = 0;
            }

            long maxOffset = (stepCount * mStepWidth) - stepsWidth;
            if (mOffset > maxOffset) {
                mOffset = maxOffset;
            }

            mStepOffset = (int) (mOffset / mStepWidth);
        }

        // vertical lock
        if (dy != 0) {
            mChanOffset += dy;
            if (mChanOffset < 0) {
                mChanOffset = 0;
            }

            int chanCount = getChannelCount();
            long maxOffset = chanCount * mChanHeight - mChansPerPage * mChanHeight;
            maxOffset = maxOffset >= 0 ? maxOffset : 0;
            if (mChanOffset > maxOffset) {
                mChanOffset = (int) maxOffset;
            }
        }
        return true;
    }

    /**
     * While a thumb is held, each move sets that channel's volume or pan from x and stops there.
     * Otherwise deltas are previous minus current, so dragging up or left raises the offsets.
     * Outside NOTE mode x is pinned to the previous x so dx is 0; a preselected channel name also
     * zeroes dx but still allows vertical scrolling.
     */
    void onTouchMove(int x, int y) {
        if (getMixerMode() && thumbSelected != -1) {
            float value = screenToValue(x);
            mListener.onChannelVolume(thumbSelected, (int)value);
            invalidate();
            return;
        }

        if (getPanningMode() && thumbSelected != -1) {
            float value = screenToValue(x);
            mListener.onChannelPan(thumbSelected, value);
            invalidate();
            return;
        }

        // only NOTE mode scrolls horizontally
        if (getMode() != Mode.NOTE) {
            x = mPos.x;
        }
        int dx = (mChanSel != -1) ? 0 : mPos.x - x;
        int dy = mPos.y - y;

        mPos.x = x;
        mPos.y = y;
        mDragged = true;
        mScrolled.x += Math.abs(dx);
        mScrolled.y += Math.abs(dy);
        if (normalizeOffset(dx, dy)) {
            invalidate();
        }
    }

    /**
     * Resets the gesture state and records the start point; footer touches are left to onTouchUp.
     * In the step area the mixer tests solo, mute, then the volume thumb in that order; panning
     * tests the center button, then the pan thumb. Grabbing a thumb sets thumbSelected for
     * onTouchMove.
     */
    void onTouchDown(int x, int y) {
        mTouched = true;
        mDragged = false;
        mChanSel = -1;

        mScrolled.set(0, 0);
        mPos.set(x, y);
        mTouchDownPos.set(x, y);

        if (y > mFooterBegin) return;

        int channel = getChannel(y);
        if (channel < 0) return;

        if (x < mChanWidth) {
            mChanSel = channel;                 // preselect if no Move
            invalidate();
        } else {
            if (getMixerMode()) {
                if (evalPressedSolo(x)) {
                    mListener.onChannelSolo(channel);
                    invalidate();
                } else if (evalPressedMute(x)) {
                    mListener.onChannelMute(channel);
                    invalidate();
                } else if (evalPressedThumb(x, y, getChannelVolume(channel))) {
                    thumbSelected = channel;
                    invalidate();
                }
            } else if (getPanningMode()) {
                if (evalPressedCenter(x)) {
                    mListener.onChannelPan(channel, PANNING_CENTER);
                    invalidate();
                } else if (evalPressedThumb(x, y, getChannelPan(channel))) {
                    thumbSelected = channel;
                    invalidate();
                }
            }
        }
    }

    /**
     * Handles releases in priority order: a channel-name tap with little vertical movement; in
     * VOLUME or PANNING, a tap that starts and ends on the same channel's seek bar, with no thumb
     * held, sets the value from x; a NOTE drag beyond the slop may fling when the summed speed
     * exceeds the system minimum; anything else is a footer tap or a step tap.
     */
    void onTouchUp(int x, int y) {
        if (!mTouched) { return; }

        boolean isSelected = mChanSel != -1;
        if (isSelected && mScrolled.y < mTouchSlop) {
            if (mButtonListener != null) {
                mButtonListener.onButtonClicked(mTouchDownPos.x, mTouchDownPos.y, mChanSel);
            } else if (mListener != null) {
                mListener.onChannelClick(mChanSel);
            }

            mDragged = false;
            mChanSel = -1;
            thumbSelected = -1;
            invalidate();
            return;
        }

        if (getMode() != Mode.NOTE) {
            int downChan = getChannel(mTouchDownPos.y);
            int upChan = getChannel(y);
            boolean chanPressed = downChan == upChan && upChan != -1;
            chanPressed &= evalPressedSeek(mTouchDownPos.x) && evalPressedSeek(x);

            if (chanPressed && thumbSelected == -1){
                float value = screenToValue(x);
                if (getMixerMode()) {
                    mListener.onChannelVolume(upChan, (int)value);
                } else {
                    mListener.onChannelPan(upChan, value);
                }
            }
            mDragged = false;
            mChanSel = -1;
            thumbSelected = -1;
            invalidate();
            return;
        }

        if ((mScrolled.x > mTouchSlop || mScrolled.y > mTouchSlop) && !isSelected) {
            if (mDragged && mVelocityTracker != null) {
                int vx = (int) mVelocityTracker.getXVelocity();
                int vy = (int) mVelocityTracker.getYVelocity();
                if (Math.abs(vx) + Math.abs(vy) > mMinimumVelocity) {
                    // Velocities are negated because content scrolls opposite to the finger,
                    // matching the sign of the move deltas.
                    fling(-vx, -vy);
                }
            }
            mChanSel = -1;
            mDragged = false;
            invalidate();
            return;
        }

        if (y >= mFooterBegin) {
            onFooterTouch(x, y);
        } else {
            if (x > mChanWidth) {
                int channel = getChannel(y);
                if (channel != -1 && mListener != null) {
                    int step = getStep(x);
                    mListener.onStepClicked(channel, step);
                    mDragged = false;
                }
            }
        }
        mDragged = false;
        mChanSel = -1;
        invalidate();
    }

    /**
     * super runs first so the framework's long-press detection still sees every event, and
     * returning true keeps the rest of the gesture coming here. The tracker and fling abort apply
     * only in NOTE mode; on up the velocity is computed in pixels per second, capped at the system
     * maximum, before onTouchUp reads it. Actions other than down, move and up are ignored.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        super.dispatchTouchEvent(e);
        if (!initialized) return true;

        final int x = (int) e.getX();
        final int y = (int) e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (getMode() == Mode.NOTE) {
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    } else {
                        mVelocityTracker.clear();
                    }
                    mVelocityTracker.addMovement(e);

                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                }
                onTouchDown(x, y);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (getMode() == Mode.NOTE && mVelocityTracker != null) {
                    mVelocityTracker.addMovement(e);
                }
                onTouchMove(x, y);
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (getMode() == Mode.NOTE) {
                    if (mVelocityTracker != null) {
                        mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    }
                }
                onTouchUp(x, y);
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Splits the view into channel column, step area and footer; e.g. w 1000, h 940: footer 80,
     * row 107, column 200, step 50, gap 0, then footer 940 - 8*107 = 84 and mFooterBegin 856. With
     * w 1010 the step stays 50 and the 8 leftover pixels widen the column to 210.
     */
    void init(int w, int h) {
        if (w == 0) return;
        if (h == 0) return;
        mFooterHeight = (int) (h / 11.75f);
        mChanHeight = (h - mFooterHeight) / mChansPerPage;
        mChanWidth = w / 5;
        mStepWidth = (w - mChanWidth) / mStepsPerPage;
        int stepsWidth = mStepWidth * mStepsPerPage;
        int gap = w - mChanWidth - stepsWidth;
        mChanWidth += gap;
        mFooterHeight = h - mChansPerPage * mChanHeight;
        mFooterBegin = h - mFooterHeight;
        Log.d("-- init mChanHeight: ", mChanHeight, " mFooterHeight: ", mFooterHeight);

        // init button stuff
        buttonWidth = mChanWidth / 3;
        int x = w - mChanWidth;
        buttonRect = new Rect(x, 0, x + buttonWidth, mChanHeight);
        buttonRect.inset(1, mChanHeight / 12);
        int buttonHeight = buttonRect.height();
        int bw = buttonRect.width();
        // Bitmaps from an earlier init are recycled before replacement, so repeated calls on size
        // changes do not keep the old pixels.
        if (buttonNormal != null) {
            buttonNormal.recycle();
        }
        buttonNormal = paintManager.createMixerButton(bw, buttonHeight, false);
        if (buttonPressed != null) {
            buttonPressed.recycle();
        }
        buttonPressed = paintManager.createMixerButton(bw, buttonHeight, true);

        // init thumb imgs
        int thumbWidth = mStepWidth * 2;
        if (thumbImage != null) {
            thumbImage.recycle();
        }
        thumbImage = paintManager.createThumbButton(thumbWidth, buttonHeight, false);
        if (thumbPressedImage != null) {
            thumbPressedImage.recycle();
        }
        thumbPressedImage = paintManager.createThumbButton(thumbWidth, buttonHeight, true);
        this.thumbWidth = thumbImage.getWidth();
        this.thumbHalfWidth = this.thumbWidth * 0.5f;
        this.thumbHalfHeight = thumbImage.getHeight() * 0.5f;
        this.padding = thumbHalfWidth + mStepWidth / 10;

        initialized = true;
    }

    // touch
    OnButtonClickListener mButtonListener;
    OnSequencerListener mListener;
    /**
     * Row-area touches stop here: down events with y above it and up events with y at or above it
     * go to the footer.
     */
    int mFooterBegin;

    // Paints
    Paint mRulerTextPaint;

    /**
     * Switching off always returns to NOTE, even from PANNING; the range is reset to the 0..100
     * volume scale.
     */
    public void setMixerMode(boolean onOff) {
        mMode = onOff ? Mode.VOLUME : Mode.NOTE;
        valueMin = 0.f;
        valueMax = 100.f;
        invalidate();
    }

    /**
     * Switching off always returns to NOTE, even from VOLUME; the range is reset to the 0..1 pan
     * scale.
     */
    public void setPanningMode(boolean onOff) {
        mMode = onOff ? Mode.PANNING : Mode.NOTE;
        valueMin = 0.f;
        valueMax = 1.0f;
        invalidate();
    }

    /**
     * mOffset is left as is, so the next horizontal scroll recomputes mStepOffset from it.
     */
    void reset() {
        mChanOffset = 0;
        mStepOffset = 0;
    }

    void setStepSelected(int stepSel) {
        mStepSelected = stepSel;
    }

    /**
     * Negative values are ignored and no upper clamp is applied, unlike normalizeOffset.
     */
    public void setFirstVisibleChannel(int chan) {
        if (chan >= 0) { mChanOffset = chan * mChanHeight; }
    }

    /**
     * Sets the step and its pixel offset together without clamping to the step count.
     */
    public void scrollToStep(int step) {
        mStepOffset = step;
        mOffset = mStepOffset * mStepWidth;
    }

    /**
     * Writes decimal digits right-aligned, ending one slot before the last, with every other slot
     * set to char 0; e.g. 42 in a 19-char buffer fills slots 16 and 17. Negative remainders are
     * negative in Java, so '0' minus the remainder gives the digit, and a sign is added in front.
     */
    protected void intToChars(int value, char chars[]) {
        Arrays.fill(chars, (char)0);
        int offset;
        if (value >= 0) {
            offset = chars.length - 1;
            do {
                chars[--offset] = (char)('0' + value % 10);
                value /= 10;
            } while(value != 0);
        } else {
            offset = chars.length - 1;
            do {
                chars[--offset] = (char)('0' - value % 10);
                value /= 10;
            } while(value != 0);
            chars[--offset] = '-';
        }
    }

    /**
     * Converts a dp value to pixels, rounded to the nearest integer.
     */
    int toPixel(float unscaledPx) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (unscaledPx * scale + 0.5f);
    }

    /* ----------------------------------- Drawing ------------------------------------ */

    Paint paint = new Paint();
    /**
     * Room for the ten digits and sign of any int plus the trailing slot intToChars leaves empty.
     */
    char textValue[] = new char[19]; // digits and sign

    /**
     * Draws a gray track one tenth of the row high, centered vertically and inset by padding, then
     * fills it: from the center to the value in panning, from the left end to the value otherwise.
     * The thumb goes at the value's position.
     */
    private void drawSeekBar(Canvas canvas, Rect bounds, float value, boolean pressed) {
        int R = bounds.right, L = bounds.left;
        int T = bounds.top, H = bounds.height();
        float thickness = bounds.height() / 10;

        seekBarRect.set(L + padding, T + (H - thickness) * 0.5f, R - padding, T + (H + thickness) * 0.5f);
        paint.setColor(Color.GRAY);
        canvas.drawRect(seekBarRect, paint);
        paint.setColor(PaintManager.DEFAULT_COLOR);
        if (getPanningMode()) {
            float r = valueToScreen(PANNING_CENTER);
            float l = valueToScreen(value);
            seekBarRect.right = l > r ? l : r;
            seekBarRect.left = l < r ? l : r;
            canvas.drawRect(seekBarRect, paint);
            seekBarRect.right = l;
        } else {
            seekBarRect.right = valueToScreen(value);
            canvas.drawRect(seekBarRect, paint);
        }
        drawThumb(canvas, seekBarRect.right, T, pressed);
    }

    /**
     * Centers the thumb bitmap on x and on the row's vertical middle from T.
     */
    private void drawThumb(Canvas canvas, float x, float T, boolean pressed) {
        Bitmap bmp = pressed ? thumbPressedImage : thumbImage;
        x -= thumbHalfWidth;
        T += (mChanHeight * 0.5f) - thumbHalfHeight;
        canvas.drawBitmap(bmp, x, T, paint);
    }


    /**
     * Maps x linearly from the seek start to its end onto valueMin..valueMax and clamps; e.g.
     * width 1000, column 200, padding 55 give 255..745, so x 500 yields 0.5 of the range, volume
     * 50.
     */
    private float screenToValue(float screenPos) {
        float seekStart = getSeekStart();
        float step = screenPos - seekStart;
        float stepMax = getSeekEnd() - seekStart;
        float s = step / stepMax;

        float valueSpan = valueMax - valueMin;
        float value = valueSpan * s;
        float valueMapped = valueMin + value;
        valueMapped = valueMapped < valueMin ? valueMin : valueMapped;
        valueMapped = valueMapped > valueMax ? valueMax : valueMapped;
        return valueMapped;
    }

    /**
     * Inverse of screenToValue, scaling by the span alone, which holds because both mode setters
     * set valueMin to 0; e.g. pan 0.5 maps to 255 + 490 * 0.5 = 500. Results are not clamped.
     */
    private float valueToScreen(float value) {
        float seekStart = getSeekStart();
        float seekEnd = getSeekEnd();
        float valueSpan = valueMax - valueMin;
        float s = value/valueSpan;
        float posMax = seekEnd - seekStart;
        float posFromStart = posMax * s;
        return seekStart + posFromStart;
    }

    // draws a ruler label, scaled to the height of the bounds
    void drawRulerText(Canvas canvas, Rect bounds, String numberStr) {
        if (numberStr.isEmpty()) return;

        Rect sampleRect = this.mRulerBounds;  // sample vertical text size
        mRulerTextPaint.getTextBounds("1234567890", 0, 10, sampleRect);  // get digit height
        float textSize = mRulerTextPaint.getTextSize();
        float scaleFactor = 0.45f;
        float sampleHalf = bounds.height() * scaleFactor;
        float ratio = sampleHalf / sampleRect.height();
        mRulerTextPaint.setTextSize(textSize * ratio);  // new size

        Rect rulerTextRect = sampleRect;  // now for actual text
        mRulerTextPaint.getTextBounds(numberStr, 0, numberStr.length(), rulerTextRect);

        sampleHalf = bounds.height() - rulerTextRect.height();
        int gap = (int)sampleHalf / 2;

        float charWidth = rulerTextRect.width() / numberStr.length();
        canvas.drawText(numberStr, bounds.left + charWidth + 2, bounds.top + gap + mFooterHeight / 3, mRulerTextPaint);
        mRulerTextPaint.setTextSize(textSize);
    }

    /**
     * Paints the row background and a bottom divider, then narrows the caller's bounds by
     * mChanWidth, so the caller's Rect is changed. In panning the shown number is (pan - 0.5) *
     * 200, e.g. 0.75 gives 50 and 0 gives -100. The buttons follow left to right: value, then S
     * and M in the mixer, or C in panning, where C shows the solo state.
     */
    void drawChannelMixer(Canvas canvas, Rect bounds, int channel) {
        boolean solo, muted;
        int state = getChannelState(channel);
        solo = state == STATE_SOLO;
        muted = state == STATE_MUTED;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PaintManager.BKGROUND_COLOR);
        canvas.drawRect(bounds, paint);

        paint.setColor(Color.DKGRAY);
        canvas.drawLine(bounds.left, bounds.bottom -1, bounds.right, bounds.bottom -1, paint);
        bounds.right -= mChanWidth;

        boolean isSelected = channel == thumbSelected;
        float value;
        int displayValue;
        if (getPanningMode()) {
            value = getChannelPan(channel);
            displayValue = (int) ((value - PANNING_CENTER) * 200);
        } else {
            displayValue = getChannelVolume(channel);
            value = displayValue;
        }
        drawSeekBar(canvas, bounds, value, isSelected);
        // button bounds
        int L = bounds.right;
        int T = bounds.top + buttonRect.top;
        canvas.drawBitmap(buttonNormal, L, T, paint);

        intToChars(displayValue, textValue);
        drawTextInCenter(canvas, L, T, textValue, false);

        if (getMixerMode()) {

            L += buttonWidth;
            canvas.drawBitmap(getButtonBitmap(solo), L, T, paint);
            drawTextInCenter(canvas, L, T, STEREO, solo);

            L += buttonWidth;
            canvas.drawBitmap(getButtonBitmap(muted), L, T, paint);
            drawTextInCenter(canvas, L, T, MONO, muted);

        } else if (getPanningMode()) {
            L += buttonWidth;
            canvas.drawBitmap(getButtonBitmap(solo), L, T, paint);
            drawTextInCenter(canvas, L, T, CENTER, solo);
        }
    }

    /**
     * Strict bounds: the exact seek start and end pixels do not count as the bar.
     */
    private boolean evalPressedSeek(float x) {
        return  x > getSeekStart() && x < getSeekEnd();
    }

    /**
     * Hits when x is within the thumb width centered on the value's position and y is within the
     * thumb height below the row top, taken as y rounded down to a multiple of mChanHeight.
     */
    private boolean evalPressedThumb(float x, float y, float value) {
        float screenX = valueToScreen(value) - thumbHalfWidth;
        float screenY = y - ((int)y % mChanHeight);
        return x > screenX && x < screenX + thumbWidth && y > screenY && y < screenY + thumbHalfHeight * 2;
    }

    /**
     * Tests only x against the second button slot; the center button occupies the same slot as the
     * solo button.
     */
    private boolean evalPressedCenter(float x) {
        Rect centerRect = new Rect(buttonRect);
        centerRect.offset(buttonWidth, 0);
        return x > centerRect.left && x < centerRect.right;
    }

    private boolean evalPressedSolo(float x) {
        Rect soloRect = new Rect(buttonRect);
        soloRect.offset(buttonWidth, 0);
        return x > soloRect.left && x < soloRect.right;
    }

    /**
     * Tests only x against the third button slot, two widths right of the value box.
     */
    private boolean evalPressedMute(float x) {
        Rect muteRect = new Rect(buttonRect);
        muteRect.offset(buttonWidth * 2, 0);
        return x > muteRect.left && x < muteRect.right;
    }

    /**
     * The bar excludes the button column on the right and padding, mirroring getSeekStart on the
     * left.
     */
    private float getSeekEnd () {
        return getWidth() - padding - mChanWidth;
    }

    private float getSeekStart () {
        return mChanWidth + padding;
    }

    /**
     * Scales the shared paint so "ABC" is 45% of the button height, then centers the text in a box
     * of the button's size at L, T, pushing the baseline down by 3.75/4 of the text height; text
     * wider than the box starts at its left edge. White marks an enabled button, dark gray a
     * disabled one, and the size is restored afterwards.
     */
    void drawTextInCenter(Canvas canvas, int L, int T, char text[], boolean enabled) {
        currentBounds.set(0,0,0,0);
        textPaint.getTextBounds(abcPattern, 0, 3, currentBounds);
        float originalTextSize = textPaint.getTextSize();
        float scaleFactor = 0.45f;
        float sizeLimit = buttonRect.height() * scaleFactor;
        float ratio = sizeLimit / currentBounds.height();
        textPaint.setTextSize(originalTextSize * ratio);

        textPaint.getTextBounds(text, 0, text.length, currentBounds);
        float textHeight = buttonRect.height() - currentBounds.height();
        float textWidth = buttonRect.width() - currentBounds.width();

        int centerX = (int) (textWidth >= 0 ? textWidth : 0);
        centerX /= 2;
        int centerY = (int) textHeight / 2;
        centerY += (int) (currentBounds.height() * 3.75 / 4); // looks like center
        int textLeft = L + centerX;
        int textTop = T + centerY;

        int color = enabled ? Color.WHITE : Color.DKGRAY;
        textPaint.setColor(color);
        canvas.drawText(text, 0, text.length, textLeft, textTop, textPaint);
        textPaint.setTextSize(originalTextSize);
    }


    /**
     * Only flags the change and logs the size; the layout itself is computed by init.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measurementChanged = true;
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.v("-- onMeasure: w: ", w, " h: ", h);
    }



    // Controls
    Rect buttonRect;
    int buttonWidth;
    Bitmap buttonNormal, buttonPressed;
    Bitmap thumbImage, thumbPressedImage;
    RectF seekBarRect = new RectF();
    final Paint textPaint = paintManager.newTextPaint();
    Rect currentBounds = new Rect();
    float thumbHalfWidth;
    float thumbHalfHeight;
    float thumbWidth;
    float padding;
    /**
     * Channel whose thumb is being dragged, -1 for none; set on down, cleared on up, and drawn
     * with the pressed thumb.
     */
    int thumbSelected = -1;

    /**
     * Picks the pressed or normal button face from a channel's solo or mute state.
     */
    private Bitmap getButtonBitmap(boolean pressed) {
        return pressed ? buttonPressed : buttonNormal;
    }
}
