/*
 * Contract for spots: content URI, directory MIME type and column names for id, coordinates with
 * their sine and cosine forms, title, modification time and category.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Spots implements BaseColumns {

	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted.spots";
	}

	public static final String SPOT_ID = "spot_id";
	public static final String LATITUDE = "spot_lat";
	public static final String LONGITUDE = "spot_lon";
	public static final String SIN_LAT_RAD = "spot_sin_lat_rad";
	public static final String COS_LAT_RAD = "spot_cos_lat_rad";
	public static final String SIN_LON_RAD = "spot_sin_lon_rad";
	public static final String COS_LON_RAD = "spot_cos_lon_rad";
	public static final String TITLE = "spot_title";
	public static final String MODIFIED = "spot_modified";
	/**
	 * The one column here without the spot_ prefix: category_spot_id.
	 */
	public static final String CATEGORY_ID = "category_spot_id";
	
	public static final Uri CONTENT_URI = Uri
			.parse("content://selrolor.kultur.providers.ThistedContentProvider/spots");

}
