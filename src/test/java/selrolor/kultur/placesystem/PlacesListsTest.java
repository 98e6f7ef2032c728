/*
 * Checks the places screen's list panels and its sort panel. listed collects the NearbyPlaceItem
 * rows of places_listview and skips header rows, pick selects a spinner entry by its label, and
 * titles turns items into comparable strings. The tests cover the nearby list's distance order and
 * headers, the top list's ranking and recycled rows, how category, sub-category, search and
 * favourite filters narrow both map and lists, and how front-page tiles open the map already
 * filtered.
 */
package selrolor.kultur.placesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrolor.kultur.placesystem.PlacesMapTest.open;
import static selrolor.kultur.placesystem.PlacesMapTest.shown;

import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import selrolor.kultur.AppDriver;
import selrolor.kultur.thisted.R;

/** Job 2: the nearby and top lists, and the sort panel's filters on the map and in the lists. */
@RunWith(RobolectricTestRunner.class)
public class PlacesListsTest {

	static List<NearbyPlaceItem> listed(AppDriver app) {
		Adapter adapter = ((ListView) app.view("places_listview")).getAdapter();
		List<NearbyPlaceItem> places = new ArrayList<NearbyPlaceItem>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Header rows are not NearbyPlaceItem, so they are left out and the result holds
			// places only.
			if (adapter.getItem(i) instanceof NearbyPlaceItem) {
				places.add((NearbyPlaceItem) adapter.getItem(i));
			}
		}
		return places;
	}

	/**
	 * Finds the entry whose toString equals label and selects it through AppDriver; a missing
	 * label throws an AssertionError naming the label and the spinner.
	 */
	static void pick(AppDriver app, String spinner, String label) {
		Adapter adapter = ((android.widget.Spinner) app.view(spinner)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(label)) {
				app.select(spinner, i);
				return;
			}
		}
		throw new AssertionError("no " + label + " in " + spinner);
	}

	/**
	 * The user's own marker is dropped and a cluster becomes its size plus " steder", so a cluster
	 * of 3 reads "3 steder" whatever its own title is.
	 */
	static List<String> titles(List<NearbyPlaceItem> places) {
		List<String> titles = new ArrayList<String>();
		for (NearbyPlaceItem p : places) {
			if (!p.isMe) {
				titles.add(p.isCluster() ? p.clusteredPlaces.size() + " steder" : p.title);
			}
		}
		return titles;
	}

	@Test
	public void nearbyListsByDistanceUnderHeadersAndRowsShowOnMapReturnsToMapAtThePlace() {
		AppDriver app = new AppDriver();
		PlacesActivity places = open(app, "Alle");
		app.click("places_panel_nearby");
		List<String> texts = app.texts();
		// The place after the first distance header is the museum at 55 m, followed by the next
		// header.
		int header = texts.indexOf("Indenfor 100 meter");
		assertEquals("Museet for Thy", texts.get(header + 1));
		assertEquals("55 m", texts.get(header + 2));
		assertEquals("Indenfor 200 meter", texts.get(header + 3));
		List<NearbyPlaceItem> listed = listed(app);
		// One item of nearbyPlaces is not listed, and the distances must never decrease down the
		// list.
		assertEquals(places.nearbyPlaces.length - 1, listed.size());
		for (int i = 1; i < listed.size(); i++) {
			assertTrue(listed.get(i - 1).distance <= listed.get(i).distance);
		}

		// a header row is no place: the details screen closes at once
		app.item("places_listview", 0);
		assertTrue(app.top() instanceof PlacesActivity);

		app.item("places_listview", 1);
		assertTrue(app.text().contains("Kulturhistorisk museum"));
		// Show on map returns to the same places activity, switching from list to map with the
		// place's popup open.
		app.click("place_info_showmap_button");
		assertTrue(app.top() instanceof PlacesActivity);
		assertEquals(View.VISIBLE, places.mapView.getVisibility());
		assertEquals(View.GONE, places.mapList.getVisibility());
		assertEquals(View.VISIBLE, places.mapPopup.getVisibility());
		assertTrue(app.texts().contains("Museet for Thy"));
		assertTrue(titles(shown(places)).contains("Museet for Thy"));
	}

	@Test
	public void topListRanksRatedPlacesByScoreWithStarsAndVotes() {
		AppDriver app = new AppDriver();
		open(app, "Alle");
		app.click("places_panel_top_places");
		List<NearbyPlaceItem> ranked = listed(app);
		// Every ranked place has at least one rating, and scores must not rise down the list.
		for (int i = 0; i < ranked.size(); i++) {
			assertTrue(ranked.get(i).totalRatings > 0);
			assertTrue(i == 0 || ranked.get(i - 1).score >= ranked.get(i).score);
		}
		NearbyPlaceItem first = ranked.get(0);
		List<String> texts = app.texts();
		// The rank "1" is the text just before the first title, and the vote count the text just
		// after it.
		int at = texts.indexOf(first.title);
		assertEquals("1", texts.get(at - 1));
		assertEquals("(" + first.totalRatings + " stemmer)", texts.get(at + 1));

		// the first row's view, recycled for the last place, shows the last place's stars
		ListView list = (ListView) app.view("places_listview");
		int last = list.getAdapter().getCount() - 1;
		// Position 0's row is passed as the convertView for the last position, so any star left
		// from the first place would differ from a freshly built row.
		View recycled = list.getAdapter().getView(last, list.getAdapter().getView(0, null, list), list);
		View own = list.getAdapter().getView(last, null, list);
		for (int star : new int[] { R.id.place_star2, R.id.place_star3, R.id.place_star4, R.id.place_star5 }) {
			assertEquals(shadowOf(((ImageView) own.findViewById(star)).getDrawable()).getCreatedFromResId(),
					shadowOf(((ImageView) recycled.findViewById(star)).getDrawable()).getCreatedFromResId());
		}

		app.item("places_listview", 0);
		assertTrue(app.top() instanceof PlaceInfoActivity);
		// Row 0 of the top list is a place, not a header, so it opens that place's details.
		assertEquals(first.id, app.top().getIntent().getLongExtra("place_id", -1));
	}

	@Test
	public void sortPanelCategorySubCategorySearchAndFavouritesNarrowMapAndLists() {
		AppDriver app = new AppDriver();
		PlacesActivity places = open(app, "Alle");
		app.click("places_settings_button");
		// The sub-category spinner stays hidden until a category is chosen.
		assertEquals(View.GONE, app.view("places_sorting_sub_cats").getVisibility());
		pick(app, "places_spinner_cat", "Kunst og kultur");
		assertEquals(View.VISIBLE, app.view("places_sorting_sub_cats").getVisibility());
		// Kunst og kultur leaves a single cluster of three places on the map; Museer leaves only
		// the museum.
		assertEquals(List.of("3 steder"), titles(shown(places)));
		pick(app, "places_spinner_sub_cat", "Museer");
		assertEquals(List.of("Museet for Thy"), titles(shown(places)));
		app.click("places_panel_nearby");
		assertEquals(List.of("Museet for Thy"), titles(listed(app)));

		// a title search drops the category filter and hides it
		app.type("places_search_field", "Bibliotek");
		// While a search is typed, the category spinner is hidden and the category filter no
		// longer applies, so both libraries show.
		assertEquals(View.GONE, app.view("places_sorting_cats").getVisibility());
		assertEquals(List.of("Thisted Bibliotek", "Hurup Bibliotek"), titles(listed(app)));
		app.type("places_search_field", "ingen sådan");
		assertEquals(List.of(), titles(listed(app)));
		assertEquals(List.of(), titles(shown(places)));

		// Clearing the search brings the category spinner back and lists every place again.
		app.type("places_search_field", "");
		assertEquals(View.VISIBLE, app.view("places_sorting_cats").getVisibility());
		assertEquals(places.nearbyPlaces.length - 1, listed(app).size());
		assertTrue(listed(app).size() > 30);
		// the guest has no favourites
		pick(app, "places_spinner_fav", "Favoritter");
		// A guest has no favourites, so the favourites filter empties the list.
		assertEquals(List.of(), titles(listed(app)));

		// the Back key closes the panel before it leaves the map
		app.back();
		assertEquals(View.GONE, app.view("places_sorting_container").getVisibility());
		assertTrue(app.top() instanceof PlacesActivity);
	}

	@Test
	public void tilesCategoryRowsAndCommuneContactOpenTheMapFiltered() {
		AppDriver app = new AppDriver();
		// a category without sub-categories stands for itself
		PlacesActivity places = open(app, "Ud i naturen");
		app.click("places_panel_nearby");
		// A tile for a category without sub-categories filters by that category alone.
		assertEquals(List.of("Nors Sø", "Vangså Klitplantage"), titles(listed(app)));
		app.back();

		// a sub-category row: its parent is looked up and both spinners show the choice
		app.clickText("Vand og sand");
		app.clickText("Strande");
		places = (PlacesActivity) app.top();
		// A sub-category row leaves only its places on the map, and the opened sort panel shows
		// both the parent category and the sub-category.
		assertEquals(List.of("Stenbjerg Strand"), titles(shown(places)));
		app.click("places_settings_button");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Vand og sand") && texts.contains("Strande"));
		// The first back closes the sort panel and the second leaves the map.
		app.back();
		app.back();

		// the commune's contact tile passes a list of categories
		app.clickText("MIN KOMMUNE");
		app.clickText("Kontakt/\u00c5bningstider");
		app.click("places_panel_nearby");
		// The commune's contact tile filters by several categories at once, giving five places.
		assertEquals(List.of("Thisted Bibliotek", "Jobcenter Thisted", "Borgerservice Thisted", "Genbrugspladsen Thisted", "Hurup Bibliotek"),
				titles(listed(app)));
	}
}
