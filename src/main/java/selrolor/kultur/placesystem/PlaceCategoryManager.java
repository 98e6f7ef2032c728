/*
 * Reads place categories from the PlaceCategories provider. One method looks up a category's
 * parent. The other builds a parenthesized list of a category's child ids for use in an SQL IN
 * clause.
 */
package selrolor.kultur.placesystem;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;

import selrolor.kultur.providers.PlaceCategories;

public class PlaceCategoryManager {
	
	static long getParentOfCategory(long childCategory, Context context){
		Cursor cursor = context.getContentResolver().query(PlaceCategories.CONTENT_URI, null, "cat_id = ?", new String[] {childCategory+""}, null);
		
		// -1 is returned when no row matches or when reading the column throws.
		long topCatId = -1; 
		
		if(cursor.moveToFirst()){
			// Both paths break, so only the first matching row is read.
			do{
				try{
					topCatId = cursor.getLong(cursor.getColumnIndex("placecat_parent"));
					break;
				}catch(Exception e){
					break;
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		return topCatId;
	}
	
	public static String getSubCatsGroupString(Context context, long topCat){
		Cursor placeCats;
		
		placeCats = 
			context.getContentResolver().query(
					 PlaceCategories.CONTENT_URI,
					 new String[] { "cat_id", "placecat_parent" }, 
					 "placecat_parent = ?", new String[] { ""+topCat }, 
			null);
		
		long[] subCats;
		
		String subCatsGroupString = "";
		
		if(placeCats.moveToFirst()){
			subCats = new long[placeCats.getCount()];
			int index = 0;
			do{	
				// Column 0 is cat_id, the first column in the projection.
				subCats[index] = placeCats.getLong(0);
				index++;
			}while(placeCats.moveToNext());
			placeCats.close();
			
			//Creates a list with items separated by , and surrounded by ()
			//Output String like: (1, 2, 3, 4)
			
			subCatsGroupString =  Arrays.toString(subCats).replace("[","(");
			subCatsGroupString = subCatsGroupString.replace("]",")");
		}else{
			placeCats.close();
			// With no children, the list holds the category itself, so 5 gives "(5)".
			subCatsGroupString = "(" + topCat + ")";
		}		
		return subCatsGroupString;
	}

}
