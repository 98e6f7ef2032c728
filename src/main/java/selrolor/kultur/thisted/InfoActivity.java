/*
 * Activity for an about screen: a back arrow that finishes it, the app's version, and four text
 * blocks built from inline HTML. Each block goes through Html.fromHtml, which turns tags into
 * styled text and anchors into link spans. LinkMovementMethod then makes those links tappable, so
 * mailto and tel links open a mail or phone app.
 */
package selrolor.kultur.thisted;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrolor.kultur.frontpage.CultureActivity;

public class InfoActivity extends CultureActivity{

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.info_screen);
		
		ImageView backButton = (ImageView)findViewById(R.id.info_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Runs before the text blocks are filled; if it fails, the version view keeps its layout
		// text and the rest of the screen still fills in.
		setupVersionNumber();
		
		TextView intro = (TextView)findViewById(R.id.info_screen_intro);
		TextView contact = (TextView)findViewById(R.id.info_screen_contact);
		TextView updates = (TextView)findViewById(R.id.info_screen_updates);
		TextView dev = (TextView)findViewById(R.id.info_screen_dev);
				
		// The anchors in this text become tappable only through the movement method set on the
		// view below.
		String introHTML="<p>Applikationen er udviklet for Nordby Kommune af Appvaerk.</p>"
				+ "<a href='http://appvaerk.example'>www.Appvaerk.example</a>"
				+ "<p>Mit Thy er din guide til kulturelle oplevelser, arrangementer og steder i Nordby Kommune. <p/>"
				+ "I STEDER har du et overblik over alle de kommunale institutioner, spillesteder, biblioteker,"
				+ " parkeringspladser, svømmehaller, legepladser og seværdigheder i Nationalpark Thy. Du kan fx finde åbningstider på"
				+ " biblioteket, genbrugspladserne eller børnehaver og skoler, eller finde den nærmeste lege- eller parkeringsplads."
				+ "<p/>I ARRANGEMENTER få du nem adgang til oplevelser og events i hele kommunen."
				+ " Du kan for eksempel finde koncerter, kunstudstillinger eller teaterforestillinger. "
				+ "Kalenderfunktionen gør det let at dele f.eks. koncerter med dine venner på Facebook, eller tilføje arrangementer"
				+ " til din egen kalender på din telefon. Har du brug for inspiration til kommende arrangementer, udfylder du dine interesser"
				+ " under Invitationer->Min profil. Fremover modtager du direkte besked om arrangementer, "
				+ "som er relevante for netop dig."
				+ "<p/>Under THY LIV har du mulighed for at dele dine oplevelser med de andre brugere."
				+ " Du kan fx uploade dine egne billeder fra en række favoritsteder, eller se de forskellige områder, som "
				+ "andre brugere har udvalgt som netop deres favorit-spot i kommunen. "
				+ "<p/>MIN KOMMUNE giver dig adgang til de aktuelle ledige stillinger fra Nordby Kommune,"
				+ " ligesom du finder både åbningstider og telefonnumre til en lang række af kommunes områder og institutioner."
				+ "<p/>BRUG KOMMUNEN er din genvej til at betjene dig selv. Indtil videre indeholder denne menu en nem og hurtig måde for"
				+ " dig at rapportere om huller, fejl og skader på vejene. Senere bliver menuen udbygget med andre muligheder,"
				+ " for eksempel rotteanmeldelse eller flytning."
				+ "<p/>App’en er udviklet af firmaet <a href='http://www.appvaerk.example'>Appvaerk</a>."
				+ " Nordby Kommune samarbejder med <a href='http://www.thy360.dk'>Thy360</a> samt Nationalpark Thy om at levere indhold til applikationen. ";
		
		intro.setText(Html.fromHtml(introHTML));
		// Without LinkMovementMethod, the link spans would show as styled text but ignore taps.
		intro.setMovementMethod(LinkMovementMethod.getInstance());
		
		String contactHTML="<h3>Nordby Kommune</h3>"
				+ "<br/>Eksempelgade 1"
				+ "<br/>0000 Nordby"
				+ "<br/><a href='mailto:mitthy@nordby.example'>mitthy@nordby.example</a>"
				+ "<br/><a href='tel:+4500000000'>Tlf.: + 45 00 00 00 00</a>";
		// Same HTML-to-spans pattern; tapping the mailto or tel anchor opens a mail or phone app.
		contact.setText(Html.fromHtml(contactHTML));
		contact.setMovementMethod(LinkMovementMethod.getInstance());
		
		String opdateringerHTML="Oplever du fejl eller har du forslag til forbedringer, send en mail til <a href='mailto:kultur@nordby.example'>kultur@nordby.example</a><br/>"
				+ " med emnet 'Mit Thy'.";
		updates.setText(Html.fromHtml(opdateringerHTML));
		updates.setMovementMethod(LinkMovementMethod.getInstance());
		
		String devHTML="<h3>Appvaerk ApS</h3>"
				+ "<br/>Eksempelvej 1, 2. sal"
				+ "<br/>0000 Eksempelby"
				+ "<br/> Tlf.: <a href='tel:+ 4500000001'>+ 45 00 00 00 01</a>"
				+ "<br/>Email: <a href='mailto:info@appvaerk.example'>info@appvaerk.example</a>"
				+ "<br/>CVR: 00000000";
		dev.setText(Html.fromHtml(devHTML));
		dev.setMovementMethod(LinkMovementMethod.getInstance());
		
	}
	/**
	 * Shows the version name and code, e.g. "2.1 (14)". Any exception is swallowed, such as
	 * getPackageInfo's NameNotFoundException or a NullPointerException if the view is missing, and
	 * the view then keeps what the layout defines.
	 */
	private void setupVersionNumber(){
		TextView version = (TextView)findViewById(R.id.versionNumberText);
		try {

		    String versionName = getPackageManager().getPackageInfo( getPackageName(), 0).versionName;
		    int versionCode = getPackageManager().getPackageInfo( getPackageName(), 0).versionCode;
		    
		    version.setText(versionName + " (" + versionCode + ")");

		} catch (Exception e) {

		}
	}
	
	@Override
	public void onStart(){
		// The start and end hooks are paired with onStart and onStop so a session spans the time
		// the screen is visible; both hook bodies are empty.
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
}
