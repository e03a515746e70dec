/*
 * A scrollable grid view that draws channel rows of on/off notes against a step ruler, and turns
 * touches into scrolling, note toggles and listener callbacks. onMeasure derives the header,
 * label, row and cell sizes and takes cached bitmaps from the shared CellRenderer. onDraw then
 * composes the background, the visible rows clipped below the header, the ruler and a playhead
 * highlight. dispatchTouchEvent routes down, move and up events to handlers that share lastTouch,
 * dragDistance, pressedRow and leftButtonPressed. Subclasses persist toggles through setNote2 and
 * react to scrolling in onScrolled. onMeasure has to run before drawing or hit-testing, because
 * every size field starts at zero.
 */
package com.norvavik.dalratix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvavik.dalratix.ui.CellRenderer;

import java.util.ArrayList;
import java.util.List;

public abstract class Sequencer extends View
{
	/**
	 * Sum of the absolute pixel deltas of each move since the last touch down, kept per axis.
	 * Release compares it against 16 pixels and handleLongClick against 10 to tell a drag from a
	 * tap.
	 */
	Point dragDistance;
	/**
	 * onTouchMove clamps it to 0 through stepCount * cellWidth minus the visible grid width.
	 */
	long scrollX; // in pixels
	/**
	 * Ruler area from labelWidth - 1 to the right edge, with the header's height; rebuilt on each
	 * measure. onDraw also uses its bottom as the top of the row region.
	 */
	Rect clipRect;

	CellRenderer renderer;
	/**
	 * Scratch rectangle shared by the drawing code for text and clip bounds; it is overwritten by
	 * each set call.
	 */
	final Rect tmpRect;
	
	/**
	 * Gets step, end, menu, sample-list and channel-menu events; may be null, which several call
	 * sites check.
	 */
	SequencerListener listener;
	
	int headerHeight;
	int labelWidth; //pixels
	int cellWidth; //pixels
	
	/**
	 * Total number of steps; it bounds horizontal scrolling and decides the end case in drawRuler
	 * and onTouchUp.
	 */
	int stepCount;
	
	/**
	 * Columns visible at once; onMeasure splits the width right of the labels into this many
	 * cells.
	 */
	int columnCount;
	/**
	 * Recomputed as scrollX / cellWidth in getPlayheadX and onTouchMove.
	 */
	int firstColumn; //first visible column
	/**
	 * When true and drawRuler finds the last step in view, a ">>" button is painted at the right
	 * edge.
	 */
	boolean showNextButton;

	/**
	 * Absolute step under the playhead, or -1 for none; drawCursor highlights it only while it
	 * lies among the visible columns.
	 */
	int playingStep;
	boolean leftButtonPressed;
	
	/**
	 * ChannelRow objects in display order; the list is raw, so every read casts.
	 */
	List rows;
	/**
	 * Copy of rows.size(), kept in step by addRows and reset; onDraw and rowAt bound their loops
	 * and results by it.
	 */
	int rowCount;
	int rowHeight;
	/**
	 * Vertical scroll in pixels, clamped to 0 through the height of all rows minus visibleRows
	 * rows.
	 */
	int scrollY;
	int visibleRows;
	/**
	 * Row whose label cell was touched down on, or -1; onDraw uses it to draw that label as
	 * active.
	 */
	int pressedRow;
	/**
	 * Previous touch point; each move event takes its deltas from it.
	 */
	Point lastTouch;
	boolean scrolling;
	
	boolean showPlayhead;
	boolean showMenuButton;
	
	/**
	 * References copied from the renderer after every measure; onDraw and the hit tests read their
	 * sizes.
	 */
	public Bitmap cellBitmap;
	public Bitmap rowBitmap;
	public Bitmap rulerBitmap;
	public Bitmap activeCellBitmap;
	public Bitmap backgroundBitmap;
	String menuLabel;
	
	/**
	 * Sets scroll and size defaults and registers with the shared renderer; the menu button shows
	 * only above API level 10, which overrides the earlier true.
	 */
	public Sequencer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		scrollY = 0;
		visibleRows = 8;
		columnCount = 16;
		stepCount = 16;
		firstColumn = 0;
		playingStep = -1;
		scrollX = 0;
		lastTouch = new Point();
		scrolling = false;
		pressedRow = -1;
		showPlayhead = true;
		showMenuButton = true;
		
		renderer = CellRenderer.getInstance();
		rows = new ArrayList();
		tmpRect = new Rect();
		dragDistance = new Point();
		
		renderer.attach(this);
		
    	setLongClickable(true);
		setOnLongClickListener(new SequencerLongClickListener(this));
		menuLabel = context.getString(R.string.menu);
		showMenuButton = Build.VERSION.SDK_INT > 10;	
	}
	
	final void setListener(SequencerListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Passes the new row's index (rowCount still equals the list size before the add) and twice
	 * the visible column count.
	 */
	protected ChannelRow createRow()
	{
		ChannelRow row = new ChannelRow(this);
		row.init(rowCount, columnCount * 2);
		return row;
	}
	
	/**
	 * Keeps rowCount equal to rows.size() and requests layout so sizes and bitmaps are rebuilt; a
	 * count of zero or less adds nothing but still requests layout.
	 */
	final void addRows(int count)
	{
		for(int i = 0; i < count; i++)
		{
			ChannelRow row = createRow();
			rows.add(row);			
			rowCount = rows.size();
		}
		
		requestLayout();
	}
	
	final int getRowCount()
	{
		return rows.size();
	}
	
	final void setStepCount(int count)
	{
		stepCount = count;
		requestLayout();
	}
	
	final int getStepCount()
	{
		return stepCount;
	}
		
	/**
	 * Empties the grid and returns scrolling to the origin without layout or redraw; callers add
	 * rows and set the step count afterwards.
	 */
	final void reset()
	{
		stepCount = 0;
		firstColumn = 0;
		rowCount = 0;
		scrollY = 0;		
		scrollX = 0;
		rows.clear();
	}
	
	/**
	 * Returns the x at which the repeating row and ruler bitmaps start, and updates firstColumn as
	 * a side effect. Example: cellWidth 40, columnCount 16 (columnX 640), scrollX 700, labelWidth
	 * 96 give firstColumn 17, ox 60 and x 36.
	 */
	private int getPlayheadX()
	{
	    int columnX = columnCount * cellWidth; //width of the visible columns
		firstColumn = (int) ((long)scrollX / cellWidth); //calculate first visible pos
		int ox = (int) ((long)scrollX % columnX); //calculate offset
		int x = labelWidth - ox; //calculate playhead X
	    return x;
	}
	        
    /**
     * Maps a view y to a row index, taking account of the header and a partly scrolled top row.
     * Example: headerHeight 40, rowHeight 50, scrollY 120, y 100 give y 60, ry 20, st 2 and row 2
     * + 80 / 50 = 3. Returns -1 in the header or below the last row.
     */
    final int rowAt(int y) 
    {
        if (y>= headerHeight) 
        {
        	int st = 0; //first visible row
        	y = y - headerHeight; //subtract ruler
        	int ry = scrollY % rowHeight; //subtract row offset
        	st = scrollY / rowHeight; //st is first visible row index
        	int i = st + (ry + y) / rowHeight; //calculate row index
        	return i < rowCount ? i : - 1;                         
        }
        return -1;
    }
 
    /**
     * Maps an x to an absolute column. Example: cell bitmap width 96, cellWidth 40, scrollX 700
     * (firstColumn 17, off 20), x 150 give (54 + 20) / 40 + 17 = 18.
     */
    private int columnAt(int x) 
    {
        x = x - cellBitmap.getWidth(); //subtract label pos
        int off = (int) (scrollX % (long)cellWidth);
        return ((x + off) / cellWidth + firstColumn);      
    }
	
    final int getFirstVisibleRow()
    {
    	return scrollY / rowHeight;
    }
    
	/**
	 * Uses the spec sizes as they are. Integer leftovers are folded into labelWidth and
	 * headerHeight, so the labels plus the cells fill w and the header plus the rows fill h.
	 * Example: h 500 gives header 41, rowHeight 57, then header 500 - 456 = 44.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    int w = MeasureSpec.getSize(widthMeasureSpec);
	    int h = MeasureSpec.getSize(heightMeasureSpec);
	    setMeasuredDimension(w, h);
	    Object t[] = {"-- Sequencer: w = ", w, " h = ", h };	    
	    
	    headerHeight = (int) (h / 12.0f);
	    rowHeight = (h - headerHeight) / visibleRows;
	    labelWidth = w / 5;
	    cellWidth = (w - labelWidth) / columnCount;
	    // Adds the pixels lost to integer cell division to the label column, so the last cell ends
	    // on the right edge.
	    labelWidth = labelWidth + (w - labelWidth - cellWidth * columnCount);
	    headerHeight = h - (rowHeight * visibleRows);
	    clipRect = new Rect(labelWidth - 1, 0, w, headerHeight);
	    
	    //rebuild bitmaps cache
	    renderer.buildBitmaps(w, h, clipRect, labelWidth, rowHeight, cellWidth, columnCount);
	    this.cellBitmap = renderer.cellBitmap;
	    this.activeCellBitmap = renderer.activeCellBitmap;
	    this.rowBitmap = renderer.rowBitmap;
	    this.rulerBitmap = renderer.rulerBitmap;
	    this.backgroundBitmap = renderer.backgroundBitmap; 
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        
		// Pixels of the top row scrolled under the header; drawing starts that far above the
		// header line.
		int dy = (scrollY % rowHeight); //row offset
		int y = headerHeight - dy;
		
		canvas.save();		
		int bitmapWidth = backgroundBitmap.getWidth();
		int bitmapHeight = backgroundBitmap.getHeight();
		int clipTop = clipRect.bottom;
		// Clips to the area below the header, so partly scrolled rows never paint over the ruler.
		tmpRect.set(0, clipTop, bitmapWidth, bitmapHeight);
        canvas.clipRect(tmpRect);	    	    
        //draw channel rows
        int fromRow = scrollY / rowHeight; //first visible row (scroll below top)
    	// One extra row covers the partial row at the bottom, capped by rowCount.
    	int toRow = Math.min(fromRow + visibleRows + 1, rowCount); //last row index            	
		int i = fromRow;
		while(i < toRow) //draw each row
		{
			ChannelRow row = (ChannelRow)rows.get(i);
	        tmpRect.set(0, y, labelWidth, y+rowHeight);
			// The row is drawn before its label bitmap, so the label cell covers any note drawn
			// beneath it.
			drawRow(canvas, i, y);
			Bitmap bitmap = i == pressedRow ? activeCellBitmap : cellBitmap;
			canvas.drawBitmap(bitmap, 0, y, null);
			renderer.drawText(canvas, tmpRect, row.label, i == pressedRow, !row.inactive);

			y = y + rowHeight;
			++i;
		}
		
		// Clip is restored before the ruler, which lies outside the row region.
		canvas.restore();
		//draw ruler area
		drawRuler(canvas);
	
		// y is now the bottom of the last drawn row, so the cursor spans exactly the drawn rows.
		drawCursor(canvas, y, dy);
	}
	
	/**
	 * Notes are placed from the label cell's right edge, minus the scroll offset within a cell.
	 * Index c lands at visible column c, counted from firstColumn, which matches onTouchUp
	 * subtracting firstColumn before it indexes notes. Only a value of 1 is drawn as a note.
	 */
	void drawRow(Canvas canvas, int index, int y)
	{
		//draw regular channel row
		int x = getPlayheadX();
        canvas.drawBitmap(rowBitmap, x, y, null);
        //draw active notes
		ChannelRow row = (ChannelRow)rows.get(index);
	    int ox = (int) (scrollX % (long)cellWidth);
		x = cellBitmap.getWidth() - ox;

		for(int c=0; c < row.notes.length; c++)
		{
			if(row.notes[c] == 1)
			{
				int noteX = x + cellWidth * c;
				CellRenderer.drawNote(canvas, noteX, y, cellWidth, rowHeight);
			}
		}				
	}
	
	/**
	 * Example: playingStep 20, firstColumn 17, cell bitmap width 96, offset 20, cellWidth 40 give
	 * stepOnScreen 3 and cellX 96 - 20 + 120 = 196. A playingStep of -1 is negative whenever
	 * firstColumn is 0 or more, so nothing is drawn.
	 */
	void drawCursor(Canvas canvas, int y, int dy)
	{
		//draw cursor
		int stepOnScreen = playingStep - firstColumn;
		
		boolean visible = stepOnScreen >= 0;
		visible = visible && (stepOnScreen < columnCount);
		
		if(showPlayhead && visible)
		{
		    int ox = (int) (scrollX % (long)cellWidth);
			int cellX = cellBitmap.getWidth() - ox + stepOnScreen * cellWidth;
			int cy = headerHeight - dy;
			Rect rect = new Rect(cellX, cy, cellX + cellWidth, y);
			Paint paint = new Paint();
			paint.setColor(0x3f244444);
			
			canvas.drawRect(rect, paint);
		}		
	}

	void drawRuler(Canvas canvas)
	{
	    int x = getPlayheadX();
		canvas.save();
		canvas.clipRect(clipRect);
		canvas.drawBitmap(rulerBitmap, x - 1, 0, null);
		
	    // Labels go on every fourth column, so one label slot spans four cells.
	    int bitCellWidth = 4*cellWidth;
		
	    int pxOffset = (int) (scrollX % (long)cellWidth);
	    // startX and i align the first label to the group of four that holds firstColumn. Example:
	    // firstColumn 17, cellWidth 40, offset 20 give startX 40 - 20 + 2 * 40 = 100 and i 16, so
	    // the labels read 16, 20, 24, 28, 32.
	    int startX = cellWidth - pxOffset + (3 - (firstColumn) % 4) * cellWidth;
	    int i = firstColumn + (4 - (firstColumn) % 4) - 4;
	    
	    tmpRect.set(startX, headerHeight / 4, startX + bitCellWidth, headerHeight);	    	   
	    for(int ii = 0; ii < 5; ii++)
	    {
	    	// Values above 10 print as they are; smaller ones get a leading "0".
	    	String text = "" + (i > 10 ? "" : "0") + i;
	    	renderer.drawText(canvas, tmpRect, text, true, false);
	    	tmpRect.left += bitCellWidth;
	    	tmpRect.right += bitCellWidth;
	    	i += 4;
	    }
	    
	    // offset is the scroll within a cell minus labelWidth, capped to one cell when above half
	    // a cell. Adding startX, dividing by cellWidth, then adding firstColumn and columnCount
	    // gives a column; the next button shows only when it equals stepCount exactly.
	    int offset = (int) (scrollX % (long)cellWidth) - labelWidth;
	    offset = offset > cellWidth/2 ? cellWidth : offset;
	    int cellIndex = ((offset + startX) / cellWidth + firstColumn) + columnCount;
	    boolean end = cellIndex == stepCount;
	    
	    if(showNextButton && end)
	    {
	    	x = getWidth() - cellWidth - 1;
	    	int buttonWidth = cellWidth + 2;
	    	tmpRect.set(x, 0, x + buttonWidth, headerHeight);
	    	Bitmap bitmap = CellRenderer.createButtonBitmap(buttonWidth, headerHeight, false);
	    	canvas.drawBitmap(bitmap, x, 0, null); //">"
	    	
	    	CellRenderer r = CellRenderer.getInstance();
	    	r.drawText(canvas, tmpRect, ">>", false, false);
	    }
	    
	    // Restores before the menu button, which sits left of the ruler clip.
	    canvas.restore();    		
	    
	    if(showMenuButton)
	    {
		    // The menu button takes the left half of the label column in the header, the same area
		    // onTouchDown tests.
		    x = labelWidth / 2;
	    	tmpRect.set(0, 0, x, headerHeight);	    	
	    	Bitmap bitmap = CellRenderer.createButtonBitmap(x, headerHeight, leftButtonPressed);
	    		    			
	    	canvas.drawBitmap(bitmap, 0, 0, null);
	    	CellRenderer.getInstance().drawText(canvas, tmpRect, menuLabel, leftButtonPressed, false);    			    	
	    }
	    
	}
	
	/**
	 * super runs first so the view's own click and long-click handling still sees the event. Only
	 * down, up and move reach the handlers below, and returning true keeps the rest of the gesture
	 * coming here.
	 */
	@Override
	public boolean dispatchTouchEvent (MotionEvent event)
	{
		super.dispatchTouchEvent(event);
		int x = (int) event.getX();
		int y = (int) event.getY();
		
	    switch(event.getAction())
	    {
	    	case MotionEvent.ACTION_DOWN:
	    		onTouchDown(x, y);
	    	break;
	    	case MotionEvent.ACTION_UP:
	    		onTouchUp(x, y);
	    	break;
	    	case MotionEvent.ACTION_MOVE:
	    		onTouchMove(x, y);
	    	break;
	    }
		
		return true;
	}

	/**
	 * Starts a gesture and clears the drag totals. rowAt gives -1 both in the header and below the
	 * last row, so a touch on the left half of the label column in either place presses the menu
	 * button.
	 */
	boolean onTouchDown(int x, int y) 
	{
		scrolling = false;
		dragDistance.x = 0;
		lastTouch.x = x;
		dragDistance.y = 0;
		lastTouch.y = y;
		pressedRow = -1;
		int lastRowY = rowAt(y);
		boolean h = true;
		Object t[] = {"-- onTouchDown: ", lastRowY };
		if(x < labelWidth && lastRowY >= 0)
		{
			pressedRow = lastRowY;
			invalidate();
		}
		else if(x < labelWidth / 2 && lastRowY == -1)
		{
			leftButtonPressed = h = true;
			invalidate();
		} else
			h = false;
		return h;
	}

	/**
	 * Deltas are last minus current, so dragging left scrolls right. Scrolling happens only when
	 * the gesture did not start on a row label.
	 */
	void onTouchMove(int x, int y) 
	{
		boolean scrolled = false;
		int dx = lastTouch.x - x;
		int dy = lastTouch.y - y;
		lastTouch.x = x;
		lastTouch.y = y;																		
				
		if(pressedRow == -1) //if no row label pressed
		{			
			scrolling = true;
		
			dragDistance.x += Math.abs(dx);
			dragDistance.y += Math.abs(dy);        
		
	        int columnX = columnCount * cellWidth; //width of the visible columns
	        
			if (dx != 0) //scroll horizontally        
			{
				scrollX += dx;
				scrollX = Math.max(scrollX, 0);
				
		        // Scroll range is the full step width minus the visible width. Example: 32 steps,
		        // cellWidth 40, columnX 640 give a maximum of 640.
		        long max = (long)(stepCount * cellWidth) - columnX;
		        // Fewer steps than visible columns leave nothing to scroll
		        max = Math.max(max, 0);

		        scrollX = Math.min(scrollX, max);

		        //calculate first visible pos
		        firstColumn = (int) ((long)scrollX / cellWidth);
			}												

			if (dy != 0) //scroll vertically
			{
				scrollY += dy;
				scrollY = Math.max(scrollY, 0);
						
				// Same clamp vertically: all rows' height minus one screen of rows, never below 0.
				long total = (long)(rowCount * rowHeight); //total height of all rows
				long Y = total - (rowHeight * visibleRows); 
				Y = Math.max(Y, 0);
				if(scrollY > Y) scrollY = (int) Y;
			}
			
			scrolled = true;
		}
		
		if(scrolled)
		{
			onScrolled();
			invalidate();
		}
	}

	/**
	 * Drags over 16 pixels end with no action. A header tap right of the labels moves the step
	 * position, and tapping column stepCount - 1 reports the end instead (16 steps: column 15). A
	 * grid tap toggles a note between 0 and 1 in the visible-relative array and gives setNote2 the
	 * absolute column. A label tap opens the sample list. Every path clears the pressed state and
	 * redraws.
	 */
	void onTouchUp(int x, int y) 
	{
		int lastRowY;
		boolean showContextMenu = dragDistance.x > 16 || dragDistance.y > 16;
		if ( showContextMenu )
		{
			pressedRow = -1;
			scrolling = false;
			leftButtonPressed = false;
			invalidate();
		} else {
				if(y < headerHeight )
				{
					if(x > labelWidth && listener != null)
					{
						int column = columnAt(x);
						int stepPos = column == stepCount - 1 ? -1 : column;
						if(stepPos == -1)
							listener.onEndReached();
						else
							listener.onStepPosChanged(stepPos);
					} else if ( leftButtonPressed )
					{
						listener.openMenu();
					}								
				}
				else if(x > labelWidth)
				{
					int column = columnAt(x);
					lastRowY = rowAt(y);
					if(lastRowY != -1 && lastRowY < rows.size())
					{
						ChannelRow row = (ChannelRow)rows.get(lastRowY);			
						column = column-firstColumn;
						int note = (row.notes[column] + 1) % 2;
						row.notes[column] = note;
						setNote2(lastRowY, columnAt(x), note);	
					}
				} else	if(pressedRow != -1 && listener != null)
					listener.openSampleList(pressedRow);
				
				scrolling = false;		
				pressedRow = -1;
				leftButtonPressed = false;
				invalidate();
			}
	}
	
	/**
	 * setNote2 gets the absolute column from columnAt; onScrolled runs after every move that
	 * scrolls.
	 */
	abstract void setNote2 (int rowIndex, int columnIndex, int note);
	abstract void onScrolled();
	
	/**
	 * Acts only when the press began on a row label and moved at most 10 pixels per axis. Clearing
	 * pressedRow keeps the following release from also opening the sample list.
	 */
	final void handleLongClick() 
	{
		if(pressedRow != -1)
		{
			int dragX = dragDistance.x;
			int dragY = dragDistance.y;
			boolean scrolled = dragX > 10 || dragY > 10;
			if(!scrolled)
			{
				if(listener != null)
					listener.showChannelMenu(pressedRow);
				pressedRow = -1;
				invalidate();
			}
		}			
	}
	
}
