/*
 * Login outcome callback whose success and failure hooks default to doing nothing.
 */
package com.zentania.newsflash.common.twitter;

public abstract class OnLoginListener {

	public void onFailure() {
	}

	public void onSuccess() {
	}
}
