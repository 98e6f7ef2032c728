/*
 * Contract giving only the content URI and directory MIME type for place_events, so its only
 * column constants are BaseColumns' _ID and _COUNT.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class PlaceEvents implements BaseColumns {
	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted.place_events";
	}
	public static final Uri CONTENT_URI = Uri
			.parse("content://selrolor.kultur.providers.ThistedContentProvider/place_events");
}
