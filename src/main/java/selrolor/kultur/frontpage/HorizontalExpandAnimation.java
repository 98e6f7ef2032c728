/*
 * Animates a view's layout width between zero and a given full width over DURATION_MILLIS, to show
 * or hide it sideways. The animation registers itself as its own listener in init. So
 * onAnimationStart makes a showing view visible at width zero before the first frame, and
 * onAnimationEnd sets a hiding view to GONE once it reaches zero. Each frame, applyTransformation
 * writes the new width into the view's layout params, requests a layout and notifies the optional
 * listener. The view and the full width must be set, by constructor or setters, before the
 * animation starts.
 */
package selrolor.kultur.frontpage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HorizontalExpandAnimation extends Animation implements Animation.AnimationListener
  {
          public static final int DURATION_MILLIS = 500;
	
	private View view = null;
	private boolean show = false;
	/**
	 * -1 marks the width as unset; applyTransformation throws while it stays -1, but other
	 * negative values are not checked.
	 */
	private int fullWidth = -1;
	private HorizontalExpandAnimationListener listener;
	
	
	public HorizontalExpandAnimation()
		{
                  init();
		}
	
	
	public HorizontalExpandAnimation(View view, boolean show, int fullWidth)
		{
			this.view = view;
			this.show = show;
			this.fullWidth = fullWidth;
			init();
		}
	
	
	public View getView()
		{
			return view;
		}
	
	
	public void setView(View view)
		{
			this.view = view;
		}
	
	
	public boolean isShow()
		{
			return show;
		}

	public void setShow(boolean show)
		{
			this.show = show;
		}
	
	
	public int getFullWidth()
		{
			return fullWidth;
		}
	
	
	public void setFullWidth(int fullWidth)
		{
			this.fullWidth = fullWidth;
		}
	
	
	public HorizontalExpandAnimationListener getListener()
		{
			return listener;
		}

	public void setListener(HorizontalExpandAnimationListener listener)
		{
			this.listener = listener;
		}
        
          /**
           * Both constructors call this, so every instance runs for 500 ms and receives its own
           * start and end callbacks.
           */
          private void init(){
                  setDuration(DURATION_MILLIS);
                  setAnimationListener(this);
          }
	
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			if (view == null)
				{
					throw new IllegalStateException("setView(View) must be called before starting the animation");
				}
			
			if (fullWidth == -1)
				{
					throw new IllegalStateException("setFullWidth(int) must be called with a non-negative number before starting the animation");
				}
			
			int newWidth;
			
			// Width scales linearly with interpolated time: with fullWidth 300 at time 0.25,
			// showing gives 75 and hiding gives 225.
			if (show)
				{
					newWidth = (int) (fullWidth * interpolatedTime);
				}
			else
				{
					newWidth = (int) (fullWidth * (1.0f - interpolatedTime));
				}
			
			view.getLayoutParams().width = newWidth;
			view.requestLayout();
			
			if (listener != null)
				{
					listener.animating();
				}
		}
	
	
	@Override
	public void onAnimationEnd(Animation animation)
		{
			if (!show)
				{
					view.requestLayout();
					view.setVisibility(View.GONE);
				}
		}
	
	
	@Override
	public void onAnimationRepeat(Animation animation)
		{
			/* not needed */
		}
	
	
	@Override
	public void onAnimationStart(Animation animation)
		{
			if (show)
				{
					view.getLayoutParams().width = 0;
					view.requestLayout();
					view.setVisibility(View.VISIBLE);
					view.postInvalidate();
					view.invalidate();
				}
		}
	
	
	@Override
	public boolean willChangeBounds()
		{
			return false;
		}
	
	
	public interface HorizontalExpandAnimationListener
		{
			void animating();
		}


}
