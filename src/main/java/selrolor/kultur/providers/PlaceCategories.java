/*
 * Contract for the place_categories table: content URI, directory MIME type and column names, with
 * _ID inherited from BaseColumns.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class PlaceCategories implements BaseColumns {

	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted.place_categories";
	}

	/**
	 * The column behind LABEL is named "tag".
	 */
	public static final String LABEL = "tag";
	public static final String PARENT = "placecat_parent";
	public static final String CATEGORY_ID = "cat_id";

	public static final Uri CONTENT_URI = Uri
			.parse("content://selrolor.kultur.providers.ThistedContentProvider/place_categories");
}
