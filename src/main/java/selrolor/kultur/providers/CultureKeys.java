/*
 * Holds the string keys the app passes to the package's KeyStore, and builds six help dialogs that
 * each show a fixed message with an OK button and a negative do-not-show-again button. Each
 * dialog's listener closes the dialog on either button. Only the negative button also writes "1"
 * under that dialog's HELP_ key, leaving a marker that the choice was made.
 */
package selrolor.kultur.providers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.provider.BaseColumns;

/**
 * Inherits _ID and _COUNT from BaseColumns; all other members are static.
 */
public class CultureKeys implements BaseColumns {
	/**
	 * The string values are the actual keys, so changing one stops it matching entries written
	 * under the old value.
	 */
	public static final String USERNAME = "culture_username";
	public static final String PASSWORD = "culture_password";
	public static final String SESSION_KEY = "culture_session_key";
	public static final String USER_ID = "culture_user_id";
	public static final String FACEBOOK_ACCESS_TOKEN = "culture_facebook_access_token";
	public static final String FACEBOOK_USER_ID = "culture_facebook_user_id";
	
	/**
	 * Several value strings differ from their constant names (note the spelling in the two
	 * LAST_UPDATED values), and they must stay exactly as written for stored entries to keep
	 * matching.
	 */
	public static final String ALL_LAST_UPDATED = "all_last_updated";
	public static final String PLACES_LAST_UPDATED = "places_last_udpated";
	public static final String EVENTS_LAST_UPDATED = "events_last_udpated";
	public static final String TS_INVITATIONS_LAST_SEEN_IN_SECONDS = "TS_INVITATIONS_LAST_SEEN";
	public static final String CLOUD_ID = "CLOUD_ID";
	public static final String DO_NOT_NOTIFY = "DO_NOT_NOTIFY";
	/**
	 * The key string here is "0", unlike its descriptive neighbours, so no other key may use "0"
	 * without sharing its entry.
	 */
	public static final String FIRST_SETUP_DONE = "0";
	
	/**
	 * Each HELP_ key is written with "1" by the matching dialog's negative button below, e.g.
	 * HELP_CALENDAR by helpCalendar and HELP_Thy_SPOTS by helpThySpots.
	 */
	public static final String HELP_CALENDAR = "HELP_CAL";
	public static final String HELP_ALL_SPOTS = "HELP_ALL_SPOTS";
	public static final String PUSH_ACTIVE = "push_active";
	public static final String HELP_FUTURE_SPOTS = "HELP_FUTURE_SPOTS";
	public static final String HELP_FRITID_SPOTS = "HELP_FRI_SPOTS";
	public static final String HELP_Thy_SPOTS = "HELP_Thy_SPOTS";
	public static final String HELP_MY_SPOTS = "HELP_MY_SPOTS";	
	public static final String SYNC_HOUR = "sync_hour";
	public static final String SYNC_MINUTE = "sync_minute";
	
	
	
	/**
	 * Builds but does not show the help dialog for all users' places; the caller must call show()
	 * on the returned Dialog. One listener instance serves both buttons and tells them apart by
	 * the which argument.
	 */
	public static Dialog helpAllSpots(final Context context){
		OnClickListener dialogClickListener = new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // No neutral button is set, so which is BUTTON_POSITIVE or BUTTON_NEGATIVE; any
	            // other value falls through the switch and does nothing.
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	                break;

	            // Only this branch writes "1", using the context captured from the outer call,
	            // which is why that parameter is declared final.
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	            	KeyStore.putValue(HELP_ALL_SPOTS, "1", context);
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Her kan du se alle brugeres steder, der er lagt ind via MIT THY.\n\n" +
	    		"Du kan se dem p\u00e5 kortet, eller du kan se hvilke steder, der er i n\u00e6rheden af dig via listeoversigten.")
	    	.setPositiveButton("OK", dialogClickListener)
	        .setNegativeButton("Vis ikke igen", dialogClickListener);
	    return builder.create();
	}	
		
	/**
	 * Same pattern as helpAllSpots, for the user's own places; the negative button marks
	 * HELP_MY_SPOTS.
	 */
	public static Dialog helpMySpots(final Context context){
		OnClickListener dialogClickListener = new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	            	KeyStore.putValue(HELP_MY_SPOTS, "1", context);
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Upload dine yndlingssteder til Mit Thy og del dem med andre.\n\n" +
	    		"Du kan se dine steder p\u00e5 kortet, eller du kan se hvilke steder, der er i n\u00e6rheden af dig via listeoversigten.")
	    	.setPositiveButton("OK", dialogClickListener)
	        .setNegativeButton("Vis ikke igen", dialogClickListener);
	    return builder.create();
	}	
		
	/**
	 * Same pattern again; the negative button marks HELP_FRITID_SPOTS.
	 */
	public static Dialog helpFritidSpots(final Context context){
		OnClickListener dialogClickListener = new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	            	KeyStore.putValue(HELP_FRITID_SPOTS, "1", context);
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    // Unicode escapes keep the non-ASCII letters correct regardless of the encoding the source
	    // file is compiled with.
	    builder.setMessage("Her kan du se alle brugeres SPOTS, der er lagt ind via SPOT P\u00c5 MIN FRITID, og" +
	    		" du kan vise de steder der giver dig kultur- og fritidsoplevelser " +
	    		" \u2013 og inspirere andre.\n\n" +
	    		"Tag et billede med din Smartphone / tablet af de steder du" +
	    		" er, n\u00e5r du har fri, og upload dem til Mit Thy.\n\n" +
	    		"Du kan se billederne p\u00e5 kortet, eller du kan se hvilke" +
	    		" SPOTs, der er i n\u00e6rheden af dig via listeoversigten.")
	    	.setPositiveButton("OK", dialogClickListener)
	        .setNegativeButton("Vis ikke igen", dialogClickListener);
	    return builder.create();
	}
	
	/**
	 * Same pattern, marking HELP_FUTURE_SPOTS; this message ends in two newlines, which adds blank
	 * space below the text.
	 */
	public static Dialog helpFutureSpots(final Context context){
		OnClickListener dialogClickListener = new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	            	KeyStore.putValue(HELP_FUTURE_SPOTS, "1", context);
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Her kan du se alle brugeres SPOTS, der er lagt ind via SPOT P\u00c5 FREMTIDEN og du" +
	    		" kan vise dine visioner for Thisted Kommunes fremtid \u2013" +
	    		" og inspirere andre.\n\n" +
	    		"Tag et billede med din Smartphone / tablet af dine dr\u00f8mme om Thisted" +
	    		" Kommunes fremtid, og upload dem til Mit Thy.\n\n" +
	    		"Du kan se billederne p\u00e5 kortet, eller du kan se hvilke SPOTs, der er i n\u00e6rheden af dig via listeoversigten.\n\n")
	    	.setPositiveButton("OK", dialogClickListener)
	        .setNegativeButton("Vis ikke igen", dialogClickListener);
	    return builder.create();
	}
	
	/**
	 * Same pattern; the constant HELP_Thy_SPOTS holds the string "HELP_Thy_SPOTS" with the same
	 * mixed case, so its stored key is case-sensitive as written.
	 */
	public static Dialog helpThySpots(final Context context){
		OnClickListener dialogClickListener = new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	            	KeyStore.putValue(HELP_Thy_SPOTS, "1", context);
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Her kan du se alle brugeres SPOTS, der er lagt ind via SPOT P\u00c5 MIT Thy og " +
	    		"du kan vise dine yndlingssteder i Thisted Kommune \u2013" +
	    		" og inspirere andre.\n\n" +
	    		"Tag et billede med din Smartphone / tablet af de steder," +
	    		" du holder af i Thisted Kommune og upload dem til Mit Thy.\n\n" +
	    		"Du kan se billederne p\u00e5 kortet, eller du kan se hvilke SPOTs, der er i n\u00e6rheden af dig via listeoversigten.\n\n")
	    	.setPositiveButton("OK", dialogClickListener)
	        .setNegativeButton("Vis ikke igen", dialogClickListener);
	    return builder.create();
	}
	
	/**
	 * Same pattern for the calendar screen, marking HELP_CALENDAR; its message explains the sort
	 * button instead of spots.
	 */
	public static Dialog helpCalendar(final Context context){
		OnClickListener dialogClickListener = new OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	            	KeyStore.putValue(HELP_CALENDAR, "1", context);
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Ved at bruge sorteringsknappen \u00f8verst i h\u00f8jre hj\u00f8rne kan du sortere" +
	    		" events efter kategori eller tekst.\n\n" +
	    		"Tryk p\u00e5 telefonens tilbageknap eller sortingsknappen" +
	    		" n\u00e5r kriterierne er valgt for at gemme sorterings-kassen igen.")
	    	.setPositiveButton("OK", dialogClickListener)
	        .setNegativeButton("Vis ikke igen", dialogClickListener);
	    return builder.create();
	}
}
