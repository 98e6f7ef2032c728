package selrolor.kultur.frontpage;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import selrolor.kultur.thisted.CultureApplication;

/**
 * Vertical scroller that shows no faded edges. While a touch lasts it keeps its parents from
 * taking the gesture, so a list nested in another scroller scrolls itself.
 */
public class RestrictedVerticalScrollView extends ScrollView {

    /**
     * Constructor
     *
     * @param context
     */
    public RestrictedVerticalScrollView(Context context) {
        super(context);
        // Zero length removes the edge fade at both ends.
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        CultureApplication.LogVerbose("%d, onInterceptTouch( %s )", getId(), ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
