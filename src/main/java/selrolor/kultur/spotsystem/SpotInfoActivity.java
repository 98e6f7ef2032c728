package selrolor.kultur.spotsystem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import selrolor.kultur.articlesystem.CommentsActivity;
import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.placesystem.NearbyPlaceItem;
import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.thisted.R;

/**
 * Shows the images of the spots in "spotIds" (only those in "categoryId" unless it is -1), or with
 * "topList" all spot images ranked by SpotTopListAdapter. A top-list row opens its spot here. A
 * long click on an image offers to report it by e-mail, as SpotHelpActivity describes.
 */
public class SpotInfoActivity extends CultureActivity {

	static final int[] STAR_IDS = { R.id.spotimage_star1_image, R.id.spotimage_star2_image,
			R.id.spotimage_star3_image, R.id.spotimage_star4_image, R.id.spotimage_star5_image };
	Cursor imageCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.spot_item_info);

		findViewById(R.id.spot_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView list = (ListView) findViewById(R.id.spot_listview);
		TextView header = (TextView) findViewById(R.id.spot_header_text);
		Intent data = getIntent();
		int categoryId = data.getIntExtra("categoryId", -1);

		if (data.getBooleanExtra("topList", false)) {
			header.setText("TOP SPOTS");
			list.setAdapter(new SpotTopListAdapter(this, categoryId, false));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row id is the image id. Its spot is opened with all its images.
					Cursor c = getContentResolver().query(SpotImages.CONTENT_URI, new String[] { "spot_image_parent_id" },
							"spot_image_id_number = ?", new String[] { "" + id }, null);
					if (c.moveToFirst()) {
						Intent spotIntent = new Intent(SpotInfoActivity.this, SpotInfoActivity.class);
						spotIntent.putExtra("spotIds", new long[] { c.getLong(0) });
						startActivity(spotIntent);
					}
					c.close();
				}
			});
		}
		else {
			header.setText("SPOT ON");
			long[] spotIds = data.getLongArrayExtra("spotIds");
			String[] args = new String[spotIds.length + (categoryId == -1 ? 0 : 1)];
			String[] marks = new String[spotIds.length];
			for (int i = 0; i < spotIds.length; i++) {
				args[i] = "" + spotIds[i];
				marks[i] = "?";
			}
			String selection = "spot_image_parent_id IN (" + TextUtils.join(",", marks) + ")";
			if (categoryId != -1) {
				selection += " AND spot_image_category = ?";
				args[spotIds.length] = "" + categoryId;
			}
			// The image id is the row id, so both list modes hand the image id to the listeners.
			imageCursor = getContentResolver().query(SpotImages.CONTENT_URI,
					new String[] { "spot_image_id_number AS _id", "spot_image_url", "spot_image_title",
							"spot_user_name_for_image", "spot_ratings_one_star", "spot_ratings_two_star",
							"spot_ratings_three_star", "spot_ratings_four_star", "spot_ratings_five_star" },
					selection, args, "spot_time_created DESC");
			// The loader is a process-wide singleton; init does nothing once another screen set it up.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
			list.setAdapter(new SpotImageAdapter(this, imageCursor));
		}

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				new AlertDialog.Builder(SpotInfoActivity.this)
						.setTitle("Rapporter spot")
						.setMessage("Vil du rapportere dette billede, fordi det ikke overholder retningslinjerne?")
						.setPositiveButton("Rapporter", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								reportImage(id);
							}
						})
						.setNegativeButton("Annuller", null)
						.show();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageCursor != null)
			imageCursor.close();
	}

	/**
	 * Hands a mail about the image to the mail app, to the address and with the subject that
	 * SpotHelpActivity gives.
	 */
	void reportImage(long imageId) {
		String text = "Billede nr. " + imageId;
		Cursor c = getContentResolver().query(SpotImages.CONTENT_URI, new String[] { "spot_image_title", "spot_image_url" },
				"spot_image_id_number = ?", new String[] { "" + imageId }, null);
		if (c.moveToFirst())
			text += ": " + c.getString(0) + "\n" + c.getString(1);
		c.close();
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:kontakt@eksempelby.example"));
		mail.putExtra(Intent.EXTRA_SUBJECT, "Rapporter spot");
		mail.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(mail);
	}

	/**
	 * One spot_image_view per image: the image, its title, the uploader's name, the stars drawn
	 * from its ratings as in PlaceInfoActivity, and a button to its comments.
	 */
	class SpotImageAdapter extends CursorAdapter {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();

		SpotImageAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.spot_image_view, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final long imageId = cursor.getLong(0);
			final String title = cursor.getString(2) == null ? "" : cursor.getString(2);
			ImageView image = (ImageView) view.findViewById(R.id.spot_image);
			image.setImageBitmap(null);
			ImageLoader.getInstance().displayImage(cursor.getString(1), image, options);
			((TextView) view.findViewById(R.id.gallery_spot_text)).setText(title);
			((TextView) view.findViewById(R.id.spot_username)).setText(cursor.getString(3));

			double score = NearbyPlaceItem.calcScore(new int[] { cursor.getInt(4), cursor.getInt(5),
					cursor.getInt(6), cursor.getInt(7), cursor.getInt(8) });
			// Star n is whole above n - 0.5 and half above n - 1. The first is always whole.
			for (int i = 0; i < STAR_IDS.length; i++)
				((ImageView) view.findViewById(STAR_IDS[i])).setImageResource(
						i == 0 || score > i + 0.5 ? R.drawable.star_whole : score > i ? R.drawable.star_half : R.drawable.star_empty);

			view.findViewById(R.id.spot_comments_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent comments = new Intent(SpotInfoActivity.this, CommentsActivity.class);
					comments.putExtra("parentId", imageId);
					comments.putExtra("parentName", title);
					startActivity(comments);
				}
			});
		}
	}
}
