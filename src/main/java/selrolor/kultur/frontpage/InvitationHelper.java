/*
 * Builds SQL IN-list strings of the category ids the user subscribes to, read from the
 * event-category provider. getSubscriptions takes all rows with subscribed = 1, while
 * getNewSubscriptions also limits them to rows subscribed after a timestamp saved in KeyStore.
 * Both read the first projected column, cat_id, and return "()" when no row matches.
 */
package selrolor.kultur.frontpage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;

import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.KeyStore;

public class InvitationHelper
    {
    
    public static String getSubscriptions(Context context)
        {
            String[] projection = new String[]
                { "cat_id", "eventcat_parent", "subscribed", "time_subscribed" };
            final ContentResolver cv = context.getContentResolver();
            Cursor allIDs_cursor = cv.query(EventCategories.CONTENT_URI, projection, "subscribed = ?",
                    new String[]
                        { "1" }, null);
            // Collects cat_id from column 0 into an array sized by the row count. For ids 3 and 7,
            // Arrays.toString gives "[3, 7]", and swapping the brackets gives "(3, 7)", ready to
            // follow IN.
            if (allIDs_cursor.moveToFirst())
                {
                    int[] allIDs = new int[allIDs_cursor.getCount()];
                    int i = 0;
                    do
                        {
                            allIDs[i++] = allIDs_cursor.getInt(0);
                            
                        }
                    while (allIDs_cursor.moveToNext());
                    
                    allIDs_cursor.close();
                    String request_str = Arrays.toString(allIDs).replace("[", "(").replace("]", ")");
                    return request_str;
                }
            // Reached only when the query returned no rows.
            allIDs_cursor.close();
            return "()";
        }
    
    
    public static String getNewSubscriptions(Context context)
        {
            String timeString = KeyStore.getValue("TS_INVITATIONS_LAST_SEEN", "", context);
            String[] projection = new String[]
                { "cat_id", "eventcat_parent", "subscribed", "time_subscribed" };
            String request_str;
            String timeCondition = "";
            // The time filter is added only when a timestamp was stored; its value is concatenated
            // into the selection rather than bound like the subscribed argument.
            if (!"".equals(timeString))
                {
                    timeCondition = " AND time_subscribed > " + timeString;
                }
            final ContentResolver cv = context.getContentResolver();
            Cursor allIDs_cursor = cv.query(EventCategories.CONTENT_URI, projection, "subscribed = ?" + timeCondition,
                    new String[]
                { "1" }, null);
            if (allIDs_cursor.moveToFirst())
                {
                    int[] allIDs = new int[allIDs_cursor.getCount()];
                    int i = 0;
                    do
                        {
                            allIDs[i++] = allIDs_cursor.getInt(0);
                        }
                    while (allIDs_cursor.moveToNext());
                    // The cursor is closed on both branches before the string is returned.
                    allIDs_cursor.close();
                    request_str = Arrays.toString(allIDs).replace("[", "(").replace("]", ")");
                }
            else
                {
                    request_str = "()";
                    allIDs_cursor.close();
                }
            return request_str;
        }
    
    }
