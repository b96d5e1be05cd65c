package com.raltemex.masteranburungmuraioffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens it adds columns so each column stays close to screen width divided by the
 * requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int columns;
	/**
	 * Weak, so the manager does not keep a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
	/**
	 * The listener waiting for the view's width, removed on detach so it does not hold the view.
	 */
	protected SpanCountUpdater spanCountUpdater;

	public ColumnGridLayoutManager(Context context, int columns)
	{
		super(context, columns);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.columns = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		this.recyclerView = new WeakReference<RecyclerView>(view);
		// super.setSpanCount leaves columns at the requested count, so each attach starts from it.
		super.setSpanCount(computeSpanCount(columns));
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		view.getViewTreeObserver().removeGlobalOnLayoutListener(spanCountUpdater);

		this.recyclerView = new WeakReference<RecyclerView>(null);
		this.spanCountUpdater = null;
	}

	protected final int computeSpanCount(int originalSpanCount)
	{
		int targetSpanCount = originalSpanCount;

		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null)
		{
			return targetSpanCount;
		}

		// width is not available yet, defer this calculation until after layout has been calculated
		if (recyclerView.getWidth() == 0)
		{
			spanCountUpdater = new SpanCountUpdater(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanCountUpdater);
			return targetSpanCount;
		}

		// pick the span count whose column width is closest to the target column width
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			int widthPx = recyclerView.getWidth();
			// Example: screen 1200 px, original 3, so the target is 400. In a 1000 px view, 3
			// columns give 333 (diff 67) and 4 give 250 (diff 150), so 3 is kept.
			int colWidthPx = ScreenUtils.getScreenWidth(context) / originalSpanCount;
			int proposedSpanCount = originalSpanCount;

			int colDiff = Integer.MAX_VALUE;
			int previousDiff = Integer.MAX_VALUE;
			// Only increases the count, by at most 8. Column width shrinks as the count grows, so
			// the loop stops once the difference grows.
			for (int i = 0; i < 9; i++)
			{
				proposedSpanCount = originalSpanCount + i;
				int colWidth = widthPx / proposedSpanCount;

				int diff = Math.abs(colWidth - colWidthPx);

				if (diff < colDiff)
				{
					colDiff = diff;
					targetSpanCount = proposedSpanCount;
				}
				else if (diff > previousDiff)
				{
					return targetSpanCount;
				}
				previousDiff = diff;
			}
		}

		return targetSpanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView rv;

		public SpanCountUpdater(RecyclerView view)
		{
			this.rv = view;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout()
		{
			// Below API 16 only the deprecated removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Assumes the view still uses a GridLayoutManager.
			GridLayoutManager gridLayoutManager = (GridLayoutManager) rv.getLayoutManager();
			// setSpanCount stores the computed count in columns; keep the requested one.
			int requested = columns;
			gridLayoutManager.setSpanCount(computeSpanCount(requested));
			columns = requested;
		}
	}
}
