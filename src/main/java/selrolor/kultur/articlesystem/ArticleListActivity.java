/*
 * Lists the articles passed in the "articles" extra, a JSON array string, under the "name" extra
 * as header. Each element's "name" becomes a row inflated from article_list_item. Tapping a row
 * starts ArticleActivity with that element's "articleId" as the "articleid" extra.
 */
package selrolor.kultur.articlesystem;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.thisted.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListActivity extends CultureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_article_list);

		LinearLayout list = (LinearLayout) findViewById(R.id.articles_list);

		View backButton = findViewById(R.id.back_button);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.article_title);

		title.setText(getIntent().getStringExtra("name"));

		String articlesRaw = getIntent().getStringExtra("articles");

		try {
			final JSONArray articles = new JSONArray(articlesRaw);

			for (int i = 0; i < articles.length(); i++) {

				// final so each row's listener keeps its own element. A JSONException at any
				// element ends the loop, and the rows added before it stay.
				final JSONObject obj = articles.getJSONObject(i);

				LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.article_list_item, null);
				((TextView) v.findViewById(R.id.title)).setText(obj.getString("name"));
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent =
									new Intent(ArticleListActivity.this, ArticleActivity.class);
							// Read at tap time, so a missing or non-numeric "articleId" only
							// prints the exception and nothing opens.
							intent.putExtra("articleid", obj.getLong("articleId"));
							startActivity(intent);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				list.addView(v);
			}

		} catch (JSONException e) {
		}

	}
}
