/*
 * Static data for the events section: twelve images, labels and category ids that match by index.
 * It also counts future events per category from the Events provider.
 */
package selrolor.kultur.frontpage;

import android.content.ContentResolver;
import android.database.Cursor;

import selrolor.kultur.providers.Events;
import selrolor.kultur.thisted.R;

public class EventSection {

	public static int[] eventSubCatImgs = {
		R.drawable.arrangementer_alle,
		R.drawable.erhverv,
		R.drawable.foredrag,
		R.drawable.fritid,
		R.drawable.handel_og_byliv,
		R.drawable.kirke_og_religion,
		R.drawable.koncert,
		R.drawable.sport,
		R.drawable.teater,
		R.drawable.ud_i_naturen1,
		R.drawable.udstillinger,
		R.drawable.uddannelse
	};

	public static String[] eventSubCatStrings = {"Alle","Erhverv","Foredrag","Fritid","Handel/Byliv","Kirke/Religion","Koncert","Sport","Teater","Ud i naturen","Udstillinger","Uddannelse"};
	/**
	 * -1 stands for all categories; getEventCount drops the category filter for it.
	 */
	public static long[] eventSubCatId = { -1, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 301 };
	public static int eventTextViewBgColorTransp = 0xcc00B9F1;
	private static String[] columns = new String[]{"_id","event_cat_id","event_time_start","event_title"};

	static class PlaceSubCategoryObject {

		String name;
		long subCatId;

		public PlaceSubCategoryObject(String name, long subCatId){
			this.name = name;
			this.subCatId = subCatId;
		}
	}

	/**
	 * Counts events starting strictly after the current time, within one category or across all of
	 * them for -1. The cursor is closed once its count is read.
	 */
	public static int getEventCount(long subCatId, ContentResolver contentResolver){
		Cursor eventCountCursor;

		// -1 counts upcoming events of all categories
		if (subCatId != -1){
			eventCountCursor = contentResolver.query(Events.CONTENT_URI,
					columns,"event_time_start > "+System.currentTimeMillis()+" AND event_cat_id = ?",
					new String[]{""+subCatId}, null);
		} else {
			eventCountCursor = contentResolver.query(Events.CONTENT_URI, 
					columns, "event_time_start > "+System.currentTimeMillis(), 
					null,
					null);	
		}

		int result = eventCountCursor.getCount();
		eventCountCursor.close();

		return result;
	}
}
