package selrolor.kultur.frontpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws right-aligned lines, one per "\n", from the bottom of the view upward.
 */
@SuppressLint({ "ParserError", "ParserError", "ParserError", "ParserError", "ParserError", "ParserError", "ParserError" })
public class UnsqueezableTextView extends View{
	float textSize = 15f;
	float realWidth = 150f;
	float paddingRight = 0f;
	String text = "SANJSNSNAD";
	// Each instance has its own, with its own text size.
	Paint mPaint;

	public UnsqueezableTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		//get attributes
        String xmlProvidedSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
        String xmlProvidedWidth = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");
        String xmlProvidedPadding = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "paddingRight");

        final float scale = context.getResources().getDisplayMetrics().density;
        // A value such as "15.0sp" parses to 150, and dividing by 10 gives 15.0 before scaling by
        // density. A value must carry exactly one decimal digit to come out as written.
        realWidth = (getTextSize(xmlProvidedWidth)/10)*scale;
        textSize = (getTextSize(xmlProvidedSize)/10)*scale;
        paddingRight = (getTextSize(xmlProvidedPadding)/10)*scale;
        if (mPaint == null){
        	mPaint = new Paint();
        	mPaint.setColor(Color.WHITE);
	        mPaint.setAntiAlias(true);
	        mPaint.setTextSize(textSize);
        }
	}
	
	public UnsqueezableTextView(Context context, AttributeSet attrs,int defStyle){
		this(context, attrs);
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // 160 dpi is the baseline. At 320 dpi, 100 px gives 50 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	// Joins every digit run and drops all other characters, so "12.5dip" becomes 125.
	float getTextSize(String textAttr){
		StringBuffer sBuffer = new StringBuffer();
        Pattern p = Pattern.compile("[0-9]+");
        Matcher m = p.matcher(textAttr);
        while (m.find()) {
            sBuffer.append(m.group());
        }
        return Float.parseFloat(sBuffer.toString());
	}
	
	public void setString(String text){
		this.text = text;
		Log.i("","new text: "+text);
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
		//Return current width
		//We still really don't know the current size
		//We know it the first time this view is run, but we won't know it
		//the next time onMeasure is called

		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// One line per "\n", as onDraw splits the text, each textSize+paddingRight high.
		linesTotalHeight = text.split("\n", -1).length * (int) (textSize+paddingRight);
		setMeasuredDimension(width, (int)(linesTotalHeight+paddingRight));
	}
	
	int lineHeight = 50;
	int linesTotalHeight = 70;
	
	@Override
	protected void onDraw(Canvas canvas) {
		ArrayList<String> lines = new ArrayList<String>();
		boolean read = false;
		int offset = 0;
		while(!read){
			//loop through new lines
			int charAt = text.indexOf("\n", offset);
			if (charAt == -1){
				//no new line was found, read last line
				lines.add(text.substring(offset, text.length()));
				read = true;
			}else{
				lines.add(text.substring(offset, charAt));
				offset = charAt+1;
			}
		}
		
		//reverse order to calculate padding to bottom on single textviews
		Collections.reverse(lines);
		
		// paddingRight also serves as vertical spacing. Starting at minus the padding puts the
		// first baseline at linesTotalHeight. With textSize 30 and padding 10, lineHeight is 40,
		// and two lines have baselines at 80 and 40.
		int lineOffset = (int) (-1*paddingRight);

		lineHeight = (int) (textSize+paddingRight);
		
		//calculate aggregated linesHeight
		linesTotalHeight = lines.size() * lineHeight;
		
		for(String line : lines){
			//get right padding
			Rect textBounds = new Rect();
			mPaint.getTextBounds(line, 0, line.length(), textBounds);
			int textWidth = textBounds.right;
			
			// x is the canvas width minus the text width minus paddingRight, which right-aligns
			// each line.
			canvas.drawText(line, canvas.getWidth() - textWidth-paddingRight, linesTotalHeight- lineOffset-paddingRight, mPaint);
			lineOffset += lineHeight;
		}
		
		super.onDraw(canvas);
		Log.i("","redrawn with: "+text);
	}

}
