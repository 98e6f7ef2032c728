/*
 * Shows one article: a title rendered from HTML, a body in a WebView and, when it comes from the
 * content provider, a summary. onCreate first lets checkTemporaryContent fill the views straight
 * from the "title" and "text" extras. Only when there is no "title" extra does it look up the
 * "articleid" extra in ArticleModel and fill title, body and summary from the first matching row.
 * ArticleListActivity starts it with just "articleid". A back button finishes it, and onStart and
 * onStop pair the FlurryAgent session calls.
 */
package selrolor.kultur.articlesystem;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import selrolor.kultur.thisted.FlurryAgent;

import java.text.SimpleDateFormat;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.providers.ArticleModel;
import selrolor.kultur.thisted.R;

public class ArticleActivity extends CultureActivity {

	SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_article);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent passedData = getIntent();

		// A non-null "title" extra alone picks this path, and then the provider is not queried. A
		// missing "text" extra just leaves the body empty.
		boolean useTemporaryContent = checkTemporaryContent();

		if (!useTemporaryContent) {
			// -1 is the default for a missing extra, so an id of -1 is handled the same as no id:
			// a toast, then finish().
			long articleId = passedData.getLongExtra("articleid", -1);
			if (articleId == -1) {
				Toast.makeText(this, "Ingen artikel fundet", Toast.LENGTH_SHORT).show();
				finish();
			} else {

				// The id is bound as a string argument through the "?" placeholder rather than
				// joined into the selection.
				Cursor cursor =
						getContentResolver().query(ArticleModel.CONTENT_URI, null, ArticleModel.ARTICLE_ID + " = ?", new String[] { articleId + "" }, null);

				// With no matching row the views keep their layout contents. The cursor is closed
				// in both cases.
				if (cursor.moveToFirst()) {
					String summary = cursor.getString(cursor.getColumnIndex(ArticleModel.SUMMARY));
					String text = cursor.getString(cursor.getColumnIndex(ArticleModel.TEXT));
					String title = cursor.getString(cursor.getColumnIndex(ArticleModel.TITLE));

					TextView titleView = (TextView) findViewById(R.id.article_title);
					if (title != null) {
						titleView.setText(Html.fromHtml(title));
					}
					WebView webText = (WebView) findViewById(R.id.article_text);
					if (text != null) {
						webText.loadData(text, "text/html; charset=UTF-8", null);
					}
					TextView sumView = (TextView) findViewById(R.id.article_summary);
					if (summary != null) {
						sumView.setText(Html.fromHtml(summary));
					}
				}
				cursor.close();
			}
		}
	}

	private boolean checkTemporaryContent() {
		String title = getIntent().getStringExtra("title");
		if (title == null) {
			return false;
		}

		String text = getIntent().getStringExtra("text");

		TextView titleView = (TextView) findViewById(R.id.article_title);
		if (title != null) {
			titleView.setText(Html.fromHtml(title));
		}
		WebView webText = (WebView) findViewById(R.id.article_text);
		if (text != null) {
			webText.loadData(text, "text/html; charset=UTF-8", null);
		}
		return true;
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
