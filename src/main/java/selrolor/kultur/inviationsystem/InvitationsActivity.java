/*
 * Hosts a screen with four tabs (invitations, favourites, category subscriptions, and a
 * sync/profile panel), each shown by making one of three containers visible and hiding the other
 * two. Tab clicks rebuild their panel: the invitation and favourite lists get fresh adapters, the
 * subscription panel is rebuilt from the event-category content provider, and the sync panel is
 * rebound from values held in KeyStore. Subscription changes are written to the provider, then
 * every subscribed child id goes into subIds and a JSONTask uploads it, with getRequestObject
 * building the request. On creation the activity also polls location providers and records in
 * receivedLocationData whether any last-known fix exists.
 */
package selrolor.kultur.inviationsystem;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import selrolor.kultur.thisted.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import selrolor.kultur.eventsystem.EventInfoActivity;
import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.placesystem.PlaceInfoActivity;
import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.GetContentActivity;
import selrolor.kultur.thisted.R;
import selrolor.kultur.thisted.SyncManager;
import selrolor.kultur.thisted.gcm.RegisterCloudIdIntentService;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitationsActivity extends CultureActivity implements JSONCallBackListener{
	Context mContext;
	
	//invitations
	ListView invList;
	/**
	 * The three panel containers: invScroller holds the subscription groups, invList shows either
	 * invitations or favourites, and invSyncContainer holds the sync/profile controls.
	 */
	ScrollView invScroller;
	View invSyncContainer;
	LinearLayout subList;
	
	//adapters
	InvitationsFavAdapter invAdapter;
	
	/**
	 * The two request codes tell results apart in onActivityResult, and TIME_DIALOG_ID is the only
	 * id that makeDialog turns into a dialog.
	 */
	static final int TIME_DIALOG_ID = 0, CHANGE_USER_INTENT = 123456, GET_EVERYTHING_AGAIN_INTENT = 654422;
	
	/**
	 * Sync time of day; -1 in either field means no scheduled update, and updateTime treats it
	 * that way.
	 */
	private int mHour;
    private int mMinute;
	
    Button timeButton;
    
    /**
     * Static, so it is shared by every instance and reset each time manageLocation runs.
     */
    public static boolean receivedLocationData = false;
	
	/**
	 * The order matters: the invitation list is activated first, which stamps the last-seen time
	 * and marks invitations read, and then the sync panel is shown as the default tab. A
	 * "tab_open" extra of "invites" switches back to the list, while "profile" only reapplies the
	 * sync-tab highlighting.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.invitations);
		
		manageLocation();
		
		mContext = this;
		//invitation
		invList = (ListView)findViewById(R.id.invitations_listview);
		View v = findViewById(R.id.empty_list_text);
		invList.setEmptyView(v);
		invScroller = (ScrollView)findViewById(R.id.invitations_scrollview);
		
		invSyncContainer = findViewById(R.id.invitations_sync_container);
		subList = (LinearLayout)findViewById(R.id.invitations_sublayout);
		
		
		//buttons
		ImageView backButton = (ImageView)findViewById(R.id.invitations_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		final RelativeLayout invitesButton = (RelativeLayout)findViewById(R.id.invitations_panel_invites);
		final RelativeLayout subscriptionButton = (RelativeLayout)findViewById(R.id.invitations_panel_abonnementer);
		final RelativeLayout syncButton = (RelativeLayout)findViewById(R.id.invitations_panel_notifications);
		final RelativeLayout favsButton = (RelativeLayout)findViewById(R.id.invitations_panel_favs);

		// Each tab handler gives its own button the grey_selection background and resets the other
		// three, so exactly one tab looks selected.
		invitesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invitesButton.setBackgroundResource(R.drawable.grey_selection);
				subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				activateInviteList();
			}
		});
		
		
		// setupSubscriptions clears and rebuilds the group views on every click, so switching back
		// to this tab rereads the provider.
		subscriptionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invScroller.setVisibility(View.VISIBLE);
				invList.setVisibility(View.GONE);
				invSyncContainer.setVisibility(View.GONE);
				setupSubscriptions();
				
				invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				subscriptionButton.setBackgroundResource(R.drawable.grey_selection);
				syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			}
		});
		
		syncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invSyncContainer.setVisibility(View.VISIBLE);
				invScroller.setVisibility(View.GONE);
				invList.setVisibility(View.GONE);
				invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				syncButton.setBackgroundResource(R.drawable.grey_selection);
				favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				setupSyncLayout();
			}
		});
		
		favsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				favsButton.setBackgroundResource(R.drawable.grey_selection);
				subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				activateFavsList();
			}
		});
		
		invitesButton.setBackgroundResource(R.drawable.grey_selection);
		activateInviteList();
		
		
		// These lines override the invite list just activated, leaving the sync panel visible with
		// its tab highlighted.
		invSyncContainer.setVisibility(View.VISIBLE);
		invScroller.setVisibility(View.GONE);
		invList.setVisibility(View.GONE);
		invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		syncButton.setBackgroundResource(R.drawable.grey_selection);
		favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
		setupSyncLayout();

		
		// TextUtils.isEmpty guards against a missing extra, so the equals calls below never see
		// null.
		String tabOpen = getIntent().getStringExtra("tab_open");
		if(!TextUtils.isEmpty(tabOpen)) {
			if(tabOpen.equals("profile")){
				invSyncContainer.setVisibility(View.VISIBLE);
				invScroller.setVisibility(View.GONE);
				invList.setVisibility(View.GONE);
				invitesButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				syncButton.setBackgroundResource(R.drawable.grey_selection);
				favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
			}
			if(tabOpen.equals("invites")){
				
				invitesButton.setBackgroundResource(R.drawable.grey_selection);
				subscriptionButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				syncButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				favsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				
				activateInviteList();
			}
		} 
	}
	
	
	/**
	 * Kept as a field so onDestroy can unregister the same listener that manageLocation
	 * registered.
	 */
	LocationListener mLocationListener;
	
	/**
	 * Asks every enabled provider for updates, until onDestroy, and then checks last-known fixes.
	 * The listener ignores every callback, so only getLastKnownLocation decides the result.
	 */
	private void manageLocation() {
		receivedLocationData = false;
		
		//Service logic
		 LocationManager mLocationManager;
		 mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    
	    
	    mLocationListener = new LocationListener() {
	    	public void onLocationChanged(Location location) {
	    		
	      }
	
	      public void onProviderDisabled(String provider) {}
	
	      public void onProviderEnabled(String provider) {}
	
	      public void onStatusChanged(String provider, int status, Bundle extras) {
	    	  
	      }
	    };
				    
	    // Only enabled providers are returned; with none, both loops are skipped and
	    // receivedLocationData stays false.
	    List<String> providers = mLocationManager.getProviders(true);
	    for (String provider : providers) {
	        mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
	    }
	    
	    Location bestResult = null;
	    float bestAccuracy = Float.MAX_VALUE;
	    long bestTime = 0;
	    long minTime = Long.MAX_VALUE;
	    // Among the last-known fixes, the second branch keeps one whenever its timestamp is later
	    // than bestTime; with fixes at times 1000 and 2000 from two providers, the 2000 fix ends
	    // up in bestResult.
	    for (String provider : providers) {
	        Location l = mLocationManager.getLastKnownLocation(provider);
	        if (l != null) {
	            float accuracy = l.getAccuracy();
	            long time = l.getTime();
	
	            if(time>minTime && accuracy < bestAccuracy){
	                bestResult = l;
	                bestAccuracy = accuracy;
	                bestTime = time;
	            }else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime){
	                bestResult = l;
	                bestTime = time;
	            }
	        }
	    }
	    
	    // Only whether a fix was found is kept; bestResult itself is not stored.
	    if(bestResult!=null){
	    	receivedLocationData = true;
	    }
	}


	/**
	 * Assigning invAdapter here is what makes onResume refresh the favourites list;
	 * activateInviteList sets it back to null.
	 */
	private void activateFavsList() {
		invScroller.setVisibility(View.GONE);
		invList.setVisibility(View.VISIBLE);
		invSyncContainer.setVisibility(View.GONE);
		invAdapter = new InvitationsFavAdapter(this);
		invList.setAdapter(invAdapter);
		// The row id is passed on as the place id, with "external" set to true.
		invList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(mContext, PlaceInfoActivity.class);
				i.putExtra("place_id", id);
				i.putExtra("external", true);
				startActivity(i);
			}
		});
		
	}

	/**
	 * Called on every sync-tab click and again after each push toggle; each call replaces the
	 * previous listeners on the same buttons rather than adding more.
	 */
	private void setupSyncLayout() {
		
		timeButton = (Button)findViewById(R.id.sync_set_time);
		Button userButton = (Button)findViewById(R.id.sync_set_profile);
		Button logoutButton = (Button)findViewById(R.id.sync_logout);
		Button reGetButton = (Button)findViewById(R.id.sync_resync_all);
		Button pushButton = (Button)findViewById(R.id.push_on_off);
		
		
		//Setup notifications
		mHour = Integer.parseInt(KeyStore.getValue("sync_hour", "-1", mContext));
    	mMinute = Integer.parseInt(KeyStore.getValue("sync_minute", "-1", mContext));
    	updateTime();
		
		// makeDialog opens the picker at the current mHour and mMinute; the chosen time is saved
		// in mTimeSetListener.
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimePickerDialog dialog = makeDialog(TIME_DIALOG_ID);
				dialog.setTitle("Vælg tidspunkt");
				dialog.show();
			}
		});
		
		// A long press clears the schedule by storing -1 for both fields, and updateTime then
		// shows "Ingen opdateringer".
		timeButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				KeyStore.putValue("sync_hour", "-1", mContext);
		    	KeyStore.putValue("sync_minute", "-1", mContext);
		    	mHour = -1;
				mMinute = -1;
				updateTime();
				return true;
			}
		});
		
		// Clears the stored user and logs out of Facebook before starting login; a RESULT_OK
		// result triggers a full content fetch in onActivityResult.
		userButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CultureApplication.clearUserData(mContext);
				LoginFacebookActivity.callFacebookLogout(mContext);
				
				Intent u = new Intent(mContext, LoginFacebookActivity.class);
				startActivityForResult(u, CHANGE_USER_INTENT);
			}
		});
		
		// Finishes this screen, then starts a content fetch with "justFetch" set after clearing
		// the user.
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CultureApplication.clearUserData(mContext);
				LoginFacebookActivity.callFacebookLogout(mContext);
				finish();
				Intent g = new Intent(mContext, GetContentActivity.class);
				g.putExtra("justFetch", true);
				startActivityForResult(g, GET_EVERYTHING_AGAIN_INTENT);
			}
		});
		
		// Push counts as on when no "push_active" value is stored; any stored value, such as
		// "nope", means off.
		boolean pushOn = false;
		if(KeyStore.getValue("push_active", null, mContext)==null){
			pushOn = true;
		}
		
		if(pushOn){
			pushButton.setText("Push er nu slået til");
		}else{
			pushButton.setText("Push er nu slået fra");
		}
		
		final boolean pushActive = pushOn;
		pushButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both branches start RegisterCloudIdIntentService; they differ only in the stored
				// flag, which flips the state: on becomes "nope", and off becomes null.
				if(pushActive){
					Intent cloudIntent = new Intent(InvitationsActivity.this, RegisterCloudIdIntentService.class);
		  		    startService(cloudIntent);
		  		    KeyStore.putValue("push_active", "nope", mContext);
				}else{
					Intent cloudIntent = new Intent(InvitationsActivity.this, RegisterCloudIdIntentService.class);
		  		    startService(cloudIntent);
		  		    KeyStore.putValue("push_active", null, mContext);

				}
				
				// Rerunning setup rereads the flag, updates the button text and rebinds this
				// listener with the new pushActive value.
				setupSyncLayout();
			}
		});
		
		reGetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent g = new Intent(mContext, GetContentActivity.class);
				g.putExtra("justFetch", true);
				startActivityForResult(g, GET_EVERYTHING_AGAIN_INTENT);
			}
		});
		
		
		
		
		
		// DO_NOT_NOTIFY "1" means notifications are off, shown as an unchecked box; any other
		// value, including the default "0", shows it checked.
		final boolean doNotNotify = KeyStore.getValue("DO_NOT_NOTIFY", "0", this).equals("1");
		final ImageView box = (ImageView)findViewById(R.id.sync_set_notification_box);
		
		if(doNotNotify){
			box.setBackgroundResource(R.drawable.checkbox_unchecked);
		}else{
			box.setBackgroundResource(R.drawable.checkbox_checked);
		}
		// The listener keeps its own checked state, starting from the stored value, and writes "1"
		// or "0" on each toggle.
		box.setOnClickListener(new View.OnClickListener() {
			boolean checked = !doNotNotify;
			public void onClick(View v) {
				if(checked){
					checked = false;
					box.setBackgroundResource(R.drawable.checkbox_unchecked);
					KeyStore.putValue("DO_NOT_NOTIFY", "1", mContext);
				}else{
					checked = true;
					box.setBackgroundResource(R.drawable.checkbox_checked);
					KeyStore.putValue("DO_NOT_NOTIFY", "0", mContext);
				}
			}
		});
		
	}
	
	/**
	 * A successful user change chains into a full fetch; only that fetch's RESULT_OK shows the
	 * "Alt hentet" toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHANGE_USER_INTENT) {
			if (resultCode == RESULT_OK) {
				Intent g = new Intent(this, GetContentActivity.class);
				g.putExtra("justFetch", true);
				startActivityForResult(g, GET_EVERYTHING_AGAIN_INTENT);
			}
		}
		
		if (requestCode == GET_EVERYTHING_AGAIN_INTENT) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(mContext, "Alt hentet",  Toast.LENGTH_SHORT).show();
			}
		}
	}
	

	 /**
	  * Any id other than TIME_DIALOG_ID returns null; the dialog uses 24-hour mode.
	  */
	 protected TimePickerDialog makeDialog(int id) {
	        TimePickerDialog d = null;
	        switch (id) {
	        case TIME_DIALOG_ID:
	            d = new TimePickerDialog(this, mTimeSetListener,
	                        mHour, mMinute, true);
	            break;
	        }
	        return d;
	 }
	
	
	 /**
	  * Saves the picked time as decimal strings and reschedules through updateTime.
	  */
	 private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		        new TimePickerDialog.OnTimeSetListener() {
		    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		        mHour = hourOfDay;
		        mMinute = minute;
		        KeyStore.putValue("sync_hour", ""+mHour, mContext);
		        KeyStore.putValue("sync_minute", ""+mMinute, mContext);
		        updateTime();
		    }
	 };
	 
	 /**
	  * SyncManager.setupNextUpdate runs in both branches, so the schedule is recomputed whether a
	  * time is set or cleared.
	  */
	 private void updateTime() {
		 if(mHour!=-1 && mMinute!=-1){
			 timeButton.setText(new StringBuilder().append(pad(mHour)).append(":")
		                .append(pad(mMinute)));
			 SyncManager.setupNextUpdate(this);
		 }else{
			 timeButton.setText("Ingen opdateringer");
			 SyncManager.setupNextUpdate(this);
		 }
	 }
	 
	   /**
	    * Zero-pads to two digits: 7 gives "07", 12 gives "12"; updateTime only calls it when
	    * neither field is -1.
	    */
	   private static String pad(int c) {
	        if (c >= 10)
	            return String.valueOf(c);
	        else
	            return "0" + String.valueOf(c);
	    }


	
	   @Override
	    public void onStart() {
	        super.onStart();
	        // The analytics session is started and ended in pairs with onStart and onStop.
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");    
	    }
	    
	    @Override
	    public void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);
	    }
	

	private void activateInviteList() {
		// Stored in seconds since the epoch, not milliseconds.
		KeyStore.putValue("TS_INVITATIONS_LAST_SEEN", ""+(System.currentTimeMillis()/1000), mContext);
		// Setting invAdapter to null stops onResume from refreshing the favourites adapter while
		// invitations are shown.
		invAdapter = null;
		invScroller.setVisibility(View.GONE);
		invList.setVisibility(View.VISIBLE);
		invSyncContainer.setVisibility(View.GONE);
		InvitationsAdapter adapter = new InvitationsAdapter(this, null, -1, -1);
		invList.setAdapter(adapter);
		// The row id is passed as "tableId", with "invite" marking the event screen as opened from
		// an invitation.
		invList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(InvitationsActivity.this, EventInfoActivity.class);
				i.putExtra("tableId", id);
				i.putExtra("invite",true);
				startActivity(i);
			}
		});
		
		SyncManager.setInvitationsAsRead(this);//I.e. we've seen them after entering the invitations screen
	}
	

	/**
	 * Every category row from the provider, whatever its parent, goes under one synthetic "Alle"
	 * group with id -1. If the query returns no rows, subs stays empty and nothing is drawn.
	 */
	private void setupSubscriptions() {
		Log.i("", "setting subscriptions");
		subList.removeAllViews();
		subs = new ArrayList<SubsObject>();
		// The column indexes read below follow this projection: 0 is cat_id, 1 is title and 3 is
		// subscribed.
		Cursor cursor = getContentResolver().query(EventCategories.CONTENT_URI, new String[] {"cat_id","title","eventcat_parent","subscribed"}, null, null, null);

		//add a all category
		SubsObject allObj =  new SubsObject(-1, "Alle", false);
		
		//put it into an object for better handling and add children
		if (cursor.moveToFirst()) {
			do {
				String title = cursor.getString(1);
				// The subscribed column is treated as an int, and only 1 counts as subscribed.
				boolean subscribed = cursor.getInt(3) == 1 ? true : false;
				long id = cursor.getLong(0);
				SubsObject obj = new SubsObject(id, title, subscribed);
				
				allObj.children.add(obj);
				

			} while (cursor.moveToNext());
			
			//add the objects to list
			
			subs.add(allObj);
		}
		cursor.close();
		
		
		LayoutInflater inflater = getLayoutInflater();
		//Go through all parent categories and put them on the layout
		for(int x=0;x<subs.size();x++){
			final int index = x;
			final SubsObject object = subs.get(x);
			// Inflated with attachToRoot false and added to subList after its children are filled
			// in.
			final View subsView = inflater.inflate(R.layout.invitation_subs_item, subList, false);
			TextView headTitle = (TextView)subsView.findViewById(R.id.subs_title);
			headTitle.setText(subs.get(x).title);
			
			//upload the current subscriptions
			calculateSubState(index, subsView);
			
			//put in the subs
			LinearLayout subsSubList = (LinearLayout)subsView.findViewById(R.id.subs_item_subs);
			subsSubList.removeAllViews();
			// Child views are added in list order, so a view's position in subsSubList matches
			// subIndex, which subscribeSubCat and unSubscribeSubCat depend on.
			for(int j=0;j<subs.get(index).children.size();j++){
				final int subIndex = j;
				final SubsObject subsSubObject = subs.get(index).children.get(j);
				final View subsSubView = inflater.inflate(R.layout.invitation_subs_sub_item, subsSubList, false);
				TextView title = (TextView)subsSubView.findViewById(R.id.subs_title);
				title.setText(subsSubObject.title);
				ImageView radio = (ImageView)subsSubView.findViewById(R.id.subs_check_image);
				if(subsSubObject.subscribed){
					radio.setImageResource(R.drawable.radio_on);
				}else{
					radio.setImageResource(R.drawable.radio_off);
				}
				
				// The toggle checks the same SubsObject that the subscribe methods change, so
				// repeated clicks alternate between subscribing and unsubscribing.
				View.OnClickListener subListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(subsSubObject.subscribed){
							unSubscribeSubCat(index, subIndex, subsView);
						}else{
							subscribeSubCat(index, subIndex, subsView);
						}
					}
				};
				title.setOnClickListener(subListener);
				radio.setOnClickListener(subListener);
				subsSubList.addView(subsSubView);
			}
			
			subList.addView(subsView);
			//TODO: add onclicklistener for showing all subCats and checking for all
		}
	}
	
	/**
	 * Builds real two-level groups: one query for top-level categories (parent NULL or "-1"), then
	 * one query per parent for its children. It looks up the same layout as the subList field.
	 */
	private void setupSubscriptionGroups() {
		
		LinearLayout subList = (LinearLayout)findViewById(R.id.invitations_sublayout);
			subList.removeAllViews();
			
		Cursor cursor = getContentResolver().query(EventCategories.CONTENT_URI, new String[] {"cat_id","title","eventcat_parent","subscribed"}, "eventcat_parent IS NULL OR eventcat_parent = ?", new String[] {"-1"}, null);

		if (cursor.moveToFirst()) {
			subs = new ArrayList<SubsObject>();
			do {
				String title = cursor.getString(1);
				boolean subscribed = cursor.getInt(3) == 1 ? true : false;
				int id = cursor.getInt(0);
				SubsObject obj = new SubsObject(id, title, subscribed);
				// The child query runs inside the parent loop, so a list of n parents costs n+1
				// queries; each child cursor is closed before the next parent.
				Cursor cursorSub = getContentResolver().query(EventCategories.CONTENT_URI, new String[] {"cat_id","title","eventcat_parent","subscribed"}, "eventcat_parent = ?", new String[] {""+id}, null);
				if (cursorSub.moveToFirst()) {
					do {
						title = cursorSub.getString(1);
						subscribed = cursorSub.getInt(3) == 1 ? true : false;
						id = cursorSub.getInt(0);
						SubsObject subobj = new SubsObject(id, title, subscribed);
						obj.children.add(subobj);
					} while (cursorSub.moveToNext());			} 
				cursorSub.close();
				
				subs.add(obj);
			} while (cursor.moveToNext());
			
			cursor.close();
		}else{
			cursor.close();
			Toast.makeText(this, "Ingen kategorier - hent alt indhold igen", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		
		LayoutInflater inflater = getLayoutInflater();
		//Go through all parent categories and put them on the layout
		for(int x=0;x<subs.size();x++){
			final int index = x;
			final SubsObject object = subs.get(x);
			final View subsView = inflater.inflate(R.layout.invitation_subs_item, subList, false);
			TextView headTitle = (TextView)subsView.findViewById(R.id.subs_title);
			headTitle.setText(subs.get(x).title);
			
			//upload the current subscriptions
			calculateSubState(index, subsView);
			
			//put in the subs
			LinearLayout subsSubList = (LinearLayout)subsView.findViewById(R.id.subs_item_subs);
			subsSubList.removeAllViews();
			for(int j=0;j<subs.get(index).children.size();j++){
				final int subIndex = j;
				final SubsObject subsSubObject = subs.get(index).children.get(j);
				final View subsSubView = inflater.inflate(R.layout.invitation_subs_sub_item, subsSubList, false);
				TextView title = (TextView)subsSubView.findViewById(R.id.subs_title);
				title.setText(subsSubObject.title);
				ImageView radio = (ImageView)subsSubView.findViewById(R.id.subs_check_image);
				if(subsSubObject.subscribed){
					radio.setImageResource(R.drawable.radio_on);
				}else{
					radio.setImageResource(R.drawable.radio_off);
				}
				
				View.OnClickListener subListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(subsSubObject.subscribed){
							unSubscribeSubCat(index, subIndex, subsView);
						}else{
							subscribeSubCat(index, subIndex, subsView);
						}
					}
				};
				title.setOnClickListener(subListener);
				radio.setOnClickListener(subListener);
				subsSubList.addView(subsSubView);
			}
			
			subList.addView(subsView);
			//TODO: add onclicklistener for showing all subCats and checking for all
		}
		
	
	}
	
	/**
	 * The group tree that the click handlers and calculateSubState read; indexes into it must
	 * match the order in which views were inflated.
	 */
	ArrayList<SubsObject> subs = new ArrayList<SubsObject>();
	/**
	 * A category node: top-level entries hold their children, and children have none.
	 */
	class SubsObject{
		long id;
		String title;
		boolean subscribed;
		ArrayList<SubsObject> children = new ArrayList<SubsObject>();
		public SubsObject(long id, String title, boolean subscribed){
			this.id = id;
			this.title = title;
			this.subscribed = subscribed;
		}
	}
	
	/**
	 * Clears every provider row whose parent is this group's id, then brings the radio images and
	 * the in-memory flags into line before uploading.
	 */
	private void unsubscribeAllWithParent(int index, View subsView) {
		SubsObject object = subs.get(index);
		ContentValues values = new ContentValues();
		values.put("subscribed", false);
		getContentResolver().update(EventCategories.CONTENT_URI, values, "eventcat_parent = ?", new String[] {""+object.id});
		LinearLayout subsSubList = (LinearLayout)subsView.findViewById(R.id.subs_item_subs);
		for(int i=0;i<subsSubList.getChildCount();i++){
			ImageView radio = (ImageView)subsSubList.getChildAt(i).findViewById(R.id.subs_check_image);
			radio.setImageResource(R.drawable.radio_off);
		}
		for(int i=0;i<object.children.size();i++){
			object.children.get(i).subscribed = false;
		}
		calculateSubState(index, subsView);
	}
	
	/**
	 * Mirrors unsubscribeAllWithParent with true; for the "Alle" group the filter matches rows
	 * whose parent is "-1".
	 */
	private void subscribeAllWithParent(int index, View subsView) {
		SubsObject object = subs.get(index);
		
		ContentValues values = new ContentValues();
		values.put("subscribed", true);
		getContentResolver().update(EventCategories.CONTENT_URI, values, "eventcat_parent = ?", new String[] {""+object.id});
		LinearLayout subsSubList = (LinearLayout)subsView.findViewById(R.id.subs_item_subs);
		for(int i=0;i<subsSubList.getChildCount();i++){
			ImageView radio = (ImageView)subsSubList.getChildAt(i).findViewById(R.id.subs_check_image);
			radio.setImageResource(R.drawable.radio_on);
		}
		
		for(int i=0;i<object.children.size();i++){
			object.children.get(i).subscribed = true;
		}
		calculateSubState(index, subsView);
	}

	/**
	 * Rebuilds subIds from all subscribed children across every group, not only the given one;
	 * with children 3 and 7 subscribed, it sends [3,7]. It then starts a JSONTask with process id
	 * 0, which reads subIds through getRequestObject.
	 */
	private void calculateSubState(int index, View subsView) {
		subIds = new JSONArray();
		for(int i=0;i<subs.size();i++){
			for(int j=0;j<subs.get(i).children.size();j++){
				SubsObject obj = subs.get(i).children.get(j);
				if(obj.subscribed)
					subIds.put(obj.id);
			}
		}
		JSONTask res = new JSONTask(this,false, 0);
		res.execute();
	}

	/**
	 * Updates the in-memory flag, the provider row and the radio image, then uploads the full
	 * subscribed set.
	 */
	private void subscribeSubCat(int index, int subIndex, View subsView) {
		SubsObject object = subs.get(index);
		subs.get(index).children.get(subIndex).subscribed = true;
		ContentValues values = new ContentValues();
		// Seconds since the epoch, cast to int, stored as time_subscribed.
		int nowTimestamp = (int)(System.currentTimeMillis()/1000);
		values.put("subscribed", true);
		values.put("time_subscribed", nowTimestamp);
		
		getContentResolver().update(EventCategories.CONTENT_URI, values, "cat_id = ?", new String[] {""+subs.get(index).children.get(subIndex).id});
		LinearLayout subsSubList = (LinearLayout)subsView.findViewById(R.id.subs_item_subs);
		ImageView radio = (ImageView)subsSubList.getChildAt(subIndex).findViewById(R.id.subs_check_image);
		radio.setImageResource(R.drawable.radio_on);
		calculateSubState(index, subsView);
		
	}
	
	/**
	 * Only the subscribed column is changed; time_subscribed is left as it was.
	 */
	private void unSubscribeSubCat(int index, int subIndex, View subsView) {
		SubsObject object = subs.get(index);
		subs.get(index).children.get(subIndex).subscribed = false;
		ContentValues values = new ContentValues();
		values.put("subscribed", false);
		getContentResolver().update(EventCategories.CONTENT_URI, values, "cat_id = ?", new String[] {""+subs.get(index).children.get(subIndex).id});
		LinearLayout subsSubList = (LinearLayout)subsView.findViewById(R.id.subs_item_subs);
		ImageView radio = (ImageView)subsSubList.getChildAt(subIndex).findViewById(R.id.subs_check_image);
		radio.setImageResource(R.drawable.radio_off);
		calculateSubState(index, subsView);
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Unregisters the listener added in manageLocation so the providers stop delivering updates.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
	}
	
	/**
	 * Refreshes the profile label from KeyStore on each resume, so a user change made in another
	 * activity shows up here.
	 */
	protected void onResume() {
		super.onResume();
		
		TextView profileText = (TextView)findViewById(R.id.sync_profile_content);
		
		String username = KeyStore.getValue("culture_username", "", mContext);
		String userId = KeyStore.getValue("culture_user_id", "", mContext);
		
		profileText.setText("Brugernavn: "+(username.equals("") ? "Ingen aktiv bruger" : username));
		
		// Only non-null when the favourites tab was the last list activated.
		if (invAdapter != null) {
			invAdapter.constructNearbyPlaces();
			invAdapter.composeData();
			invAdapter.notifyDataSetChanged();
		}

	}


	/**
	 * Filled by calculateSubState and read when the upload request is built.
	 */
	JSONArray subIds = new JSONArray();
	
	/**
	 * Returns null when no username is set or the password is empty, and also when building the
	 * JSON throws. Otherwise it adds the standard values, the upload action and the current
	 * subIds.
	 */
	@Override
	public JSONObject getRequestObject(int processId) {
		JSONObject j;
		try{
			//we don't wanna do anything with the result
			j = new JSONObject();
			if(CultureApplication.username == null || CultureApplication.username.equals("") || CultureApplication.password.equals("")){
				return null;
			}
			
			JSONTask.putStandardValues(j);
			
			j.put("action", "uploadEventCategoriesSubscription");
			
			//put in the id's in a jsonarray
			j.put("ids", this.subIds);
			
			
		}catch(Exception e){
			Log.e("JSON", "Login request",e);
			j = null;
		}
		
		return j;
	}


	@Override
	public Object parseResultInBackground(JSONObject jObj, int processId) {
		return null;
	}

	/**
	 * The upload response is ignored, as is parseResultInBackground's null result.
	 */
	@Override
	public void parseResult(JSONObject jObj, int processId, Object data) {
		//Let's not do anything with it
		return;
	}


	@Override
	public Context getContext() {
		return this;
	}

}
