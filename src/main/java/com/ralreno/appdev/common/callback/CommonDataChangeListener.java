/*
 * Generic callback that hands one changed value of type T to a listener.
 */
package com.ralreno.appdev.common.callback;

/**
 * 单个数据变化回调
 */
public interface CommonDataChangeListener<T> {
    void onChange(T data);
}
