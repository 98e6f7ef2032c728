/*
 * Names the event-category columns and content URI served by ThistedContentProvider, plus the
 * directory MIME type that getContentType returns.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class EventCategories implements BaseColumns {
	
	public static final Uri CONTENT_URI = Uri.parse("content://selrolor.kultur.providers.ThistedContentProvider/event_categories");
	public static final String CATEGORY_ID = "cat_id";
	public static final String TITLE = "title";
	public static final String PARENT = "eventcat_parent";
	public static final String SUBSCRIBED = "subscribed";
	public static final String TIME_SUBSCRIBED = "time_subscribed";
	
	/**
	 * The suffix matches the last path segment of CONTENT_URI.
	 */
	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted."+"event_categories";
	}	
}
