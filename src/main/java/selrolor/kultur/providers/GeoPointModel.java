/*
 * Defines the table, column names, content URI and MIME type for stored coordinates. Every name
 * carries the identifier prefix, which keeps column names distinct from other tables.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class GeoPointModel implements BaseColumns {
	
	private static String identifier = "geopoints";
	
	public static final Uri CONTENT_URI = Uri.parse("content://selrolor.kultur.providers.ThistedContentProvider/"+identifier);
	public static final String TABLE_NAME = identifier+"_table";
	/**
	 * The column string is geopoints_id, built from identifier, even though the constant names a
	 * parent route.
	 */
	public static final String PARENT_ROUTE_ID = identifier+"_id";
	public static final String LAT = identifier+"_lat";
	public static final String LON = identifier+"_lon";
	public static final String ENUM = identifier+"_enumeration";
	public static final String ROUTE_COLLECTION = identifier+"_route_collection";
	public static final String TITLE = identifier+"_title";
	
	/**
	 * LAT and LON are REAL columns; ENUM is an INTEGER, so the points of one route can be ordered
	 * by it.
	 */
	public static final String tableCreate = 
			"CREATE TABLE "+TABLE_NAME+
			" ("+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			PARENT_ROUTE_ID+" INTEGER, "+
			ENUM+" INTEGER, "+
			ROUTE_COLLECTION+" INTEGER, "+
			LAT+" REAL, " +
			LON+" REAL );";
	
	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted."+identifier;
	}
}
