package selrolor.kultur.placesystem;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * MapView that reports zoom changes to a single listener, detected while drawing.
 */
public class CultureMapView extends MapView {

	public interface OnZoomListener{
		void onZoom(int zoomLevel);
	}
	
	OnZoomListener zoomListener = null;
	int oldZoomLevel = -1;
	
	public CultureMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	 public CultureMapView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    public CultureMapView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    
	    public void setOnZoomListener(OnZoomListener zoomListener){
	    	this.zoomListener = zoomListener;
	    }
	    
	    public void dispatchDraw (Canvas canvas){
	    	super.dispatchDraw(canvas);
	    	// oldZoomLevel is updated at once, so later frames at the same level schedule nothing.
	    	// The listener then runs on the Timer's thread 500 ms later, with the zoom level read
	    	// at that time, and the Timer's thread ends after it.
	    	if(getZoomLevel() != oldZoomLevel){
	    		Log.d("MAP", "ZOOOMED");
	    		oldZoomLevel = getZoomLevel();
	    		
	    		Timer zoom_event_delay_timer = new Timer();
	    		zoom_event_delay_timer.schedule(new TimerTask() {			
	    			@Override
	    			public void run() {
	    				oldZoomLevel = getZoomLevel();
	    				if(zoomListener!=null){
	    					zoomListener.onZoom(oldZoomLevel);
	    				}
	    				zoom_event_delay_timer.cancel();
	    			}
	    		}, 500);
	    		
	    	}
	    }
}
