/*
 * Keeps string values by key in the provider's keystore table: reads fall back to a default, and
 * writes update, delete or insert rows.
 */
package selrolor.kultur.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class KeyStore implements BaseColumns {
	
	public static String getContentType() {
		return "vnd.android.cursor.dir/vnd.selrolor.culture.keystore";
	}

	public static final String OBJECT = "keystore_object";
	public static final String KEY = "keystore_key";
	public static final Uri CONTENT_URI = Uri
			.parse("content://selrolor.kultur.providers.ThistedContentProvider/keystore");
	
	/**
	 * Returns the object column of the first row whose key matches, or fallBack when no row
	 * matches.
	 */
	public static String getValue(String key, String fallBack, Context mContext) {
		String value = fallBack;
		Cursor keyCursor = mContext.getContentResolver().query(CONTENT_URI, null, KeyStore.KEY+" = ?", new String[]{key}, null);
		if (keyCursor.moveToFirst()) {
			value = keyCursor.getString(keyCursor.getColumnIndex(KeyStore.OBJECT));
		}
		keyCursor.close();
		return value;
	}
	
	/**
	 * A non-null value updates matching rows and a null value deletes them. If nothing matched, a
	 * row is inserted, so a null value for an absent key still adds a row with a null object.
	 * Always returns true.
	 */
	public static boolean putValue(String key, String value, Context mContext) {
		int updates;
		ContentValues uCv = new ContentValues();
		uCv.put(KeyStore.OBJECT, value);
		uCv.put(KeyStore.KEY, key);
		if (value != null) {
			updates = mContext.getContentResolver().update(CONTENT_URI, uCv, KeyStore.KEY+" = ?", new String[]{key});
		} else {
			updates = mContext.getContentResolver().delete(CONTENT_URI, KeyStore.KEY+" = ?", new String[]{key});
		}
		if (updates == 0) {
			mContext.getContentResolver().insert(CONTENT_URI, uCv);
		}
		return true;
	}
}
