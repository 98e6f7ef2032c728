package selrolor.kultur.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {

	/**
	 * Initialize the animation
	 * 
	 * @param view
	 *            The layout we want to animate
	 * @param duration
	 *            The duration of the animation, in ms
	 */
	public ExpandCollapseAnimation(View view, int duration, int type) {

		setDuration(duration);
		mAnimatedView = view;
		// The end height comes from the layout params at construction, so they must already hold
		// the full height.
		mEndHeight = mAnimatedView.getLayoutParams().height;
		// -1 marks the first setType call, so the height is zeroed only when the animation starts
		// out expanding.
		mType = -1;
		setType(type);
	}

	private View mAnimatedView;
	private int mEndHeight;
	private int mType;

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		super.applyTransformation(interpolatedTime, t);

		// Progress adds the remainder carried over from the last type switch.
		mProgress = mRemainder + interpolatedTime;
		mRemainingtime = Math.max(1.0f - interpolatedTime - mRemainder, 0);

		// Progress below 1 interpolates the height; at 1 or more the final state is applied.
		if (mProgress < 1.0f) {
			if (mType == 0) {
				// linear acceleration
				mAnimatedView.getLayoutParams().height = (int) (mEndHeight * mProgress);
			} else {
				// linear deceleration
				mAnimatedView.getLayoutParams().height = mEndHeight
						- (int) (mEndHeight * mProgress);
			}
			mAnimatedView.requestLayout();
		} else if (mType == 0) {
			mAnimatedView.getLayoutParams().height = mEndHeight;
			mAnimatedView.requestLayout();
		} else {
			// collapsing ends with the view gone
			mAnimatedView.getLayoutParams().height = 0;
			mAnimatedView.setVisibility(View.GONE);
			mAnimatedView.requestLayout();
		}
	}

	/**
	 * When we change the type of the animation, the height can be inverted for
	 * example if, at 40%, the height is 100 expand->collapse will change the
	 * initialization height to 40 and collapse will reverse this height
	 * 
	 * @param type
	 *            0 to expand, any other value to collapse
	 */
	public void setType(int type) {
		if (type == 0) {
			// expanding makes the view visible before the animation
			mAnimatedView.setVisibility(View.VISIBLE);
			if (mType == -1) {
				mAnimatedView.getLayoutParams().height = 0;
			}
		}

		mType = type;
		// With end height 100, switching after expanding to 0.4 carries 0.6, so a restarted
		// collapse begins at 100 - 60 = 40.
		mRemainder = mRemainingtime;
	}

	private float mProgress;

	private float mRemainder;

	private float mRemainingtime;
}
