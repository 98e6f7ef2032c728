/*
 * Helpers for events held in content providers: one turns an event's start into a display time,
 * the other queries unread upcoming invitation events.
 */
package selrolor.kultur.frontpage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.providers.PlaceEvents;

public class EventHelper {

	/**
	 * Returns "kl HH:mm" when startTime is not at its local midnight. Otherwise it returns
	 * oldTimeString, or "" when that is null or empty. A start of 19:30 gives "kl 19:30".
	 */
	public static String getTimeString (long startTime, String oldTimeString){
		String result = "";
		Time timeToSet = new Time();
		timeToSet.set(startTime);
		// Going through the Julian day moves timeToSet to 00:00 of the same local day.
		int julianDay = Time.getJulianDay(timeToSet.toMillis(false), timeToSet.gmtoff);
		timeToSet.setJulianDay(julianDay);
		boolean isRealTime = false;
		result = oldTimeString;
		// a start time exactly at midnight means no time of day was given
		if (startTime != timeToSet.toMillis(false)){
			isRealTime = true;
		}
		if (isRealTime || !(result == null || result.equals(""))){

			if (isRealTime){
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				Date d = new Date();
				d.setTime(startTime);
				result = "kl " + formatter.format(d);
			}
		} else {
			result = "";
		}
		return result;
	}

	public static Cursor getNewInvites (Context context) {
		//query invitations
		String[] columnsInv = new String[]{"_id","event_title","event_time_modified"};
		Time now = new Time();
		now.setToNow();
		// Truncated to 00:00 today, so events that start earlier today still count as upcoming.
		int julianDay = Time.getJulianDay(now.toMillis(false), now.gmtoff);
		now.setJulianDay(julianDay);
		long today = now.toMillis(false);
		String TSInvitesLastSeen = KeyStore.getValue("TS_INVITATIONS_LAST_SEEN", "", context);
		// Appending three zeros turns the stored seconds value into milliseconds, for comparison
		// with event_time_modified.
		String TSInvitesLastSeenInMillis = TSInvitesLastSeen+"000";
		String subscribedOrFavourite = "(event_cat_id in "+InvitationHelper.getNewSubscriptions(context)+" OR place_favorite = 1"+" OR event_starred = 1)";
		String modifiedSinceSeen = ""; 
		if (!"".equals(TSInvitesLastSeen)){
			modifiedSinceSeen = " AND event_time_modified > "+TSInvitesLastSeenInMillis;
		}
		String subscribed = "(event_cat_id in "+InvitationHelper.getNewSubscriptions(context)+")";
		String upcoming = "(event_time_start >= "+today+" OR event_time_end > "+today +")";
		String unread = "read_or_unread == 0";
		// In SQL, AND binds tighter than OR. The rows are either subscribed, upcoming and unread,
		// or subscribed, favourite or starred, modified since last seen, upcoming and unread. With
		// no stored last-seen value, the second group omits the modified test.
		String invitationSelection = subscribed+" AND "+upcoming+" AND "+unread+" OR "+subscribedOrFavourite+modifiedSinceSeen+" AND "+upcoming+" AND "+ unread;
		
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(PlaceEvents.CONTENT_URI, columnsInv, invitationSelection, null, null);
		return c;
	}
	
}
