/*
 * Supplies the front page's place section: parallel arrays of tile images and labels, a
 * translucent tile colour, and fixed sub-category lists for each category. getPlaceSubCategories
 * picks a list by the label text. Each PlaceSubCategoryObject built with a resolver counts its
 * matching rows at construction, from either the route provider or the places provider. The static
 * count helpers run similar queries on demand, and maybeReplaceWithSpecialIntent sends route
 * sub-category ids to the routes overview screen.
 */
package selrolor.kultur.frontpage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

import selrolor.kultur.providers.Places;
import selrolor.kultur.providers.RouteModel;
import selrolor.kultur.routes.RoutesOverviewActivity;
import selrolor.kultur.thisted.R;

public class PlaceSection {

	/**
	 * Parallel to placeSubCatStrings: the image at index i is the tile for the label at index i,
	 * and both hold 14 entries, so a new category has to be added to both at the same position.
	 */
	public static int[] placesSubCatImgs = new int[] { 
		R.drawable.steder_alle,
        R.drawable.ruter,
        R.drawable.steder_naturen,
        R.drawable.steder_vand_og_sand,
        R.drawable.steder_biografer,
        R.drawable.steder_museer,
        R.drawable.steder_spillesteder,
        R.drawable.steder_swimming,
        R.drawable.steder_biblioteker,
        R.drawable.steder_legepladser,
        R.drawable.steder_ungdom,
        R.drawable.steder_energi,
        R.drawable.steder_nationalpark,
        R.drawable.steder_parkering
	};

	/**
	 * The labels double as keys, because getPlaceSubCategories compares categoryName against these
	 * exact strings; renaming one here without changing its branch sends that category to the
	 * fallback list.
	 */
	public static String[] placeSubCatStrings = new String[] { 
        "Alle",
        "Ruter",
        "Ud i naturen",
        "Vand og sand",
        "Biografer/Teatre",
        "Kunst og kultur",
        "Spillesteder",
        "Svømmehaller/idrætsanlæg",
        "Biblioteker",
        "Legepladser",
        "Ungdoms- og Fritidsklubber",
        "Grøn Energi",
        "Nationalpark Thy",
        "P-pladser"
    };

	/**
	 * ARGB colour with alpha 0xcc, about 80 percent opaque.
	 */
	public static int placeTextViewBgColorTransp = 0xcc70ab38;
	/**
	 * Only the id and category columns are fetched, because the helpers below use nothing but the
	 * row count.
	 */
	private static String[] columns = new String[] { "_id", "place_cat_id" };
	
    /**
     * Chooses a fixed sub-category list by an exact, case-sensitive label match. Each entry built
     * with the resolver runs one query in its constructor, so a call costs one provider query per
     * entry. Labels without a branch, such as "Alle" or "Spillesteder", get the fallback list.
     */
    static ArrayList<PlaceSubCategoryObject> getPlaceSubCategories(String categoryName, ContentResolver resolver) {
        ArrayList<PlaceSubCategoryObject> placeSubCats = new ArrayList<PlaceSubCategoryObject>();
        if (categoryName.equals("Ruter")) {

            // -1<<31 is Integer.MIN_VALUE, -2147483648, widened to long. It equals the 1<<31 value
            // tested in the constructor, so this entry counts all routes, and
            // maybeReplaceWithSpecialIntent maps it to filterCat -1.
            placeSubCats.add(new PlaceSubCategoryObject("Alle", -1<<31, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Cykelruter", 100003L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Margueritruten", 100001L, resolver));
        } else if (categoryName.equals("Vand og sand")) {

            placeSubCats.add(new PlaceSubCategoryObject("Blå flag", 110001L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Surf steder", 110002L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Strande", 110003L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Lystbådehavne", 110004L, resolver));
        } else if (categoryName.equals("Biografer/Teatre")) {

            placeSubCats.add(new PlaceSubCategoryObject("Kino1-2-3", 120001L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Teatre", 120002L, resolver));
        } else if (categoryName.equals("Kunst og kultur")) {

            placeSubCats.add(new PlaceSubCategoryObject("Kulturhuse", 130001L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Museer", 130002L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Gallerier", 130003L, resolver));
        } else if (categoryName.equals("Svømmehaller/idrætsanlæg")) {

            placeSubCats.add(new PlaceSubCategoryObject("Svømmehaller", 150001L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Haller", 150002L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Idrætsanlæg og stadions", 150003L, resolver));
        } else if (categoryName.equals("Biblioteker")) {

            placeSubCats.add(new PlaceSubCategoryObject("Biblioteker", 160001L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Boghus", 160002L, resolver));
        } else if (categoryName.equals("Ungdoms- og Fritidsklubber")) {

            placeSubCats.add(new PlaceSubCategoryObject("Ungdomsskoler", 180001L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Ungdomsklubber", 180002L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Juniorklubber", 180003L, resolver));
        } else if (categoryName.equals("Grøn Energi")) {

            placeSubCats.add(new PlaceSubCategoryObject("El", 190001L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Vind", 190002L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Bølger", 190003L, resolver));
            placeSubCats.add(new PlaceSubCategoryObject("Sol", 190004L, resolver));
        } else if (categoryName.equals("Nationalpark Thy")) {

            placeSubCats.add(new PlaceSubCategoryObject("Seværdigheder", 200001L, resolver));
        } else {

            // The fallback uses the two-argument constructor, so no query runs and every count
            // stays 0.
            placeSubCats.add(new PlaceSubCategoryObject("Test 1", 1));
            placeSubCats.add(new PlaceSubCategoryObject("Test 2", 2));
            placeSubCats.add(new PlaceSubCategoryObject("Test 3", 3));
            placeSubCats.add(new PlaceSubCategoryObject("Test 4", 4));
            placeSubCats.add(new PlaceSubCategoryObject("Test 5", 5));
            placeSubCats.add(new PlaceSubCategoryObject("Test 6", 6));
            placeSubCats.add(new PlaceSubCategoryObject("Test 7", 7));
            placeSubCats.add(new PlaceSubCategoryObject("Test 8", 8));
        }
        return placeSubCats;
    }
    /**
     * A labelled sub-category id and the number of matching rows, fixed once when the object is
     * constructed.
     */
    static class PlaceSubCategoryObject {

        static String[] columns = new String[] { "_id", "place_cat_id" };

        String name;
        long subCatId;
        int count = 0;

        /**
         * Sets no count, so it keeps its default of 0.
         */
        public PlaceSubCategoryObject(String name, long subCatId) {
            this.name = name;
            this.subCatId = subCatId;
        }

        public PlaceSubCategoryObject(String name, long subCatId, ContentResolver resolver) {
            this.name = name;
            this.subCatId = subCatId;
            // Ids 100001 and 100003 are counted in the route provider, filtered by route_cat_id,
            // and not in the places provider.
            if (subCatId == 100001L || subCatId == 100003L) {
                Cursor placeCountCursor = resolver.query(RouteModel.CONTENT_URI, null, "route_cat_id = ?", new String [] {subCatId + ""}, null);
            	count = placeCountCursor.getCount();
            	placeCountCursor.close();
            }
            else if (subCatId == 1<<31) {
                Cursor placeCountCursor = resolver.query(RouteModel.CONTENT_URI, null, null, null, null);
            	count = placeCountCursor.getCount();
            	placeCountCursor.close();
            	
            }
            else {
                // Every other id is counted in the places provider, with the id bound as a string
                // argument; for example, 110003 becomes "110003".
                Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, "place_cat_id = ?", new String [] {subCatId + ""}, null);
            	count = placeCountCursor.getCount();
            	placeCountCursor.close();
            }
        }
    }

    /**
     * Counts places whose place_cat_id equals catId by fetching the matching rows and reading the
     * cursor's row count.
     */
    public static int getPlaceCount(long catId, ContentResolver resolver) {
    	Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, "place_cat_id = ?", new String [] {catId + ""}, null);
    	int placeCount = placeCountCursor.getCount();
    	placeCountCursor.close();
    	return placeCount;
	}

    public static int getAllPlaceCount(ContentResolver resolver) {
    	// The placeholder row (Long.MIN_VALUE) for events without a place is no place.
    	Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, Places.PLACE_ID + " != ?", new String[] { "" + Long.MIN_VALUE }, null);
    	int placeCount = placeCountCursor.getCount();
    	placeCountCursor.close();
    	return placeCount;
	}

	/**
	 * Totals the places across all given sub-categories with one IN query. For ids 110001 and
	 * 110002 the loop builds "(110001,110002,", the substring drops the final comma, and the
	 * closing parenthesis gives "(110001,110002)".
	 */
	public static int getParentPlaceCount(ArrayList<PlaceSubCategoryObject> subPlaces, ContentResolver resolver) {
		String catIdList = "(";
		for (PlaceSubCategoryObject place : subPlaces) {
			catIdList += place.subCatId + ",";
		}
		catIdList = catIdList.substring(0, catIdList.length()-1);
		catIdList += ")";
		// The id list is written into the selection text itself, so no selection arguments are
		// passed.
		Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, "place_cat_id in " + catIdList, null, null);
    	int placeCount = placeCountCursor.getCount();
    	placeCountCursor.close();
    	return placeCount;
	}

	/**
	 * Returns the given intent unchanged unless subCatId is one of the route ids. A route id gets
	 * a new intent for RoutesOverviewActivity, with a filterCat extra of -1 for all routes or of
	 * the id itself, and anything set on the original intent is dropped.
	 */
	public static Intent maybeReplaceWithSpecialIntent(Intent intent, long subCatId, Context context) {
        if (subCatId == -1<<31) {
            intent = new Intent(context, RoutesOverviewActivity.class);
            intent.putExtra("filterCat", -1L);
        }
        else if (subCatId == 100001L) {
            intent = new Intent(context, RoutesOverviewActivity.class);
            intent.putExtra("filterCat", 100001L);
        }
        else if (subCatId == 100003L) {
            intent = new Intent(context, RoutesOverviewActivity.class);
            intent.putExtra("filterCat", 100003L);
        }
		return intent;
	}
}
