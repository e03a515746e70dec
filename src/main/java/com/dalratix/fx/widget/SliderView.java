/*
 * Draws a horizontal pill-shaped slider: a rounded border with a rounded fill whose width is
 * proportional to the progress between min and max. Touch events turn the finger's x position into
 * a progress value and report it to the listener. Outside a scrolling container a drag starts on
 * touch-down. Inside one, a drag starts only after horizontal movement passes the touch slop, and
 * a tap with no drag still sets progress when the finger lifts. Colours and the border stroke come
 * from styled attributes.
 */
package com.dalratix.fx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalratix.fx.R;

public class SliderView extends View {

	// progress, progress tint, border, unused
	private int[] colors = {
			0xFF09A3C3,
			0xFF5F6B75,
			0xFF333D44,
			0x00000000,
	};

	/**
	 * The default progress lies inside the default range of 1e-6 to 1 - 1e-6; setRange can replace
	 * both bounds.
	 */
	private float mProgress = 0.001f;
	private float mMin = 1e-6f;
	private float mMax = 1f - 1e-6f;
   private int mBorderStroke;
    private boolean mIsDragging = false;
    private Paint mSliderPaint = new Paint();
   private Paint mBorderPaint = new Paint();
   private int mSliderStroke;
   private int mScaledTouchSlop;
   private OnSliderChangeListener mOnSliderChangeListener;
   private RectF mRect = new RectF();
	private RectF mProgressRect = new RectF();
   /**
    * Holds the x position recorded on touch-down inside a scrolling container, so later moves can
    * be measured against the touch slop.
    */
   float mTouchDownX = 0;

   public SliderView(Context context) {
      super(context);
      init(null, 0, 0);
   }

   public SliderView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(attrs, 0, 0);
   }

   public SliderView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(attrs, defStyle, 0);
   }

	public SliderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Keeps a scrolling parent from intercepting the rest of the gesture once a drag has started.
	 */
	private void attemptClaimDrag() {
		ViewParent p = getParent();
		if (p != null) {
			p.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.SliderView, defStyle, defStyleRes);

		colors[0] = a.getColor(R.styleable.SliderView_fxProgress, colors[0]);
		colors[1] = a.getColor(R.styleable.SliderView_fxProgressTint, colors[1]);
		colors[2] = a.getColor(R.styleable.SliderView_fxBorder, colors[2]);
		int borderStroke = a.getDimensionPixelSize(R.styleable.SliderView_fxBorderStroke, 0);

		// The fill is three times as thick as the border; with a 2px border it is 6px, and
		// onMeasure sizes the view to fit both.
		mSliderStroke = 3 * (mBorderStroke = borderStroke);

		a.recycle();

		mSliderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mSliderPaint.setColor(colors[0]);

		mBorderPaint.setColor(colors[2]);
		mBorderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderStroke);

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mScaledTouchSlop = configuration.getScaledTouchSlop();
   }

	private void startDrag(MotionEvent event) {
		setPressed(true);
		onStartTrackingTouch();
		trackTouchEvent(event);
		attemptClaimDrag();
	}

	/**
	 * Maps x into the padded content width, clamped to 0..1, and then into min..max. For example,
	 * with width 200, padding 10 on each side and x = 110, scale = 100 / 180 ≈ 0.556. The listener
	 * is always told fromUser = true.
	 */
	private void trackTouchEvent(MotionEvent event) {
		final int x = Math.round(event.getX());

		final int width = getWidth();
		final int available = width - getPaddingLeft() - getPaddingRight();
		final float scale;
		if (x < getPaddingLeft()) {
			scale = 0f;
		} else if (x > width - getPaddingRight()) {
			scale = 1f;
		} else {
			scale = (x - getPaddingLeft()) / (float) available;
		}
		mProgress = scale * (getMax() - getMin()) + getMin();

		invalidate((int) mProgressRect.left, (int) mProgressRect.top, (int) mProgressRect.right, (int) mProgressRect.bottom);

		if (mOnSliderChangeListener != null) {
			mOnSliderChangeListener.onProgressChanged(this, mProgress, true);
		}
	}

	public float getMax() {
      return mMax;
   }

   public float getMin() {
      return mMin;
   }

   public float getProgress() {
      return mProgress;
   }

   /**
    * Returns true if any ViewGroup ancestor delays its children's pressed state, and that is what
    * onTouchEvent uses to choose between starting a drag at once and waiting for the slop.
    */
   @Override
   public boolean isInScrollingContainer() {
      ViewParent p = getParent();
      while (p != null && p instanceof ViewGroup) {
         if (((ViewGroup) p).shouldDelayChildPressedState()) {
            return true;
         }
         p = p.getParent();
      }
      return false;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      int paddingLeft = getPaddingLeft();
      int paddingTop = getPaddingTop();
      int paddingRight = getPaddingRight();
      int paddingBottom = getPaddingBottom();

      int contentWidth = getWidth() - paddingLeft - paddingRight;
      int contentHeight = getHeight() - paddingTop - paddingBottom;

      mRect.set(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
		mRect.inset(mBorderStroke / 2, mBorderStroke / 2);

		float r = Math.min(mRect.width() / 2, mRect.height() / 2);
		canvas.drawRoundRect(mRect, r, r, mBorderPaint);

		float progress = (mProgress - getMin()) / (mMax - mMin);
		mRect.inset(1.5f * mBorderStroke, 1.5f * mBorderStroke);
		mRect.right = mRect.left + (mRect.width() * progress);
		r = Math.min(mRect.width() / 2, mRect.height() / 2);

		boolean active = mIsDragging || isFocused();
		mSliderPaint.setColor(active ? colors[0] : colors[1]);
		canvas.drawRoundRect(mRect, r, r, mSliderPaint);
		mProgressRect.set(mRect);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The desired height is 4 border strokes plus the fill (7 strokes), which matches onDraw's
		// insets of 2 strokes on each side around a 3-stroke fill; with a 2px border that is 14px
		// plus padding. Width asks only for padding.
		int height = 4 * mBorderStroke + mSliderStroke;
		int width = 0;

		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();

		int w, h;
		w = resolveSizeAndState(width, widthMeasureSpec, 0);
		h = resolveSizeAndState(height, heightMeasureSpec, 0);

		setMeasuredDimension(w, h);
	}

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
   }

	void onStartTrackingTouch() {
		mIsDragging = true;
	}

	void onStopTrackingTouch() {
		mIsDragging = false;
	}

	/**
	 * Returns true while enabled so that the view keeps receiving the whole gesture. On ACTION_UP
	 * without a drag, the tap position becomes the new progress.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!isInScrollingContainer()) {
						startDrag(event);
					} else {
						mTouchDownX = event.getX();
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (mIsDragging) {
						trackTouchEvent(event);
					} else {
						final float x = event.getX();
						if (Math.abs(x - mTouchDownX) > mScaledTouchSlop) {
							startDrag(event);
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					if (mIsDragging) {
						trackTouchEvent(event);
						onStopTrackingTouch();
						setPressed(false);
					} else {
						onStartTrackingTouch();
						trackTouchEvent(event);
						onStopTrackingTouch();
					}
					invalidate();
					break;

				case MotionEvent.ACTION_CANCEL:
					if (mIsDragging) {
						onStopTrackingTouch();
						setPressed(false);
					}
					invalidate();
					break;
			}
			return true;
		}
		return false;
	}

	public SliderView setOnSliderChangeListener(OnSliderChangeListener li) {
		mOnSliderChangeListener = li;
		return this;
	}

	/**
	 * Sets the value without calling the listener and without clamping it to the range.
	 */
	public SliderView setProgress(float progress) {
		mProgress = progress;
		invalidate();
		return this;
	}

	/**
	 * Changes only the bounds, without adjusting or redrawing the current progress.
	 */
	public SliderView setRange(float min, float max) {
      mMin = min;
      mMax = max;
      return this;
   }

	public static interface OnSliderChangeListener {
		void onProgressChanged(SliderView slider, float progress, boolean fromUser);
	}
}
