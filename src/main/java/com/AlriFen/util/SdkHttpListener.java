package com.AlriFen.util;

/**
 * Interface to be implemented to get notified for various HTTP events.
 */
public interface SdkHttpListener {
	/**
	 * Called with the response received for the request.
	 * @param response The response string from the respective URL
	 */
	public void onResponse(String response);
	
	/**
	 * Called when the request has been cancelled.
	 */
	public void onCancelled();
}
