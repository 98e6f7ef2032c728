/*
 * Custom view that draws a two-digit day of month in bold black, with a short Danish weekday name
 * in smaller grey text beneath it. The constructor derives both text sizes from the layout's
 * textSize attribute. setText stores the values and requests a redraw, and onDraw paints both
 * lines with one static Paint that every instance shares.
 */
package selrolor.kultur.thisted;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateView extends View{
	/**
	 * Created by the first instance only, with that instance's size; later instances reuse it as
	 * it is.
	 */
	static Paint mPaint=null;
	
	float textSize=15;
	float weekDayTextSize=15;
	int day=0;
	String weekDay="";
	
	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String android="http://schemas.android.com/apk/res/android";
		String tSize=attrs.getAttributeValue(android, "textSize");
		float density=context.getResources().getDisplayMetrics().density;
		// The digits of the raw attribute are divided by ten and scaled by screen density, e.g.
		// "20sp" at density 2 gives 20 / 10 * 2 = 4 px; the weekday line is half of that.
		textSize=(getTextSize(tSize)/10)*density;
		weekDayTextSize=(float) (textSize*0.5);
		if(mPaint==null){
			mPaint=new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(textSize);
		}
	}
	
	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px      A value in px (pixels) unit. Which we need to convert into dp
	 * @param context Context to get resources and device specific display metrics
	 * @return        A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * Concatenates every run of digits and parses the result, so "12.5sp" becomes 125; a string
	 * with no digits makes parseFloat throw NumberFormatException.
	 */
	float getTextSize(String tSize){
		StringBuffer sBuffer=new StringBuffer();
		Pattern p=Pattern.compile("[0-9]+");
		Matcher m = p.matcher(tSize);
		while (m.find()) {
		  sBuffer.append(m.group());
		}
		return Float.parseFloat(sBuffer.toString());
	}
	
	public void setText(int day, int weekDay){
		this.weekDay=getWeekDay(weekDay);
		this.day=day;
		invalidate();
	}
	
	/**
	 * Maps the Calendar constants SUNDAY to SATURDAY to three-letter Danish names; any other value
	 * yields an empty string, so no weekday text appears.
	 */
	private String getWeekDay(int dayEnum){
		String day="";
		
		switch(dayEnum){
		case Calendar.SUNDAY:
			day="SØN"; break;
		case Calendar.MONDAY:
			day="MAN"; break;
		case Calendar.TUESDAY:
			day="TIR"; break;
		case Calendar.WEDNESDAY:
			day="ONS"; break;
		case Calendar.THURSDAY:
			day="TOR"; break;
		case Calendar.FRIDAY:
			day="FRE"; break;
		case Calendar.SATURDAY:
			day="LØR"; break;
		default:
			day="";
		}
		
		return day;
	}
	
	
	@Override
	public void onDraw(Canvas canvas){
		Log.i("PAINT", "tSize: " + textSize + " weektSize: " + weekDayTextSize);
		Log.i("PAINT", "day: " + weekDay + " monthDay: " + day);
		
		getHeight();
		
		// Colour, size and typeface are all reset here because the previous draw, by this or any
		// other DateView, left the shared paint grey, small and regular.
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText(getPaddedDay(day),0,textSize,mPaint);	

		// Measured while the paint still has the bold day size, and on the unpadded number. With
		// textSize 30, weekday size 15 and bounds.bottom 0, the weekday baseline lands at y = 45.
		Rect bounds = new Rect();
		mPaint.getTextBounds(day+"", 0, (day+"").length(), bounds);
		
		mPaint.setColor(Color.parseColor("#ACACAC"));
		
		mPaint.setTextSize(weekDayTextSize);
		mPaint.setTypeface(Typeface.DEFAULT);
		canvas.drawText(""+weekDay ,0, (bounds.bottom+textSize+weekDayTextSize) , mPaint);
	}
	
	/**
	 * Single digits get a leading zero, so 5 becomes "05" while 12 stays "12".
	 */
	private String getPaddedDay(int day){
		String paddedDay=day+"";
		if(day>9)
			paddedDay=day+"";
		else
			paddedDay="0"+day;
		return paddedDay;
	}
	
}
