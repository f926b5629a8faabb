/*
 * Single-method callback taking an input of type V and returning T.
 */
package com.pridenix.android.mad;

public interface ICommand<T, V> {
    T execute(V input) throws Exception;
}
