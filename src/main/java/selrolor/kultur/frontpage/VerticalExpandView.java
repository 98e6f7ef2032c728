/*
 * Builds a vertically scrolling accordion. Each added ExpandItem contributes a header view and an
 * optional sub-view, and all of them are stacked in one RelativeLayout by chaining BELOW rules on
 * generated ids. Clicking a header expands its sub-view with a VerticalExpandAnimation and
 * collapses any other visible one, while a header added with an Intent tag launches that Intent
 * instead. rebuild, run from onSizeChanged, splits this view's measured height among the headers
 * and records each sub-view's measured height, which the animations need; isAllMeasured lets an
 * enclosing ExpandView check that pass. After the first layout, a posted task collapses every
 * sub-view once without animation.
 */
package selrolor.kultur.frontpage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import selrolor.kultur.thisted.CultureApplication;

public class VerticalExpandView extends RestrictedVerticalScrollView implements ExpandView
{
	private final Context context;

	private RelativeLayout outerRelativeLayout;

	/**
	 * Id of the last view added to the layout, which the next header is placed BELOW; it is only
	 * read once a second child exists.
	 */
	private int latestLayoutId = 0;

	/**
	 * Kept in insertion order; the size of topLevelItems drives both id generation and the height
	 * split in rebuild.
	 */
	private List<ExpandItem> topLevelItems = new LinkedList<ExpandItem>();
	private List<TopLevelViewHolder> topLevelViewHolders = new LinkedList<TopLevelViewHolder>();

	/**
	 * Measured height captured by rebuild, -1 until the first rebuild with items.
	 */
	private int height = -1;

	/**
	 * Set by the first posted layout task so collapseAll runs only once, not on every layout pass.
	 */
	private boolean collapsedOnStart = false;
	
	private View.OnClickListener topLevelItemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			for (final TopLevelViewHolder holder : topLevelViewHolders)
				// Expand the clicked item and collapse the others
				if (holder.subView != null)
				{
					final boolean show =
							v == holder.view && holder.subView.getVisibility() == View.GONE;

					if (show)
						expand(holder, true);
					else if (!show && holder.subView.getVisibility() == View.VISIBLE)
						collapse(holder, true);
				}

			if (v.getTag() instanceof TopLevelViewHolder)
			{
				final TopLevelViewHolder vh = (TopLevelViewHolder) v.getTag();
				if (vh.subView == null)
				{
					if (vh.view.getTag() instanceof Intent)
						v.getContext().startActivity((Intent) vh.view.getTag());
					else
						Toast.makeText(getContext(), "CLICK", Toast.LENGTH_SHORT).show();
				}
			}

			// Force recalculation
			smoothScrollBy(0, 0);
		}
	};

	/**
	 * When true, rebuild gives every header an equal share of this view's height; when false,
	 * headers keep their own layout height.
	 */
	private boolean stretchToplevelItems = true;

	public VerticalExpandView(final Context context)
	{
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Initialize the view
	 */
	private void init()
	{
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
															ViewGroup.LayoutParams.MATCH_PARENT));
		// With fillViewport off, the content keeps its own height and can scroll beyond the
		// viewport.
		setFillViewport(false);

		outerRelativeLayout = new RelativeLayout(context);
		outerRelativeLayout.setPadding(2, 2, 2, 2);

		addView(outerRelativeLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean isAllMeasured()
	{
		// An empty view returns true; a holder without a sub-view counts as measured only after
		// rebuild has visited it.
		for (final TopLevelViewHolder vh : topLevelViewHolders)
			if (!vh.subViewIsMeasured)
				return false;

		return true;
	}

	/**
	 * Add a ExpandItem, which supplies a toplevel item and a respective
	 * sub-view, if such exist
	 *
	 * @param item
	 */
	public void addTopLevelItem(final ExpandItem item)
	{
		// The tag is read here before setTag below replaces it with the holder, so a caller's
		// Intent tag decides the click behaviour once, at add time.
		if (item.view.getTag() instanceof Intent)
		{

			final Intent clickIntent = (Intent) item.view.getTag();
			item.view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					v.getContext().startActivity(clickIntent);
				}
			});
		}
		else
		{
			// Create the ClickListener, that toggles the visibility of the
			// contained subView
			item.view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// The clicked header's sub-view expands only if it is GONE; every other
					// VISIBLE sub-view collapses, and clicking an open header collapses it because
					// show is false for it.
					for (final TopLevelViewHolder holder : topLevelViewHolders)
						// Expand the clicked item and collapse the others
						if (holder.subView != null)
						{
							final boolean show =
									v == holder.view && holder.subView.getVisibility() == View.GONE;

							if (show)
								expand(holder, true);
							else if (!show && holder.subView.getVisibility() == View.VISIBLE)
								collapse(holder, true);
						}

					// Force recalculation
					smoothScrollBy(0, 0);
				}
			});
		}

		// Register view
		topLevelItems.add(item);

		// Add toplevel item
		item.view.setId(topLevelItems.size() * 300 + 1);
		// The list size is already incremented, so the first item gets ids 301 and 302 and the
		// second 601 and 602, keeping ids distinct per item.
		outerRelativeLayout.addView(item.view);
		final RelativeLayout.LayoutParams lp =
				(RelativeLayout.LayoutParams) item.view.getLayoutParams();
		// The first child has nothing above it; later headers go BELOW the previous item's
		// sub-view if it had one, otherwise below its header.
		if (outerRelativeLayout.getChildCount() > 1)
			lp.addRule(RelativeLayout.BELOW, latestLayoutId);

		final TopLevelViewHolder vh = new TopLevelViewHolder(item.view, item.subView);
		item.view.setTag(vh);
		topLevelViewHolders.add(vh);
		latestLayoutId = item.view.getId();

		// Add subview below the toplevel item
		if (item.subView != null)
		{
			// The sub-view sits under its header and is aligned to the header's left and right
			// edges so it takes the header's width, then becomes the anchor for the next item.
			item.subView.setId(topLevelItems.size() * 300 + 2);
			outerRelativeLayout.addView(item.subView);
			final RelativeLayout.LayoutParams subLp =
					(RelativeLayout.LayoutParams) item.subView.getLayoutParams();
			subLp.addRule(RelativeLayout.BELOW, latestLayoutId);
			subLp.addRule(RelativeLayout.ALIGN_LEFT, latestLayoutId);
			subLp.addRule(RelativeLayout.ALIGN_RIGHT, latestLayoutId);
			latestLayoutId = item.subView.getId();
		}
	}

	/**
	 * Recalculate the heights of the top level items
	 */
	@Override
	public void rebuild()
	{
		// Returning early also keeps the division below from dividing by zero.
		if (topLevelItems.isEmpty())
			return;

		// Rebuild any underlying ExpandViews
		for (final TopLevelViewHolder vh : topLevelViewHolders)
			if (vh.subView instanceof ExpandView)
				((ExpandView) vh.subView).rebuild();

		height = getMeasuredHeight();
		// Integer division drops the remainder: a height of 1000 with 3 headers gives 333 each.
		final int heightPerView = height / topLevelItems.size();

		// Set height to all top level items
		for (final TopLevelViewHolder vh : topLevelViewHolders)
		{
			final RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams) vh.view.getLayoutParams();
			if (stretchToplevelItems)
				lp.height = heightPerView;

			// Measure the subView
			if (vh.subView != null)
			{
				// Measure specs of 0 are UNSPECIFIED, so the sub-view reports its natural size
				// regardless of this view's bounds or its visibility.
				vh.subView.measure(0, 0);
				final int w = vh.subView.getMeasuredWidth();
				final int h = vh.subView.getMeasuredHeight();

				// A plain sub-view counts as measured once it reports any non-zero width or
				// height, and this flag is not cleared again here.
				if (vh.subView instanceof ExpandView)
					vh.subViewIsMeasured = ((ExpandView) vh.subView).isAllMeasured();
				else if (h > 0 || w > 0)
					vh.subViewIsMeasured = true;

				// subViewHeight only changes on a measured pass, so the last good height stays
				// available for the animations.
				if (vh.subViewIsMeasured)
					vh.subViewHeight = h;
			}
			else
				vh.subViewIsMeasured = true;
		}
	}

	/**
	 * Collapse all top level items
	 */
	public void collapseAll()
	{
		for (final TopLevelViewHolder vh : topLevelViewHolders)
			collapse(vh, false);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Posting defers the collapse until after this layout pass; the flag limits it to the
		// first layout.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!collapsedOnStart)
				{
					collapsedOnStart = true;
					collapseAll();
				}
			}
		});
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Each size change re-splits the header heights and re-measures the sub-views.
		rebuild();
	}

	@SuppressWarnings("unused")
	private void logVerbose(final String message, final Object... formatArgs)
	{
		// Prefixes the formatted message with the class name and view id before passing it to the
		// verbose logger.
		CultureApplication.LogVerbose("%s(%d)> %s", this.getClass().getSimpleName(), getId(),
											 String.format(message, formatArgs));
	}

	/**
	 * Collapse the TopLevelViewHolder
	 *
	 * @param holder
	 * @param animate
	 */
	private void collapse(final TopLevelViewHolder holder, final boolean animate)
	{
		// A header without a sub-view has nothing to hide; the animated path starts from the
		// recorded subViewHeight, while the other sets GONE at once.
		if (holder.subView != null)
			if (animate)
			{
				final VerticalExpandAnimation anim =
						new VerticalExpandAnimation(holder.subView, false, holder.subViewHeight);

				holder.subView.startAnimation(anim);
			}
			else
				holder.subView.setVisibility(View.GONE);
	}

	/**
	 * Expand the TopLevelViewHolder
	 *
	 * @param holder
	 * @param animate
	 */
	private void expand(final TopLevelViewHolder holder, final boolean animate)
	{
		// Both call sites check subView for null before calling this.
		if (animate)
		{
			final VerticalExpandAnimation anim =
					new VerticalExpandAnimation(holder.subView, true, holder.subViewHeight);

			// Set listener, for scrolling the view, as the views are animated
			anim.setListener(new VerticalExpandAnimation.VerticalExpandAnimationListener()
			{
				@Override
				public void animating()
				{
					// Runs on each animation step, scrolling so the header's top edge stays at the
					// top while its sub-view grows.
					smoothScrollTo(0 /* x */, holder.view.getTop() /* y */);
				}
			});
			holder.subView.startAnimation(anim);
		}
		else
			holder.subView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hold information about a toplevel item and it's subview, if any.
	 * Especially the subViewIsMeasured and subViewHeight is interesting, as
	 * these are vital for animations to happen smoothly.
	 */
	private static class TopLevelViewHolder
	{
		/**
		 * Filled by rebuild and used as the height the expand and collapse animations work with; 0
		 * until a measured pass.
		 */
		public int subViewHeight = 0;
		public boolean subViewIsMeasured = false;
		public final View view;
		public final View subView;

		public TopLevelViewHolder(final View view, final View subView)
		{
			this.view = view;
			this.subView = subView;
		}
	}

	public boolean isStretchingToplevelItems()
	{
		return stretchToplevelItems;
	}

	/**
	 * Takes effect on the next rebuild, since only rebuild applies header heights.
	 */
	public void setStretchToplevelItems(final boolean stretchToplevelItems)
	{
		this.stretchToplevelItems = stretchToplevelItems;
	}
}
