/*
 * Declares an empty PlacesManager interface and a constructor that ignores its arguments.
 */
package selrolor.kultur.placesystem;

import android.content.Context;
import android.widget.ListView;

public class NearbyPlacesManager {

	public interface PlacesManager{
		
	}
	
	public NearbyPlacesManager(Context context, ListView mapList){
		
	}
	
}
