/*
 * Map overlay item that keeps the GeoPoint, title and snippet it is given unchanged.
 */
package selrolor.kultur.placesystem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PlaceOverlayItem extends OverlayItem{

	public PlaceOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}	
}
