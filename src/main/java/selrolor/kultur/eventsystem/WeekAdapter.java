/*
 * Builds 52 consecutive weeks that start on Monday, beginning with the current week, and serves
 * them to an Android list as rows. The constructor moves one Calendar forward seven days at a
 * time. For each week it records the week number, the year that week is numbered in (from
 * weekYear) and a month label. getMonthString moves that shared calendar to the week's last
 * millisecond and then puts it back. getView draws a grey row for every week except the one at
 * markedPosition, which setMark changes. WeekObject turns its week and year back into start and
 * end milliseconds.
 */
package selrolor.kultur.eventsystem;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import selrolor.kultur.thisted.R;

public class WeekAdapter extends BaseAdapter {
	private Context mContext;
	LayoutInflater inflater;
	/**
	 * Number of weeks built; getCount returns weeks.length, which equals this value.
	 */
	int count = 52;

	WeekObject[] weeks;
	/**
	 * Index of the row drawn in black; 0 is the current week.
	 */
	int markedPosition = 0;

	public WeekAdapter(Context c, LayoutInflater inflater) {
		this.inflater = inflater;
		mContext = c;

		Calendar today = Calendar.getInstance();
		// Set before WEEK_OF_YEAR is read so weeks count from Monday; WeekObject.getStart sets the
		// same, so both number weeks alike.
		today.setFirstDayOfWeek(Calendar.MONDAY);
		int weeknumber = today.get(Calendar.WEEK_OF_YEAR);
		// YEAR alone would be wrong at the turn of the year, because a late December day can sit
		// in next year's week 1.
		int year = weekYear(today);

		// With every field cleared and only WEEK_OF_YEAR and YEAR set, the calendar resolves to
		// the first day of that week at 00:00.
		today.clear();
		today.set(Calendar.WEEK_OF_YEAR, weeknumber);
		today.set(Calendar.YEAR, year);
		
		weeks = new WeekObject[count];

		for (int i=0; i<count; i++) { 
			// getMonthString moves today but restores it before returning, so the fields read
			// below still describe the week start.
			String month = getMonthString(today);
			// A week that spans the new year gets the later year when it is that year's week 1.
			year = weekYear(today);

			weeks[i] = new WeekObject(today.get(Calendar.WEEK_OF_YEAR), year, month);

			// Seven calendar days, so the next start stays on Monday 00:00 also in the weeks the
			// clocks change.
			today.add(Calendar.DAY_OF_MONTH, 7);
		}
	}

	/**
	 * The year that cal's week is numbered in: late in December the day may be in next year's
	 * week 1, early in January in the last week of the year before.
	 */
	public static int weekYear(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		// A December day whose WEEK_OF_YEAR is 1 belongs to the following year, so YEAR Y becomes
		// Y+1.
		if (cal.get(Calendar.WEEK_OF_YEAR) == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER) year++;
		// The >= test covers weeks 52 and 53: a January day in such a week belongs to year Y-1.
		if (cal.get(Calendar.WEEK_OF_YEAR) >= 52 && cal.get(Calendar.MONTH) == Calendar.JANUARY) year--;
		return year;
	}

	/**
	 * Gives the start month name and the four-digit year, or, when the week ends in another month,
	 * start-end month names and the last two digits of the end year.
	 */
	private String getMonthString(Calendar cal) {
		String result = "";
		// Saved before cal is moved to the week's end, where MONTH may differ.
		int startMonth = cal.get(Calendar.MONTH);
		switch (cal.get(Calendar.MONTH)){

		case 0:
			result += mContext.getString(R.string.jan);
			break;
		case 1:
			result += mContext.getString(R.string.feb);
			break;
		case 2:
			result += mContext.getString(R.string.mar);
			break;
		case 3:
			result += mContext.getString(R.string.apr);
			break;
		case 4:
			result += mContext.getString(R.string.maj);
			break;
		case 5:
			result += mContext.getString(R.string.jun);
			break;
		case 6:
			result += mContext.getString(R.string.jul);
			break;
		case 7:
			result += mContext.getString(R.string.aug);
			break;
		case 8:
			result += mContext.getString(R.string.sep);
			break;
		case 9:
			result += mContext.getString(R.string.oct);
			break;
		case 10:
			result += mContext.getString(R.string.nov);
			break;
		case 11:
			result += mContext.getString(R.string.dec);
			break;
		}

		// Needed to restore cal at the end, because the constructor keeps using the same Calendar
		// object.
		long weekStart = cal.getTimeInMillis();
		// Seven calendar days less 1 ms land on the last instant of the week, also when the clocks
		// change, so a week ending exactly at month end is not counted as crossing into the next
		// month.
		cal.add(Calendar.DAY_OF_MONTH, 7);
		cal.add(Calendar.MILLISECOND, -1);

		if (cal.get(Calendar.MONTH) != startMonth) {
			switch (cal.get(Calendar.MONTH)) {
			case 0:
				result += "-" + mContext.getString(R.string.jan);
				break;
			case 1:
				result += "-" + mContext.getString(R.string.feb);
				break;
			case 2:
				result += "-" + mContext.getString(R.string.mar);
				break;
			case 3:
				result += "-" + mContext.getString(R.string.apr);
				break;
			case 4:
				result += "-" + mContext.getString(R.string.maj);
				break;
			case 5:
				result += "-" + mContext.getString(R.string.jun);
				break;
			case 6:
				result += "-" + mContext.getString(R.string.jul);
				break;
			case 7:
				result += "-" + mContext.getString(R.string.aug);
				break;
			case 8:
				result += "-" + mContext.getString(R.string.sep);
				break;
			case 9:
				result += "-" + mContext.getString(R.string.oct);
				break;
			case 10:
				result += "-" + mContext.getString(R.string.nov);
				break;
			case 11:
				result += "-" + mContext.getString(R.string.dec);
				break;
			}
			// For a four-digit year substring(2) keeps the last two digits. A week running from
			// December into January shows the later year.
			String yearString = "" + cal.get(Calendar.YEAR);
			result += " " + yearString.substring(2);
		} else {
			// The week stays in one month, so this is also the start year.
			result += " " + cal.get(Calendar.YEAR);
		}
		cal.setTimeInMillis(weekStart);

		return result;
	}

	/**
	 * Maps Calendar.JANUARY to DECEMBER (0 to 11) to an uppercase month name; any other value
	 * gives "ERROR".
	 */
	private String intToMonthString (int month){
		String out = "";
		switch (month) {
		case Calendar.JANUARY: 
			out = "JANUAR";
			break;
		case Calendar.FEBRUARY: 
			out = "FEBRUAR";
			break;
		case Calendar.MARCH: 
			out = "MARTS";
			break;
		case Calendar.APRIL: 
			out = "APRIL";
			break;
		case Calendar.MAY: 
			out = "MAJ";
			break;
		case Calendar.JUNE: 
			out = "JUNI";
			break;
		case Calendar.JULY: 
			out = "JULI";
			break;
		case Calendar.AUGUST: 
			out = "AUGUST";
			break;
		case Calendar.SEPTEMBER: 
			out = "SEPTEMBER";
			break;
		case Calendar.OCTOBER: 
			out = "OKTOBER";
			break;
		case Calendar.NOVEMBER: 
			out = "NOVEMBER";
			break;
		case Calendar.DECEMBER: 
			out = "DECEMBER";
			break;
		default: 
			out = "ERROR";
			break;
		}
		return out;
	}

	@Override
	public int getCount() {
		return weeks.length;
	}

	@Override
	public Object getItem(int position) {
		return weeks[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		WeekObject item = (WeekObject) getItem(position);
		// A new row is inflated only when there is no recycled view. Its TextViews are looked up
		// once and kept in the tag, so binding a reused row skips findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cal_week_item, parent,
					false);
			holder = new ViewHolder();
			holder.weekView = (TextView) convertView
					.findViewById(R.id.week_item_week);
			holder.monthView = (TextView) convertView
					.findViewById(R.id.week_item_month);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.weekView.setText( "UGE " + item.week);
		holder.monthView.setText(item.month);
		
		// Both branches set a color because a recycled row keeps whatever color it had at its last
		// position.
		if (markedPosition == position) {
			holder.weekView.setTextColor(Color.parseColor("#000000"));
			holder.monthView.setTextColor(Color.parseColor("#000000"));
		} else {
			holder.weekView.setTextColor(Color.parseColor("#ACACAC"));
			holder.monthView.setTextColor(Color.parseColor("#ACACAC"));
		}
		
		return convertView;
	}

	public void setMark(int markPos) {
		markedPosition = markPos;
		// Makes the list call getView again so the black highlight moves to the new row.
		notifyDataSetChanged();
	}

	public WeekObject[] getWeekObjects() {
		// Hands out the adapter's own array, so changes to its elements are seen by getView.
		return weeks;
	}

	static class ViewHolder {
		TextView weekView;
		TextView monthView;
	}

	class WeekObject {

		int week;
		int year;
		String month;

		/**
		 * year must be the week year from weekYear, not the calendar year of the start day, or
		 * getStart resolves the wrong week.
		 */
		WeekObject(int aWeek, int aYear, String aMonth) {
			week = aWeek;
			month = aMonth;
			year = aYear;
		}
		
		public long getStart () {
			// Resolves week and year to that week's first day at 00:00 local time, as the
			// constructor does. A week-1 year can therefore give a start in the preceding
			// December.
			Calendar today = Calendar.getInstance();
			today.clear();
			today.setFirstDayOfWeek(Calendar.MONDAY);

			today.set(Calendar.WEEK_OF_YEAR, week);
			today.set(Calendar.YEAR, year);
			Date d = today.getTime();
			return d.getTime();
		}
		
		public long getEnd () {
			Calendar today = Calendar.getInstance();
			today.clear();
			today.setFirstDayOfWeek(Calendar.MONDAY);

			// The last millisecond of the week: seven calendar days after the start, less 1 ms, also
			// in the weeks the clocks change.
			today.setTimeInMillis(getStart());
			today.add(Calendar.DAY_OF_MONTH, 7);
			today.add(Calendar.MILLISECOND, -1);
			
			Date d = today.getTime();
			return d.getTime();
		}
	}
}
