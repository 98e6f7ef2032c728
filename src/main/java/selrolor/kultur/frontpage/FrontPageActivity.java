/*
 * Builds the app's front screen. On creation it may launch a one-time splash, a first-run content
 * download and a news screen, and it restores stored credentials. It then wires the header buttons
 * and the upcoming-events pager, and posts the building of a five-section expandable category
 * menu. Each section header gets a horizontal row of tiles whose counts come from content-provider
 * queries and whose images load through callbacks; some tiles nest a vertical list, and tiles
 * carry their target Intent as a view tag. onResume refreshes the pager and badge counts, and
 * onActivityResult restarts the screen after content downloads and chains a login into a fresh
 * fetch.
 */
package selrolor.kultur.frontpage;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import selrolor.kultur.thisted.FlurryAgent;

import java.util.ArrayList;

import selrolor.kultur.articlesystem.ArticleActivity;
import selrolor.kultur.articlesystem.ArticleListActivity;
import selrolor.kultur.articlesystem.JobsActivity;
import selrolor.kultur.articlesystem.NewsActivity;
import selrolor.kultur.eventsystem.EventsActivity;
import selrolor.kultur.inviationsystem.InvitationsActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.placesystem.PlacesActivity;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.spotsystem.CapturePicActivity;
import selrolor.kultur.spotsystem.SpotActivity;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.GetContentActivity;
import selrolor.kultur.thisted.InfoSpectacularActivity;
import selrolor.kultur.thisted.R;
import selrolor.kultur.thisted.UpcomingPagerAdapter;
import selrolor.kultur.ui.ExpandCollapseAnimation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ParserError", "ParserError", "ParserError" })
public class FrontPageActivity extends CultureActivity {

    // Passed as the second constructor argument of the pager's ExpandCollapseAnimation in
    // setupUpcoming.
    public static final int DROP_SPEED = 300;
    // One animation instance serves both directions; the eye-icon listener switches its type
    // before each start.
    private ExpandCollapseAnimation mNewsSlide;
    ScrollView mScroller;
    String TAG = "FrontPage";
    Context mContext;
    ContentResolver resolver;
    LayoutInflater inflater; 

	// Created with the activity on the UI thread, so posted runnables run later on that thread, in
	// the order they were posted.
	Handler handler = new Handler();
    
    // Static reference to the most recently created instance. The header login buttons start
    // LOGIN_INTENT through it, so the result goes to that instance.
    public static FrontPageActivity activity;
    // Request code for the refetch started after a login; on RESULT_OK onActivityResult restarts
    // this screen.
    public static final int GET_EVERYTHING_AGAIN_INTENT = 42132;
    // When this request ends in RESULT_CANCELED the activity finishes instead of restarting.
    public static final int FIRST_TIME_INTENT = 1194; 	// Only done the first time, to get the content
    // Static, so it survives activity recreation within the process: the splash starts at most
    // once per process, not once per onCreate.
    public static boolean splashed = false;

    static final int LOGIN_ACTION = 124124;
    // Request code for the login activity; a RESULT_OK reply opens InvitationsActivity and then a
    // refetch.
    public static final int LOGIN_INTENT = 132;
    
	// Image and text-background resources for the five top sections, gathered into the parallel
	// arrays below.
	int placesTopCatImg = R.drawable.steder;
	int eventsTopCatImg = R.drawable.top_arrangementer;
	int	personalTopCatImg = R.drawable.top_mit_thy;
	int	serviceTopCatImg = R.drawable.top_kommune;
	int	useCommuneCatImg = R.drawable.brug_kommunen;
	
	int placesTopCatTextBg = R.drawable.menu_steder;
	int eventsTopCatTextBg = R.drawable.menu_kalender;
	int personalTopCatTextBg = R.drawable.menu_mit;
	int	serviceTopCatTextBg = R.drawable.menu_kommune;
	int	useCommuneTopCatTextBg = R.drawable.top_brug_kommunen_textbg;
	
	
	// Holds the textview for count of invitations, needs refresh
	TextView invitationsTextView;
	// Kept, like invitationsTextView, so onResume can rewrite its count. Both stay null until the
	// posted setup runnable builds the MitThy row.
	TextView mySpotsCountTextView;
	
	
	
	// Parallel arrays indexed by section: 0 places, 1 events, 2 MitThy, 3 commune info, 4
	// use-commune. Each setup*Section method reads its own fixed index, so moving an entry means
	// changing all three arrays and that method together.
	int[] topCatImgs = 		{placesTopCatImg,		eventsTopCatImg, 		personalTopCatImg, 		serviceTopCatImg, 		useCommuneCatImg};
	int[] topCatTxts = 		{R.string.top_steder,	R.string.top_arrangementer, R.string.top_mit_thy, 	R.string.top_kommune_info, 	R.string.brug_kommunen};
	int[] topCatTextBgs =   {placesTopCatTextBg,	eventsTopCatTextBg,     personalTopCatTextBg, 	serviceTopCatTextBg,	useCommuneTopCatTextBg};
	
	/** The activity is being created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView, which is why it is called before
        // the layout is set further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		activity = this;

        mContext = this;

        resolver = getContentResolver();
        inflater = getLayoutInflater();
        // The splash intent carries FLAG_ACTIVITY_NEW_TASK, and splashed is set right after it
        // starts.
        if(!splashed){
        	
            Intent splashIntent = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(splashIntent);
            splashed = true;
        }
        // An intent with toNews=true opens NewsActivity on top, while the front page still builds
        // behind it.
        if(getIntent().getBooleanExtra("toNews", false)){
        	
        	Intent newsIntent = new Intent(this, NewsActivity.class);
            
            startActivity(newsIntent);
        	
        }
        
        // Copies the credentials and session key into CultureApplication's static fields, with
        // empty-string defaults, before any button listener below can run.
        CultureApplication.username = KeyStore.getValue("culture_username", "", mContext);
        CultureApplication.password = KeyStore.getValue("culture_password", "", mContext);
        CultureApplication.sessionKey = KeyStore.getValue("culture_session_key", "", mContext);
        
        // Go and make sure that we have all the data we need...
        // If this is our first time starting the app, we need to start the GetContentActivity
        if(KeyStore.getValue("0", "0", mContext).equals("0")){
        	Intent firstTime = new Intent(this, GetContentActivity.class);
        	startActivityForResult(firstTime, FIRST_TIME_INTENT);
        }
        
        setContentView(R.layout.frontpage_new);
      
        findViewById(R.id.fp_info_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent infoIntent = new Intent(v.getContext(), InfoSpectacularActivity.class);
				startActivity(infoIntent);
				
			}
			
		});

        // Both header buttons work the same way. When not logged in, they record the wanted tab in
        // tabOpen and start login for a result through the static activity field; otherwise they
        // open InvitationsActivity at that tab directly.
        findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
      			@Override
      			public void onClick(View arg0) {
      				if (!CultureApplication.isLoggedIn()) {
      					tabOpen = "profile";
      					Intent intent = new Intent(mContext, LoginFacebookActivity.class);
      					activity.startActivityForResult(intent, LOGIN_INTENT);
      				}else{
      					Intent intent = new Intent(mContext, InvitationsActivity.class);
      					intent.putExtra("tab_open", "profile");
      					startActivity(intent);
      				}
      			}
      		});
        
		findViewById(R.id.btn_invites).setOnClickListener(new View.OnClickListener() {
      			@Override
				public void onClick(View v) {
      				if (!CultureApplication.isLoggedIn()) {
      					tabOpen = "invites";
      					Intent intent = new Intent(mContext, LoginFacebookActivity.class);
      					activity.startActivityForResult(intent, LOGIN_INTENT);
      				}else{
      					Intent intent = new Intent(mContext, InvitationsActivity.class);
      					intent.putExtra("tab_open", "invites");
      					startActivity(intent);
      				}
				}
			});

        // setupUpcoming runs at once, while setupCategoryItems only posts its work, so the
        // category menu is added after onCreate returns.
        setupUpcoming();
        
      setupCategoryItems();
      
    }

   
    
    
    // Wires the upcoming-events area: the eye icon opens and shuts the news pager with one shared
    // animation, and both rope views open EventsActivity at its upcoming list. The pager's adapter
    // is set in onResume, not here.
    private void setupUpcoming() {
    	//This lists upcoming events and activities that happen on 
    	//sticky rope
    	
    	ImageView eyeIcon = (ImageView) findViewById(R.id.fp_eye_icon);
    	ImageView ropeImage = (ImageView) findViewById(R.id.fp_rope_activation_image);
    	View ropeImageBackground = findViewById(R.id.fp_rope_activation_bg);
    	
    	ViewPager newsPager = (ViewPager)findViewById(R.id.news_pager);
    	mNewsSlide = new ExpandCollapseAnimation(newsPager, DROP_SPEED, 0);
        
    	View.OnClickListener eyeActivator = new View.OnClickListener() {
			// The toggle state lives in this listener and starts false, so the first tap expands;
			// it is not saved across recreation.
			boolean expanded = false;
			@Override
			public void onClick(View v) {
				if (!expanded) {
					// Tints the icon grey while expanded; the collapse branch removes the filter.
					eyeIcon.setColorFilter(Color.parseColor("#ACACAC"), PorterDuff.Mode.SRC_ATOP);

					expanded = true;
					// 0 expands the pager
					mNewsSlide.setType(0);
					// The pager is made visible before the expand animation starts; the collapse
					// branch leaves visibility as it is.
					newsPager.setVisibility(View.VISIBLE);

					newsPager.startAnimation(mNewsSlide);
				} else {
					expanded = false;
					eyeIcon.setColorFilter(null);

					// 1 collapses the pager
					mNewsSlide.setType(1);
					newsPager.startAnimation(mNewsSlide);
				}

			}
		};
		
		eyeIcon.setOnClickListener(eyeActivator);
		
		// The rope image and its background start the same intent, so a tap on either opens
		// EventsActivity with goToUpcoming=true.
		ropeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EventsActivity.class).putExtra("goToUpcoming", true);
				startActivity(intent);
			}
		});
		
		ropeImageBackground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EventsActivity.class).putExtra("goToUpcoming", true);
				startActivity(intent);
			}
		});
		
        
    }
    
 //Makes the categories with expandable items, first the main categories are set up
    private void setupCategoryItems() {
    	// Posted, so the menu and its many queries and inflations are built on a later pass of the
    	// UI thread loop rather than inside onCreate. The container comes from the layout already
    	// set.
    	handler.post(new Runnable() {
			
				@Override
				public void run() {				
						ViewGroup fpItemsContainer = (ViewGroup) findViewById(R.id.fp_items_container);		
						View verticalExpanderView = getVerticalExpander();     
						fpItemsContainer.addView(verticalExpanderView);
				}
		});
        
    }
    
    //Main categories that will be added to the view container from the layout set in onCreate
    private VerticalExpandView getVerticalExpander() {
        // Sections are added in array-index order 0 to 4, which fixes their order on screen. Each
        // section's horizontal row, including all its count queries, is built right here.
        VerticalExpandView VerticalExpandview = new VerticalExpandView(this);
        ExpandItem section;
      
        section = setupPlacesSection(VerticalExpandview);
        VerticalExpandview.addTopLevelItem(section);
       
        section = setupEventsSection(VerticalExpandview);
        VerticalExpandview.addTopLevelItem(section);
        
        section = setupMitThySection(VerticalExpandview);
        VerticalExpandview.addTopLevelItem(section);
        
        section = setupCommuneInfoSection(VerticalExpandview);
        VerticalExpandview.addTopLevelItem(section);
        
        section = setupUseCommuneSection(VerticalExpandview);
        VerticalExpandview.addTopLevelItem(section);

        // Every expand view in this class gets setStretchToplevelItems(false) after its items are
        // added.
        VerticalExpandview.setStretchToplevelItems(false);
        return VerticalExpandview;
    }
    
 //Inner categories that can be expanded when main categories are clicked, first "placessection" is made
   private ExpandItem setupPlacesSection(ViewGroup parent) {
	    // Inflated with attachToRoot false, so the parent only supplies layout params. The
	    // ExpandItem pairs this header with the expander shown when the header is tapped.
	    final View topCatView = inflater.inflate(R.layout.vertical_simple, parent, false);
	   	ImageView imgView = (ImageView)topCatView.findViewById(R.id.topcat_img);
	    final TextView txtView = (TextView)topCatView.findViewById(R.id.topcat_text);
	    imgView.setImageResource(topCatImgs[0]);
	    txtView.setText(topCatTxts[0]);
	    txtView.setBackgroundColor(getResources().getColor(R.drawable.green_places_semi_trans));
	    ExpandItem expandItem = new ExpandItem(topCatView, getPlacesHorizontalExpander());
	    return expandItem;
    }
    
//Image- and textholders that when the inner categories are clicked, places the inner categories in seperate textboxes  
    @SuppressLint("ParserError")
private View getPlacesHorizontalExpander() { 
    	// Builds one tile per entry in placesSubCatImgs. Indices 0, 2, 6, 9 and 13 are leaf tiles
    	// with no nested list; each opens PlacesActivity with a fixed filterCat, and index 0
    	// passes -1L and shows the total place count. Every other index nests a vertical list of
    	// its sub-categories.
    	HorizontalExpandView view = new HorizontalExpandView(this);
    	for (int i = 0; i < PlaceSection.placesSubCatImgs.length; i++) {  
    		
    		ExpandItem expandItem;
    		
    		if(i == 0){
    			// First we add kort, do this by not setting the expandable view
    			expandItem = new ExpandItem(getHorizontalSimple(view), null);
    			Intent placeIntent = new Intent(this, PlacesActivity.class);
    			placeIntent.putExtra("filterCat", -1L);
    			expandItem.view.setTag(placeIntent);
    			TextView subCatTextViewCount = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    			subCatTextViewCount.setText("" + PlaceSection.getAllPlaceCount(resolver));
    		}else if(i == 2){
    			// Then we add overnatning, also a special case - 100004
    			expandItem = new ExpandItem(getHorizontalSimple(view), null);
    			Intent placeIntent = new Intent(this, PlacesActivity.class);
    			placeIntent.putExtra("filterCat", 100004L);
    			expandItem.view.setTag(placeIntent);
    			TextView subCatTextViewCount = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    			subCatTextViewCount.setText("" + PlaceSection.getPlaceCount(100004L, resolver));
    		}else if(i == 6){
    			// Special case - 140001
    			expandItem = new ExpandItem(getHorizontalSimple(view), null);
    			Intent placeIntent = new Intent(this, PlacesActivity.class);
    			placeIntent.putExtra("filterCat", 140001L);
    			expandItem.view.setTag(placeIntent);
    			TextView subCatTextViewCount = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    			subCatTextViewCount.setText("" + PlaceSection.getPlaceCount(140001L, resolver));
    		}else if(i == 9){
    			// Special case - 170001
    			expandItem = new ExpandItem(getHorizontalSimple(view), null);
    			Intent placeIntent = new Intent(this, PlacesActivity.class);
    			placeIntent.putExtra("filterCat", 170001L);
    			TextView subCatTextViewCount = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    			subCatTextViewCount.setText("" + PlaceSection.getPlaceCount(170001L, resolver));
    			expandItem.view.setTag(placeIntent);
    		}else if(i == 13){
    			// Special case - 205001
    			expandItem = new ExpandItem(getHorizontalSimple(view), null);
    			Intent placeIntent = new Intent(this, PlacesActivity.class);
    			placeIntent.putExtra("filterCat", 205001L);
    			
    			TextView subCatTextViewCount = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    			subCatTextViewCount.setText("" + PlaceSection.getPlaceCount(205001L, resolver));
    			
    			expandItem.view.setTag(placeIntent);
    		}else{
    			// Tiles in this branch nest the list built by getPlacesInnerVerticalExpander and
    			// get no Intent tag of their own.
    			expandItem = new ExpandItem(getHorizontalSimple(view), getPlacesInnerVerticalExpander(PlaceSection.placeSubCatStrings[i]));
    			//Fetches the inner categories in this section
    			ArrayList<PlaceSection.PlaceSubCategoryObject> placeSubCatObjects = PlaceSection.getPlaceSubCategories(PlaceSection.placeSubCatStrings[i], resolver);
    			TextView subCatTextViewCount = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    			// Index 1 counts every row the RouteModel provider returns for a query with no
    			// projection or selection, closing the cursor after getCount. Other indices sum
    			// their sub-category counts through getParentPlaceCount.
    			if(i==1){
    				Cursor placeCountCursor = resolver.query(RouteModel.CONTENT_URI, null, null, null, null);
    				int count = placeCountCursor.getCount();
    				subCatTextViewCount.setText("" + count);
    				placeCountCursor.close();
    			}else{
    				subCatTextViewCount.setText("" + PlaceSection.getParentPlaceCount(placeSubCatObjects, resolver));
    			}
    		}
    		
    		// measure(0, 0) passes MeasureSpec.UNSPECIFIED on both axes, giving the detached view
    		// its natural size. That makes the image view's measured width available before
    		// layout, and the width is handed to ImageLoaderTask as the target size.
    		expandItem.view.measure(0, 0);
			final ImageView subCatImageView = (ImageView)expandItem.view.findViewById(R.id.imageView1);
			// The listener captures this tile's own ImageView, so each task writes its bitmap into
			// the right tile when it reports back.
			ImageLoaderTask imgLoaderTask = new ImageLoaderTask(this, PlaceSection.placesSubCatImgs[i], subCatImageView.getMeasuredWidth(), new ImageLoaderTask.ImageLoadListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					subCatImageView.setImageBitmap(bitmap);
				}
			});
			imgLoaderTask.execute();
    		
    	
    		TextView subCatTextView = (TextView)expandItem.view.findViewById(R.id.textView1);
    		// The modulo keeps the index inside placeSubCatStrings if that array is shorter than
    		// the image array; with 10 strings, i = 12 would read entry 2.
    		subCatTextView.setText(PlaceSection.placeSubCatStrings[i % PlaceSection.placeSubCatStrings.length]);
    		subCatTextView.setBackgroundColor(PlaceSection.placeTextViewBgColorTransp);
    		view.addTopLevelItem(expandItem);
    	}
    	view.setStretchToplevelItems(false);
    	return view;
    }
    
    // Builds the nested list for one place category. Each PlaceSection sub-category becomes one
    // row showing its name and "(count)", striped by row parity and tagged with a PlacesActivity
    // intent carrying filterSubCat.
    private View getPlacesInnerVerticalExpander(String placeCatString) {
    	VerticalExpandView view = new VerticalExpandView(this);
    	ArrayList<PlaceSection.PlaceSubCategoryObject> placeSubCatObjects = PlaceSection.getPlaceSubCategories(placeCatString, resolver);
    	view.setBackgroundColor(Color.parseColor("#70ab38"));

    	for (int i = 0; i < placeSubCatObjects.size(); i++) {
    		ViewGroup subCategoryTextHolder = (ViewGroup) getSubCategoryItem(view);
    		TextView textView = (TextView)subCategoryTextHolder.findViewById(R.id.vertical_item_text);
    		textView.setText(placeSubCatObjects.get(i).name);
    		TextView textView2 = (TextView)subCategoryTextHolder.findViewById(R.id.vertical_item_count_text);
    		textView2.setText("(" + placeSubCatObjects.get(i).count + ")");    		    		
    		Intent intent = new Intent(this,  PlacesActivity.class);
    		intent.putExtra("filterSubCat", placeSubCatObjects.get(i).subCatId);
    		// maybeReplaceWithSpecialIntent may return a different intent for some sub-category
    		// ids; the row stores whatever it returns.
    		intent = PlaceSection.maybeReplaceWithSpecialIntent(intent, placeSubCatObjects.get(i).subCatId, this);
    		subCategoryTextHolder.setTag(intent);
    		
    		// Even rows use the green1_green2 selector and odd rows the reverse, so rows 0, 2 and
    		// 4 share one look and rows 1 and 3 the other.
    		if(i%2 == 0) subCategoryTextHolder.setBackgroundResource(R.drawable.clickable_green1_green2);
    		else subCategoryTextHolder.setBackgroundResource(R.drawable.clickable_green2_green1);
 
    		view.addTopLevelItem(new ExpandItem(subCategoryTextHolder, null));
    	}

    	view.setStretchToplevelItems(false);
    	return view;
    }
    
    private ExpandItem setupEventsSection(ViewGroup parent) {
   final View topCatView = inflater.inflate(R.layout.vertical_simple, parent, false);
      ImageView imgView = (ImageView)topCatView.findViewById(R.id.topcat_img);
   final TextView txtView = (TextView)topCatView.findViewById(R.id.topcat_text);
   imgView.setImageResource(topCatImgs[1]);
   txtView.setText(topCatTxts[1]);
   txtView.setBackgroundColor(getResources().getColor(R.drawable.event_theme_semi_trans));
   ExpandItem expandItem = new ExpandItem(topCatView, getEventsHorizontalExpander());
   return expandItem;
  }
  
    // Builds one tile per event sub-category. Image, count and EventsActivity intent all use the
    // same index i into EventSection's arrays, so eventSubCatImgs and eventSubCatId must line up
    // entry for entry; only the label lookup wraps with a modulo.
    private View getEventsHorizontalExpander() { 
    	HorizontalExpandView view = new HorizontalExpandView(this);
    	
    	for (int i = 0; i < EventSection.eventSubCatImgs.length; i++) {
    		View horisontalSimple = inflater.inflate( R.layout.horizontal_simple, view, false );
    		ExpandItem expandItem = new ExpandItem(horisontalSimple, null);
    		
    		expandItem.view.measure(0, 0);
			final ImageView subCatImageView = (ImageView)expandItem.view.findViewById(R.id.imageView1);
			ImageLoaderTask imgLoaderTask = new ImageLoaderTask(this, EventSection.eventSubCatImgs[i], subCatImageView.getMeasuredWidth(), new ImageLoaderTask.ImageLoadListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					subCatImageView.setImageBitmap(bitmap);
				}
			});
			imgLoaderTask.execute();
    		
    		
    		TextView subCatTextView = (TextView)expandItem.view.findViewById(R.id.textView1);
    		subCatTextView.setText(EventSection.eventSubCatStrings[i % EventSection.eventSubCatStrings.length]);
    		TextView subCatTextCountView = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    		subCatTextCountView.setText("" + EventSection.getEventCount(EventSection.eventSubCatId[i], resolver));    		
    		subCatTextView.setBackgroundColor(EventSection.eventTextViewBgColorTransp);
    		
    		Intent intent = new Intent(this, EventsActivity.class);
    		intent.putExtra("subCatId", EventSection.eventSubCatId[i]);
    		expandItem.view.setTag(intent);
    		
    		view.addTopLevelItem(expandItem);

    	}
    	view.setStretchToplevelItems(false);
    	return view;
    }
    
    private ExpandItem setupMitThySection(ViewGroup parent) {
   final View topCatView = inflater.inflate(R.layout.vertical_simple, parent, false);
      ImageView imgView = (ImageView)topCatView.findViewById(R.id.topcat_img);
   final TextView txtView = (TextView)topCatView.findViewById(R.id.topcat_text);
   imgView.setImageResource(topCatImgs[2]);
   txtView.setText(topCatTxts[2]);
   txtView.setBackgroundColor(getResources().getColor(R.drawable.spot_theme_semi_trans));
   ExpandItem expandItem = new ExpandItem(topCatView, getMitThyHorizontalExpander());
   return expandItem;
  }
  
    // Tile 0 shows the user's own spot count and opens SpotActivity with onlyYou=true. Tile 1
    // shows the overall spot count, and tile 2 shows the unread-invitation badge. Any tile past
    // index 2 gets an image and label but no count and no tag.
    private View getMitThyHorizontalExpander() { 
    	HorizontalExpandView view = new HorizontalExpandView(this);
    	
    	for (int i = 0; i < MitThySection.subCatImgs.length; i++) {
    		View horisontalSimple = inflater.inflate( R.layout.horizontal_simple, view, false );
    		ExpandItem expandItem = new ExpandItem(horisontalSimple, null);
    		
    		expandItem.view.measure(0, 0);
			final ImageView subCatImageView = (ImageView)expandItem.view.findViewById(R.id.imageView1);
			ImageLoaderTask imgLoaderTask = new ImageLoaderTask(this, MitThySection.subCatImgs[i], subCatImageView.getMeasuredWidth(), new ImageLoaderTask.ImageLoadListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					subCatImageView.setImageBitmap(bitmap);
				}
			});
			imgLoaderTask.execute();
    		
    		
    		TextView subCatTextView = (TextView)expandItem.view.findViewById(R.id.textView1);
    		subCatTextView.setText(MitThySection.subCatStrings[i % MitThySection.subCatStrings.length]);
    		subCatTextView.setBackgroundColor(MitThySection.textViewBgColorTransp);

    		// Find pictures we have taken
    		if(i==0){
    			Intent intent = new Intent(this, SpotActivity.class);
    			intent.putExtra("onlyYou", true);
    			// Held in a field so onResume can refresh this count each time the screen returns.
    			this.mySpotsCountTextView = (TextView)expandItem.view.findViewById(R.id.textViewCount);
    			mySpotsCountTextView.setText("" + MitThySection.getSpotsCount(true, this));
        		expandItem.view.setTag(intent);
    		}else if(i==1){
        		Intent intent = new Intent(this, SpotActivity.class);
	    		TextView subCatTextCountView = (TextView)expandItem.view.findViewById(R.id.textViewCount);
	    		subCatTextCountView.setText("" + MitThySection.getSpotsCount(false, this)); 
	    		expandItem.view.setTag(intent);
    		}else if(i==2){
	    		Intent intent = new Intent(this, InvitationsActivity.class);
	    		invitationsTextView = (TextView)expandItem.view.findViewById(R.id.textViewCount);
	    		int count = MitThySection.getUnreadInvitationsCount(this);
	    		// Shows "+3" for three unread; zero gives an empty label rather than "+0".
	    		if(count > 0)invitationsTextView.setText("+" + count);
	    		else invitationsTextView.setText("");
	    		expandItem.view.setTag(intent);
    		}
    		
    		view.addTopLevelItem(expandItem);

    	}
    	view.setStretchToplevelItems(false);
    	return view;
    }
    
    private ExpandItem setupCommuneInfoSection(ViewGroup parent) {
   final View topCatView = inflater.inflate(R.layout.vertical_simple, parent, false);
      ImageView imgView = (ImageView)topCatView.findViewById(R.id.topcat_img);
   final TextView txtView = (TextView)topCatView.findViewById(R.id.topcat_text);
   imgView.setImageResource(topCatImgs[3]);
   txtView.setText(topCatTxts[3]);
   txtView.setBackgroundColor(getResources().getColor(R.drawable.communeinfo_theme_semi_trans));
   ExpandItem expandItem = new ExpandItem(topCatView, getCommuneInfoHorizontalExpander());
   return expandItem;
  }
  
    // Tiles 2, 3 and 4 nest a vertical list of their sub-categories, the others none, and every
    // tile passes its label as the third ExpandItem argument. The tag is chosen by index below:
    // fixed article ids for 0 and 1, a place filter for 2, an article list for 3 and 4, jobs for
    // 5, news for 6, and null for any later index.
    private View getCommuneInfoHorizontalExpander() { 
    	HorizontalExpandView view = new HorizontalExpandView(this);
    	
    	for (int i = 0; i < CommuneInfoSection.subCatImgs.length; i++) {
    		View horisontalSimple = inflater.inflate( R.layout.horizontal_simple, view, false );
    		ExpandItem expandItem;
    		if(i==2) {expandItem = new ExpandItem(horisontalSimple, getCommuneInfoInnerVerticalExpander(CommuneInfoSection.subCatStrings[i]), CommuneInfoSection.subCatStrings[i]);}
    		else if(i==3) {expandItem = new ExpandItem(horisontalSimple, getCommuneInfoInnerVerticalExpander(CommuneInfoSection.subCatStrings[i]), CommuneInfoSection.subCatStrings[i]);}
    		else if(i==4) {expandItem = new ExpandItem(horisontalSimple, getCommuneInfoInnerVerticalExpander(CommuneInfoSection.subCatStrings[i]), CommuneInfoSection.subCatStrings[i]);}
    		else expandItem = new ExpandItem(horisontalSimple, null, CommuneInfoSection.subCatStrings[i]);
    		
    		expandItem.view.measure(0, 0);
			final ImageView subCatImageView = (ImageView)expandItem.view.findViewById(R.id.imageView1);
			ImageLoaderTask imgLoaderTask = new ImageLoaderTask(this, CommuneInfoSection.subCatImgs[i], subCatImageView.getMeasuredWidth(), new ImageLoaderTask.ImageLoadListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					subCatImageView.setImageBitmap(bitmap);
				}
			});
			imgLoaderTask.execute();
    		
			Intent intent = null;
			if(i==0){
				intent = new Intent(this, ArticleActivity.class);
	    		intent.putExtra("articleid", 500L);
	    		
			}else if(i==2){
    			ArrayList<CommuneInfoSection.CommuneInfoSubCategoryObject> communeInfoSubCatObjects = CommuneInfoSection.getCommuneInfoSubCategories(CommuneInfoSection.subCatStrings[i], getContentResolver());
    			
    			// Builds a parenthesised id list: ids 3, 7 and 9 give " ( 3,7,9)", and an empty
    			// sub-category list gives " ( )". It reaches PlacesActivity as filterCats.
    			String subcats = " ( ";
    			
    			for (int j = 0; j < communeInfoSubCatObjects.size(); j++) {
    				subcats+=communeInfoSubCatObjects.get(j).subCatId;
    				if(j!=communeInfoSubCatObjects.size()-1){
    					subcats+=",";
    				}
    			}
    			
    			subcats += ")";
    			
    			intent =  new Intent(this, PlacesActivity.class);
    			intent.putExtra("filterCats", subcats);
			
    		}else if(i==3 || i ==4 ){
    			
    	    	// Each sub-category becomes {"name": ..., "articleId": subCatId}. An entry that
    	    	// throws JSONException is skipped and the rest still go in; the array is passed as
    	    	// a JSON string, with the tile label as name.
    	    	JSONArray array = new JSONArray();
    	    	
    	    	ArrayList<CommuneInfoSection.CommuneInfoSubCategoryObject> communeInfoSubCatObjects = CommuneInfoSection.getCommuneInfoSubCategories(CommuneInfoSection.subCatStrings[i], getContentResolver());
    	    	
    	    	for	(int j = 0	; j < communeInfoSubCatObjects.size(); j++) {
    	    		try {
						JSONObject obj = new JSONObject();
						obj.put("name", communeInfoSubCatObjects.get(j).name);
						obj.put("articleId", communeInfoSubCatObjects.get(j).subCatId);
						array.put(obj);
					} catch (JSONException e) {
					}
    	    	}
    			
    			intent =  new Intent(this, ArticleListActivity.class);
				intent.putExtra("articles", array.toString());
				intent.putExtra("name", CommuneInfoSection.subCatStrings[i]);
    			
    		}else if(i==1){
				
				intent = new Intent(this, ArticleActivity.class);
	    		intent.putExtra("articleid", 510L);
				
			}else if(i==5){
				
				intent = new Intent(this, JobsActivity.class);
				
			}else if(i==6){
				
				intent = new Intent(this, NewsActivity.class);
				
			}
			// Stored as the tile's tag rather than started here; indices with no branch above
			// store null.
			expandItem.view.setTag(intent);
    		
    		TextView subCatTextView = (TextView)expandItem.view.findViewById(R.id.textView1);
    		subCatTextView.setText(CommuneInfoSection.subCatStrings[i % CommuneInfoSection.subCatStrings.length]);
    		subCatTextView.setBackgroundColor(CommuneInfoSection.textViewBgColorTransp);
    		view.addTopLevelItem(expandItem);
    	}
    	view.setStretchToplevelItems(false);
    	return view;
    }
    
    // Builds the nested red-striped list for one commune-info category. Rows flagged isMap open
    // PlacesActivity filtered by sub-category; the others open ArticleActivity, use the
    // sub-category id as the article id and hide their count label.
    private View getCommuneInfoInnerVerticalExpander(String communeInfoCatString) {
    	VerticalExpandView view = new VerticalExpandView(this);
    	ArrayList<CommuneInfoSection.CommuneInfoSubCategoryObject> communeInfoSubCatObjects = CommuneInfoSection.getCommuneInfoSubCategories(communeInfoCatString, resolver);
    	view.setBackgroundColor(Color.parseColor("#ed1c24"));

    	for (int i = 0; i < communeInfoSubCatObjects.size(); i++) {
    		ViewGroup subCategoryTextHolder = (ViewGroup) getSubCategoryItem(view);
    		TextView textView = (TextView)subCategoryTextHolder.findViewById(R.id.vertical_item_text);
    		textView.setText(communeInfoSubCatObjects.get(i).name);
    		TextView textView2 = (TextView)subCategoryTextHolder.findViewById(R.id.vertical_item_count_text);
    		textView2.setText("(" + communeInfoSubCatObjects.get(i).count + ")");    		
    		
    		Intent intent;

    		if(communeInfoSubCatObjects.get(i).isMap){
    			intent = new Intent(this,  PlacesActivity.class);
        		intent.putExtra("filterSubCat", communeInfoSubCatObjects.get(i).subCatId);
    		}else{
    			intent = new Intent(this,  ArticleActivity.class);
    			subCategoryTextHolder.findViewById(R.id.vertical_item_count_text).setVisibility(View.GONE);
    			intent.putExtra("articleid", communeInfoSubCatObjects.get(i).subCatId);
    			
    		}
    		subCategoryTextHolder.setTag(intent);
    		
    		// Same even/odd striping as the place list, with red selectors.
    		if(i%2 == 0) subCategoryTextHolder.setBackgroundResource(R.drawable.clickable_red1_red2);
    		else subCategoryTextHolder.setBackgroundResource(R.drawable.clickable_red2_red1);
 
    		view.addTopLevelItem(new ExpandItem(subCategoryTextHolder, null));
    	}
    	
    	view.setStretchToplevelItems(false);
    	return view;
    }
    
    private ExpandItem setupUseCommuneSection(ViewGroup parent) {
   final View topCatView = inflater.inflate(R.layout.vertical_simple, parent, false);
      ImageView imgView = (ImageView)topCatView.findViewById(R.id.topcat_img);
   final TextView txtView = (TextView)topCatView.findViewById(R.id.topcat_text);
   imgView.setImageResource(topCatImgs[4]);
   txtView.setText(topCatTxts[4]);
   txtView.setBackgroundColor(getResources().getColor(R.drawable.usecommune_theme_semi_trans));
   ExpandItem expandItem = new ExpandItem(topCatView, getUseCommuneHorizontalExpander());
   return expandItem;
  }
  
    // Only tile 0 gets an intent, opening CapturePicActivity with reportRoadHole=true; the other
    // tiles are tagged null.
    private View getUseCommuneHorizontalExpander() { 
    	HorizontalExpandView view = new HorizontalExpandView(this);
    	view.setBackgroundColor(Color.parseColor("#ECECEC"));
    	
    	for (int i = 0; i < UseCommuneSection.subCatImgs.length; i++) {
    		View horisontalSimple = inflater.inflate( R.layout.horizontal_simple, view, false );
    		ExpandItem expandItem = new ExpandItem(horisontalSimple, null);
    		
    		expandItem.view.measure(0, 0);
			final ImageView subCatImageView = (ImageView)expandItem.view.findViewById(R.id.imageView1);
			ImageLoaderTask imgLoaderTask = new ImageLoaderTask(this, UseCommuneSection.subCatImgs[i], subCatImageView.getMeasuredWidth(), new ImageLoaderTask.ImageLoadListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					subCatImageView.setImageBitmap(bitmap);
				}
			});
			imgLoaderTask.execute();
    		
    		Intent intent = null;
    		if(i==0){
    			
    			intent = new Intent(this,  CapturePicActivity.class);
        		intent.putExtra("reportRoadHole", true);
    			
    		}

    		expandItem.view.setTag(intent);
    		
    		TextView subCatTextView = (TextView)expandItem.view.findViewById(R.id.textView1);
    		subCatTextView.setText(UseCommuneSection.subCatStrings[i % UseCommuneSection.subCatStrings.length]);
    		subCatTextView.setBackgroundColor(UseCommuneSection.textViewBgColorTransp);
    		view.addTopLevelItem(expandItem);
    	}
    	view.setStretchToplevelItems(false);
    	return view;
    }
    
    // Inflated detached; the caller adds it through addTopLevelItem, and the parent only supplies
    // layout params.
    private View getSubCategoryItem(ViewGroup parent) {
        return getLayoutInflater().inflate(R.layout.listitem_frontpage_bottomcategory, parent, false);
    
    }
   
    
    // Same detached inflation, for a horizontal tile.
    private View getHorizontalSimple(ViewGroup parent) {
        return getLayoutInflater().inflate( R.layout.horizontal_simple, parent, false );
    }
  
    
    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the same handler as the menu setup, so on the first resume it runs after that
        // runnable and the count fields are already set; the null checks cover a menu not yet
        // built. A new UpcomingPagerAdapter is made on every resume, so the pages and rope count
        // follow current data.
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				ViewPager newsPager = (ViewPager) findViewById(R.id.news_pager);
				UpcomingPagerAdapter uAdapter = new UpcomingPagerAdapter(FrontPageActivity.this);
				TextView ropeCount =  (TextView)findViewById(R.id.fp_on_rope_count);
				ropeCount.setText("(" + uAdapter.getCount() + ")");
				newsPager.setAdapter(uAdapter);
				// When the adapter's isEmpty flag is set, the label is forced to "(0)", overriding
				// the getCount value written above.
				if(uAdapter.isEmpty)ropeCount.setText("(0)");
				
				if(invitationsTextView!=null){
					int count = MitThySection.getUnreadInvitationsCount(FrontPageActivity.this);
		    		if(count > 0)invitationsTextView.setText("+" + count);
		    		else invitationsTextView.setText("");
				}
				if(mySpotsCountTextView!=null){
					mySpotsCountTextView.setText("" + MitThySection.getSpotsCount(true, FrontPageActivity.this));
				}
			}
		});
		
        // Runs at once, before the posted runnable: the badge shows the number of rows from
        // getNewInvites, or is hidden when there are none.
        TextView InvitesCount = ((TextView) findViewById(R.id.badge_invites_count));
        Cursor cursor = EventHelper.getNewInvites(mContext);
        if (cursor.getCount() != 0) {
        	InvitesCount.setVisibility(View.VISIBLE);
        	InvitesCount.setText("" + cursor.getCount());
        } else {
        	InvitesCount.setVisibility(View.GONE);
        }
    }
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so no items are added here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retBool = true;
        switch (item.getItemId()) {
        // The login menu id opens the system Settings screen; every other id is handed to the
        // superclass.
        case R.id.frontpage_menu_login:
        	
        	Intent intent1 = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent1);
            
            break;

        default:
        	retBool = super.onOptionsItemSelected(item);
            break;
           
        }
        return retBool;
    }
    
    @Override
    public void onStart(){
		super.onStart();
    	// The FlurryAgent session begins here and ends in onStop, so each start call has a
    	// matching end call.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop(){
    	
   	 super.onStop();
     FlurryAgent.onEndSession(this);
   }

	// Tab to open after a login started from a header button; onActivityResult reads it when login
	// succeeds and then clears it.
	String tabOpen;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // After a successful first-run download or refetch, the screen restarts with CLEAR_TOP and
	   // this instance finishes, so the menu is rebuilt from the new content.
	   if(requestCode == FIRST_TIME_INTENT || requestCode == GET_EVERYTHING_AGAIN_INTENT){
		   if(resultCode== RESULT_OK){
			   // Restarts activity
			   Intent myIntent = new Intent(mContext.getApplicationContext(), FrontPageActivity.class);
			   myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			   startActivity(myIntent);
			   finish();
		   }
	   }
	   // Cancelling the first-run download finishes the front page instead of showing it.
	   if(requestCode == FIRST_TIME_INTENT){
		   if(resultCode == RESULT_CANCELED){
			   finish();
		   }
	   }
	   // A successful login opens InvitationsActivity at the recorded tab, or without tab_open
	   // when none was recorded. It then starts a refetch, whose RESULT_OK restarts this screen
	   // through the first branch.
	   if(requestCode==LOGIN_INTENT){
			if (resultCode == RESULT_OK) {

				Intent invitations = new Intent (this, InvitationsActivity.class);
				if(tabOpen!=null){
					invitations.putExtra("tab_open", tabOpen);
					
				}
				startActivity(invitations);
				
				// Fetch everything again
				
				Intent getEverythingAnew = new Intent(this, GetContentActivity.class);
				getEverythingAnew.putExtra("justFetch", true);
				
				startActivityForResult(getEverythingAnew, GET_EVERYTHING_AGAIN_INTENT);
				
				
				// Cleared so a later login result does not reuse an old tab.
				tabOpen = null;

			}
		}
		
   }
   
}
