/*
 * Checks a place's details screen, opened from the nearby list, against the local place provider
 * and the test server. openMuseum opens the screen, image reads which drawable resource an
 * ImageView was made from, and stored reads the favourite flag and the one- and five-star counts
 * of the provider row with place id 10. The first test walks the details, the three action
 * intents, the heart before and after login, a five-star vote and the favourite shown on the map
 * from the profile; the second covers refused and cancelled votes, a stopped server, Street View
 * with no handler and a place deleted while still listed.
 */
package selrolor.kultur.placesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrolor.kultur.placesystem.PlacesMapTest.shown;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import selrolor.kultur.AppDriver;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.providers.Places;
import selrolor.kultur.thisted.R;

/** Job 3: a place's details, its heart and stars against the server, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlaceInfoTest {

	/** Museet for Thy, the place nearest the fix, from the nearby list. */
	static PlaceInfoActivity openMuseum(AppDriver app) {
		// Row 0 of the nearby list is a header, so row 1 is the nearest place; the cast fails if
		// anything but a details screen opens.
		PlacesMapTest.open(app, "Alle");
		app.click("places_panel_nearby");
		app.item("places_listview", 1);
		return (PlaceInfoActivity) app.top();
	}

	/**
	 * Uses the Robolectric shadow of the drawable to get the resource id it was created from, so
	 * tests compare against R.drawable values.
	 */
	static int image(AppDriver app, String view) {
		return shadowOf(((ImageView) app.view(view)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads the provider row for place id 10, the museum, and returns favourite, one-star count
	 * and five-star count in that order; it expects that row to exist.
	 */
	static int[] stored(AppDriver app) {
		Cursor c = app.top().getContentResolver().query(Places.CONTENT_URI, new String[] { "place_favorite", "place_ratings_one_star",
				"place_ratings_five_star" }, "place_place_id = 10", null, null);
		c.moveToFirst();
		int[] row = { c.getInt(0), c.getInt(1), c.getInt(2) };
		c.close();
		return row;
	}

	@Test
	public void detailsButtonsHeartAfterLoginStarsAndFavouriteShownOnMapFromProfile() throws Exception {
		AppDriver app = new AppDriver();
		PlaceInfoActivity info = openMuseum(app);
		assertTrue(app.texts().contains("Museet for Thy"));
		assertTrue(app.text().contains("Kulturhistorisk museum om livet i Thy"));
		// ratings 0,0,1,4,3 score 3.56: four stars, the fifth empty
		assertEquals(R.drawable.star_whole, image(app, "place_star4"));
		assertEquals(R.drawable.star_empty, image(app, "place_star5"));
		assertEquals(R.drawable.heart_dark, image(app, "place_favorite_heart"));
		ImageView picture = (ImageView) app.view("place_head_image");
		// The head image arrives asynchronously, so this polls up to 100 times 50 ms, settling the
		// driver each time, until the drawable is a bitmap.
		for (int i = 0; i < 100 && !(picture.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			app.settle();
		}
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);

		app.click("places_info_info");
		for (String line : new String[] { "Jernbanegade 4", "7700 Thisted", "Tlf. +45 00 00 00 10", "http://www.museumthy.example" }) {
			assertTrue(line, app.texts().contains(line));
		}
		// Each button sends an intent that AppDriver records in toAndroid, in click order: call,
		// directions, Street View.
		app.click("place_info_call_button");
		app.click("place_info_directions_button");
		// Street View opens only if the package manager can resolve its intent, so a matching
		// activity is registered first.
		ResolveInfo streetView = new ResolveInfo();
		streetView.activityInfo = new ActivityInfo();
		streetView.activityInfo.packageName = "com.google.android.street";
		streetView.activityInfo.name = "StreetView";
		Intent look = new Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=56.9555,8.694&cbp=1,99.56,,1,-5.27&mz=21"));
		shadowOf(app.top().getPackageManager()).addResolveInfoForIntent(look, streetView);
		app.click("place_info_streetview_button");
		assertEquals(Uri.parse("tel:+45 00 00 00 10"), app.toAndroid.get(0).getData());
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=56.9555,8.694"), app.toAndroid.get(1).getData());
		assertEquals(look.getData(), app.toAndroid.get(2).getData());

		// the heart: a guest is offered the login first
		app.click("favorite_place_container");
		assertTrue(app.text().startsWith("Du skal være logget ind"));
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.top() instanceof LoginFacebookActivity);
		app.login("demo", "demo1234");
		// After logging in, the same details instance is back on top, not a new one.
		assertSame(info, app.top());
		app.click("favorite_place_container");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Museet for Thy er nu tilføjet som favorit"));
		assertEquals(R.drawable.heart_red_medium, image(app, "place_favorite_heart"));
		assertEquals(1, stored(app)[0]);

		// a star: asked first, then sent; the stored ratings follow the server's
		app.click("place_star5");
		assertEquals("Bedøm dette sted til 5 stjerner", app.text().split("\n")[0]);
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Museet for Thy har fået en 5 stjernet bedømmelse", ShadowToast.getTextOfLatestToast());
		// Before the vote the provider held 3 five-star ratings; 4 shows the server's new counts
		// were written back.
		assertEquals(4, stored(app)[2]);

		// the favourite under MIN PROFIL; its show on map opens the map at it, with a heart
		app.back();
		app.back();
		app.clickText("Profil");
		app.click("invitations_panel_favs");
		app.item("invitations_listview", 1);
		app.click("place_info_showmap_button");
		PlacesActivity map = (PlacesActivity) app.top();
		// Show on map opens the map at zoom 14 with the place's popup open.
		assertEquals(14, map.mapView.getZoomLevel());
		assertEquals(View.VISIBLE, map.mapPopup.getVisibility());
		assertTrue(app.texts().contains("Museet for Thy"));
		NearbyPlaceItem museum = null;
		for (NearbyPlaceItem m : shown(map)) {
			if (m.id == 10) {
				museum = m;
			}
		}
		assertNotNull(museum);
		// The museum's marker is found by id 10 and must use the shared favourite bitmap.
		assertSame(NearbyPlaceItem.favoriteBitmap, museum.getBitmap());

		// and the heart again takes it off
		app.clickText("Museet for Thy");
		app.click("favorite_place_container");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Museet for Thy er ikke længere favorit"));
		assertEquals(R.drawable.heart_dark, image(app, "place_favorite_heart"));
		assertEquals(0, stored(app)[0]);
	}

	@Test
	public void starNoSendsNothingGuestOrOfflineRatingIsRefusedAndAPlaceSinceRemovedClosesAtOnce() {
		AppDriver app = new AppDriver();
		openMuseum(app);
		int[] before = stored(app);
		app.click("place_star1");
		assertEquals("Bedøm dette sted til 1 stjerne", app.text().split("\n")[0]);
		// The negative button closes the dialog and sends no vote.
		app.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, app.dialog());

		app.click("place_star1");
		// As a guest the vote is sent and refused, giving the failure toast.
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Kunne ikke bedømme sted", ShadowToast.getTextOfLatestToast());
		// With the test server stopped, the vote fails to connect instead.
		app.server.stop();
		app.click("place_star1");
		app.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Der kunne ikke oprettes forbindelse", ShadowToast.getTextOfLatestToast());
		// Neither failure changed the stored one-star count.
		assertEquals(before[1], stored(app)[1]);

		// Street View with no app for it
		app.click("place_info_streetview_button");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kan ikke håndtere StreetView"));
		// With no activity registered for the Street View intent, a toast is shown and no intent
		// is recorded.
		assertTrue(app.toAndroid.isEmpty());

		// a sync removes the place while the nearby list still shows it
		app.back();
		// Deleting the row directly in the provider leaves the nearby list still showing it, so
		// tapping row 1 opens details for a place that no longer exists.
		app.top().getContentResolver().delete(Places.CONTENT_URI, "place_place_id = ?", new String[] { "10" });
		app.item("places_listview", 1);
		assertTrue(app.top() instanceof PlacesActivity);
	}
}
