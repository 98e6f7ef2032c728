/*
 * A horizontal scroll view with its fading edges turned off. It logs every touch event offered for
 * interception and then leaves the decision to the standard HorizontalScrollView behaviour.
 */
package selrolor.kultur.frontpage;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import selrolor.kultur.thisted.CultureApplication;

public class RestrictedHorizontalScrollView extends HorizontalScrollView {

    View.OnTouchListener mGestureListener;
    /**
     * Reports a scroll as handled only when it is more horizontal than vertical: distanceX 12 with
     * distanceY 5 gives true, while 3 with 9 gives false.
     */
    class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }

    /**
     * Constructor
     *
     * @param context
     */
    public RestrictedHorizontalScrollView(Context context) {
        super(context);
        // A length of 0 removes the faded shading at the scrolled edges.
        setFadingEdgeLength(0);
    }

    private GestureDetector mGestureDetector = new GestureDetector(
            new XScrollDetector());

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        CultureApplication.LogVerbose("%d, onInterceptTouch( %s )", getId(), ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent();
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            getParent();
        }
        // The superclass decides whether the gesture is taken away from the child views.
        return super.onInterceptTouchEvent(ev);
    }
}
