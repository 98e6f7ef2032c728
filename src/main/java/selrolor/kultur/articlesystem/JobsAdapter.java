/*
 * Turns the "jobs" array of a response into list rows and gives JobsActivity each row's url. A row
 * shows the title, employer, a shortened HTML description, a first date and a zipcode-plus-city
 * line. The constructor copies each element into a JobObject, including the optional "category"
 * and "region" string arrays. getView binds them to list_item_job views, and reuses recycled views
 * through a JobsViewHolder kept in the tag.
 */
package selrolor.kultur.articlesystem;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import selrolor.kultur.thisted.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobsAdapter extends BaseAdapter {

	/**
	 * Kept in the order of the "jobs" array. getView, getItem and getUrl all index it by position.
	 */
	ArrayList<JobObject> jobItems = new ArrayList<JobObject>();
	Context mContext;

	public JobsAdapter(JSONObject resultObject, Context context) {
		this.mContext = context;

		// An exception anywhere ends parsing, and jobs added before it are kept. A missing "jobs"
		// array leaves the list empty.
		try {
			JSONArray jobsArray = resultObject.getJSONArray("jobs");

			for (int i = 0; i < jobsArray.length(); i++) {
				JobObject job = new JobObject();

				JSONObject jsonJob = jobsArray.getJSONObject(i);

				// The opt getters give 0 or "" for missing keys, so a job without "url" yields ""
				// from getUrl and one without "firstdate" gets 0.
				job.id = jsonJob.optLong("id");
				job.title = jsonJob.optString("title");
				job.firstdate = jsonJob.optLong("firstdate");
				job.description = getMaxDescString(jsonJob.optString("description"));
				job.company = jsonJob.optString("company");
				job.zipcode = jsonJob.optString("zipcode");
				job.url = jsonJob.optString("url");
				job.city = jsonJob.optString("city");

				// Both arrays are optional. When one is absent its list stays empty from its
				// initializer.
				JSONArray categories =  jsonJob.optJSONArray("category");
				JSONArray regions = jsonJob.optJSONArray("region");
				
				if (categories != null) {
					for (int j = 0; j < categories.length(); j++) {
						job.categories.add(categories.getString(j));
					}
				}
				if (regions != null) {
					for (int j = 0; j < regions.length(); j++) {
						job.regions.add(regions.getString(j));
					}
				}

				jobItems.add(job);
			}

		} catch (Exception e) {
			Log.e("", "whatJob", e);
		}
	}

	/**
	 * Texts over 200 characters keep their first 200 plus "...". For example, 250 characters
	 * become 203, and exactly 200 is returned unchanged.
	 */
	private String getMaxDescString(String optString) {
		if (optString.length() > 200) {
			return optString.substring(0, 200) + "...";
		}
		return optString;
	}

	@Override
	public int getCount() {
		return jobItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return jobItems.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JobObject item = (JobObject) getItem(position);

		JobsViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_item_job, null);
			holder = new JobsViewHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.jobs_title);
			holder.employerView = (TextView) convertView.findViewById(R.id.jobs_employer);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.jobs_description);
			holder.firstdateView = (TextView) convertView.findViewById(R.id.jobs_calendar_text);
			holder.regionView = (TextView) convertView.findViewById(R.id.jobs_region_text);

			convertView.setTag(holder);
		} else {
			holder = (JobsViewHolder) convertView.getTag();
		}

		if (item.title != null) {
			holder.titleView.setText(item.title);
		}
		if (item.company != null) {
			holder.employerView.setText(item.company);
		}
		if (item.description != null) {
			// The shortened description is rendered as HTML, so markup inside it is interpreted
			// rather than shown.
			holder.descriptionView.setText(Html.fromHtml(item.description));
		}
		// A firstdate of 0 means none, and the date text is cleared. Other values are read as
		// epoch milliseconds.
		if (item.firstdate != 0) {
			holder.firstdateView.setText(DateFormat.format("dd. MMM yyyy", new Date(item.firstdate)));
		} else {
			holder.firstdateView.setText("");
		}
		// With both parts missing this is a single space.
		String regionString = item.zipcode + " " + item.city;
		holder.regionView.setText(regionString);

		return convertView;
	}

	/**
	 * JobsActivity calls this with the tapped position. The url is kept exactly as the response
	 * gave it.
	 */
	public String getUrl(int pos) {
		return jobItems.get(pos).url;
	}

	/**
	 * One parsed job. Most fields come from the keys of the same name. description is shortened,
	 * and categories and regions come from "category" and "region".
	 */
	public static class JobObject {
		long id;
		String title;
		long firstdate;
		String description;
		String company;
		String zipcode;
		String url;
		String city;
		ArrayList<String> categories = new ArrayList<String>();
		ArrayList<String> regions = new ArrayList<String>();
	}

	public static class JobsViewHolder {
		TextView titleView, descriptionView, employerView, firstdateView, regionView;
	}
}
