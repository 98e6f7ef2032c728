/*
 * Contract for the places table under the shared ThistedContentProvider authority. It holds the
 * content URI, a vnd.android.cursor.dir MIME type for multi-row results, and column names that all
 * start with place_.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Places implements BaseColumns {

	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.places";
	}

	public static final String TITLE = "place_title";
	public static final String TEXT = "place_text";
	public static final String LATITUDE = "place_latitude";
	public static final String LONGITUDE = "place_longitude";
	/**
	 * Sine and cosine columns for latitude and longitude sit beside the plain LATITUDE and
	 * LONGITUDE columns.
	 */
	public static final String SIN_LAT_RAD = "place_sin_lat_rad";
	public static final String COS_LAT_RAD = "place_cos_lat_rad";
	public static final String SIN_LON_RAD = "place_sin_lon_rad";
	public static final String COS_LON_RAD = "place_cos_lon_rad";
	public static final String LINK = "place_link_url";
	public static final String IMAGE_URL = "place_image_url";
	public static final String TIME_MODIFIED = "place_time_modified";
	public static final String TIME_CREATED = "place_time_created";
	/**
	 * A place's category id lives in place_cat_id, while PlaceCategories names its id column
	 * cat_id, so a query linking the two must map the names explicitly.
	 */
	public static final String CATEGORY_ID = "place_cat_id";
	public static final String PLACE_ID = "place_place_id";
	/**
	 * One column per star level, one through five, not a single rating value.
	 */
	public static final String RATINGS_1STAR = "place_ratings_one_star";
	public static final String RATINGS_2STAR = "place_ratings_two_star";
	public static final String RATINGS_3STAR = "place_ratings_three_star";
	public static final String RATINGS_4STAR = "place_ratings_four_star";
	public static final String RATINGS_5STAR = "place_ratings_five_star";
	public static final String TEL = "place_tel";
	public static final String FAVORITE = "place_favorite";
	public static final String CITY = "place_city";
	public static final String POSTCODE = "place_postcode";
	public static final String STREET = "place_street";
	
	public static final Uri CONTENT_URI = Uri
			.parse("content://selrolor.kultur.providers.ThistedContentProvider/places");
}
