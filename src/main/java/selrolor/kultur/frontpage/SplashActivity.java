/*
 * Shows the splash layout and, after a two second delay, plays the color_fade animation on the
 * splash image. The activity closes itself when the animation ends.
 */
package selrolor.kultur.frontpage;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import selrolor.kultur.thisted.R;

public class SplashActivity extends CultureActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		final Animation splash = AnimationUtils.loadAnimation(this, R.anim.color_fade);
		// Keeps the final animated frame, so the image does not snap back before finish() takes
		// effect.
		splash.setFillAfter(true);
		splash.setStartOffset(2000);
		splash.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				//ignore
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				//ignore
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// This is the only place in the class that ends the splash screen.
				finish();
			}
		});

		findViewById(R.id.splash_image).startAnimation(splash);
	}
	
}
