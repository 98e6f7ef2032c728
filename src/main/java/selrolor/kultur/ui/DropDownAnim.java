/*
 * Animates a view's height between zero and a target height to open or close it, reporting every
 * frame to an optional hook. Opening starts the view at zero height and makes it visible; closing
 * hides it once the animation ends.
 */
package selrolor.kultur.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

public class DropDownAnim extends Animation {

	View view;
	int targetHeight;
	boolean down;
	AnimationHookListener hookListener;
	int index;
	ScrollView scroller;
	
	public DropDownAnim(View aView, int aTargetHeight, boolean goesDown, int index, AnimationHookListener hookListener) {
        super();
        this.view = aView;
        this.targetHeight = aTargetHeight;
        this.down = goesDown;
        this.hookListener = hookListener;
        this.index = index;
        this.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Shrinking to zero before showing the view keeps it from appearing at its old
				// height on the first frame.
				if(down) {
					view.getLayoutParams().height = 0;
				    view.requestLayout();
					view.setVisibility(View.VISIBLE);
				}
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE takes the collapsed view out of layout, and the height reset leaves it
				// ready to drop down again from zero.
				if(!down) {
					view.getLayoutParams().height = 0;
				    view.requestLayout();
					view.setVisibility(View.GONE);
				}
				
			}
		});
    }
	
	public View getView() {
		return view;
	}
	
	public int getTargetHeight() {
		return targetHeight;
	}
	
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	int newHeight;
        if (down) {
            // With targetHeight 200 and interpolatedTime 0.25, opening gives 50 and closing gives
            // 150; the int cast truncates.
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            newHeight = (int) (targetHeight * (1 - interpolatedTime));
        }
            
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
        if(hookListener != null) {
        	// Called after each height change, with index passed through unchanged, so the
        	// listener sees the new size.
        	hookListener.updateScroll(view, down, index);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }	
    
    public interface AnimationHookListener {
    	public void updateScroll(View animView, boolean down, int index);
    }
}
