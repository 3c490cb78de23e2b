package com.zhy.adapter.recyclerview.a;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

public class a_2 {


    public interface a_3 {
        int a(GridLayoutManager gridLayoutManager, GridLayoutManager.a_2 spanSizeLookup, int position);
    }


    public static void a(RecyclerView.a_2 adapter, RecyclerView recyclerView,
                                        final a_3 callback) {
        adapter.a(recyclerView);

        RecyclerView.i layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            final GridLayoutManager.a_2 spanSizeLookup = gridLayoutManager.b();
            gridLayoutManager.a(new GridLayoutManager.a_2() {
                @Override
                public int a(int position) {
                    return callback.a(gridLayoutManager, spanSizeLookup, position);
                }
            });
            gridLayoutManager.a(gridLayoutManager.c());
        }
    }


    public static void a(RecyclerView.w holder)
    {
        ViewGroup.LayoutParams lp = holder.a.getLayoutParams();
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams)
        {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            p.a(true);
        }
    }


}
