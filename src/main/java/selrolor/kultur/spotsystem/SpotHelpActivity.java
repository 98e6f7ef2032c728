/*
 * Help screen that shows a fixed Danish text of rules for posted pictures and how to report one. A
 * back button closes it. A FlurryAgent session is started in onStart and ended in onStop, so it
 * spans the time the screen is visible.
 */
package selrolor.kultur.spotsystem;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrolor.kultur.thisted.FlurryAgent;

import selrolor.kultur.frontpage.CultureActivity;
import selrolor.kultur.thisted.R;

public class SpotHelpActivity extends CultureActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.spot_help_screen);
		
		// The back button only finishes this activity, returning to whatever screen started it.
		ImageView backButton = (ImageView)findViewById(R.id.info_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SpotHelpActivity.this.finish();
			}
		});
		
		TextView intro = (TextView)findViewById(R.id.info_screen_intro);
		// The whole rules text is one literal set straight into the TextView, with paragraphs
		// separated by blank lines.
		String introText= "Eksempelby ønsker en ordentlig og respektfuld anvendelse af SPOT ON. Billederne skal leve op til almindelige krav og forventninger om lødighed og lovlighed. Du er selv ansvarlig for indholdet af dit billede, og du kan stilles til ansvar for eventuelle lovovertrædelser.\n\nEksempelby forbeholder sig ret til at fjerne dit billede, m.v., hvis:\n\n- De er i strid med loven, fx racistisk, ærekrænkende, injurierende eller i strid med ophavsretsloven\n\n-De vedrører forhold af privat karakter eller indeholder reklame eller kommercielt indhold\n\n-Indlæg, der chikanerer andre debattører, offentlige personer\n\n-De er usaglige og stødende\n\n-De ikke skønnes relevant i forhold til denne sides formål\n\n\nI tilfælde af overtrædelse af ovenstående retningslinjer forbeholder vi os retten til at blokere brugerens adgang til at benytte SPOT ON i Eksempelby-appen.\n\nSend en mail til kontakt@eksempelby.example, med emnet Rapporter spot, hvis du opdager et billede, der ikke overholder retningslinjerne. Kan også gøres ved at lave langt klik på et billede fra et spot. Venlig hilsen\n\nEksempelby"; 
		intro.setText(introText);
		// Linkify.ALL turns the mail address in the text, and anything that looks like a web
		// address or phone number, into tappable links.
		Linkify.addLinks(intro, Linkify.ALL);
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
