package selrolor.kultur.thisted;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.frontpage.FrontPageActivity;
import selrolor.kultur.inviationsystem.InvitationsAdapter;
import selrolor.kultur.providers.ContentManager;
import selrolor.kultur.providers.Events;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.providers.PlaceEvents;
import selrolor.kultur.thisted.gcm.RegisterCloudIdIntentService;

/**
 * Receiver that re-arms the daily sync alarm after boot or an app update, runs the sync when that
 * alarm fires, and re-arms on RESET_ALARM. The alarm is one-shot, so every path that should keep
 * syncing calls setupNextUpdate.
 */
public class SyncManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
	    if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
	    	
	    	// Schedule the next update
	    	setupNextUpdate(context);

	    	Intent registerCloudIntent = new Intent(context, RegisterCloudIdIntentService.class);
            context.startService(registerCloudIntent);
	    	
	    } 
	    
	    // After the data retrieval starts, the alarm is set again, because a one-shot alarm does
	    // not repeat on its own.
	    if(intent.getAction().equals("selrolor.kultur.thisted.TRIGGER_ALARM")) {
	    	
	    	// Initiate update
	    	ContentManager cm = new ContentManager(context, true);
	    	cm.retrieveCultureData(); 
	    	
	    	// Set the alarm for the next period
	    	setupNextUpdate(context);
	    }

	    if(intent.getAction().equals("selrolor.kultur.thisted.RESET_ALARM")) {


	    	// Set the alarm for the next period
	    	setupNextUpdate(context);
	    }

	}
	
	/**
	 * Arms or cancels the TRIGGER_ALARM broadcast from the stored "sync_hour" and "sync_minute".
	 * It returns -1 when both are -1 and the alarm is cancelled, and 0 when an alarm was set.
	 */
	public static long setupNextUpdate(Context context) {
		
		// Get the time
		int mHour = Integer.parseInt(KeyStore.getValue("sync_hour", "-1", context));
		int mMinute = Integer.parseInt(KeyStore.getValue("sync_minute", "-1", context));

		// Get the alarm manager
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		long result = -1;
		
		// If we have default preferences (time), then we cancel and don't set.
		if(mHour == -1 && mMinute == -1) {
			
	    	Intent myIntent = new Intent();
	    	myIntent.setAction("selrolor.kultur.thisted.TRIGGER_ALARM");    	        
	    	// A fixed request code, so that cancel matches the alarm set earlier
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	alarmManager.cancel(pendingIntent);

	    	result = -1;
			
		} else {
			// Convert it into milliseconds
			Time mySync = new Time();
			mySync.set(System.currentTimeMillis());
			// This moves to midnight of today. The next line adds the sync time plus one second.
			// For example, 07:30 adds 7*3600000 + 30*60000 + 1000 = 27,001,000 ms, which is
			// 07:30:01.
			mySync.setJulianDay(Time.getJulianDay(mySync.toMillis(false), mySync.gmtoff));
			mySync.set(mySync.toMillis(false) + mHour*1000*60*60+mMinute*1000*60+1000L);
			
			Time timeNow = new Time();
			timeNow.setToNow();
			
			// We never set an alarm earlier than one minute from now (so that we aren't trying to trigger the last time we did.)
			if(timeNow.toMillis(false) + 60000 >= mySync.toMillis(false)) {
				// 86,400,000 ms is one day, so a time that has passed or is under a minute away
				// moves to tomorrow.
				mySync.set(mySync.toMillis(false) + (1000*60*60*24));
			}
	
			SimpleDateFormat mySDF = new SimpleDateFormat("E dd MMM HH:mm");
			Date myDate = new Date();
			myDate.setTime(mySync.toMillis(false));
			
	    	Intent myIntent = new Intent();
	    	myIntent.setAction("selrolor.kultur.thisted.TRIGGER_ALARM");
	    	myIntent.putExtra("alarmTime", mySync.toMillis(false));
	    	        
	    	// This uses the same action and request code 0 as the cancel branch. Extras are
	    	// ignored when PendingIntents are matched, so this replaces the earlier alarm and
	    	// FLAG_UPDATE_CURRENT updates its "alarmTime" extra.
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	alarmManager.cancel(pendingIntent);
	    	
	    	// Initiate the alarm
			alarmManager.set(AlarmManager.RTC, mySync.toMillis(false), pendingIntent);
		
			result = 0;
		}
		
		return result;
		
	}
	
	/**
	 * Counts unread events in the subscribed categories that start at or after midnight today. The
	 * subscriptions string is inserted straight into the selection, so it must be a valid SQL "in"
	 * list.
	 */
	public static int getNewInvitationsCount(Context context) {
		
		// Only get events from the start of today
		Time now = new Time();
		now.setToNow();
		int julianDay = Time.getJulianDay(now.toMillis(false), now.gmtoff);
        now.setJulianDay(julianDay);
		long nowInMillis = now.toMillis(false);

	    String where = "event_cat_id in " + InvitationsAdapter.getSubscriptions(context) + " AND event_time_start >= " + nowInMillis + " AND read_or_unread = 0";
	   
		String[] columns = { "_id", "event_event_id", "event_time_start", "event_time_string", "event_title", "event_price", "event_price_text", "event_starred", "event_starrings", "event_cat_id", "read_or_unread" };
		
		// Get all of the documents from the content provider
		Cursor myListCursor = context.getContentResolver().query(PlaceEvents.CONTENT_URI, columns, where, null, null);
		
		int count = myListCursor.getCount();
		
		// Close the cursor now that we're done
		myListCursor.close();
		
		return count;

	}
	
	public static void createNotification(Context context) {
		
		// Get the number of unread invitations
		int newStuff = getNewInvitationsCount(context);
		
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
		
		// A notification is still posted when nothing is unread, with a generic update text. One
		// unread invitation gets the singular wording, and any other count gets the plural.
		if(newStuff == 0) {
			notiBuilder.setTicker("Nye opdateringer i Mit Thy");
			notiBuilder.setContentTitle("Nye opdateringer i Mit Thy");
			notiBuilder.setContentText("Check nyeste opdatering ud i Mit Thy");
		} else if(newStuff == 1) {
			notiBuilder.setTicker(newStuff + " ny invitation fra Mit Thy");
			notiBuilder.setContentTitle(newStuff + " ny invitation fra Mit Thy");
			notiBuilder.setContentText("Check de nyeste opdateringer ud i Thy"); 
		} else {
			notiBuilder.setTicker(newStuff + " nye invitationer fra Mit Thy");
			notiBuilder.setContentTitle(newStuff + " nye invitationer fra Mit Thy");
			notiBuilder.setContentText("Check de nyeste opdateringer ud i Thy");
		}

		notiBuilder.setSmallIcon(R.drawable.mitthy_icon);
				
		notiBuilder.setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.drawable.mitthy_icon)).getBitmap());

		// Set timestamp to current
		notiBuilder.setWhen(System.currentTimeMillis());
				
		// Wrap this intent in a container so that the right app gets started
		Intent mainActivity = new Intent(context.getApplicationContext(), FrontPageActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code comes from the current time, so this notification does not reuse a
		// PendingIntent left over from an earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), mainActivity, 0);
		
		// Take this intent (see above) and set it as the content (when the notification is tapped)
		notiBuilder.setContentIntent(pendingIntent);

		// Cancel on tap
		notiBuilder.setAutoCancel(true);
				
		// Send the notification
		Notification myNotification = notiBuilder.getNotification();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 1, so each new notification replaces the one still showing.
		mNotificationManager.notify(1, myNotification);

	}
	
	/**
	 * Marks every unread event in the subscribed categories as read and returns the number of rows
	 * changed. The boolean true is stored where the count query tests for 0.
	 */
	public static int setInvitationsAsRead(Context context) {
		
		String where = "event_cat_id in " + InvitationsAdapter.getSubscriptions(context) + " AND read_or_unread = 0";
		ContentValues mUpdateValues = new ContentValues();
		mUpdateValues.put("read_or_unread", true);
		int rowsUpdated = context.getContentResolver().update(Events.CONTENT_URI, mUpdateValues, where, null);
		
		return rowsUpdated;
	}
	
	/**
	 * Marks the single row with this _id as read. Returns 0 when no row has that _id.
	 */
	public static int setInvitationAsRead(long tableId, Context context) {
		
		System.out.println("SET AS READ " + tableId);
		
		String where = "_id = " + tableId;
		ContentValues mUpdateValues = new ContentValues();
		mUpdateValues.put("read_or_unread", true);
		int rowsUpdated = context.getContentResolver().update(Events.CONTENT_URI, mUpdateValues, where, null);
		
		return rowsUpdated;
	}
		
}
