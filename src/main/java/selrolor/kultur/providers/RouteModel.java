/*
 * Contract for routes: its URI path, MIME subtype and several column names derive from identifier,
 * and it carries the SQL that creates its table.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class RouteModel implements BaseColumns {

	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted."
				+ identifier;
	}

	/**
	 * Declared above the fields that read it. Static fields initialize in text order, so moving it
	 * below them would build those names from null.
	 */
	private static String identifier = "routes";
	public static final Uri CONTENT_URI = Uri
			.parse("content://selrolor.kultur.providers.ThistedContentProvider/"
					+ identifier);

	/**
	 * ROUTE_ID, TITLE and FAVORITED become routes_id, routes_title and routes_favorite, while the
	 * other columns use a literal route_ prefix.
	 */
	public static final String ROUTE_ID = identifier + "_id";
	public static final String TITLE = identifier + "_title";
	public static final String TEXT = "route_desc";
	public static final String IMG_URL = "route_image_url";
	public static final String CATEGORY_ID = "route_cat_id";
	public static final String FAVORITED = identifier + "_favorite";
	public static final String TIME_CREATED = "route_time_created";
	public static final String TIME_MODIFIED = "route_time_modified";
	public static final String COLOR = "route_random_color";

	public static final String TABLE_NAME = identifier + "_table";
	/**
	 * Builds CREATE TABLE routes_table with an autoincrement _id key matching BaseColumns._ID,
	 * TEXT for title, description and image URL, and INTEGER for ids, favorite flag, times and
	 * color.
	 */
	public static final String tableCreate = "CREATE TABLE " + TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + ROUTE_ID
			+ " INTEGER, " + CATEGORY_ID + " INTEGER, " + IMG_URL + " TEXT, "
			+ TEXT + " TEXT, " + FAVORITED + " INTEGER, " + TIME_CREATED
			+ " INTEGER, " + TIME_MODIFIED + " INTEGER, " + COLOR
			+ " INTEGER, " + TITLE + " TEXT );";
}
