/*
 * Holds the front page's route section data: a tile image array, a three-entry label list, a
 * translucent tile colour, and count helpers that query the places provider.
 * RouteSubCategoryObject has the same shape as the place sub-category object, but its resolver
 * constructor leaves the count at 0.
 */
package selrolor.kultur.frontpage;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;

import selrolor.kultur.providers.Places;
import selrolor.kultur.thisted.R;

public class RouteSection {

	public static int[] placesSubCatImgs = new int[] { 
            R.drawable.steder_alle,
            R.drawable.steder_naturen 
    };

	public static String[] subCatStrings = new String[] { 
        "Alle",
        "Margueritruten",
        "Cykelruter"
   };

	/**
	 * ARGB colour with alpha 0xcc, about 80 percent opaque.
	 */
	public static int placeTextViewBgColorTransp = 0xcc13cb95;

    private static String[] columns = new String[] { "_id", "place_cat_id" };

	static class RouteSubCategoryObject {

		static String[] columns = new String[] { "_id", "place_cat_id" };

        String name;
        long subCatId;
        int count = 0;

		public RouteSubCategoryObject(String name, long subCatId) {
            this.name = name;
            this.subCatId = subCatId;
		}

        public RouteSubCategoryObject(String name, long subCatId, ContentResolver resolver) {
            this.name = name;
            this.subCatId = subCatId;
            Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, "place_cat_id = ?", new String [] {subCatId + ""}, null);
            count = 0;
        	placeCountCursor.close();
		}
	}

    /**
     * Counts rows in the places provider with the given place_cat_id, read from the cursor's row
     * count.
     */
    public static int getPlaceCount(long catId, ContentResolver resolver) {
    	Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, "place_cat_id = ?", new String [] {catId + ""}, null);
    	int placeCount = placeCountCursor.getCount();
    	placeCountCursor.close();
    	return placeCount;
	}

    /**
     * No selection is given, so every row of the places provider is counted, unlike
     * PlaceSection.getAllPlaceCount, which leaves out the placeholder row.
     */
    public static int getAllPlaceCount(ContentResolver resolver) {
    	Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, null, null, null);
    	int placeCount = placeCountCursor.getCount();
    	placeCountCursor.close();
    	return placeCount;
	}

	/**
	 * Takes PlaceSection's sub-category objects and counts the places for all their ids in one IN
	 * clause. The clause is built as "(id1,id2)" by trimming the trailing comma before the closing
	 * parenthesis.
	 */
	public static int getParentPlaceCount(ArrayList<PlaceSection.PlaceSubCategoryObject> subPlaces, ContentResolver resolver) {
		String catIdList = "(";
		for (PlaceSection.PlaceSubCategoryObject place : subPlaces) {
			catIdList += place.subCatId + ",";
		}
		catIdList = catIdList.substring(0, catIdList.length()-1);
		catIdList += ")";
		Cursor placeCountCursor = resolver.query(Places.CONTENT_URI, columns, "place_cat_id in " + catIdList, null, null);
    	int placeCount = placeCountCursor.getCount();
    	placeCountCursor.close();
    	return placeCount;
	}
}
