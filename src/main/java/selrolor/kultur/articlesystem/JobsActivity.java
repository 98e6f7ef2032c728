/*
 * Loads the job list with one JSONTask request and opens a job's link when its row is tapped.
 * onCreate starts the spinner and the task with process id 0, which getRequestObject ignores.
 * parseResultInBackground wraps the response in a JobsAdapter. parseResult stops the spinner and
 * shows the list, and for a non-null result it attaches that adapter and a click handler that
 * turns the row's url into an ACTION_VIEW intent. onStart and onStop pair the FlurryAgent session
 * calls.
 */
package selrolor.kultur.articlesystem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import selrolor.kultur.thisted.FlurryAgent;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.thisted.R;

import org.json.JSONObject;

public class JobsActivity extends CultureActivity implements JSONCallBackListener {

	ImageView loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_jobs);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loader = (ImageView) findViewById(R.id.jobs_loader_wheel);
		Animation loaderAnim = AnimationUtils.loadAnimation(this, R.anim.spin);
		loader.setAnimation(loaderAnim);
		JSONTask s = new JSONTask(this, false, 0);
		s.execute();
	}

	@Override
	public JSONObject getRequestObject(int processId) {
		// A failure while building the request yields null instead of throwing.
		try {
			JSONObject requestJobs = new JSONObject();
			requestJobs.put("action", "Jobs");
			requestJobs.put("deviceId", "Android123");

			return requestJobs;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void parseResult(JSONObject resultObject, int processId, Object parsedData) {
		// Done before the null check, so the spinner stops and the list shows even without a
		// result. With no adapter the list shows jobs_empty_text.
		loader.setAnimation(null);
		loader.setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.jobs_listview);
		list.setVisibility(View.VISIBLE);
		list.setEmptyView(findViewById(R.id.jobs_empty_text));

		if (resultObject != null) {
			final JobsAdapter jobsAdapter = (JobsAdapter) parsedData;
			list.setAdapter(jobsAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
					// pos indexes the adapter directly, so it follows the order of the "jobs"
					// array.
					String url = jobsAdapter.getUrl(pos);
					// Uri.parse does no validation. The intent gets whatever string the job
					// carried, "" when "url" was missing, and a tap that no app handles does nothing.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(browserIntent);
					} catch (ActivityNotFoundException e) { }
				}
			});
		}
	}

	@Override
	public Object parseResultInBackground(JSONObject resultObject, int processId) {
		// Builds the adapter for parseResult to attach. The adapter absorbs parse errors and keeps
		// the jobs read before one.
		JobsAdapter jobsAdapter = new JobsAdapter(resultObject, this);
		return jobsAdapter;
	}

	@Override
	public Context getContext() {
		return this;
	}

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
