/*
 * A RelativeLayout that only keeps the context it was created with. It adds no layout or drawing
 * behaviour of its own.
 */
package selrolor.kultur.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ViewContainer extends RelativeLayout {
	Context mContext;

	public ViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public ViewContainer(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		mContext = context;
	}
}
