/*
 * Shows one event and its place, read from the local Events and Places providers in onCreate into
 * the fields below, which the click listeners and the JSON callbacks read later. onCreate must
 * fill these fields before any listener can run, and it closes the screen first when the row is
 * missing. The star button either opens a login dialog or starts a JSONTask with this Activity as
 * listener. getRequestObject builds the request from eventId and starred, and parseResult applies
 * the reply, redraws the star through showStar and sets the Activity result for the caller.
 */
package selrolor.kultur.eventsystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.placesystem.PlaceInfoActivity;
import selrolor.kultur.providers.ContentManager;
import selrolor.kultur.providers.Events;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.providers.Places;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.R;
import selrolor.kultur.thisted.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail screen for one event, loaded from the local Events provider by the "tableId" extra (the
 * row's _id), with its place read from Places. Starring goes to the server through JSONTask and
 * the reply is written back as a sync writes an event.
 */
public class EventInfoActivity extends CultureActivity implements JSONCallBackListener {

	/**
	 * Request code given with the login screen's Intent.
	 */
	static final int LOGIN_INTENT = 1;
	/**
	 * Process id handed to JSONTask; getRequestObject and parseResult receive it back but do not
	 * check it.
	 */
	static final int FAV_PROCESS = 1;
	/**
	 * -1 marks no row or no event, and placeId starts at Long.MIN_VALUE, the value the place check
	 * treats as no place. start and end are milliseconds, as new Date(start) and the calendar
	 * extras read them.
	 */
	long tableId = -1, eventId = -1, placeId = Long.MIN_VALUE, start, end;
	/**
	 * address stays empty when the event has no place.
	 */
	String title, text, shareUrl, placeTitle, address = "";
	double lat, lon;
	/**
	 * Holds the state last read from the row or the server reply; the request sends its negation.
	 */
	boolean starred = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.event_item_info);

		findViewById(R.id.event_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A missing extra also gives -1, so it is treated like a header row below.
		tableId = getIntent().getLongExtra("tableId", -1);
		// Header rows of the lists have id -1, and an unknown id has no row. Both close the screen.
		Cursor eventCursor = getContentResolver().query(Events.CONTENT_URI,
				new String[] { "event_event_id", "event_title", "event_text", "event_time_start",
						"event_time_end", "event_time_string", "event_price", "event_price_text",
						"event_parent_place_id", "event_organizer_title", "event_starred",
						"share_url_link", "event_cat_id" },
				"_id = ?", new String[] { "" + tableId }, null);
		// The query still runs for -1 and returns no row. finish() does not end onCreate, so the
		// return keeps the rest from reading fields of an event that does not exist.
		if (tableId == -1 || !eventCursor.moveToFirst()) {
			eventCursor.close();
			finish();
			return;
		}
		eventId = eventCursor.getLong(0);
		title = eventCursor.getString(1);
		text = eventCursor.getString(2);
		start = eventCursor.getLong(3);
		end = eventCursor.getLong(4);
		// The shown time text is built by EventWeekAdapter from the start and the stored time
		// string.
		String time = EventWeekAdapter.getTimeString(start, eventCursor.getString(5));
		int price = eventCursor.getInt(6);
		String priceText = eventCursor.getString(7);
		placeId = eventCursor.getLong(8);
		String organizer = eventCursor.getString(9);
		// Stored as an integer, and any nonzero value counts as starred.
		starred = eventCursor.getInt(10) != 0;
		shareUrl = eventCursor.getString(11);
		long catId = eventCursor.getLong(12);
		eventCursor.close();

		// Opening the screen marks the invitation as read, keyed by the row id rather than the
		// event id.
		SyncManager.setInvitationAsRead(tableId, this);

		Cursor placeCursor = getContentResolver().query(Places.CONTENT_URI,
				new String[] { "place_title", "place_street", "place_postcode", "place_city",
						"place_latitude", "place_longitude" },
				"place_place_id = ?", new String[] { "" + placeId }, null);
		// The placeholder place (Long.MIN_VALUE) has no title, so it counts as no place.
		if (placeId != Long.MIN_VALUE && placeCursor.moveToFirst() && placeCursor.getString(0) != null) {
			placeTitle = placeCursor.getString(0);
			// Street, postcode read as an integer, and city, e.g. "Main St 1", 7700, "Town" gives
			// "Main St 1, 7700 Town".
			address = placeCursor.getString(1) + ", " + placeCursor.getInt(2) + " " + placeCursor.getString(3);
			lat = placeCursor.getDouble(4);
			lon = placeCursor.getDouble(5);
			((TextView) findViewById(R.id.event_place)).setText(placeTitle + "\n" + address);
		} else {
			// A null placeTitle is what the calendar listener checks to leave out the location.
			placeTitle = null;
			findViewById(R.id.event_place).setVisibility(View.GONE);
			findViewById(R.id.event_place_button).setVisibility(View.GONE);
			findViewById(R.id.event_directions_button).setVisibility(View.GONE);
		}
		placeCursor.close();

		((TextView) findViewById(R.id.event_header_text)).setText(EventsActivity.getEventCategory(this, catId));
		((TextView) findViewById(R.id.event_title)).setText(title);
		((TextView) findViewById(R.id.event_text)).setText(Html.fromHtml(text == null ? "" : text));
		((TextView) findViewById(R.id.event_date)).setText(new SimpleDateFormat("E dd MMM").format(new Date(start)));
		((TextView) findViewById(R.id.event_time_text)).setText(time);
		((TextView) findViewById(R.id.event_arranger)).setText(organizer == null || organizer.equals("") ? "" : "Arrangør: " + organizer);
		TextView priceView = (TextView) findViewById(R.id.event_price_text);
		// The price rules of the lists: "N kr", the price text or "?" for -1, otherwise "Gratis".
		if (price > 0)
			priceView.setText(price + " kr");
		else if (price == -1)
			priceView.setText(priceText != null && !priceText.equals("") ? priceText : "?");
		else
			priceView.setText("Gratis");
		// Draws the star from the value read from the row; parseResult calls it again after each
		// change.
		showStar();

		findViewById(R.id.event_star_event_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged in means a session key, or both a username and a password, as
				// CultureApplication.isLoggedIn tests.
				if (!CultureApplication.isLoggedIn()) {
					Dialog d = new AlertDialog.Builder(EventInfoActivity.this)
							.setTitle("Du skal være logget ind for at tilføje til min liste")
							.setMessage("For at tilføje arrangementer til min liste skal du oprette din profil.")
							.setPositiveButton("Login/Opret bruger", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent loginIntent = new Intent(EventInfoActivity.this, LoginFacebookActivity.class);
									startActivityForResult(loginIntent, LOGIN_INTENT);
								}
							}).setNegativeButton("Annuller", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
					d.show();
				}
				else
					new JSONTask(EventInfoActivity.this, (starred ? "Fjerner " : "Tilføjer ") + title, FAV_PROCESS).execute();
			}
		});

		findViewById(R.id.event_place_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent placeIntent = new Intent(EventInfoActivity.this, PlaceInfoActivity.class);
				// Passes the place id stored on the event, which is the value the Places query
				// matched against place_place_id.
				placeIntent.putExtra("place_id", placeId);
				placeIntent.putExtra("external", true);
				startActivity(placeIntent);
			}
		});

		findViewById(R.id.event_directions_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// lat and lon are set only when a place was found, and otherwise this button is
				// hidden, so the zero defaults are not sent. For example, 56.95 and 8.69 give
				// daddr=56.95,8.69.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lon)));
			}
		});

		// With the button hidden, the listener below only runs when shareUrl is non-empty.
		if (shareUrl == null || shareUrl.equals(""))
			findViewById(R.id.event_ticket_button).setVisibility(View.GONE);
		findViewById(R.id.event_ticket_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)));
			}
		});

		findViewById(R.id.event_calendar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent calIntent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
				calIntent.putExtra(CalendarContract.Events.TITLE, title);
				calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
				// An end that is not after the start, such as 0, is left out.
				if (end > start)
					calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
				if (placeTitle != null)
					calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, placeTitle + ", " + address);
				startActivity(calIntent);
			}
		});

		findViewById(R.id.event_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, title);
				// With a link the text is the title, a newline and the link; without one it is the
				// title alone.
				share.putExtra(Intent.EXTRA_TEXT, shareUrl == null || shareUrl.equals("") ? title : title + "\n" + shareUrl);
				startActivity(Intent.createChooser(share, getString(R.string.del_denne_event)));
			}
		});
	}

	/**
	 * Picks the image and the label from starred, so it must run after every change of that field.
	 */
	private void showStar() {
		((ImageView) findViewById(R.id.event_info_star)).setImageResource(starred ? R.drawable.star_whole : R.drawable.star_empty);
		((TextView) findViewById(R.id.event_info_star_text)).setText(starred ? R.string.fjern_fra_min_liste : R.string.tilfj_til_min_liste);
	}

	/**
	 * Sends the toggled star value, as PlaceInfoActivity does for favorites.
	 */
	@Override
	public JSONObject getRequestObject(int processId) {
		// Any failure while building is logged and gives null.
		try {
			JSONObject data = new JSONObject();
			JSONTask.putStandardValues(data);
			data.put("action", "eventFavorite");
			data.put("id", eventId);
			// Asks for the opposite of the current state, so a starred event sends false, which
			// removes it.
			data.put("favorite", !starred);
			return data;
		} catch (Exception e) { Log.e("JSON", "Event favorite request", e); return null; }
	}

	/**
	 * The reply is the event object, written back through ContentManager.parseEvents. That resets
	 * the read flag, so the event is marked read again.
	 */
	@Override
	public void parseResult(JSONObject result, int processId, Object parsedResult) {
		// A null result is reported as a failed connection.
		if (result == null) {
			Toast.makeText(getApplicationContext(), "Der kunne ikke oprettes forbindelse", Toast.LENGTH_LONG).show();
		}
		// A reply that is not this event (such as an alert) changes nothing.
		else if (result.optLong("id") != eventId
				|| !ContentManager.parseEvents(new JSONArray().put(result), getContentResolver(), false)) {
			Toast.makeText(this, "Kunne ikke ændre min liste", Toast.LENGTH_SHORT).show();
		}
		else {
			SyncManager.setInvitationAsRead(tableId, this);
			// The star follows the favorite value in the server's reply, not the value that was
			// sent; a reply without that key gives false.
			starred = result.optBoolean("favorite");
			showStar();
			// RESULT_OK after adding and EventsActivity.REMOVE_FAV after removing, so the caller
			// can tell the two apart.
			setResult(starred ? RESULT_OK : EventsActivity.REMOVE_FAV);
			Toast.makeText(this, title + (starred ? " er tilføjet til min liste" : " er fjernet fra min liste"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public Object parseResultInBackground(JSONObject result, int processId) {
		// No background parsing happens, so parseResult gets null as parsedResult and does not
		// read it.
		return null;
	}
}
