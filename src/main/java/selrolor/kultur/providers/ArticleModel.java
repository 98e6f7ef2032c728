/*
 * Defines the column names, content URI, SQLite CREATE statement and directory MIME type for the
 * article table. All names derive from the one identifier string, so the provider and the table
 * use the same names.
 */
package selrolor.kultur.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class ArticleModel implements BaseColumns {
	
	private static String identifier = "articles";
	
	public static final Uri CONTENT_URI = Uri.parse("content://selrolor.kultur.providers.ThistedContentProvider/"+identifier);
	public static final String ARTICLE_ID = identifier+"_id";
	public static final String TABLE_NAME = identifier+"_table";
	public static final String TEXT = identifier+"_text";
	public static final String SUMMARY = identifier+"_summary";
	public static final String TITLE = identifier+"_title";
	
	/**
	 * The _ID key comes from BaseColumns and autoincrements; ARTICLE_ID is a separate plain
	 * integer column.
	 */
	public static final String tableCreate = 
			"CREATE TABLE "+TABLE_NAME+
			" ("+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			ARTICLE_ID+" INTEGER, "+
			TEXT+" TEXT, "+
			SUMMARY+" TEXT, " +
			TITLE+" TEXT);";
	
	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.thisted."+identifier;
	}
}
