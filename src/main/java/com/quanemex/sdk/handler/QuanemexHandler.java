/*
 * Declares a Listener callback pair that hands a caller either a status code with raw body bytes
 * and headers, or a status code with an error string.
 */
package com.quanemex.sdk.handler;

import java.util.Map;

/**
 * Handler for responses from the Quanemex member server.
 */
public class QuanemexHandler {
	private String TAG = "QuanemexLoginHandler";

	/**
	 * Callback interface for delivering login results.
	 */
	public interface Listener {
		public void onResponse(int statusCode,byte[] data,Map<String, String> headers);
		public void onErrorResponse(int statusCode, String error);
	}

	

}
