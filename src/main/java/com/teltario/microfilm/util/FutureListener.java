/*
 * Single-method callback that is handed a Future through onFutureDone.
 */
package com.teltario.microfilm.util;

public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
