/*
 * Animates a view's layout height between 0 and a given full height over 500 ms, either to show
 * the view or to hide it. The animation acts as its own listener. On start it makes a view being
 * shown visible at height 0; on each frame it sets the height from the interpolated time and
 * notifies the optional listener; on end it hides a view being collapsed. The view and the full
 * height must be set, through the constructor or the setters, before the animation starts.
 */
package selrolor.kultur.frontpage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class VerticalExpandAnimation extends Animation implements Animation.AnimationListener {
	public static final int DURATION_MILLIS = 500;
	private View view = null;
	private boolean show = false;
	/**
	 * -1 marks a height that has not been set yet, and applyTransformation refuses to run while
	 * the field holds this value.
	 */
	private int fullHeight = -1;

	private VerticalExpandAnimationListener listener;

	/**
	 * Called on every animation frame after the new height has been requested, so callers can
	 * react to the changing size.
	 */
	public interface VerticalExpandAnimationListener {
	    void animating();
	}

	public VerticalExpandAnimation() {
		init();
	}

	public VerticalExpandAnimation(View view, boolean show, int fullHeight) {
		this.view = view;
		this.show = show;
		this.fullHeight = fullHeight;

		init();
	}

	public View getView() {
		return view;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	public boolean isShow() {
		return show;
	}
	
	public void setShow(boolean show) {
		this.show = show;
	}
	
	public int getFullHeight() {
		return fullHeight;
	}
	
	public void setFullHeight(int fullHeight) {
		this.fullHeight = fullHeight;
	}

	public VerticalExpandAnimationListener getListener() {
	    return listener;
	}

	public void setListener(VerticalExpandAnimationListener listener) {
	    this.listener = listener;
	}

	private void init() {
		// global duration
		setDuration(DURATION_MILLIS);
		// Registering itself is what runs the start and end visibility steps. Setting another
		// AnimationListener on this object replaces it and skips them.
		setAnimationListener(this);
	}

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        
    	if(view == null){
    		throw new IllegalStateException("setView(View) must be called before starting the animation");
    	}
    	if(fullHeight == -1){
    		throw new IllegalStateException("setFullHeight(int) must be called with a non-negative number before starting the animation");
    	}
    	
        int newHeight;
        
        // With fullHeight 300 at interpolatedTime 0.25, showing gives 75 and hiding gives 225; the
        // int cast drops any fraction.
        if(show){
        	newHeight = (int)(fullHeight * interpolatedTime);
        } else { 
        	newHeight = (int)(fullHeight * (1 - interpolatedTime));
        }
        view.getLayoutParams().height = newHeight;
        // requestLayout makes the parent measure again with the new height; changing the layout
        // params alone does not resize the view on screen.
        view.requestLayout();
        
        if (listener != null) listener.animating();
        
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // After a collapse, GONE takes the view out of the layout. A shown view keeps its last
        // height, which is fullHeight.
        if(!show){
            view.requestLayout();
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The height is set to 0 before the view is made visible, so the expansion starts from
        // nothing.
        if(show){
            view.getLayoutParams().height = 0;
            view.requestLayout();
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }
}
