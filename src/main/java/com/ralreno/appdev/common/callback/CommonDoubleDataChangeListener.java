/*
 * Generic callback that hands two changed values, of types T and K, together.
 */
package com.ralreno.appdev.common.callback;

/**
 * 两个数据变化回调
 */
public interface CommonDoubleDataChangeListener<T, K> {
    void onChange(T first, K second);
}
