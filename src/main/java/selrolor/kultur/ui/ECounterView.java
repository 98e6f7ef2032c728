/*
 * Draws a segmented meter. The first num out of outOf segments are filled in the active colour,
 * each segment is separated by a vertical line, and a border is drawn in the passive colour.
 * setCount supplies the values and schedules the redraw.
 */
package selrolor.kultur.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ECounterView extends View {

    Paint mPaint;
    Context mContext;
	float scaleFactor;

	double num = 0.0;
	int outOf = 0;
	int passiveColor = Color.parseColor("#5c5c5c");
	int activeColor = Color.parseColor("#ACACAC");
	int stroke = 1;//px
	
	public ECounterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public ECounterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ECounterView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		scaleFactor = mContext.getResources().getDisplayMetrics().density;
		
		// Compound assignment truncates to int: density 1.5 leaves 1 px, density 2 gives 2 px.
		stroke *= scaleFactor;
		
		mPaint = new Paint();
		mPaint.setColor(passiveColor);
		mPaint.setStrokeWidth(stroke);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFilterBitmap(true); 
	    mPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		
		mPaint.setColor(activeColor);
		// With w 300, num 2.5 and outOf 5, the fill ends at x 150; fractional counts fill part of
		// a segment.
		Rect activeSpace = new Rect(0,0,(int) (1.0*w*num/outOf), h);
		canvas.drawRect(activeSpace , mPaint);
		
		// With w 300, outOf 5 and stroke 2, sp becomes 58, so dividers fall at x 2, 62, 122, 182
		// and 242, still in the active colour.
		int sp = (int) (w*1.0/outOf);//spacing
		sp -= stroke;
		int offSet = stroke;
		// When outOf is 0, as before setCount is called, no dividers are drawn.
		for(int i=0; i<outOf; i++) {
			canvas.drawLine(offSet, 0, offSet, h, mPaint);
			offSet += stroke + sp;
		}
		
		mPaint.setColor(passiveColor);
		
		// The right and bottom edges are inset by the stroke so the border stays inside the view.
		canvas.drawLine(0, 0, 0, h,  mPaint);
		canvas.drawLine(w-stroke, 0, w-stroke, h,  mPaint);
		canvas.drawLine(0, 0, w, 0,  mPaint);
		canvas.drawLine(0, h - stroke, w, h - stroke,  mPaint);
		super.onDraw(canvas);
	}

	public void setCount(double count, int outOf, int color) {
		this.num = count;
		this.outOf = outOf;
		activeColor = color;
		invalidate();
	}
}
