/*
 * Lays out a horizontally scrolling row of top-level item views, each optionally followed by a
 * sub-view that slides open to its right when the item is clicked. addTopLevelItem chains every
 * view into one RelativeLayout with RIGHT_OF rules and stores a TopLevelViewHolder per item.
 * rebuild runs on each size change; it splits the view's width evenly among the items and records
 * each sub-view's natural width. Clicking an item with a sub-view opens it and closes any other
 * open one through HorizontalExpandAnimation, scrolling so the opening sub-view ends near the
 * screen's right edge. After the first layout, all sub-views are hidden once without animation.
 */
package selrolor.kultur.frontpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import selrolor.kultur.inviationsystem.InvitationsActivity;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.thisted.CultureApplication;

@SuppressLint("ParserError")
public class HorizontalExpandView extends RestrictedHorizontalScrollView implements ExpandView
{
    private RelativeLayout outerRelativeLayout;
    /**
     * Id of the view added most recently; the next view added is placed to the right of it.
     */
    private int latestLayoutId = 0;
    /**
     * Filled in step with topLevelViewHolders; its size drives the view ids and the per-item width
     * share.
     */
    private List<ExpandItem> topLevelItems = new LinkedList<ExpandItem>();
    private List<TopLevelViewHolder> topLevelViewHolders = new LinkedList<TopLevelViewHolder>();
    private int width = -1;
    /**
     * Set by the first posted layout callback so that collapseAll runs only once.
     */
    private boolean collapsedOnStart = false;
    private View.OnClickListener topLevelItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            for (final TopLevelViewHolder holder : topLevelViewHolders)
            {
                if (holder.subView != null)
                {
                    final boolean show = v == holder.view && holder.subView.getVisibility() == View.GONE;
                    
                    if (show)
                    {
                        expand(holder, true);
                    }
                    else if (!show && holder.subView.getVisibility() == View.VISIBLE)
                    {
                        collapse(holder, true);
                    }
                }
                
            }
            if (v.getTag() instanceof HorizontalExpandView.TopLevelViewHolder)
            {
                HorizontalExpandView.TopLevelViewHolder vh = (HorizontalExpandView.TopLevelViewHolder) v.getTag();
                if (vh.subView == null)
                {
                    Toast.makeText(context, "CLICKED", Toast.LENGTH_SHORT).show();
                }
            }
            
            smoothScrollBy(0, 0);
        }
    };
    /**
     * When true, rebuild gives each top-level view an equal share of the measured width.
     */
    private boolean stretchToplevelItems = true;
    private final Context context;
    
    
    public HorizontalExpandView(Context context)
    {
        super(context);
        this.context = context;
        init();
    }
    
    
    /**
     * With fill-viewport off, the inner RelativeLayout is not stretched to the viewport width, so
     * a wide row of chained children can scroll.
     */
    private void init()
    {
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFillViewport(false);
        outerRelativeLayout = new RelativeLayout(this.context);
        addView(outerRelativeLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    
    /**
     * Returns true only once every holder has recorded a measured sub-view; rebuild marks items
     * without a sub-view as measured, and an empty list also returns true.
     */
    @Override
    public boolean isAllMeasured()
    {
        for (final TopLevelViewHolder vh : topLevelViewHolders)
        {
            if (!vh.subViewIsMeasured)
            {
                return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * Chooses the item's click behaviour from its sub-view and tag before the tag is replaced by
     * the holder. With no sub-view and no tag, a click shows a notice toast. An Intent tag makes a
     * click launch that intent. Anything else makes a click toggle the sub-views.
     */
    public void addTopLevelItem(final ExpandItem item)
    {
        if (item.subView == null && item.view.getTag() == null)
        {
            item.view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Toast.makeText(getContext(),
                            "Eksempelby vil snart komme med flere muligheder for digital kommunikation og selvbetjening",
                            Toast.LENGTH_LONG).show();
                }
            });
            
        }
        else
        {
            if (item.view.getTag() instanceof Intent)
            {
                final Intent clickIntent = (Intent) item.view.getTag();
                
                item.view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Invitations need a login. When logged out, the shared intent is
                        // retargeted to the login activity and started for result, then pointed
                        // back at InvitationsActivity. That way the next click runs the same check
                        // again instead of comparing against the login class.
                        if (clickIntent.getComponent().getClassName().equals(InvitationsActivity.class.getName()))
                        {
                            if (!CultureApplication.isLoggedIn())
                            {
                                
                                clickIntent.setClass(context, LoginFacebookActivity.class);
                                
                                FrontPageActivity.activity.startActivityForResult(clickIntent, FrontPageActivity.LOGIN_INTENT);
                                
                            } else
                            v.getContext().startActivity(clickIntent);
                            
                            clickIntent.setClass(context, InvitationsActivity.class);
                            
                        }
                        else
                        {
                            v.getContext().startActivity(clickIntent);
                        }
                        
                        
                        
                    }
                });
            }
            else
            {
                item.view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Accordion toggle: the clicked item's sub-view opens if hidden, and every
                        // other visible sub-view collapses, including the clicked one if it is
                        // already open, so at most one stays open.
                        for (final TopLevelViewHolder holder : topLevelViewHolders)
                        {
                            if (holder.subView != null)
                            {
                                final boolean show = v == holder.view && holder.subView.getVisibility() == View.GONE;
                                
                                if (show)
                                {
                                    expand(holder, true);
                                }
                                else if (!show && holder.subView.getVisibility() == View.VISIBLE)
                                {
                                    collapse(holder, true);
                                }
                            }
                            
                        }
                        
                        smoothScrollBy(0, 0);
                    }
                });
            }
        }
        
        topLevelItems.add(item);
        
        // Ids follow the item count: the third item gets 901 and its sub-view 902, which keeps the
        // ids that the RIGHT_OF rules point at distinct.
        item.view.setId(topLevelItems.size() * 300 + 1);
        outerRelativeLayout.addView(item.view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) item.view.getLayoutParams();
        
        // The first child has no anchor and sits at the left edge; later ones go right of the
        // previously added view, which may be a sub-view.
        if (outerRelativeLayout.getChildCount() > 1)
        {
            lp.addRule(RelativeLayout.RIGHT_OF, latestLayoutId);
        }
        
        // The holder replaces any earlier tag, so an Intent read above is only kept inside its
        // click listener.
        TopLevelViewHolder vh = new TopLevelViewHolder(item.view, item.subView);
        item.view.setTag(vh);
        topLevelViewHolders.add(vh);
        latestLayoutId = item.view.getId();
        
        
        if (item.subView != null)
        {
            item.subView.setId(topLevelItems.size() * 300 + 2);
            outerRelativeLayout.addView(item.subView);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) item.subView.getLayoutParams();
            // The sub-view sits to the right of its item and is aligned to the item's top and
            // bottom, so it takes the item's height.
            lp1.addRule(RelativeLayout.RIGHT_OF, latestLayoutId);
            lp1.addRule(RelativeLayout.ALIGN_TOP, latestLayoutId);
            lp1.addRule(RelativeLayout.ALIGN_BOTTOM, latestLayoutId);
            latestLayoutId = item.subView.getId();
        }
    }
    
    
    @Override
    public void rebuild()
    {
        // Skipped when there are no items, which also avoids dividing by zero below.
        if (!topLevelItems.isEmpty())
        {
            // Nested expand views rebuild first, so their measurement state is current when
            // isAllMeasured is read further down.
            for (final TopLevelViewHolder vh : topLevelViewHolders)
            {
                if (vh.subView instanceof ExpandView)
                {
                    ((ExpandView) vh.subView).rebuild();
                    
                }
            }
            
            width = getMeasuredWidth();
            
            // Integer share per item: 720 pixels over 3 items gives 240 each, and any remainder is
            // dropped.
            final int widthPerView = width / topLevelItems.size();
            
            for (final TopLevelViewHolder vh : topLevelViewHolders)
            {
                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.view.getLayoutParams();
                
                if (stretchToplevelItems)
                {
                    lp.width = widthPerView;
                }
                
                if (vh.subView != null)
                {
                    // Zero specs are UNSPECIFIED, so the sub-view reports the size its content
                    // wants, independent of the width held in its layout params.
                    vh.subView.measure(0, 0);
                    
                    final int subViewWidth = vh.subView.getMeasuredWidth();
                    final int subViewHeight = vh.subView.getMeasuredHeight();
                    
                    // A nested expand view counts as measured only when all its own sub-views are;
                    // a plain view counts once it has any non-zero size.
                    if (vh.subView instanceof ExpandView)
                    {
                        vh.subViewIsMeasured = ((ExpandView) vh.subView).isAllMeasured();
                    }
                    else if (subViewHeight > 0 || subViewWidth > 0)
                    {
                        vh.subViewIsMeasured = true;
                    }
                    
                    
                    
                    // Until a measurement succeeds, the stored width keeps its previous value,
                    // which starts at 0.
                    if (vh.subViewIsMeasured)
                    {
                        vh.subViewWidth = subViewWidth;
                    }
                }
                else
                {
                    vh.subViewIsMeasured = true;
                }
            }
        }
    }
    
    
    
    public void collapseAll()
    {
        for (final TopLevelViewHolder vh : topLevelViewHolders)
        {
            collapse(vh, false);
        }
    }
    
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Posting defers the collapse until after this layout pass; the flag lets only the first
        // posted run hide the sub-views.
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
    
    
    /**
     * Every size change triggers a rebuild, because the per-item width and the sub-view widths
     * depend on the measured width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuild();
    }
    
    
    private void logVerbose(String message, Object... args)
    {
        CultureApplication.LogVerbose("%s(%d)> %s", getClass().getSimpleName(), getId(), String.format(message, args));
    }
    
    
    private static class TopLevelViewHolder
    {
        public final View view;
        public final View subView;
        public int subViewWidth = 0;
        public boolean subViewIsMeasured = false;
        
        
        public TopLevelViewHolder(final View view, final View subView)
        {
            this.view = view;
            this.subView = subView;
        }
        
    }
    
    
    private void collapse(final TopLevelViewHolder holder, boolean animate)
    {
        if (holder.subView != null)
        {
            if (animate)
            {
                
                // Hides the sub-view by shrinking it from its recorded width to zero; the
                // animation then sets it GONE.
                HorizontalExpandAnimation anim = new HorizontalExpandAnimation(holder.subView, false, holder.subViewWidth);
                holder.subView.startAnimation(anim);
            }
            else
            {
                holder.subView.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * Callers pass only holders that have a sub-view; both toggle loops check this before calling.
     */
    private void expand(final TopLevelViewHolder holder, boolean animate)
    {
        if (animate)
        {
            final HorizontalExpandAnimation anim = new HorizontalExpandAnimation(holder.subView, true, holder.subViewWidth);
            anim.setListener(new HorizontalExpandAnimation.HorizontalExpandAnimationListener()
            {
                @Override
                public void animating()
                {
                    // Scrolls so the sub-view's full width ends at the screen's right edge, plus
                    // 2. With the item's right edge at 400, a 300-pixel sub-view and a 480-pixel
                    // screen, the target is 222. The target uses the final width, so it is the
                    // same on every frame.
                    smoothScrollTo(
                            holder.view.getRight() + holder.subViewWidth + 2
                                    - CultureApplication.getScreenWidth(HorizontalExpandView.this.getContext()), 0);
                    
                }
            });
            
            
            
            holder.subView.startAnimation(anim);
        }
        else
        {
            holder.subView.setVisibility(View.VISIBLE);
        }
    }
    
    
    public boolean isStretchingToplevelItems()
    {
        return stretchToplevelItems;
    }
    
    
    public void setStretchToplevelItems(boolean stretchToplevelItems)
    {
        this.stretchToplevelItems = stretchToplevelItems;
    }
    
}
