/*
 * Static data for the municipal information section: seven images paired by index with seven
 * labels, plus a factory that returns the entries for one label. The label is matched by exact
 * string, so each label in subCatStrings must equal the text that getCommuneInfoSubCategories
 * compares against. Only the contact and opening-hours entries take a ContentResolver. They are
 * marked as map entries and count their places in the Places provider when built. The other lists
 * are plain name and id pairs.
 */
package selrolor.kultur.frontpage;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;

import selrolor.kultur.providers.Places;
import selrolor.kultur.thisted.R;

public class CommuneInfoSection {
	/**
	 * Parallel to subCatStrings: index i gives the image for label i, and both arrays hold seven
	 * entries.
	 */
	public static int[] subCatImgs = {
		R.drawable.borgmesterens_side,
		R.drawable.byraadet_informerer,
		R.drawable.kontakt_aabningstider,
		R.drawable.hurtigt_svar_paa,
		R.drawable.akut_numre,
		R.drawable.ledige_stillinger,
		R.drawable.meddelelser

	}; 
	public static String[] subCatStrings = {"Borgmesterens side","Kommunal-\nbestyrelsen","Kontakt/\u00c5bningstider","Hurtig svar p\u00e5...","Akut nr.","Ledige stillinger","Meddelelser"};
	public static final String[] kontaktStrings = new String[]{};
	/**
	 * ARGB value; the top byte 0xcc (204 of 255) makes the red about 80% opaque.
	 */
	public static int textViewBgColorTransp = 0xccED1C24;

	/**
	 * Matching uses equals, so a null subCat throws NullPointerException. Any label without its
	 * own branch, including the first two in subCatStrings, falls through to the eight placeholder
	 * entries.
	 */
	static ArrayList<CommuneInfoSubCategoryObject> getCommuneInfoSubCategories(String subCat,ContentResolver contentResolver) {
		ArrayList<CommuneInfoSubCategoryObject> communeInfoSubCats = new ArrayList<CommuneInfoSubCategoryObject>();

		if (subCat.equals("Kontakt/\u00c5bningstider")) {
			// These four entries each run a provider query while they are built, so this branch
			// costs four queries.
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Borgerservice", 520001,contentResolver));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Jobcenter", 520002,contentResolver));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Genbrugspladser", 520003,contentResolver));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Biblioteker", 160001,contentResolver));

		} else if (subCat.equals("Hurtig svar p\u00e5...")) {
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Bl\u00e5t EU-sygesikringskort", 530001));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Boligst\u00f8tte", 530002));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Borgerservice og Ydelser", 530003));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Borger.dk og selvbetjening", 530004));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("B\u00f8rnepasning", 530005));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Flytning", 530006));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("K\u00f8rekort", 530007));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("L\u00e6geskift", 530008));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Nem ID", 530009));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Pas", 530010));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Sygesikringskort", 530011));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Vielse", 530012));

		} else if (subCat.equals("Akut nr.")) {
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Vandledningsbrud", 540001));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Kloakledningsnedbrud", 540002));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Oversv\u00f8mmelse af veje og stier", 540003));

		} else {
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 1", 1));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 2", 2));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 3", 3));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 4", 4));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 5", 5));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 6", 6));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 7", 7));
			communeInfoSubCats.add(new CommuneInfoSubCategoryObject("Test 8", 8));
		}

		return communeInfoSubCats;
	}

	/**
	 * isMap and count are set only by the three-argument constructor; the two-argument one leaves
	 * them false and 0.
	 */
	static class CommuneInfoSubCategoryObject {
		String name;
		long subCatId;
		boolean isMap = false;
		/**
		 * Shared projection; only the row count of the result is used.
		 */
		static String[] columns = new String[] {"_id","place_cat_id"};
		int count = 0;

		public CommuneInfoSubCategoryObject(String name, long subCatId) {
			this.name = name;
			this.subCatId = subCatId;
		}
		public CommuneInfoSubCategoryObject(String name, long subCatId, ContentResolver contentResolver) {
			this.name = name;
			this.subCatId = subCatId;
			isMap = true;

			// The id is passed as a selection argument, so count is the number of places whose
			// place_cat_id equals subCatId.
			Cursor placeCountCursor = contentResolver.query(Places.CONTENT_URI,columns,"place_cat_id = ?", new String[]{""+subCatId}, null);
			count = placeCountCursor.getCount();
			// The cursor is closed once its count has been read, because only the number is kept.
			placeCountCursor.close();
		}
	}
}
