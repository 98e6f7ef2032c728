/*
 * Fetches news through a JSONTask and lists it, opening a full article when a row is tapped.
 * onCreate starts a spinning loader and hands the activity to the task as its
 * JSONCallBackListener, and the activity supplies the request body through getRequestObject. The
 * response arrives in parseResult, which replaces the loader with the list and binds a NewsAdapter
 * when the response is not null. The analytics session opens in onStart and closes in onStop.
 */
package selrolor.kultur.articlesystem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import selrolor.kultur.thisted.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.thisted.R;

import org.json.JSONObject;

public class NewsActivity extends CultureActivity implements JSONCallBackListener {

	ImageView loader;
	/**
	 * Same pattern as NewsAdapter, so the date at the top of an article matches the date on its
	 * row; day and month names follow the default locale.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_news);

		findViewById(R.id.back_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NewsActivity.this.finish();

					}
				});

		// The wheel keeps spinning until parseResult clears its animation and hides it.
		loader = (ImageView) findViewById(R.id.jobs_loader_wheel);
		Animation loaderAnim = AnimationUtils.loadAnimation(this, R.anim.spin);
		loader.setAnimation(loaderAnim);
		
		JSONTask task = new JSONTask(this, false, 0);
		task.execute();

	}

	@Override
	public JSONObject getRequestObject(int processId) {
		JSONObject object;
		// If building the request throws, null is returned rather than a half-filled object.
		try {
			object = new JSONObject();
			object.put("action", "news");
			object.put("deviceId", "Android123");
		} catch (Exception e) {
			object = null;
		}
		return object;
	}

	@Override
	public void parseResult(JSONObject resultObject, int processId,
			Object parsedData) {
		loader.setAnimation(null);
		loader.setVisibility(View.GONE);
		// The list is shown even when the response is null; with no adapter set, the empty view
		// makes the empty text appear instead.
		final ListView list = (ListView) findViewById(R.id.jobs_listview);
		list.setVisibility(View.VISIBLE);
		list.setEmptyView(findViewById(R.id.jobs_empty_text));
		if (resultObject != null) {
			final NewsAdapter newsAdapter = new NewsAdapter(resultObject, this);
			list.setAdapter(newsAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView,
						View view, int pos, long id) {
					NewsAdapter.NewsObject obj = newsAdapter.getItem(pos);
					Intent articleIntent = new Intent(NewsActivity.this, ArticleActivity.class);
					articleIntent.putExtra("title", obj.title);
					// The article body is the formatted date, two HTML line breaks, then the text;
					// a timestamp of 0 formats as the epoch date.
					articleIntent.putExtra("text", dateFormat.format(new Date(obj.timestamp))+"<br/><br/>"+obj.text);
					startActivity(articleIntent);

				}
			});
		}

	}

	@Override
	public Object parseResultInBackground(JSONObject resultObject,
			int processId) {
		// No background parsing is done, and parseResult ignores parsedData.
		return null;
	}

	@Override
	public Context getContext() {
		return this;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so that a session covers exactly the visible period.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
