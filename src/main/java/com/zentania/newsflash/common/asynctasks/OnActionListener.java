/*
 * Generic callback with one method that passes a result of type T to the implementer.
 */
package com.zentania.newsflash.common.asynctasks;

public interface OnActionListener<T> {

	public void onComplete(T result);

}
