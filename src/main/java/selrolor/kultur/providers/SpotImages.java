/*
 * Contract for spot_images: content URI, directory MIME type and column names that all start with
 * spot_.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class SpotImages implements BaseColumns {

	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted.spot_images";
	}

	public static final String IMAGE_ID = "spot_image_id_number";
	public static final String URL = "spot_image_url";
	public static final String CATEGORY = "spot_image_category";
	public static final String PARENT_SPOT = "spot_image_parent_id";
	/**
	 * Five rating columns, one per star level, prefixed spot_ratings_ rather than spot_image_.
	 */
	public static final String RATINGS_1STAR = "spot_ratings_one_star";
	public static final String RATINGS_2STAR = "spot_ratings_two_star";
	public static final String RATINGS_3STAR = "spot_ratings_three_star";
	public static final String RATINGS_4STAR = "spot_ratings_four_star";
	public static final String RATINGS_5STAR = "spot_ratings_five_star";
	/**
	 * The names are spot_time_created and spot_time_modified, distinct from Spots.MODIFIED, which
	 * is spot_modified.
	 */
	public static final String TIME_CREATED = "spot_time_created";
	public static final String TIME_MODIFIED = "spot_time_modified";
	/**
	 * Each image row keeps both a user id and a user name.
	 */
	public static final String USER_ID = "spot_user_id_for_image";
	public static final String USER_NAME = "spot_user_name_for_image";
	public static final String TITLE = "spot_image_title";
	
	public static final Uri CONTENT_URI = Uri
			.parse("content://selrolor.kultur.providers.ThistedContentProvider/spot_images");
}
