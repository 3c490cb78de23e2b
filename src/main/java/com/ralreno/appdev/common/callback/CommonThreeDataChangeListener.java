/*
 * Generic callback that hands three changed values, of types A, B and C, together.
 */
package com.ralreno.appdev.common.callback;

/**
 * 三个数据变化回调
 */
public interface CommonThreeDataChangeListener<A, B, C> {
    void onChange(A first, B second, C third);
}
