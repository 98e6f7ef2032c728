/*
 * Shows an information screen with a three-page pager, a back button and the app's version label.
 * Three category views jump the pager to pages 0 to 2. The page-change listener keeps one arrow
 * indicator in step with the selected page and hides the soft keyboard when a page other than 2 is
 * selected. onStart and onStop pair an analytics session with the screen being visible.
 */
package selrolor.kultur.thisted;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;


import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.frontpage_promotion.InfoPagerAdapter.InfoPagerAdapter;

public class InfoSpectacularActivity extends CultureActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		super.setContentView(R.layout.info_spectacular);
		
		ImageView backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView versionText = (TextView) findViewById(R.id.text_version_number);
		// The label combines versionName and versionCode, so name 2.1 and code 14 give "v: 2.1
		// (14)"; if the lookup throws, the label is hidden instead.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName + " (" + pInfo.versionCode + ")";
			versionText.setText("v: " + version);			
		}
		catch(Exception e) {
			versionText.setVisibility(View.GONE);
		}
		ViewPager infoPager = (ViewPager) findViewById(R.id.info_pager);
		InfoPagerAdapter pagerAdapter = new InfoPagerAdapter(this);
        infoPager.setAdapter(pagerAdapter);
        
        infoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener () {
			// Created once, together with the listener, and reused on every page change.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			@Override
			public void onPageSelected(int position) {
				
				// All three arrows are hidden first, so exactly one is visible afterwards for
				// positions 0, 1 and 2, and none for any other position.
				findViewById(R.id.info_arrow1).setVisibility(View.INVISIBLE);
				findViewById(R.id.info_arrow2).setVisibility(View.INVISIBLE);
				findViewById(R.id.info_arrow3).setVisibility(View.INVISIBLE);
				
				if(position == 0) {
					findViewById(R.id.info_arrow1).setVisibility(View.VISIBLE);
				}
				
				if(position == 1) {
					findViewById(R.id.info_arrow2).setVisibility(View.VISIBLE);
				}
				
				if(position == 2) {
					findViewById(R.id.info_arrow3).setVisibility(View.VISIBLE);
				}
				
				// On any page but index 2 the keyboard is dismissed if some view holds focus; with
				// no focused view there is no window token to pass, so nothing is done.
				if(position != 2) {
					View view = InfoSpectacularActivity.this.getCurrentFocus();
			        if (view != null) {  
			        	inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        }
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		
		// Each category selects its page directly; when the page actually changes, the pager's
		// page-selected callback then moves the arrow and hides the keyboard.
		findViewById(R.id.category1).setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	infoPager.setCurrentItem(0);
            }
		});
		findViewById(R.id.category2).setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	infoPager.setCurrentItem(1);
            }
		});
		findViewById(R.id.category3).setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	infoPager.setCurrentItem(2);
            }
		});
		
	}

	/**
	 * Opens an analytics session each time the screen becomes visible; onStop closes it, so the
	 * two calls must stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
