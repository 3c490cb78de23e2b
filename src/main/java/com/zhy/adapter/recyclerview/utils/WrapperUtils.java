/*
 * Helpers for RecyclerView adapters. onAttachedToRecyclerView forwards the attach to the given
 * adapter and, when the layout is a GridLayoutManager, replaces its span size lookup with one that
 * asks the callback for every position. setFullSpan makes an item stretch across every column of a
 * StaggeredGridLayoutManager.
 */
package com.zhy.adapter.recyclerview.utils;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

public class WrapperUtils {


    /**
     * The callback receives the grid, the lookup that was in place before the replacement, and the
     * position, and returns that position's span size.
     */
    public interface SpanSizeCallback {
        int getSpanSize(GridLayoutManager gridLayoutManager, GridLayoutManager.SpanSizeLookup spanSizeLookup, int position);
    }


    public static void onAttachedToRecyclerView(RecyclerView.Adapter adapter, RecyclerView recyclerView,
                                        final SpanSizeCallback callback) {
        adapter.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            // The old lookup is captured before the replacement, so the callback gets the previous
            // lookup rather than the new one, which would call back into itself.
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return callback.getSpanSize(gridLayoutManager, spanSizeLookup, position);
                }
            });
            gridLayoutManager.setSpanCount(gridLayoutManager.getSpanCount());
        }
    }


    public static void setFullSpan(RecyclerView.ViewHolder holder)
    {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Only items in a staggered grid carry this params type; on any other layout the call does
        // nothing.
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams)
        {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            p.setFullSpan(true);
        }
    }


}
