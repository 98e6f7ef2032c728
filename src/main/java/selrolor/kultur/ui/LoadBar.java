/*
 * Draws a progress bar as a one-colour outline with a filled rectangle covering the progress
 * fraction of the width. Either setProgress overload stores the fraction and schedules a redraw.
 */
package selrolor.kultur.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import selrolor.kultur.thisted.R;

public class LoadBar extends View {

	Paint mPaint;
	double progress;
	int loadColor;
	
	public LoadBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadColor = context.getResources().getColor(R.drawable.roskilde_neutral);
		mPaint = new Paint();
		mPaint.setColor(loadColor);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(0.3f);
	}
	
	public void setProgress(double progress) {
		this.progress = progress;
		invalidate();
	}
	
	public void setProgress(long index, long total) {
		// The 1.0 factor forces floating-point division: index 3 of total 12 gives 0.25.
		this.progress = 1.0 * index / total;
		invalidate();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int pW = canvas.getWidth();
        // Compound multiply truncates back to int: width 400 at progress 0.25 fills 100 px.
        pW *= progress;
        
        canvas.drawLine(0f,0f, w, 0f, mPaint);
        canvas.drawLine(0f,0f, 0f, h, mPaint);
        // The bottom and right lines are pulled in by the stroke width so they stay on the canvas.
        canvas.drawLine(0f,h-mPaint.getStrokeWidth(), w, h-mPaint.getStrokeWidth(), mPaint);
        canvas.drawLine(w-mPaint.getStrokeWidth(),0f, w-mPaint.getStrokeWidth(), h, mPaint);
        canvas.drawRect(0,0, pW, h, mPaint);
    }	
	
}
