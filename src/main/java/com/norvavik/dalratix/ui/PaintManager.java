/*
 * Renders the sequencer's button and slider-thumb bitmaps and draws channel labels sized to fit a
 * rectangle. createButton, createMixerButton and createThumbButton each allocate a new ARGB_8888
 * bitmap of the requested size, paint it and return it without keeping a reference. drawText
 * derives a text size from the measured height of pattern against the target rect, draws the label
 * clipped to that rect, then puts back the shared paint's color and size. newTextPaint gives
 * callers a separate Paint that starts from the shared paint's settings.
 */
package com.norvavik.dalratix.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Builds the bitmaps for buttons and thumbs and draws channel labels. Each drawText call changes
 * the shared text paint and then restores it, so calls must not overlap.
 */
public class PaintManager {

	public static final int DEFAULT_COLOR = Color.argb(0xFF, 51, 181, 229);
	public static final int BKGROUND_COLOR = Color.parseColor("#FFD2CFCF");
	public static final int BORDER_COLOR = Color.parseColor("#FF555555");
	public static final int BORDER_PRESSED_COLOR = 0xFFFFFFFF;
	
	/**
	 * Shared label paint. The constructor sets its base color and fake bold; drawText changes its
	 * color and size only for the length of one call.
	 */
	Paint mTextPaint = new Paint();
	/**
	 * Reused by both measurements in drawText, so after a call it holds the bounds of the last
	 * message drawn.
	 */
	final Rect currentBounds = new Rect();
	/**
	 * This string is measured only for its height. drawText scales every label from it, so
	 * changing it changes the size of all labels.
	 */
	final String pattern = "abc";
	
	public static final int
		COL_BGCOLOR1_NORMAL = 0xFFEEEEEE,
		COL_BGCOLOR1_PUSHED = 0xFF26545C,

		COL_BGCOLOR2_NORMAL = 0xFF888888,
		COL_BGCOLOR2_PUSHED = 0xFF26545C,
		
		COL_BRCOLOR1_NORMAL = 0xFFCCCCCC,
		COL_BRCOLOR1_PUSHED = 0xFF457B87,
		
		COL_BRCOLOR2_NORMAL = 0xFF444444,
		COL_BRCOLOR2_PUSHED = 0xFF457B87;
	
	public PaintManager() {
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.parseColor("#412111"));
		mTextPaint.setFakeBoldText(true);
	}
	
	/**
	 * A pushed button is a flat fill of the second pushed background color. A normal button is a
	 * vertical gradient from the first to the second normal color, with light lines at the top and
	 * left and dark lines at the bottom and right. It is static so PatternSequencer can call it
	 * without an instance.
	 */
	public static Bitmap createButton(int width, int height, boolean pushed)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
        int colorBkgd1 = pushed ? COL_BGCOLOR1_PUSHED : COL_BGCOLOR1_NORMAL;
        int colorBkgd2 = pushed ? COL_BGCOLOR2_PUSHED : COL_BGCOLOR2_NORMAL;
        
        if(pushed) {
        	Rect crRect = new Rect();
        	crRect.left = crRect.top = 0;
        	crRect.bottom = height;
        	crRect.right = width;
			
        	Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(colorBkgd2);
			canvas.drawRect(crRect, paint);
        }
		else {
	        int[] colors = {colorBkgd1, colorBkgd2};
			// Null positions spread the two colors evenly from y = 0 to y = height; CLAMP keeps
			// the end colors beyond that range.
			LinearGradient gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);
	        
        	Rect crRect = new Rect();
        	crRect.left = crRect.top = 0;
        	crRect.bottom = height;
        	crRect.right = width;

        	Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(gradient);
			canvas.drawRect(crRect, paint);
			
	        int brColor1 = pushed ? COL_BRCOLOR1_PUSHED : COL_BRCOLOR1_NORMAL;
	        int brColor2 = pushed ? COL_BRCOLOR2_PUSHED : COL_BRCOLOR2_NORMAL;
	        
	        // The light line sits at y = 1. Dark lines are drawn at height - 1 and at both width -
	        // 2 and width - 1, which gives the right edge a two-pixel band.
	        final int
		        hborder = 1,
		        hborder2 = hborder * 2;
	
			Paint linePaint = new Paint();
			linePaint.setColor(brColor1);
			canvas.drawLine(0, hborder, width, hborder, linePaint);
			canvas.drawLine(0, 0, 0, height - 1, linePaint);
	
			linePaint.setColor(brColor2);
			canvas.drawLine(0, height - 1, width, height - 1, linePaint);
			canvas.drawLine(width - hborder2, 0, width - hborder2, height - 1, linePaint);
			if(!pushed)
				canvas.drawLine(width - 1, 0, width - 1, height - 1, linePaint);
		}
		
		return bitmap;
	}

	/**
	 * When pushed, the bitmap is filled with a vertical gradient between the two pushed background
	 * colors. Otherwise it stays transparent apart from a border stroked in BORDER_COLOR. A stroke
	 * is centered on the rect edge, so about half of the 2-pixel width falls outside the bitmap.
	 */
	public Bitmap createMixerButton(int width, int height, boolean pushed) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect crRect = new Rect(0, 0, width, height);
        
		Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (pushed) {
	        int[] colors = {
	        		pushed ? COL_BGCOLOR1_PUSHED : COL_BGCOLOR1_NORMAL, 
	        		pushed ? COL_BGCOLOR2_PUSHED : COL_BGCOLOR2_NORMAL};
			LinearGradient gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(crRect, paint);
        }
        else {
			paint.setColor(BORDER_COLOR);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setShader(null);
			canvas.drawRect(crRect, paint);
        }
		return bitmap;
	}

	/**
	 * Fills a horizontal three-stop gradient that uses the first color at both edges and the
	 * second in the middle, then strokes a border and a 1-pixel center line. Example: with width
	 * 40, the line is drawn at x = 20.
	 */
	public Bitmap createThumbButton(int width, int height, boolean pressed) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect crRect = new Rect(0, 0, width, height);
		
        int[] colors = {
        		pressed ? COL_BGCOLOR1_PUSHED : COL_BGCOLOR1_NORMAL, 
        		pressed ? COL_BGCOLOR2_PUSHED : COL_BGCOLOR2_NORMAL,
        		pressed ? COL_BGCOLOR1_PUSHED : COL_BGCOLOR1_NORMAL};
		LinearGradient gradient = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP);
        
		Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(COL_BGCOLOR1_NORMAL); 
        paint.setShader(gradient);
        canvas.drawRect(crRect, paint);

        paint.setColor(BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // The shader is cleared so that the border and the center line use BORDER_COLOR rather
        // than the gradient.
        paint.setShader(null);
        canvas.drawRect(crRect, paint);
        
        paint.setStrokeWidth(1);
        canvas.drawLine(width/2, 0, width/2, height, paint);

        return bitmap;
	}
	
	/**
	 * Draws at the base size the rect allows, with a scale of 1.0.
	 */
	public void drawText(Canvas canvas, Rect rect, String message, boolean pushed, boolean muted)
	{
		drawText(canvas, rect, message, pushed, muted, 1.0f);
	}
	
	public void drawText(Canvas canvas, Rect rect, String message, boolean pushed, boolean muted, float scale)
	{		
		// Color and size are saved here and restored at the end, so each call leaves mTextPaint as
		// it found it.
		int savedColor = mTextPaint.getColor();
        if(muted)
    		mTextPaint.setColor(0xFF776666);
		
		// Colors are applied in order: muted, then empty message, then pushed. A pushed label is
		// therefore always white, even when it is muted or empty.
		if(message.length() == 0)
			mTextPaint.setColor(Color.GRAY);
		
        mTextPaint.getTextBounds(pattern, 0, pattern.length(), currentBounds);
        final float h = currentBounds.height();
        final float defaultTextSize = mTextPaint.getTextSize();
        final float ps = 0.43f;
        // The label is sized so that "abc" takes 0.43 of the rect height, then multiplied by scale.
        // Example: a rect 100 tall, with "abc" 20 px tall at size 30, gives a multiplier of 2.15
        // and a size of 64.5.
        float textSizeMultiplier = ps * rect.height() / (h) ;
        mTextPaint.setTextSize(textSizeMultiplier * defaultTextSize * scale);
        
        // The message is measured again at the new size so it can be centered. th is the spare
        // height, and half of it is the top shift. The baseline falls 3.75/4 of the text height
        // below that. Example: a rect at top 0 and 100 tall, with text 40 tall, gives th 60,
        // shiftY 30 and textY 0 + 30 + 37 = 67.
        mTextPaint.getTextBounds(message, 0, message.length(), currentBounds);
        float th = rect.height() - currentBounds.height();
        int shiftX = 3;
        int shiftY = (int) th / 2;
        int textY = rect.top + shiftY + (int)(3.75 * currentBounds.height() / 4.0);
        int startX = rect.left + shiftX;
        
        if(pushed)
        	mTextPaint.setColor(0xFFFFFFFF);

        // The clip keeps a long label inside its rect, and restore removes the clip before
        // anything else is drawn.
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawText(message, startX, textY, mTextPaint);
        canvas.restore();

        mTextPaint.setColor(savedColor);
        mTextPaint.setTextSize(defaultTextSize);
	}

	/**
	 * The returned Paint is a separate object, so changing it does not affect the label paint
	 * drawText uses.
	 */
	public Paint newTextPaint() {
		return new Paint(mTextPaint);
	}

}
