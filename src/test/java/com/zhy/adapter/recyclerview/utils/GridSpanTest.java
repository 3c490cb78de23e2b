/*
 * Checks two WrapperUtils helpers under Robolectric. Attaching through
 * WrapperUtils.onAttachedToRecyclerView should pass the attach call on to the adapter once and
 * install a span lookup on the 3-column GridLayoutManager that asks the given callback, handing it
 * the manager and the lookup that was there before. setFullSpan should mark a view holder's
 * staggered-grid layout params as full span.
 */
package com.zhy.adapter.recyclerview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridSpanTest {

    @Test
    public void wrapperGivesTheGridTheCallbacksSpanSizesAndTheStaggeredHeaderFullSpan() {
        final RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        final GridLayoutManager grid = new GridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        recyclerView.setLayoutManager(grid);
        final List<RecyclerView> attached = new ArrayList<>();
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }

            @Override
            public void onAttachedToRecyclerView(RecyclerView rv) {
                // Records each attach call, so the test can check that it was passed on exactly
                // once and with this RecyclerView.
                attached.add(rv);
            }
        };
        // Captured before wrapping, so the callback can check that it gets the previous lookup and
        // not the one that replaced it.
        final GridLayoutManager.SpanSizeLookup original = grid.getSpanSizeLookup();
        WrapperUtils.onAttachedToRecyclerView(adapter, recyclerView, new WrapperUtils.SpanSizeCallback() {
            @Override
            public int getSpanSize(GridLayoutManager manager, GridLayoutManager.SpanSizeLookup old, int position) {
                assertSame(grid, manager);
                assertSame(original, old);
                // Position 0 spans all 3 columns, and every other position falls back to the
                // default lookup, which gives 1. So position 0 yields 3 and position 4 yields 1,
                // as asserted below.
                return position == 0 ? manager.getSpanCount() : old.getSpanSize(position);
            }
        });
        assertEquals(1, attached.size());
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
        // The wrapper should change only span sizes, never the grid's column count.
        assertEquals(3, grid.getSpanCount());

        View header = new View(RuntimeEnvironment.getApplication());
        // The 10×10 size plays no part in the check. What matters is that the params are
        // StaggeredGridLayoutManager.LayoutParams, the type whose full-span flag setFullSpan is
        // expected to set.
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(10, 10);
        header.setLayoutParams(params);
        // ViewHolder is abstract, so an empty anonymous subclass wraps the header view.
        WrapperUtils.setFullSpan(new RecyclerView.ViewHolder(header) {
        });
        assertTrue(params.isFullSpan());
    }
}
