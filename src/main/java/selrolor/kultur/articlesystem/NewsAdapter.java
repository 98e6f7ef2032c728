/*
 * Turns a JSON response into news rows and renders each row as a title and a formatted date. The
 * constructor parses the "list" array once into NewsObject items, and getCount, getItem and
 * getView all read from that list. getView reuses recycled rows through a ViewHolder stored in the
 * view's tag, and NewsActivity reads the NewsObject fields when opening an article.
 */
package selrolor.kultur.articlesystem;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import selrolor.kultur.thisted.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {

	ArrayList<NewsObject> newsItems = new ArrayList<NewsObject>();
	SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy");
	Context mContext;
	LayoutInflater inflater;

	public NewsAdapter(JSONObject resultObject, Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		// A null response, a missing "list" or a non-object entry is caught and logged. Items
		// parsed before the failure stay, so a partial list can still show.
		try {
			newsItems = new ArrayList<NewsObject>();
			JSONArray newsArray = resultObject.getJSONArray("list");
			for (int i = 0; i < newsArray.length(); i++) {
				NewsObject news = new NewsObject();
				JSONObject jsonNews = newsArray.getJSONObject(i);
				// The opt getters fill in defaults: a missing id or timestamp becomes 0, and a
				// missing title or text becomes an empty string.
				news.id = jsonNews.optLong("id");
				news.title = jsonNews.optString("title");
				news.timestamp = jsonNews.optLong("timestamp_created");
				news.text = jsonNews.optString("text");
				newsItems.add(news);
			}
		} catch (Exception e) {
			Log.e("", "whatJob", e);
		}
	}

	@Override
	public int getCount() {
		return newsItems.size();
	}

	@Override
	public NewsObject getItem(int pos) {
		return newsItems.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id; the news id is not used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A fresh row is inflated only when no recycled view is offered; a recycled row already
		// carries its holder as its tag.
		if (convertView == null) {
			View view = inflater.inflate(R.layout.list_item_news, parent, false);
			// The cast requires the root of list_item_news to be a RelativeLayout.
			vh = ViewHolder.create((RelativeLayout) view);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		NewsObject item = getItem(position);
		vh.newsTitle.setText(item.title);
		// The timestamp is taken as epoch milliseconds, because Date(long) expects them.
		vh.newsTimestamp.setText(dateFormat.format(new Date(item.timestamp)));
		return vh.rootView;
	}

	private static class ViewHolder {

		public final RelativeLayout rootView;
		public final ImageView newsArrow;
		public final TextView newsTitle;
		public final TextView newsTimestamp;

		private ViewHolder(RelativeLayout rootView, ImageView newsArrow,
				TextView newsTitle, TextView newsTimestamp) {
			this.rootView = rootView;
			this.newsArrow = newsArrow;
			this.newsTitle = newsTitle;
			this.newsTimestamp = newsTimestamp;
		}

		public static ViewHolder create(RelativeLayout rootView) {
			ImageView newsArrow = (ImageView) rootView
					.findViewById(R.id.news_arrow);
			TextView newsTitle = (TextView) rootView
					.findViewById(R.id.news_title);
			TextView newsTimestamp = (TextView) rootView
					.findViewById(R.id.news_timeStamp);
			return new ViewHolder(rootView, newsArrow, newsTitle, newsTimestamp);
		}
	}

	/**
	 * A plain holder whose package-private fields are read directly by NewsActivity in the same
	 * package.
	 */
	public static class NewsObject {
		long id;
		String title;
		long timestamp;
		String text;
	}
}
