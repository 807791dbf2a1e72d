/*
 * Callback that receives one value of type T and returns nothing.
 */
package com.teltario.gallery.util;

public interface RunnableEx<T> {
	public abstract void run(T obj);
}
