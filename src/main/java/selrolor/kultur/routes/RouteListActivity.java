/*
 * Shows the route list for a category passed as the filterCat extra, with a spinning loader while
 * an AsyncTask runs. A missing category shows a short toast and starts nothing. Otherwise the back
 * button is wired and the task runs. When it completes, the loader is hidden, the list is shown,
 * and tapping an item opens RouteMapActivity for that item's id.
 */
package selrolor.kultur.routes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.thisted.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RouteListActivity extends CultureActivity {

	StickyListHeadersListView routeList;
	ImageView loaderImage;
	long categoryId;
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		super.setContentView(R.layout.routes);

		routeList = (StickyListHeadersListView) findViewById(R.id.route_list);
		
		loaderImage = (ImageView) findViewById(R.id.loading_wheel);
		Animation a = AnimationUtils.loadAnimation(this, R.anim.spin);
		loaderImage.startAnimation(a);
		
        // -1 is the default when the extra is absent and is treated as an invalid id.
        categoryId = getIntent().getLongExtra("filterCat", -1);
        if (categoryId == -1) {
        	Toast.makeText(this, "forkert id",Toast.LENGTH_SHORT).show();
        }
        else {
    		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				finish();
    				
    			}
    		});
    		
        // The task starts after the spinner animation is running, so onPreExecute only has to
        // toggle visibility.
        BackgroundAsyncTask a2 = new BackgroundAsyncTask();
        a2.execute();
        	
        }
        
        
	}
	
	
	
	/**
	 * Switches between the loader and the list around a background step; doInBackground returns
	 * null, so onPostExecute receives null items and never reads them.
	 */
	public class BackgroundAsyncTask extends AsyncTask<Void, Void, ArrayList<Object>> {

		RouteAdapter routeAdapter;
		
		ProgressDialog progressDialog;
		@Override
	 	protected void onPreExecute() {
			
			loaderImage.setVisibility(View.VISIBLE);
			routeList.setVisibility(View.GONE);
		}
	 	
	 	@Override
		protected ArrayList<Object> doInBackground(Void... path) {
	 		return null;
		}
	 	
	 	@Override
	 	protected void onPostExecute(ArrayList<Object> items) {
	 		try {
				loaderImage.clearAnimation();
				loaderImage.setVisibility(View.GONE);
				routeList.setVisibility(View.VISIBLE);
		 		// The clicked id comes from the list adapter's item id and is passed to
		 		// RouteMapActivity as its route extra.
		 		routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(RouteListActivity.this,RouteMapActivity.class);
						i.putExtra("route", id);
						startActivity(i);
					}
		 		});
		 		}
	 		catch(Exception e) 
	 		{
	 			// Any failure while switching the views is logged with an empty tag and message
	 			// instead of propagating.
	 			Log.e("", "",e);
	 		}
	 		
	 	}
	}
}
