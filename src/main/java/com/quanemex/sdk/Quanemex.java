package com.quanemex.sdk;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.util.QuanemexUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class Quanemex {
	private static final String TAG = "Quanemex";
	public static Quanemex quanemexInstance = null;
	/**
	 * Starts empty and changes only through setErrorMessage.
	 */
	private static String error = "";
	private static boolean create_ServiceAccount_SUCCESS = false;
	public static boolean hasInitialized = false;
	/**
	 * Stays true until initialize runs with a non-empty game ID.
	 */
	public static boolean isQuanemexStandAlone = true;
	public static boolean needLoad = false;
	private static boolean isVaild;

	public static void enableLogging(boolean enable){
		QuanemexLog.enableLogging(enable);
	}
	
	/**
	 * Constructs a new Quanemex object. Use {@link #initialize} instead of
	 * calling this directly.
	 */
	private Quanemex(Activity context, String clientId, String clientSecret, String serviceCode, String serviceRegion) {
		QuanemexCore.requestQuanemex(context, clientId, clientSecret, serviceCode, serviceRegion, "");
	}

	private Quanemex(Activity context, String clientId, String clientSecret, String serviceCode, String serviceRegion,
			String gameID) {
		QuanemexCore.requestQuanemex(context, clientId, clientSecret, serviceCode, serviceRegion, gameID);
	}

	/**
	 * Initializes Quanemex without a game ID.
	 * 
	 * @param activity
	 *            the host activity
	 */
	public static void initialize(Activity activity, String clientId, String clientSecret, String serviceCode, String serviceRegion) {
		initialize(activity, clientId, clientSecret, serviceCode, serviceRegion, "");
	}

	/**
	 * Initializes Quanemex. A non-empty game ID is saved and turns off
	 * stand-alone mode.
	 * 
	 * @param activity
	 *            the host activity
	 */
	public static void initialize(Activity activity, String clientId, String clientSecret, String serviceCode, String serviceRegion, String gameID) {
		// This sets a JVM-wide system property before the constructor starts the core request, so
		// every socket the process opens afterwards prefers IPv4, not only this SDK's sockets.
		System.setProperty("java.net.preferIPv4Stack", "true");
		// Logging is forced on at every initialize, overriding an earlier enableLogging(false);
		// call enableLogging after initialize to keep it off.
		QuanemexLog.enableLogging(true);

		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog
				.i(TAG,
						String.format(
								"Calling Quanemex initilize with clientId=%1$s, clientSecret=<hidden>, serviceCode=%2$s, serviceRegion=%3$s, gameId=%4$s",
								clientId, serviceCode,
								serviceRegion, gameID));
		QuanemexLog.i(TAG, "----------------------------------------");

		quanemexInstance = new Quanemex(activity, clientId, clientSecret, serviceCode, serviceRegion, gameID);

		hasInitialized = true;
		
		// A null or empty game ID leaves isQuanemexStandAlone as it was; nothing in this class
		// sets it back to true.
		if (!QuanemexUtil.isNullOrEmpty(gameID)) {
			// Only the game ID is passed here; the access token argument is null.
			QuanemexCore.getInstance().saveInfo(gameID, null);
			isQuanemexStandAlone = false;
		}
	}

	public static void removeGameId() {
		QuanemexLog.i(TAG, "deleteGameId");
		QuanemexCore.getInstance().removeGameId();
	}

	/**
	 * Returns the Quanemex instance (this should be called after
	 * initialize)
	 * 
	 * @return Quanemex object
	 */
	public static Quanemex getQuanemexInstance() {
		// The null case is only logged; callers still receive null before initialize.
		if (quanemexInstance == null) {
			QuanemexLog
					.e(TAG,
							"----------------------------------------");
			QuanemexLog
					.e(TAG,
							"ERROR -- call Quanemex before any other Quanemex methods");
			QuanemexLog
					.e(TAG,
							"----------------------------------------");
		}
		return quanemexInstance;
	}

	/**
	 * User login to Quanemex server
	 */
	public static void quanemexLogin() {
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG, "Calling quanemexLogin");
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexCore.getInstance().quanemexLoginV2(CreateWebViewCompleteListener());
	}

	public static QuanemexLoginDialog getLoginDialog() {
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG, "Geting LoginDialog");
		QuanemexLog.i(TAG, "----------------------------------------");
		return QuanemexCore.getInstance().getLoginDialog();
	}

	public static String getErrorMessage() {
		QuanemexLog.i(TAG, "Calling getErrorMessage with error: " + error);
		return error;
	}

	/**
	 * The built-in login listener only logs the response and the current state; an error is
	 * recorded as the ERROR state with its message.
	 */
	private static QuanemexHandler.Listener CreateWebViewCompleteListener() {

		return new QuanemexHandler.Listener() {

			@Override
			public void onResponse(int requestCode, byte[] result,
					Map<String, String> headers) {
				// Bytes are decoded with the platform default charset.
				String responseString = new String(result);
				QuanemexLog
						.i(TAG,
								"CreateWebViewComplete - onResponse with responseString="
										+ responseString);
				QuanemexLog.i(TAG, "Current Joymobeestate="
						+ Quanemex.getQuanemexStateString());
			}

			@Override
			public void onErrorResponse(int requestCode, String errorMessage) {
				setErrorMessage(errorMessage);
				QuanemexCore.getInstance().setState(QuanemexState.ERROR);
			}
		};
	}

	/**
	 * Asks the server to validate the token and waits for its answer
	 * 
	 * @param accessToken:
	 *            the input token to validate
	 * @return the server's validation result for this token
	 */
	public static boolean checkTokenValid(String accessToken) {
		QuanemexLog.i(TAG, "Calling checkAccessToken");
		final CountDownLatch answered = new CountDownLatch(1);

		QuanemexCore.getInstance().CheckTokenValid(accessToken,
				new QuanemexHandler.Listener() {

					@Override
					public void onResponse(int requestCode, byte[] result,
							Map<String, String> headers) {
						isVaild = false;
						try {
							JsonParser parser = new JsonParser();
							JsonElement rootElement = parser.parse(new String(
									result));
							JsonObject rootObject = rootElement.getAsJsonObject();
							// compareTo == 0 is an exact, case-sensitive match, so only "True" marks
							// the token valid; "true" or any other value marks it invalid.
							if (rootObject.get("Code").getAsString().compareTo(
									"True") == 0) {
								isVaild = true;
							} else {
								isVaild = false;
							}
						} finally {
							answered.countDown();
						}
					}

					@Override
					public void onErrorResponse(int requestCode,
							String errorMessage) {
						// Any error response counts as an invalid token.
						isVaild = false;
						answered.countDown();
					}
				});

		try {
			answered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return isVaild;
	}

	/**
	 * @return the client ID
	 */
	public final String getClientId() {
		return QuanemexCore.getInstance().getClientId();
	}

	/**
	 * @return the access token
	 */
	public final String getAccessToken() {
		return QuanemexCore.getInstance().getAccessToken();
	}

	/**
	 * @return the game ID
	 */
	public final String getGameId() {
		return QuanemexCore.getInstance().getGameId();
	}

	/**
	 * Save GameID and AccessToken
	 * 
	 * @param gameID
	 * @param accessToken
	 */
	public final void saveInfo(String gameID, String accessToken) {
		QuanemexCore.getInstance().saveInfo(gameID, accessToken);
	}

	/**
	 * @return the activity held by the core
	 */
	public static Activity getActivity() {
		return QuanemexCore.getInstance().getActivity();
	}

	public static void setErrorMessage(String errorMessage) {
		QuanemexLog.i(TAG, "Calling setErrorMessage with message: "
				+ errorMessage);
		error = errorMessage;
	}

	/**
	 * The caller's handler replaces the built-in listener, so this overload never sets the success
	 * flag, saves the game ID or changes the state.
	 */
	public void quanemexCreateServiceAccount(final String gameId, QuanemexHandler.Listener completionHandler) {
		QuanemexLog.i(TAG, "Calling quanemexCreateServiceAccount with gameId: "
				+ gameId);

		QuanemexCore.getInstance().CreateServiceAccount(gameId, completionHandler);
	}
	
	public static void quanemexCreateServiceAccount(final String gameId) {
		QuanemexLog.i(TAG, "Calling quanemexCreateServiceAccount with gameId: "
				+ gameId);

		QuanemexCore.getInstance().CreateServiceAccount(gameId,
				new QuanemexHandler.Listener() {

					@Override
					public void onResponse(int requestCode, byte[] result,
							Map<String, String> headers) {
						String responseString = new String(result);
						QuanemexLog
								.i(TAG,
										"CreateServiceAccountComplete - onResponse with responseString="
												+ responseString);
						QuanemexLog.i(TAG, "Current Joymobeestate="
								+ Quanemex.getQuanemexStateString());

						JsonParser parser = new JsonParser();
						JsonElement rootElement = parser.parse(responseString);
						JsonObject rootObject = rootElement.getAsJsonObject();
						// Only a Code of "1" (any case) counts as success; other codes leave the
						// flag and the core state as they were.
						if (rootObject.get("Code").getAsString()
								.equalsIgnoreCase("1")) {
							create_ServiceAccount_SUCCESS = true;
							// The game ID is saved with an empty access token before the state
							// moves to PLAY_BY_QUANEMEX.
							QuanemexCore.getInstance().saveInfo(gameId, "");
							QuanemexCore.getInstance().setState(
									QuanemexState.PLAY_BY_QUANEMEX);
						}
					}

					// An error is recorded as the ERROR state with its message. It leaves
					// create_ServiceAccount_SUCCESS unchanged, so a success from an earlier call
					// still reads as true.
					@Override
					public void onErrorResponse(int requestCode,
							String errorMessage) {
						setErrorMessage(errorMessage);
						QuanemexCore.getInstance().setState(QuanemexState.ERROR);
					}
				});
	}

	public final static String getQuanemexStateString() {
		QuanemexLog.i(TAG, "Calling getQuanemexStateString: "
				+ QuanemexCore.getInstance().getState().toString());
		return QuanemexCore.getInstance().getState().toString();
	}

	public final static boolean hasError() {
		return QuanemexCore.getInstance().hasError();
	}

	public final static QuanemexState getQuanemexState() {
		QuanemexLog.i(TAG, "Calling getQuanemexState: "
				+ QuanemexCore.getInstance().getState().toString());
		return QuanemexCore.getInstance().getState();
	}

	public static boolean isCreateServiceAccountSuccess() {
		QuanemexLog.i(TAG, "Calling isCreateServiceAccountSuccess: "
				+ create_ServiceAccount_SUCCESS);
		return create_ServiceAccount_SUCCESS;
	}

}
