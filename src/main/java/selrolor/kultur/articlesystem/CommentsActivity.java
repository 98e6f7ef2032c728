/*
 * Shows the comments on one item and lets a logged-in user add one. The item comes from the
 * "parentId" and "parentName" extras. onCreate starts a JSONTask with COMMENT_LIST_PROCESS, and
 * sending starts one with COMMENT_SEND_PROCESS. getRequestObject builds the request for each
 * process id, parseResultInBackground turns the response into a CommentsAdapter, and parseResult
 * hides the spinner and shows the list. Both processes share that result path, so the response to
 * a send is also read as a comment list. The click handlers and the callbacks share the spinner,
 * the list, the text field and createCommentVisible.
 */
package selrolor.kultur.articlesystem;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selrolor.kultur.thisted.FlurryAgent;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.providers.JSONCallBackListener;
import selrolor.kultur.providers.JSONTask;
import selrolor.kultur.thisted.CultureApplication;
import selrolor.kultur.thisted.R;

import org.json.JSONObject;

@SuppressLint({ "ParserError", "ParserError", "ParserError", "ParserError" })
public class CommentsActivity extends CultureActivity implements JSONCallBackListener {

	// Set from the "parentId" extra, where -1 means none and finishes the activity. Both requests
	// send it as "id" and as "commentid".
	long parentItemId = -1;
	int type = -1;

	// Lets the write button toggle create_comment_container. Sending a comment also resets it to
	// false.
	boolean createCommentVisible = false;
	ListView list;
	EditText textField;
	ImageView loader;

	// Process ids handed to JSONTask. getRequestObject picks the request by them.
	static final int COMMENT_LIST_PROCESS = 2;
	static final int COMMENT_SEND_PROCESS = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_comments);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list = (ListView) findViewById(R.id.listview);

		loader = (ImageView) findViewById(R.id.loader_wheel);
		Animation loaderAnim = AnimationUtils.loadAnimation(this, R.anim.spin);
		loader.setAnimation(loaderAnim);

		Intent passedData = getIntent();

		parentItemId = passedData.getLongExtra("parentId", -1);
		if (parentItemId == -1) {
			Toast.makeText(this, "Intet udgangspunkt, id ikke fundet", Toast.LENGTH_SHORT).show();
			finish();
		} else {

			String parentName = passedData.getStringExtra("parentName");
			TextView topHeaderText = (TextView) findViewById(R.id.top_header_text);
			// Names over 18 characters are cut to 17 plus "...", so a 25-character name shows as
			// 20 characters.
			if (parentName.length() > 18) {
				parentName = parentName.substring(0, 17) + "...";
			}

			topHeaderText.setText(parentName);
			JSONTask s = new JSONTask(this, false, COMMENT_LIST_PROCESS);
			s.execute();

			findViewById(R.id.spot_write_comment_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a login the write button only offers a dialog that starts
					// LoginFacebookActivity with request code 132, and the form is not toggled.
					if (!CultureApplication.isLoggedIn()) {

						Dialog d = new AlertDialog.Builder(v.getContext())
								.setTitle("Du skal være logget ind for at kommenterer")
								.setMessage("For at kommenterer skal der oprettes en simpel profil.")
								.setPositiveButton("Login/Opret bruger", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent i = new Intent(CommentsActivity.this, LoginFacebookActivity.class);
										startActivityForResult(i, 132);
									}
								}).setNegativeButton("Annuller", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).create();
						d.show();
						return;
					}

					if (createCommentVisible) {
						createCommentVisible = false;
						findViewById(R.id.create_comment_container).setVisibility(View.GONE);
					} else {
						createCommentVisible = true;
						findViewById(R.id.create_comment_container).setVisibility(View.VISIBLE);
					}
				}
			});

			textField = (EditText) findViewById(R.id.comment_textfield);
			findViewById(R.id.comment_send_comment).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Whitespace-only text counts as empty. getRequestObject sends the same
					// trimmed text.
					if (textField.getText().toString().trim().equals("")) {
						Toast.makeText(v.getContext(), "Skriv en kommentar", Toast.LENGTH_SHORT).show();
						return;
					}
					createCommentVisible = false;
					findViewById(R.id.create_comment_container).setVisibility(View.GONE);
					// The spinner is shown and the list hidden until parseResult reverses both.
					Animation loaderAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.spin);
					loader.setAnimation(loaderAnim);
					loader.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);

					// Hides the soft keyboard that the text field opened.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);

					JSONTask s = new JSONTask(CommentsActivity.this, false, COMMENT_SEND_PROCESS);
					s.execute();
				}
			});
		}
	}

	@Override
	public JSONObject getRequestObject(int processId) {
		switch (processId) {
		case COMMENT_LIST_PROCESS:
			try {
				JSONObject request = new JSONObject();

				request.put("action", "commentList");
				request.put("type", "spot_image");
				request.put("commentid", parentItemId);
				request.put("id", parentItemId);
				request.put("deviceId", "Android123");

				return request;
			} catch (Exception e) {
				Log.e("", "", e);
				return null;
			}
		case COMMENT_SEND_PROCESS:
			try {
				JSONObject request = new JSONObject();

				// Called before the other puts, so any key it sets that is also put below ends up
				// with the later value.
				JSONTask.putStandardValues(request);
				request.put("action", "commentUpdate");
				// The field is read when the request is built. parseResult clears it only after
				// the response, so the typed text is still there.
				request.put("comment", textField.getText().toString().trim());
				request.put("type", "spot_image");
				request.put("operation", "create");
				request.put("id", parentItemId);
				request.put("commentid", parentItemId);

				return request;
			} catch (Exception e) {
				Log.e("", "", e);
				return null;
			}
		}
		// Any other process id yields no request.
		return null;
	}

	@Override
	public void parseResult(JSONObject resultObject, int processId, Object parsedData) {
		// Runs before any check on the result, so even a null result hides the spinner, empties
		// the field and shows the list.
		textField.setText("");
		loader.setAnimation(null);
		loader.setVisibility(View.GONE);
		// With no adapter, or an empty one, the list shows empty_text in its place.
		list.setEmptyView(findViewById(R.id.empty_text));
		list.setVisibility(View.VISIBLE);

		if (resultObject != null) {
			// A response holding an "Alert" object is shown whole in a toast. Any adapter set
			// earlier stays.
			JSONObject jsonRes = resultObject.optJSONObject("Alert");
			if (jsonRes != null) {
				Toast.makeText(this, resultObject.toString(), Toast.LENGTH_SHORT).show();
				return;
			} else {
				// parsedData is the CommentsAdapter that parseResultInBackground builds when there
				// is no Alert.
				final CommentsAdapter commentsAdapter = (CommentsAdapter) parsedData;
				list.setAdapter(commentsAdapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
					}
				});

				// Posted to run after this callback returns. The adapter sorts oldest first, so
				// the last index is the newest comment, for example index 4 of 5.
				list.post(new Runnable() {
					@Override
					public void run() {
						list.setSelection(commentsAdapter.getCount() - 1);
					}
				});
			}
		}
	}

	@Override
	public Object parseResultInBackground(JSONObject resultObject, int processId) {
		// Returns null for an Alert response, the same case parseResult checks before it casts
		// parsedData.
		JSONObject jsonRes = resultObject.optJSONObject("Alert");
		if (jsonRes != null) {
			return null;
		}
		CommentsAdapter commentsAdapter = new CommentsAdapter(resultObject, this);
		return commentsAdapter;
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
