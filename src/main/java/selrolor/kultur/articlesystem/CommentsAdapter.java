/*
 * Turns the "comments" array of a response into list rows, each showing a comment's text, username
 * and creation date. The constructor copies each element into a CommentObject and sorts them
 * oldest first by timestamp_created. getView binds them to list_item_comment views, and reuses
 * recycled views through a CommentsViewHolder kept in the view's tag.
 */
package selrolor.kultur.articlesystem;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import selrolor.kultur.thisted.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter {

	private ArrayList<CommentObject> commentItems = new ArrayList<CommentObject>();
	Context mContext;
	LayoutInflater inflater;

	public CommentsAdapter(JSONObject resultObject, Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);

		// Any parse error ends the loop and skips the sort, so comments read so far stay in
		// received order. A missing "comments" array leaves the list empty.
		try {
			JSONArray commentsArray = resultObject.getJSONArray("comments");

			for (int i = 0; i < commentsArray.length(); i++) {
				CommentObject comment = new CommentObject();

				JSONObject jsonComment = commentsArray.getJSONObject(i);

				// Missing keys do not throw, since the opt getters give 0 or "". A comment without
				// timestamp_created therefore sorts first and shows the epoch date.
				comment.id = jsonComment.optLong("id");
				comment.text = jsonComment.optString("text");
				comment.timestamp = jsonComment.optLong("timestamp_created");
				comment.username = jsonComment.optString("username");
				comment.userId = jsonComment.optLong("userid");

				commentItems.add(comment);
			}

			// Collections.sort is stable, so comments with equal timestamps keep their received
			// order.
			Collections.sort(commentItems, new Comparator<CommentObject>() {

				@Override
				public int compare(CommentObject item1, CommentObject item2) {
					// compared without subtraction so large gaps don't overflow an int
					if (item1.timestamp < item2.timestamp) {
						return -1;
					}
					return item1.timestamp == item2.timestamp ? 0 : 1;
				}
			});

		} catch (Exception e) {
			Log.e("", "whatJob", e);
		}
	}

	@Override
	public int getCount() {
		return commentItems.size();
	}

	@Override
	public Object getItem(int position) {
		return commentItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id. It is not the comment's own id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CommentObject item = (CommentObject) getItem(position);

		CommentsViewHolder holder;
		// A new view is inflated and its child lookups are stored once in its tag. A recycled view
		// reuses that holder.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_item_comment, null);
			holder = new CommentsViewHolder();

			holder.textView = (TextView) convertView.findViewById(R.id.commentText);
			holder.usernameView = (TextView) convertView.findViewById(R.id.commentUsername);
			holder.timestampView = (TextView) convertView.findViewById(R.id.commentTimestamp);

			convertView.setTag(holder);
		} else {
			holder = (CommentsViewHolder) convertView.getTag();
		}

		holder.textView.setText(item.text);
		holder.usernameView.setText(item.username);

		// The timestamp is read as epoch milliseconds.
		holder.timestampView.setText(DateFormat.format("dd. MMM yyyy", new Date(item.timestamp)));

		return convertView;
	}

	static class CommentObject {
		long id;
		String text;
		long timestamp;
		String username;
		long userId;
	}

	public static class CommentsViewHolder {
		TextView textView;
		TextView usernameView;
		TextView timestampView;
	}
}
