/*
 * Names the event columns and the events content URI for the provider, with the directory MIME
 * type; unlike ArticleModel and GeoPointModel it holds no CREATE statement.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Inherits _ID and _COUNT from BaseColumns, so the row _ID stays separate from the EVENT_ID
 * column.
 */
public class Events implements BaseColumns {

	public static final Uri CONTENT_URI = Uri.parse("content://selrolor.kultur.providers.ThistedContentProvider/events");
	public static final String EVENT_ID = "event_event_id";
	public static final String TITLE = "event_title";
	public static final String TIME = "event_time_string";
	public static final String TEXT = "event_text";
	public static final String TYPE = "event_type";
	public static final String TYPE_ID = "event_type_id";
	public static final String CATEGORY_ID = "event_cat_id";
	public static final String PLACE_ID = "event_parent_place_id";
	public static final String STARS_AMOUNT = "event_starrings";
	public static final String STARRED = "event_starred";
	/**
	 * READ_STATUS and SHARE_URL lack the event_ prefix the other columns share, so queries should
	 * use the constants rather than rebuild names by pattern.
	 */
	public static final String READ_STATUS = "read_or_unread";
	public static final String START_TIME = "event_time_start";
	public static final String END_TIME = "event_time_end";
	public static final String TIME_CREATED = "event_time_created";
	public static final String TIME_MODIFIED = "event_time_modified";
	public static final String PRICE = "event_price";
	public static final String PRICE_TEXT = "event_price_text";
	public static final String ORGANIZER_ID = "event_organizer_id";
	public static final String ORGANIZER_TITLE = "event_organizer_title";
	public static final String SHARE_URL = "share_url_link";
	
	/**
	 * The dir MIME type marks a cursor of many rows; its suffix matches the last path segment of
	 * CONTENT_URI.
	 */
	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted."+"events";
	}	
}
