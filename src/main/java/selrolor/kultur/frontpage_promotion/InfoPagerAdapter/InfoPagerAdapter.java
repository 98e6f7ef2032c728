/*
 * Supplies three pages to a ViewPager: position 0 is an info page with HTML text and tappable
 * links, position 1 a contact page whose buttons fire dialer, mail, web and map intents, and
 * position 2 a feedback form that sends the typed text through a mail chooser. instantiateItem
 * inflates the page's layout, wires it with the matching setup method and adds it to the pager;
 * destroyItem removes it again. The page view itself is the key object, so isViewFromObject
 * compares by reference. feedbackState lives on the adapter, so the category picked in the dialog
 * is still selected when the feedback page is built again.
 */
package selrolor.kultur.frontpage_promotion.InfoPagerAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import selrolor.kultur.thisted.R;

public class InfoPagerAdapter extends PagerAdapter{

	/**
	 * Used for inflating, resources, dialogs and starting activities; AlertDialog.Builder needs an
	 * Activity context to show its dialog.
	 */
	Context mContext;

	/**
	 * findViews refills these on every contact-page setup, so they refer to the most recently
	 * built contact page.
	 */
	private RelativeLayout contactDetailsContainer;
	private RelativeLayout placeInfoCallButton;
	private RelativeLayout placeInfoEmailButton;
	private RelativeLayout placeInfoDirectionsButton;
	private RelativeLayout placeInfoWebsiteButton;
	private ImageView placeInfoShowmapImage;
	private ImageView placeInfoCallImage;
	private TextView placeInfoCallText;

	private TextView placeInfoEventsLabel;
	private ImageView contactImage;
	private TextView infoScreenContactInfo;

	/**
	 * The chooser maps item 0 to FEEDBACK_IMPROVEMENTS and any other item to FEEDBACK_PROBLEMS.
	 */
	static final int FEEDBACK_IMPROVEMENTS = 2;
	static final int FEEDBACK_PROBLEMS = 1;

	/**
	 * Starts at improvements and changes only through the chooser dialog.
	 */
	int feedbackState = FEEDBACK_IMPROVEMENTS;

	public InfoPagerAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// Matches the three positions instantiateItem builds.
		return 3;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View view = null;
		View.inflate(mContext, R.layout.upcoming_promoted_item, null);
		// Each position inflates its own layout and runs its setup method before the page is
		// attached.
		if(position==0){
			view = View.inflate(mContext, R.layout.info_scrollview, null);
			setupInfoSection(view);
		}

		if(position==1){
			view = View.inflate(mContext, R.layout.info_contact_scrollview, null);
			setupDevSection(view);
		}

		if(position==2){
			view = View.inflate(mContext, R.layout.info_feedback_page, null);
			setupFeedback(view);
		}

		((ViewPager) collection).addView(view,0);
		// The returned view is the key that destroyItem and isViewFromObject receive later.
		return view;
	}

	private void setupFeedback(View rootView)
	{
		//get any necessary view, and assign ability to interact on.
		final TextView feedbackActionView = (TextView) rootView.findViewById(R.id.feedback_chooser);
		final Button sendFeedbackButton = (Button) rootView.findViewById(R.id.send_feedback_button);
		final EditText feedbackField = (EditText) rootView.findViewById(R.id.feedback_field);
		// The label follows the current feedbackState, so rerunning this method after a choice
		// refreshes it.
		if (feedbackState == FEEDBACK_IMPROVEMENTS)
			feedbackActionView.setText(mContext.getResources().getString(R.string.improvements));
		else
			feedbackActionView.setText(mContext.getResources().getString(R.string.error_problems));

		feedbackActionView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View view)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				// The empty title leaves only the two items, in the order improvements then
				// problems, which the index check below relies on.
				builder.setTitle("").setItems(new String[] { mContext.getString(R.string.improvements), mContext.getString(R.string.error_problems) }, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Rerunning setupFeedback also re-registers both click listeners;
						// setOnClickListener keeps only the latest, so handlers do not stack.
						if (which == 0)
							feedbackState = FEEDBACK_IMPROVEMENTS;
						else
							feedbackState = FEEDBACK_PROBLEMS;

						//rerun setup to change displayed reason text.
						setupFeedback(rootView);
					}
				});
				builder.show();
			}
		});

		sendFeedbackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View view)
			{
				// Trimming makes whitespace-only input count as empty, which shows the prompt
				// toast instead of sending.
				final String feedback = feedbackField.getText().toString().trim();
				if (feedback.equals(""))
					Toast.makeText(mContext, mContext.getString(R.string.type_feedback), Toast.LENGTH_SHORT).show();
				else
				{
					// ACTION_SEND wrapped in a chooser lets the user pick any app accepting
					// text/html; recipient and subject depend on feedbackState.
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/html");

					// Improvements go to the address from string resources, problems to a fixed
					// one.
					if (feedbackState == FEEDBACK_IMPROVEMENTS)
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mContext.getString(R.string.report_email) });
					else
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@exampleapps.example" });

					// The subject is the app name in square brackets followed by the category
					// label, so a name X and label Y give "[X] Y".
					if (feedbackState == FEEDBACK_IMPROVEMENTS)
						intent.putExtra(Intent.EXTRA_SUBJECT, "[" + mContext.getString(R.string.app_name) + "] " + mContext.getString(R.string.improvements));
					else
						intent.putExtra(Intent.EXTRA_SUBJECT, "[" + mContext.getString(R.string.app_name) + "] " + mContext.getString(R.string.error_problems));

					intent.putExtra(Intent.EXTRA_TEXT, feedback);
					mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.contact_mail)));
				}
			}
		});

	}

	private void findViews(View rootView)
	{
		// Must run before setupDevSection attaches listeners, which is why that method calls it
		// first.
		contactDetailsContainer = (RelativeLayout) rootView.findViewById(R.id.contact_details_container);
		contactImage = (ImageView) rootView.findViewById(R.id.contact_image);
		infoScreenContactInfo = (TextView) rootView.findViewById(R.id.info_screen_contact_info);

		placeInfoCallButton = (RelativeLayout) rootView.findViewById(R.id.place_info_call_button);
		placeInfoEmailButton = (RelativeLayout) rootView.findViewById(R.id.place_info_email_button);
		placeInfoWebsiteButton = (RelativeLayout) rootView.findViewById(R.id.place_info_website_button);
		placeInfoDirectionsButton = (RelativeLayout) rootView.findViewById(R.id.place_info_directions_button);
	}

	public void setupDevSection(View rootView)
	{
		findViews(rootView);

		// ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
		// placing the call, so no call permission is needed.
		placeInfoCallButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				callIntent.setData(Uri.parse("tel:+4587654321"));
				mContext.startActivity(callIntent);
			}
		});

		placeInfoEmailButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// A mailto: URI with ACTION_VIEW opens a mail app with the fixed recipient filled
				// in.
				Intent emailIntent = new Intent(Intent.ACTION_VIEW);
				emailIntent.setData(Uri.parse("mailto:" + "info@exampleapps.example"));
				mContext.startActivity(emailIntent);
			}
		});

		placeInfoWebsiteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
				websiteIntent.setData(Uri.parse(String.format("http://%s", "exampleapps.example")));
				mContext.startActivity(websiteIntent);

			}
		});

		placeInfoDirectionsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// The daddr parameter sets the directions destination to the fixed
				// latitude,longitude pair; ACTION_VIEW lets a maps app or the browser open it.
				final String url = "http://maps.google.com/maps?daddr=" + "55.000000" + "," + "12.000000";
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(intent);
			}
		});
	}

	public void setupInfoSection(View rootView)
	{
		final TextView intro = (TextView) rootView.findViewById(R.id.info_screen_intro);

		// Html.fromHtml renders the p, a, br and h3 tags used here; the anchors carry web, mailto
		// and tel links.
		final String infoText =
				"<p>Applikationen er udviklet for Eksempelby af Example Apps.</p>"+
				"<a href='http://exampleapps.example'>www.exampleapps.example</a>"+
				"<p>Mit Thy er din guide til kulturelle oplevelser, arrangementer og steder i Eksempelby. <p/>"+
				"I STEDER har du et overblik over alle de kommunale institutioner, spillesteder, biblioteker, parkeringspladser, svømmehaller, legepladser og seværdigheder i Nationalpark Thy. Du kan fx finde åbningstider på biblioteket, genbrugspladserne eller børnehaver og skoler, eller finde den nærmeste lege- eller parkeringsplads.<p/>"+
				"I ARRANGEMENTER få du nem adgang til oplevelser og events i hele kommunen. Du kan for eksempel finde koncerter, kunstudstillinger eller teaterforestillinger. Kalenderfunktionen gør det let at dele f.eks. koncerter med dine venner på Facebook, eller tilføje arrangementer til din egen kalender på din telefon. Har du brug for inspiration til kommende arrangementer, udfylder du dine interesser under Invitationer->Min profil. Fremover modtager du direkte besked om arrangementer, som er relevante for netop dig.<p/>"+
				"Under THY LIV har du mulighed for at dele dine oplevelser med de andre brugere. Du kan fx uploade dine egne billeder fra en række favoritsteder, eller se de forskellige områder, som andre brugere har udvalgt som netop deres favorit-spot i kommunen. <p/>"+
				"MIN KOMMUNE giver dig adgang til de aktuelle ledige stillinger fra Eksempelby, ligesom du finder både åbningstider og telefonnumre til en lang række af kommunes områder og institutioner.<p/>" +
				"BRUG KOMMUNEN er din genvej til at betjene dig selv. Indtil videre indeholder denne menu en nem og hurtig måde for dig at rapportere om huller, fejl og skader på vejene. Senere bliver menuen udbygget med andre muligheder, for eksempel rotteanmeldelse eller flytning.<p/>"+
				"App’en er udviklet af firmaet <a href='http://www.exampleapps.example'>Example Apps</a>. Eksempelby samarbejder med <a href='http://www.eksempelportal.example'>Eksempelportal</a> samt Nationalpark Thy om at levere indhold til applikationen.<br/><br/> " +
				"<h3>Eksempelby</h3>Eksempelvej 1"+
				"<br/>0000 Eksempelby<br/><a href='mailto:app@municipality.example'>app@municipality.example</a>"+
				"<br/>" +
				"<a href='tel:+4512345678'>Tlf.: + 45 12 34 56 78</a><br/><br/>"+
				"Oplever du fejl eller har du forslag til forbedringer, send en mail til <a href='mailto:culture@municipality.example'>culture@municipality.example</a><br/> med emnet 'Mit Thy'.<br/>"+

				"<br/><h3>Example Apps ApS</h3>Eksempelgade 2, 2. sal" +
				"<br/>0001 Eksempelstad" +
				"<br/> Tlf.: <a href='tel:+ 4587654321'>+ 45 87 65 43 21</a>" +
				"<br/>Email: <a href='mailto:info@exampleapps.example'>info@exampleapps.example</a>" +
				"<br/>CVR: 00000000";


		intro.setText(Html.fromHtml(infoText));
		// Without LinkMovementMethod the links would render but ignore taps.
		intro.setMovementMethod(LinkMovementMethod.getInstance());

		// Recolor the scrollbar thumb through reflection on View's private scroll cache
		final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.info_screen_scrollview);
		try
		{
			// mScrollCache is a private View field; any missing field or method along this chain
			// throws, and the catch below only logs it, leaving the default scrollbar.
			final Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
			mScrollCacheField.setAccessible(true);

				// If the cache is null, getClass below throws a NullPointerException, which the
				// same catch absorbs.
				final Object mScrollCache = mScrollCacheField.get(scrollView);

			final Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
			scrollBarField.setAccessible(true);

			final Object scrollBar = scrollBarField.get(mScrollCache);

			final Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			method.setAccessible(true);
			// Passes the drawable to the scrollbar's setVerticalThumbDrawable, replacing the thumb
			// image.
			method.invoke(scrollBar, mContext.getResources().getDrawable(R.drawable.project_main_color));
		}
		catch(Exception e){
			Log.e("DEBUG", "Error occured while trying to change scrollview color: " + e.getMessage());
		}

	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Reference equality works because instantiateItem returns the page view itself as the
		// key.
		return view==((View)object);
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	/**
	 * No state is saved, so the pager has nothing to restore and restoreState ignores its input.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {}

}
