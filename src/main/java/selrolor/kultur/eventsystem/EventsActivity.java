/*
 * Shows a list of events under four tabs (a week-by-week calendar, upcoming, a top list and a
 * my-list tab) and lets the user narrow it by search text, category, sub-category, distance and
 * price. The filter values live in activity fields, and each tab button, the week gallery, the
 * spinners, the dialogs and the search field read them to build a new adapter for the one shared
 * ListView. SearchTask does the loading off the main thread and attaches the result in
 * onPostExecute. onResume calls setupBottomPanel, setupSorting and setupSubCats again, so
 * listeners and spinners are rebuilt from the current field values each time the screen returns.
 * Tapping an event opens EventInfoActivity with the row id, and a REMOVE_FAV result from it makes
 * the my-list adapter drop the entry.
 */
package selrolor.kultur.eventsystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import selrolor.kultur.thisted.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.CultureKeys;
import selrolor.kultur.providers.EventCategories;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.thisted.R;
import selrolor.kultur.thisted.SyncManager;
import selrolor.kultur.ui.NumberPicker;

public class EventsActivity extends CultureActivity {

	/**
	 * Values of viewState; SearchTask compares its type against them to pick which adapter to
	 * build and attach.
	 */
	final static int VIEW_WEEKS = 1;
	final static int VIEW_UPCOMING = 2;
	final static int VIEW_TOP = 3;
	final static int VIEW_MYLIST = 4;

	/**
	 * FAVORITE_VIEW_INTENT is the request code for details opened from the upcoming, top and
	 * my-list tabs; REMOVE_FAV is the only result code onActivityResult acts on.
	 */
	static final int FAVORITE_VIEW_INTENT = 1;
	static final int REMOVE_FAV = 1337;
	/**
	 * The shown tab. Each screen opens on the week tab.
	 */
	int viewState = VIEW_WEEKS;

	/**
	 * -1 in filterCat, filterSubCat, maxRange and maxPrice means no filter, and null in
	 * searchString and ageType means none; every adapter load receives these values.
	 */
	long filterCat = -1;
	long filterSubCat = -1;
	int maxRange = -1;
	int maxPrice = -1;
	String searchString = null;
	/**
	 * Last spinner positions acted on; a selection callback at the same position is ignored, which
	 * lets code move a spinner without starting a second search.
	 */
	int spinnerCatHack = -1;
	int spinnerSubCatHack = -1;
	String ageType = null;
	
	Spinner rangeSpinner;
	Spinner priceSpinner;
	Spinner catSubSpinner;

	/**
	 * Week picked in the gallery; SearchTask reads its start and end when the week tab is
	 * searched.
	 */
	WeekAdapter.WeekObject weekObject;

	ListView eventList;
	Gallery weekShifter;
	EventMyListAdapter myListAdapter;
	
	View kultunautUggy;
	
	/**
	 * Whether the sorting panel is open; the settings button toggles it and the back key closes
	 * it.
	 */
	boolean sortVisible = false;
	
	/**
	 * Set in onResume; while true, selecting a week scrolls the list back to the position saved
	 * before an event was opened.
	 */
	boolean resumeFromEvent = false;
	
	/**
	 * Kept so setupSorting can remove the watcher it attached on an earlier call.
	 */
	TextWatcher searchWatcher;
	
	/**
	 * Wraps the id in parentheses, e.g. 12 gives "(12)"; the context is not read.
	 */
	public static String getSubCatsGroupString(Context context, long topCat) {
		return "(" + topCat + ")";
	}

	/**
	 * Divides the range by 6371.0 and returns the cosine: 0 gives 1.0 and larger ranges give
	 * values just under 1, e.g. 10 gives about 0.9999988.
	 */
	public static double getDistanceVariable(int maxRange) {
		return Math.cos(maxRange / 6371.0);
	}

	/**
	 * Process-wide cache filled by the first getEventCategories call; nothing here clears it, so
	 * that first load is reused for the life of the class.
	 */
	static ArrayList<EventCategory> eventCategories = null;

	static class EventCategory {
		int id;
		int parent;
		String title;
	}

	/**
	 * Queries every category once, copying id, parent and title from each row in cursor order, and
	 * returns the same list on later calls; an empty table gives an empty list.
	 */
	public static ArrayList<EventCategory> getEventCategories(Context context) {
		if (eventCategories == null) {
			eventCategories = new ArrayList<EventCategory>();
			Cursor catCursor = context.getContentResolver().query(
					EventCategories.CONTENT_URI, new String[] { "cat_id",
							"title", "eventcat_parent" }, null, null, null);
			if (catCursor.moveToFirst()) {
				do {
					EventCategory cat = new EventCategory();
					cat.id = catCursor.getInt(0);
					cat.parent = catCursor.getInt(2);
					cat.title = catCursor.getString(1);
					eventCategories.add(cat);
				} while (catCursor.moveToNext());
			}
			catCursor.close();
		}
		return eventCategories;
	}

	/**
	 * Scans the cached list for the first entry with a matching id; when none matches, a fixed
	 * fallback title is returned, as for -1 unless some category has that id.
	 */
	public static String getEventCategory(Context context, long category) {
		if (eventCategories == null) {
			getEventCategories(context);
		}
		for (int i = 0; i < eventCategories.size(); i++) {
			if (eventCategories.get(i).id == category) {
				return eventCategories.get(i).title;
			}
		}
		return "Ukategoriseret";
	}

	/**
	 * Gallery position of the chosen week, restored by setSelection each time the bottom panel is
	 * set up.
	 */
	int currentWeekPosition = 0;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		super.setContentView(R.layout.calendar);
		
		kultunautUggy = findViewById(R.id.kultunaut_uggy);
		eventList = (ListView) findViewById(R.id.cal_week_event_list);
		eventList.setEmptyView(findViewById(R.id.cal_empty_text));
		// Default click handler; each tab replaces it with its own when opened.
		eventList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent eventInfoIntent = new Intent(EventsActivity.this,
						EventInfoActivity.class);
				eventInfoIntent.putExtra("tableId", id);
				startActivity(eventInfoIntent);
			}
		});

		Intent data = getIntent();
		// The extra named filterCat is read into filterSubCat and the extra named subCatId into
		// filterCat; these set the filters for the first lists built.
		filterSubCat = data.getLongExtra("filterCat", -1);
		filterCat = data.getLongExtra("subCatId", -1);
		ageType = data.getStringExtra("typeString");

		ImageView backButton = (ImageView) findViewById(R.id.cal_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setupBottomPanel();		
		// The calendar help dialog is shown while the stored HELP_CALENDAR value is "0", which is
		// also the default when nothing is stored.
		if (KeyStore.getValue(CultureKeys.HELP_CALENDAR, "0", this).equals("0"))
			CultureKeys.helpCalendar(this).show();
	}

	/**
	 * First visible row and its top offset in pixels, saved when a week-tab event is opened and
	 * restored after returning.
	 */
	int currentIndex = 0;
	int topPosition = 0;
	
	/**
	 * Called from onCreate and again from every onResume, so views get fresh listeners and the
	 * lists are rebuilt each time; it also calls setupSorting and setupSubCats.
	 */
	private void setupBottomPanel() {
		final RelativeLayout calButton = (RelativeLayout) findViewById(R.id.cal_panel_cal);
		final RelativeLayout topButton = (RelativeLayout) findViewById(R.id.cal_panel_top);
		final RelativeLayout myListButton = (RelativeLayout) findViewById(R.id.cal_panel_mylist);
		final RelativeLayout upcomingButton = (RelativeLayout) findViewById(R.id.cal_panel_upcoming);

		calButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewState = VIEW_WEEKS;
				setWeekSwitcherVisible(true);
				
				calButton.setBackgroundResource(R.drawable.grey_selection);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				myListButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				upcomingButton.setBackgroundResource(R.drawable.bg_clickable_grey);

				// Converting to a Julian day and back moves the time to local midnight, so the
				// week list starts at the beginning of today rather than the current moment.
				Time today = new Time();
				today.set(System.currentTimeMillis());
				int day = Time.getJulianDay(today.toMillis(false), today.gmtoff);
				today.setJulianDay(day);
				long start = today.toMillis(false);
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				// The week number is taken from a date one week ahead,
				// with Monday as the first day of the week.
				calendar.setTimeInMillis(start + DateUtils.WEEK_IN_MILLIS);
				int weeknumber = calendar.get(Calendar.WEEK_OF_YEAR);
				int year = WeekAdapter.weekYear(calendar);

				// With only WEEK_OF_YEAR and YEAR set and Monday first, the calendar resolves to
				// that week's Monday at midnight, which becomes the end bound; e.g. on a
				// Wednesday, one week ahead is next Wednesday, whose Monday is five days away, so
				// the list covers today through Sunday.
				calendar.clear();
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				calendar.set(Calendar.WEEK_OF_YEAR, weeknumber);
				calendar.set(Calendar.YEAR, year);

				EventWeekAdapter weekAdapter = new EventWeekAdapter(
						EventsActivity.this);
				weekAdapter.loadCursor(searchString, filterCat, filterSubCat,
						ageType, maxRange, maxPrice, start, calendar
								.getTimeInMillis());
				weekAdapter.setLoadedCursor();
				eventList.setAdapter(weekAdapter);
			}
		});
		
		calButton.setBackgroundResource(R.drawable.grey_selection);
		
		weekShifter = (Gallery) findViewById(R.id.cal_week_switcher);
		// Selection callbacks, and so list rebuilds, come only when a fling settles, not for each
		// week passed on the way.
		weekShifter.setCallbackDuringFling(false);

		final WeekAdapter weekAdapter = new WeekAdapter(this,
				getLayoutInflater());
		weekShifter.setAdapter(weekAdapter);
		weekShifter.setSelected(true);
		weekShifter.setSelection(currentWeekPosition);
		weekShifter.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap on a week clears the resume flag, so later selections no longer restore
				// the saved scroll position.
				resumeFromEvent = false;
			}
		});
		weekShifter.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				currentWeekPosition = position;
				weekAdapter.setMark(position);
				weekObject = (WeekAdapter.WeekObject) parent.getItemAtPosition(position);
				long start = weekObject.getStart();
				// A week that began in the past starts at today's local midnight instead, so days
				// already gone are left out; a later week keeps its own start.
				if (start < System.currentTimeMillis()) {
					Time today = new Time();
					today.set(System.currentTimeMillis());
					int day = Time.getJulianDay(today.toMillis(false),
							today.gmtoff);
					today.setJulianDay(day);
					start = today.toMillis(false);
				}

				final EventWeekAdapter eventWeekAdapter = new EventWeekAdapter(
						EventsActivity.this);
				eventWeekAdapter.loadCursor(searchString, filterCat,
						filterSubCat, ageType, maxRange, maxPrice, start,
						weekObject.getEnd());
				eventWeekAdapter.setLoadedCursor();
				eventList.setAdapter(eventWeekAdapter);
				// Week-tab rows save the scroll position before opening the event, and the row id
				// is passed to SyncManager.setInvitationAsRead after the details screen is
				// started.
				eventList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(
									AdapterView<?> parent,
									View view,
									int pos,
									long id) {
								// Save
								// state
								currentIndex = eventList
										.getFirstVisiblePosition();
								View v = eventList.getChildAt(0);
								topPosition = (v == null) ? 0 : v.getTop();
								Intent eventInfoIntent = new Intent(EventsActivity.this, EventInfoActivity.class);
								eventInfoIntent.putExtra("tableId", id);
								startActivity(eventInfoIntent);
								SyncManager.setInvitationAsRead(id, EventsActivity.this);
							}
						});
				eventWeekAdapter.notifyDataSetChanged();
				// post runs the restore after the list has laid out the new adapter; the saved row
				// index and pixel offset are reapplied only while resumeFromEvent is set.
				if (resumeFromEvent) {
					eventList.post(new Runnable() {
						public void run() {
							eventList.setSelectionFromTop(currentIndex,
									topPosition);
						}
					});
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		weekShifter.requestFocus();

		upcomingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewState = VIEW_UPCOMING;
				setWeekSwitcherVisible(false);
				
				calButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				myListButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				upcomingButton.setBackgroundResource(R.drawable.grey_selection);

				// The upcoming and my-list adapters take the filters in their constructors, while
				// the week and top adapters load through loadCursor followed by setLoadedCursor.
				EventUpcomingAdapter upcomingAdapter = new EventUpcomingAdapter(EventsActivity.this, searchString, filterCat, filterSubCat, ageType, maxRange, maxPrice);
				eventList.setAdapter(upcomingAdapter);
				eventList.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent eventInfoIntent = new Intent(EventsActivity.this, EventInfoActivity.class);
						eventInfoIntent.putExtra("tableId", id);
						// Opened for a result, unlike on the week tab, so a REMOVE_FAV answer
						// reaches onActivityResult.
						startActivityForResult(eventInfoIntent, FAVORITE_VIEW_INTENT);
					}
				});
			}
		});

		topButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewState = VIEW_TOP;
				setWeekSwitcherVisible(false);
				
				calButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.grey_selection);
				myListButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				upcomingButton.setBackgroundResource(R.drawable.bg_clickable_grey);

				EventTopListAdapter topListAdapter = new EventTopListAdapter(EventsActivity.this);
				topListAdapter.loadCursor(searchString, ageType, filterCat, filterSubCat, maxRange, maxPrice);
				topListAdapter.setLoadedCursor();
				eventList.setAdapter(topListAdapter);
				eventList.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent eventInfoIntent = new Intent(EventsActivity.this, EventInfoActivity.class);
						eventInfoIntent.putExtra("tableId", id);
						startActivityForResult(eventInfoIntent, FAVORITE_VIEW_INTENT);
					}
				});
			}
		});

		myListButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				viewState = VIEW_MYLIST;
				setWeekSwitcherVisible(false);
				
				calButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				topButton.setBackgroundResource(R.drawable.bg_clickable_grey);
				myListButton.setBackgroundResource(R.drawable.grey_selection);
				upcomingButton.setBackgroundResource(R.drawable.bg_clickable_grey);

				// Kept in a field because onActivityResult and SearchTask both use this adapter.
				myListAdapter = new EventMyListAdapter(EventsActivity.this, searchString, filterCat, filterSubCat, ageType, maxRange, maxPrice);
				eventList.setAdapter(myListAdapter);
				eventList.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent eventInfoIntent = new Intent(EventsActivity.this, EventInfoActivity.class);
						eventInfoIntent.putExtra("tableId", id);
						startActivityForResult(eventInfoIntent, FAVORITE_VIEW_INTENT);
					}
				});
			}
		});
		
		setupSorting();
		// As setupBottomPanel runs on every resume, an intent with goToUpcoming set switches to
		// the upcoming tab each time the screen returns.
		if (getIntent().getBooleanExtra("goToUpcoming", false)) {
			upcomingButton.performClick();
		}

		setupSubCats();
	}
	
	/**
	 * Fills the category spinner from the top-level categories, wires the search field and the
	 * price and range pickers, and sets up the sorting panel toggle; it runs on each
	 * setupBottomPanel call and again from onResume.
	 */
	private void setupSorting() {
		final ImageView settingsButton = (ImageView) findViewById(R.id.cal_settings_button);
		settingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (sortVisible) {
					sortVisible = false;
					settingsButton.setBackgroundResource(R.drawable.bg_clickable_grey);
					findViewById(R.id.events_sorting_container).setVisibility(View.GONE);
				} else {
					sortVisible = true;
					settingsButton.setBackgroundResource(R.drawable.grey_selection);
					findViewById(R.id.events_sorting_container).setVisibility(View.VISIBLE);
				}
			}
		});

		// Top-level categories are rows whose parent is null or -1; the array has one extra slot
		// for the all-categories entry with id -1 at index 0.
		Cursor catsCursor = getContentResolver().query(EventCategories.CONTENT_URI, new String[] { "cat_id", "title", "eventcat_parent"}, "eventcat_parent IS NULL OR eventcat_parent = -1", null, null);
		CatItem[] catArray = new CatItem[catsCursor.getCount() + 1];
		catArray[0] = new CatItem("Alle kategorier", -1, null);

		// sortPos becomes the array index of the current filterCat so the spinner reopens on it;
		// e.g. a match in the second row gives 2, and no match leaves 0.
		int sortPos = 0;
		int index = 1;
		if (catsCursor.moveToFirst()) {
			do {
				int catInt = catsCursor.getInt(0);
				if(filterCat == catInt) {
					sortPos = index;
				}
				catArray[index++] = new CatItem(catsCursor.getString(1), catsCursor.getInt(0), null);
			} while (catsCursor.moveToNext());
		}
		catsCursor.close();
		
		Spinner catSpinner = (Spinner) findViewById(R.id.events_spinner_cat);
		catSubSpinner = (Spinner) findViewById(R.id.events_spinner_sub_cat);
		rangeSpinner = (Spinner) findViewById(R.id.events_spinner_range);
		priceSpinner = (Spinner) findViewById(R.id.events_spinner_price);
		final ViewGroup catSortContainer = (ViewGroup) findViewById(R.id.events_sorting_cats);
		final ViewGroup subCatSortContainer = (ViewGroup) findViewById(R.id.events_sorting_sub_cats);
		final ViewGroup priceSortContainer = (ViewGroup) findViewById(R.id.events_sorting_price);
		final ViewGroup rangeSortContainer = (ViewGroup) findViewById(R.id.events_sorting_range);
		EditText searchBar = (EditText) findViewById(R.id.events_search_field);
		
		
		final EventCategoryAdapter catAdapter = new EventCategoryAdapter(this, catArray, false);
		ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Alle afstande"});
		ArrayAdapter<String> priceAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Alle priser"});

		catSpinner.setAdapter(catAdapter);
		rangeSpinner.setAdapter(rangeAdapter);
		priceSpinner.setAdapter(priceAdapter);

		catSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Skips the selection event fired when the listener is attached
			boolean init = true;
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(init) init = false;
				else {
					// A new category also clears ageType and searches with no search text, using
					// the current range and price.
					if(position != spinnerCatHack) {
						spinnerCatHack = position;
						filterCat = catArray[position].catId;
						// A sub-category belongs to the former top category: it is dropped, and the
						// sub-category spinner is built anew for this one.
						filterSubCat = -1;
						spinnerSubCatHack = -1;
						setupSubCats();
						ageType = null;
						new SearchTask(null, filterCat, filterSubCat, ageType, maxRange, maxPrice, viewState).execute();
					}
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Recording the position before setSelection makes the callback for it match
		// spinnerCatHack and do nothing; false sets the position without animation.
		spinnerCatHack = sortPos;
		catSpinner.setSelection(spinnerCatHack, false);
		
		// onResume runs this again: the earlier watcher goes, so one change starts one search.
		searchBar.removeTextChangedListener(searchWatcher);
		searchBar.addTextChangedListener(searchWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Clearing the text resets the category spinner to entry 0 with spinnerCatHack set
				// first, so that change starts no second search; the filter rows come back and one
				// search runs with the current filters.
				if(s.toString().length() == 0) {
					spinnerCatHack = 0;
					((Spinner) findViewById(R.id.events_spinner_cat)).setSelection(0, false);
					SearchTask searchTask = new SearchTask(null, filterCat, filterSubCat, ageType, maxRange, maxPrice, viewState);
					searchTask.execute();
					catSortContainer.setVisibility(View.VISIBLE);
					subCatSortContainer.setVisibility(View.VISIBLE);
					rangeSortContainer.setVisibility(View.VISIBLE);
					priceSortContainer.setVisibility(View.VISIBLE);
				} else {
					// Any text hides the filter rows and clears category, range, price and age,
					// then searches for the trimmed text with every filter off; filterSubCat keeps
					// its value.
					catSortContainer.setVisibility(View.GONE);
					subCatSortContainer.setVisibility(View.GONE);
					rangeSortContainer.setVisibility(View.GONE);
					priceSortContainer.setVisibility(View.GONE);
					filterCat = -1;
					maxRange = -1;
					maxPrice = -1;
					ageType = null;
					SearchTask searchTask = new SearchTask(s.toString().trim(), -1, -1, null, -1, -1, viewState);
					searchTask.execute();
				}
			}
		});
		
		View view = findViewById(R.id.events_sorting_price);
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				priceSortDialog();
			}
		});
		
		// Returning true consumes every touch so the spinner's own drop-down never opens; lifting
		// the finger opens the price dialog instead.
		priceSpinner.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					priceSortDialog();
				}
				return true;
			}
		});
		
		View rangeView = findViewById(R.id.events_sorting_range);
		rangeView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				rangeSortDialog();			
			}
		});
		
		// Same as for the price spinner: touches are consumed and lifting the finger opens the
		// range dialog.
		rangeSpinner.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					rangeSortDialog();
				}
				return true;
			}
		});
	}
	
	
	/**
	 * Builds the sub-category spinner for the current filterCat, or hides its row when no category
	 * is chosen.
	 */
	protected void setupSubCats() {
		if(filterCat == -1) {
			findViewById(R.id.events_sorting_sub_cats).setVisibility(View.GONE);
		} else {
			// Children are rows whose parent equals filterCat; entry 0 is an all entry carrying
			// the parent's own id and the age id "ALL", so choosing it sets filterSubCat to the
			// parent category.
			Cursor catsCursor = getContentResolver().query(EventCategories.CONTENT_URI, new String[] { "cat_id", "title", "eventcat_parent"}, "eventcat_parent = ?", new String[] {filterCat + ""}, null);
			CatItem[] catArray = new CatItem[catsCursor.getCount() + 1];
			catArray[0] = new CatItem("Alle underkategorier", (int) filterCat, "ALL");
			int index = 1;
			if (catsCursor.moveToFirst()) {
				do {
					int catInt = catsCursor.getInt(0);
					if(filterCat == catInt) {
					}
					catArray[index++] = new CatItem(catsCursor.getString(1), catsCursor.getInt(0), null);
				} while (catsCursor.moveToNext());
			}
			catsCursor.close();
			EventCategoryAdapter catAdapter = new EventCategoryAdapter(this, catArray, false);
			catSubSpinner.setAdapter(catAdapter);
			catSubSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				// Same first-callback skip and last-position check as the category spinner.
				boolean init = true;
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(init) init = false;
					else {
						if(position != spinnerSubCatHack) {
							spinnerSubCatHack = position;
							filterSubCat = catArray[position].catId;
							new SearchTask(null, filterCat, filterSubCat, ageType, maxRange, maxPrice, viewState).execute();
						}
					}
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
	}
	
	private void rangeSortDialog() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View npView = inflater.inflate(R.layout.number_picker_pref, null);
            
		final NumberPicker numnPicker = (NumberPicker) npView.findViewById(R.id.pref_num_picker);
		// The picker allows 1 to 1000; the checkbox stands for no limit, disables the picker while
		// checked, and starts checked when maxRange is -1.
		numnPicker.setRange(1, 1000);
		numnPicker.mCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) 
					numnPicker.setEnabled(false);
				else numnPicker.setEnabled(true);
			}
		});
		
		if(maxRange != -1)
			numnPicker.setCurrent(maxRange);
		else numnPicker.mCheckbox.setChecked(true);
		
		Dialog dialog = new AlertDialog.Builder(EventsActivity.this)
		.setTitle("Max afstand (km):")
		.setView(npView)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				ArrayAdapter<String> rangeAdapter;
				
				if(numnPicker.mCheckbox.isChecked()) {
					maxRange = -1;
					rangeAdapter = new ArrayAdapter<String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Alle afstande"});
				}
				else {
					// A picked value replaces the spinner's adapter with a one-item label, e.g. 25
					// gives "Max 25 km", and a new search runs; the negative button changes
					// nothing.
					maxRange = numnPicker.getCurrent();
					rangeAdapter = new ArrayAdapter<String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Max " + maxRange + " km"});
				}
				rangeSpinner.setAdapter(rangeAdapter);
				
				new SearchTask(null, filterCat, filterSubCat, ageType, maxRange, maxPrice, viewState).execute();
			}
		}
		)
		.setNegativeButton("Annuler", 
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}
		)
		.create();
		dialog.show();
		
	}
	
	private void priceSortDialog() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View npView = inflater.inflate(R.layout.number_picker_pref, null);
           
		final NumberPicker numnPicker = (NumberPicker) npView.findViewById(R.id.pref_num_picker);
		// Unlike the range picker this one starts at 0, so a limit of 0 stays distinct from -1,
		// which means no limit.
		numnPicker.setRange(0, 1000);
		numnPicker.mCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) 
					numnPicker.setEnabled(false);
				else numnPicker.setEnabled(true);
			}
		});
		
		if(maxPrice != -1)
			numnPicker.setCurrent(maxPrice);
		else numnPicker.mCheckbox.setChecked(true);
		
		Dialog dialog = new AlertDialog.Builder(EventsActivity.this)
		.setTitle("Max pris (kr):")
		.setView(npView)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				ArrayAdapter<String> priceAdapter;
				if(numnPicker.mCheckbox.isChecked()) {
					maxPrice = -1;
					priceAdapter = new ArrayAdapter<String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Alle priser"});
				}
				else {
					// e.g. 150 gives the label "Max 150 kr" and the search runs with that ceiling.
					maxPrice = numnPicker.getCurrent();
					priceAdapter = new ArrayAdapter<String>(EventsActivity.this, R.layout.spinner_row_events, R.id.spinner_title, new String[] {"Max " + maxPrice + " kr"});
				}
				priceSpinner.setAdapter(priceAdapter);
				new SearchTask(null, filterCat, filterSubCat, ageType, maxRange, maxPrice, viewState).execute();
			}
		}
		)
		.setNegativeButton("Annuler", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				}
		)
		.create();
		dialog.show();
		
	}
	
	/**
	 * Shows or hides the week gallery, its two bottom decorations and kultunautUggy together; the
	 * week tab shows them and the other tabs hide them.
	 */
	private void setWeekSwitcherVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		findViewById(R.id.cal_week_switcher).setVisibility(visibility);
		findViewById(R.id.week_switcher_bottom_image).setVisibility(visibility);
		findViewById(R.id.week_switcher_bottom_line).setVisibility(visibility);
		kultunautUggy.setVisibility(visibility);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a REMOVE_FAV result for a details screen opened with FAVORITE_VIEW_INTENT acts, and
		// only once the my-list adapter exists.
		if((requestCode == FAVORITE_VIEW_INTENT) && (resultCode == REMOVE_FAV)) {
			if(myListAdapter != null) {
				myListAdapter.removeAndRedraw();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the return so the week selection that follows restores the saved scroll position.
		resumeFromEvent = true;
		setupBottomPanel();
		setupSorting();
		setupSubCats();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens the FlurryAgent session for this screen; onStop closes it, so each start pairs
		// with one end.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Spinner entry holding the shown label, a category id, and an age id that this file sets only
	 * to "ALL", on the all-sub-categories entry.
	 */
	public static class CatItem {
		public CatItem(String label, long id, String ageId) {
			this.label = label;
			this.catId = id;
			this.ageId = ageId;
		}

		@Override
		public String toString() {
			return label;
		}

		public String label;
		public long catId;
		public String ageId;
	}
	
	/**
	 * Runs one filtered load for the tab given by type: loading happens in doInBackground and
	 * attaching the adapter in onPostExecute on the main thread.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void> {

		long cat;
		long subCat;
		int range;
		int price;
		String age;
		String filterString;
		EventUpcomingAdapter upcomingAdapter;
		final int searchType;
		EventTopListAdapter topListAdapter;
		EventWeekAdapter weekAdapter;

		public SearchTask(String filter, long category, long subCategory, String ageString, int maxRange, int maxPrice, int type) {
			this.filterString = filter;
			this.searchType = type;
			this.cat = category;
			this.subCat = subCategory;
			this.range = maxRange;
			this.price = maxPrice;
			this.age = ageString;
			// The top and week adapters are created here on the calling thread; the upcoming and
			// my-list adapters are created in doInBackground.
			if(searchType == VIEW_TOP) topListAdapter = new EventTopListAdapter(EventsActivity.this);
			if(searchType == VIEW_WEEKS) weekAdapter = new EventWeekAdapter(EventsActivity.this);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if(searchType == VIEW_TOP)
				topListAdapter.loadCursor(filterString, age, cat, subCat, range, price);
			if(searchType == VIEW_MYLIST)
				myListAdapter = new EventMyListAdapter(EventsActivity.this, filterString, filterCat, subCat, age, maxRange, maxPrice);
			if(searchType == VIEW_UPCOMING)
				upcomingAdapter = new EventUpcomingAdapter(EventsActivity.this,
						filterString, filterCat, filterSubCat, age, maxRange,
						maxPrice);
			if(searchType == VIEW_WEEKS) {
				// The week start is the chosen week's start, or now when no week was chosen, moved
				// to today's local midnight when it lies in the past.
				long start = weekObject != null ? weekObject.getStart() : System.currentTimeMillis();
				if (start < System.currentTimeMillis()) {
					Time today = new Time();
					today.set(System.currentTimeMillis());
					int day = Time.getJulianDay(today.toMillis(false), today.gmtoff);
					today.setJulianDay(day);
					start = today.toMillis(false);
				}
				weekAdapter.loadCursor(filterString, filterCat, filterSubCat, age, maxRange, maxPrice, start, weekObject.getEnd());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voidResult) {
			synchronized (this) {
				// searchString changes only once the results are attached. Tabs opened before this
				// point still see the previous text.
				EventsActivity.this.searchString = filterString;
				// Only the adapter matching searchType is attached, replacing whatever the list
				// showed.
				if(searchType == VIEW_TOP) {
					topListAdapter.setLoadedCursor();
					eventList.setAdapter(topListAdapter);
				}
				if(searchType == VIEW_MYLIST) {
					eventList.setAdapter(myListAdapter);
				}
				if(searchType == VIEW_UPCOMING) {
					eventList.setAdapter(upcomingAdapter);
				}
				if(searchType == VIEW_WEEKS) {
					weekAdapter.setLoadedCursor();
					eventList.setAdapter(weekAdapter);
				}
			}
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the sorting panel is open, back closes it and is consumed; otherwise the default
		// handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && sortVisible) {
			sortVisible = false;
			((ImageView) findViewById(R.id.cal_settings_button)).setBackgroundResource(R.drawable.bg_clickable_grey);
			findViewById(R.id.events_sorting_container).setVisibility(View.GONE);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
