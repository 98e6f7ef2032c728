/*
 * Immutable holder for a view, an optional sub view and a category. The Fragment constructor takes
 * the fragment's root view and leaves the other two null.
 */
package selrolor.kultur.frontpage;

import android.support.v4.app.Fragment;
import android.view.View;

public class ExpandItem {
	public final View view, subView;
	public final String category;

	public ExpandItem(Fragment fragment)
	{
		this.view = fragment.getView();
		this.subView = null;
		this.category = null;
	}
	public ExpandItem(View view, View subView)
	{
		this.view = view;
		this.subView = subView;
		this.category = null;
	}
	public ExpandItem(View view, View subView, String category)
	{
		this.view = view;
		this.subView = subView;
		this.category = category;
	}

	@Override
	public String toString()
	{
		// subView prints as "null" when absent; a null view throws.
		return String.format("View: %s, subView: %s", view.getClass().getSimpleName(), subView);
	}
}
