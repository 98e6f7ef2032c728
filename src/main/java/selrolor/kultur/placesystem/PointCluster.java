/*
 * Static distance helpers for comparing places. They give great-circle kilometres by the haversine
 * formula and Mercator plane coordinates scaled by OFFSET and RADIUS. They also give the
 * straight-line distance between screen points and an estimate of the map pixels between two
 * places at a zoom level.
 */
package selrolor.kultur.placesystem;

import android.graphics.Point;
import android.location.Location;

public class PointCluster {		
	static double OFFSET = Math.pow(256f, 14f) / Math.PI;
	static double RADIUS = OFFSET / Math.PI;
	
	static double haversineDistance(double lat1, double lon1, double lat2, double lon2){
		// distance between latitudes and longitudes
		double dLat = (lat2 - lat1) * Math.PI / 180.0;
		double dLon = (lon2 - lon1) * Math.PI / 180.0;

		// convert to radians
		lat1 = (lat1) * Math.PI / 180.0;
		lat2 = (lat2) * Math.PI / 180.0;

		// apply formulae
		double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
				
		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0-a));

		// 6371 is the Earth's mean radius in km, so the result is in km; points one degree of
		// latitude apart give about 111.2.
		return 6371 * c;
	}
	
	static double lonToX(double lon) {
		// Longitude 0 maps to OFFSET and 180 to OFFSET plus RADIUS·π, which is 2·OFFSET.
		return OFFSET + RADIUS * lon * Math.PI / 180.0;
	}

	static double latToY(double lat) {
		  return OFFSET - RADIUS * Math.log((1 + Math.sin(lat * Math.PI / 180.0)) / (1 - Math.sin(lat * Math.PI / 180.0))) / 2;
	}	
	
	public static int pixelDistance(Point point1, Point point2){		
		return (int) Math.sqrt(Math.pow((point1.x - point2.x),2) + Math.pow((point1.y-point2.y),2));
	}
	
	public static int getPixelDistance(NearbyPlaceItem place1, NearbyPlaceItem place2, int zoomLevel){
		Location location = new Location("");
		location.setLatitude(place1.lat);
		location.setLongitude(place1.lon);
		
		Location target = new Location("");
		target.setLatitude(place2.lat);
		target.setLongitude(place2.lon);
		
		// Metres from Location.distanceTo, over the metres one map pixel spans at this zoom level
		// and latitude (156543.03392 at zoom 0 on the equator), truncated to int.
		double distance = location.distanceTo(target);
		
		// For places 1000 m apart on the equator at zoom 10: 1000 × 1024 / 156543.03392 ≈ 6.54,
		// returned as 6.
		return (int)(distance * Math.pow(2, zoomLevel) / (156543.03392 * Math.cos(Math.toRadians(place1.lat))));		
	}
}
