/*
 * Runs a game login flow on Android. requestQuanemex stores the client id, secret, service code
 * and region in static fields and builds the single instance that the other methods use. Login
 * either opens a QuanemexLoginDialog at a URL built from the stored game id and token, or, in
 * quanemexLogin, first asks the ServiceAccount API which account the token belongs to and compares
 * that with the stored game id. Results move the shared state between START_LOGIN,
 * PLAY_BY_QUANEMEX and ERROR and reach the caller through the listener it passes in. The game id,
 * token and state are kept encrypted in a SharedPreferences file named after the client id.
 */
package com.quanemex.sdk.exception;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.http.QuanemexHttpRequest;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.util.QuanemexUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one static instance and static configuration. Every requestQuanemex call replaces both.
 */
public class QuanemexCore {
	private static final String TAG = "QuanemexCore";
	/**
	 * Base of the login dialog URL; CreateWebView appends the whole query string to it.
	 */
	private static final String AUTHENTICATION_ENDPOINT = "https://login.quanemex.com/Default.aspx";

	private static QuanemexCore quanemexCore = null;
	/**
	 * Static, so each constructor call replaces the activity for every instance; preferences,
	 * package checks, notifications and dialogs all go through it.
	 */
	private static Activity mActivity = null;

	/**
	 * Empty until requestQuanemex runs, so early preference reads use the file name with nothing
	 * after the prefix.
	 */
	private static String clientId = "";
	private static String serviceCode = "";
	private static String serviceRegion = "";
	private static String clientSecret = "";
	
	/**
	 * One fixed id, so each sendLoginNotification replaces the previous notification instead of
	 * adding another.
	 */
	private static final int ID_NOTIFICATION = 1;

	private static final String SHARE_PREF_PREFIX = "QuanemexSDK_Preferences_";

	public static final String PREF_KEY_GAME_ID = "gameId";
	public static final String PREF_KEY_QUANEMEX_TOKEN = "quanemexAccessToken";

	/**
	 * Private key, written only by the PARSE_COOKIE_COMPLETE branch of CreateWebView through save.
	 */
	private static final String PREF_KEY_QUANEMEX_STATE = "quanemexStates";

	/**
	 * These two keys are written by saveInfo and save but never read back by
	 * GetSharedPerferencesValue.
	 */
	private static final String PREF_KEY_CLIENT_ID = "clientId";
	private static final String PREF_KEY_CLIENT_SECRET = "clientSecret";

	/**
	 * Package name that hasQuanemexAppInstalled looks up with the PackageManager.
	 */
	private static final String QUANEMEX_APP_URI = "com.quanemex";

	private static final String PROTOCOL_CHARSET = "utf-8";
	/**
	 * Evaluates to "application/json; charset=utf-8".
	 */
	private static final String PROTOCOL_CONTENT_TYPE = String.format(
			"application/json; charset=%s", PROTOCOL_CHARSET);

	/**
	 * Guards state for the synchronized accessors at the end of the class.
	 */
	private final Object lock = new Object();
	private boolean initialized = false;
	private QuanemexState state;

	public static QuanemexCore getInstance() {
		return quanemexCore;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Static fields are assigned before the constructor runs, so the new instance and every later
	 * request see the new credentials and region.
	 */
	public static void requestQuanemex (
			Activity activity, 
			String client_Id,
			String client_Secret, 
			String _serviceCode, 
			String _serviceRegion) {

			clientId = client_Id;
			clientSecret = client_Secret;
			serviceCode = _serviceCode;
			serviceRegion = _serviceRegion;

			quanemexCore =  new QuanemexCore(activity);

	}
	
	/**
	 * initialized is set here and never cleared, so isInitialized is true for any constructed
	 * instance.
	 */
	public QuanemexCore (Activity activity) {

		mActivity = activity;

		state = QuanemexState.START_LOGIN;

		initialized = true;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getClientId() {
		if (QuanemexUtil.isNullOrEmpty(clientId))
			return "";

		return clientId;
	}

	public String getAccessToken() {
		// Decrypted token from preferences, or "" when none is stored or there is no activity.
		String accessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);

		if (QuanemexUtil.isNullOrEmpty(accessToken))
			accessToken = "";

		return accessToken;
	}

	public Context getApplicationContext() {
		return mActivity.getApplicationContext();
	}

	/**
	 * Opens the login page only when the Quanemex app is not installed; otherwise it returns
	 * without calling completeListener.
	 */
	public void quanemexLoginV2(final QuanemexHandler.Listener completeListener) {

		QuanemexLog.i(TAG, "[QuanemexLoginV2] call CreateWebView");
		if (!hasQuanemexAppInstalled())
			CreateWebView(completeListener);
	}
	
	@Deprecated
	public void quanemexLogin(final QuanemexHandler.Listener completeListener) {
		// Both values come back null when nothing is stored or mActivity is null; either null
		// sends the flow straight to the login dialog.
		String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID);
		String quanemexAccessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);

		if (quanemexAccessToken != null && gameId != null) {			
			GetServiceAccount(
					quanemexAccessToken,
					new QuanemexHandler.Listener() {	
						@Override
						public void onResponse(int statusCode, byte[] data,
								Map<String, String> headers) {

							QuanemexLog.i(
									TAG,
									"GetServiceAccount - onResponse with code="
											+ statusCode + ", reponseString="
											+ new String(data));

							// Only a 200 response is handled; any other code delivered to
							// onResponse ends here without calling completeListener.
							if (statusCode == HttpURLConnection.HTTP_OK) {
								String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID).trim();
								JsonParser jsonParser = new JsonParser();
								JsonObject resJsonObj = jsonParser.parse(
										new String(data)).getAsJsonObject();

								// The Message field holds the service account id; it is trimmed
								// and compared case-insensitively, so a stored gameId "abc"
								// matches a Message of "ABC ".
								String serviceAccountId = resJsonObj
										.get("Message").getAsString().trim();

								QuanemexLog.i(TAG, "ServiceAccountId="
										+ serviceAccountId + ",gameId="
										+ gameId);							

								if (gameId.equalsIgnoreCase(serviceAccountId)) {
									
									QuanemexLog.i(TAG, "gameId=serviceAccountId");

									// On a match the listener receives the account id bytes, not
									// the raw response body.
									Quanemex.SendMessageToUnity("PLAY_BY_QUANEMEX");
									setState(QuanemexState.PLAY_BY_QUANEMEX);

									completeListener.onResponse(statusCode, serviceAccountId.getBytes(), headers);
								} else {
									QuanemexLog.i(TAG, "gameId!=serviceAccountId");

									if (!hasQuanemexAppInstalled()) {
										QuanemexLog.i(TAG, "Going to call CreateWebView");

										// CreateWebView shows a dialog, which Android requires on
										// the UI thread, so the call is posted there from the HTTP
										// callback.
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												CreateWebView(completeListener);
											}
										});
									} else {
										// With the app installed, the mismatch ends as ERROR with
										// INVALID_GAMEID, as in CreateWebView's check.
										setState(QuanemexState.ERROR);
										Quanemex.setErrorMessage("INVALID_GAMEID");
										completeListener.onResponse(statusCode, data, headers);
									}
								}
							}
						}

						@Override
						public void onErrorResponse(int statusCode, String data) {
							QuanemexLog.e(
									TAG,
									String.format(
											"statusCode=%1$s, error=%2$s",
											statusCode, data));

							// Any error from the account lookup falls back to the interactive
							// login dialog.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CreateWebView(completeListener);
								}
							});
						}
					}
			);
		}
		else {
			// This branch opens the dialog on the caller's thread, so quanemexLogin must be called
			// on the UI thread when nothing is stored.
			CreateWebView(completeListener);
		}
	}

	public void sendLoginNotification() {
		if (null != mActivity) {
			// getIdentifier returns 0 when the app has no drawable named ic_launcher.
			int icon_id = mActivity.getResources().getIdentifier("ic_launcher", "drawable",  mActivity.getPackageName());
			
			Notification noti = new NotificationCompat.Builder(
					mActivity )
					.setSmallIcon(icon_id)
					.setContentTitle("Quanemex")
					.setContentText("\ufffd\ufffd\ufffd\u01dc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u9879\u922d\u8bd7oymobee").build();
			
			NotificationManager nm = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(ID_NOTIFICATION, noti);
		}
	}

	/**
	 * Sends a GET to the ServiceAccount lookup endpoint with client_id and access_token headers
	 * and hands the outcome unchanged to completeListener, adding only logging.
	 */
	protected void GetServiceAccount(final String quanemexAccessToken,
			final QuanemexHandler.Listener completeListener) {
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG, "Calling GetServiceAccount");

		QuanemexLog.i(TAG, "Get data from url = ");
		
		// With service code S and region R the query becomes "?ServiceCode=S&ServiceRegion=R".
		String url = String .format("https://api.quanemex.com/api/ServiceAccount/GetByMainAccountID?ServiceCode=%1$s&ServiceRegion=%2$s",
				                     serviceCode,	serviceRegion);
		QuanemexLog.i(TAG, "Get data from url = " + url);
		QuanemexLog.i(TAG, "----------------------------------------");

		// method 0 = GET
		QuanemexHttpRequest request = new QuanemexHttpRequest(0, 
				url, 
				null, 
				new QuanemexHandler.Listener() {
					@Override
					public void onResponse(int statusCode, byte[] data,
							Map<String, String> headers) {
						String responseString = new String(data);

						QuanemexLog.i(TAG, "----------------------------------------");
						QuanemexLog.i(
								TAG,
								"Calling GetServiceAccount onResponse with responseString="
										+ responseString);
						QuanemexLog.i(TAG, "----------------------------------------");


						completeListener.onResponse(statusCode, data, headers);


					}

					@Override
					public void onErrorResponse(int statusCode, String error) {
						QuanemexLog.e(TAG, "----------------------------------------");
						QuanemexLog.e(
								TAG,
								"Calling GetServiceAccount onErrorResponse with error="
										+ error);
						QuanemexLog.e(TAG, "----------------------------------------");


						completeListener.onErrorResponse(statusCode, error);

					}
				}) {

			@Override
			public String getBodyContentType() {
				return PROTOCOL_CONTENT_TYPE;
			}

			@Override
			public byte[] getPostBody() {
				return getBody();
			}

			@Override
			public byte[] getBody() {
				// Returns null when there is no request body or the charset is unsupported; the
				// error is only logged.
				byte[] body = null;
				try {
					if (mRequestBody != null) {
						body = mRequestBody.getBytes(PROTOCOL_CHARSET);
					}
				} catch (UnsupportedEncodingException uee) {
					QuanemexLog.e(
							TAG,
							String.format(
									"Unsupported Encoding while trying to get the bytes of %s using %s",
									mRequestBody, PROTOCOL_CHARSET));
				}
				return body;
			}

			@Override
			public Map<String, String> getHeaders() {

				QuanemexLog.i(TAG, "----------------------------------------");
				QuanemexLog.i(
						TAG,
						String.format(
								"adding additional Http headers with client_id=%1$s",
								clientId));
				QuanemexLog.i(TAG, "----------------------------------------");

				Map<String, String> additionalHeader = new HashMap<String, String>();
				// Headers are built on each call, so they carry the clientId current at send time
				// and the token captured when GetServiceAccount was called.
				additionalHeader.put("client_id", clientId);
				additionalHeader.put("access_token", quanemexAccessToken);

				return additionalHeader;
			}
		};

		request.execute();
	}

	private boolean hasQuanemexAppInstalled() {
		PackageManager pm = mActivity.getPackageManager();
		boolean app_installed = false;

		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is how
			// the catch below yields false.
			pm.getPackageInfo(QUANEMEX_APP_URI, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}

		return app_installed;
	}

	private void CreateWebView(final QuanemexHandler.Listener completeListener) {
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG, "[CreateWebView] Calling CreateWebView");
		QuanemexLog.i(TAG, "----------------------------------------");

		String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID);
		String token = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);
		// Example result: "?servicecode=S&serviceregion=R&gameid=G&token=T&loginMode=1". gameid
		// and token are URL-encoded and left out when not stored, and loginMode is always 1.
		String url = AUTHENTICATION_ENDPOINT;

		url += String.format("?servicecode=%1$s&serviceregion=%2$s", serviceCode, serviceRegion);

		if (!QuanemexUtil.isNullOrEmpty(gameId))
			url += String.format("&gameid=%1$s", Uri.encode(gameId));

		if (!QuanemexUtil.isNullOrEmpty(token))
			url += String.format("&token=%1$s", Uri.encode(token));

		url += String.format("&loginMode=%1$s", 1);		

		QuanemexLog.i(TAG, "url = " + url);

		// The dialog's listener decides the outcome; only its callbacks reach completeListener.
		QuanemexLoginDialog loginDialog = new QuanemexLoginDialog(mActivity,
				url, 
				new QuanemexHandler.Listener() {
					@Override
					public void onResponse(int statusCode, byte[] data,
							Map<String, String> headers) {

						String responseString = new String(data);

						QuanemexLog.i(TAG,"----------------------------------------");
						QuanemexLog.i(TAG,"[QuanemexLoginDialog] onResponse with responseString: " + responseString);
						QuanemexLog.i(TAG,"[QuanemexLoginDialog] QuanemexState: "+ quanemexCore.getState());                   
						QuanemexLog.i(TAG,"----------------------------------------");

						JsonParser jsonParser = new JsonParser();
						JsonObject resJsonObj = jsonParser.parse(responseString).getAsJsonObject();
						// Statuses other than PARSE_COOKIE_COMPLETE are ignored and
						// completeListener is not called for them.
						String status = resJsonObj.get("status").getAsString();

						if (status .equalsIgnoreCase("PARSE_COOKIE_COMPLETE")) {
							QuanemexState state = getState();
							// The state is stored before the server check below, so the saved
							// value is the state as it stood before that check.
							save(PREF_KEY_QUANEMEX_STATE, state.name());

							// Only PLAY_BY_QUANEMEX is checked against the server; every other
							// state passes the dialog's data straight to the listener.
							if (state == QuanemexState.PLAY_BY_QUANEMEX) {							
								String token = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);
								GetServiceAccount(token,
										new QuanemexHandler.Listener() {
											@Override
											public void onResponse(
													int statusCode,
													byte[] data,
													Map<String, String> headers) {
												// Unlike quanemexLogin, Message is not trimmed here,
												// so a Message of "abc " does not match a stored
												// "abc".
												String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID).trim();

												QuanemexLog.i(TAG,"PARSE_COOKIE_COMPLETE gameId=" + gameId);

												JsonParser jsonParser = new JsonParser();
												JsonObject resJsonObj = jsonParser .parse(new String(data)) .getAsJsonObject();

												String serviceAccountId = resJsonObj .get("Message") .getAsString();

												// A mismatch still reaches
												// completeListener.onResponse; the caller has to
												// check hasError to tell the cases apart.
												if (gameId .equalsIgnoreCase(serviceAccountId)) { 
													setState(QuanemexState.PLAY_BY_QUANEMEX);																							
												} else {
													setState(QuanemexState.ERROR);
													Quanemex .setErrorMessage("INVALID_GAMEID");
												}

												// statusCode is not checked here, so the response is
												// parsed as JSON whatever code arrives.
												completeListener.onResponse(statusCode, data, headers);
											}

											@Override
											public void onErrorResponse(int statusCode, String data) {
												completeListener .onErrorResponse( statusCode, data);
											}
										});
							} else {
								completeListener.onResponse(statusCode, data, headers);
							}
						}
					}

					@Override
					public void onErrorResponse(int statusCode, String error) {
						QuanemexLog.e(TAG, error);

						// A dialog error always ends in ERROR before the listener is told.
						setState(QuanemexState.ERROR);
						completeListener.onErrorResponse(statusCode, error);
					}
				});

		loginDialog.show();

	}

	/**
	 * Reads and decrypts one of three known keys, matched case-insensitively; any other key, or a
	 * missing activity, gives null.
	 */
	public String GetSharedPerferencesValue(final String keyname) {
		String value = null;

		if (null == mActivity) {			
			return value;
		}

		// The preferences file name ends with clientId, so with clientId "abc" the file is
		// "QuanemexSDK_Preferences_abc"; values saved under one client id are not seen under
		// another, and requestQuanemex must run before any read or write.
		SharedPreferences iDPrefs =mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);

		// Each branch decrypts only non-empty stored values, so a stored empty string comes back
		// as is and a missing key as null.
		if (keyname.equalsIgnoreCase(PREF_KEY_GAME_ID)) {
			value = iDPrefs.getString(PREF_KEY_GAME_ID, null);

			if (!QuanemexUtil.isNullOrEmpty(value)) 
				value = QuanemexUtil.decryptIt(value);
		} else if (keyname .equalsIgnoreCase(PREF_KEY_QUANEMEX_TOKEN)) {			
			value = iDPrefs.getString(PREF_KEY_QUANEMEX_TOKEN, null);

			if (!QuanemexUtil.isNullOrEmpty(value)) 
				value = QuanemexUtil.decryptIt(value);
		} else if (keyname.equalsIgnoreCase(PREF_KEY_QUANEMEX_STATE)) {
			value = iDPrefs.getString(PREF_KEY_QUANEMEX_STATE, null);

			if (!QuanemexUtil.isNullOrEmpty(value)) 
				value = QuanemexUtil.decryptIt(value);
		}

		return value;
	}

	public void CreateServiceAccount(
			final String serviceAccountId, 
			final QuanemexHandler.Listener completeListener) {
		// A null token is turned into the text "null" by the string concatenation, giving
		// "ApplyOTP": "null" in the body.
		final String applyOTP = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);

		final String mRequestBody = "{\"ApplyOTP\": \"" + applyOTP
				+ "\",\"ServiceAccountID\": \"" + serviceAccountId + "\"}";

		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG, "Calling CreateServiceAccount with ServiceAccountId: " + serviceAccountId);
		QuanemexLog.i(TAG, "----------------------------------------");

		// The preference read above already returns null without an activity, so this check is
		// reached before any request is built.
		if (null == mActivity) {
			QuanemexLog.e(TAG, "mActivity is null inside CreateServiceAccount");
			return;
		}

		String APPLY_REGISTRATION_SERVICEACCOUNT = "https://api.quanemex.com/api/ServiceAccount/Registration/ApplyConfirm";
		// method 1 = POST
		QuanemexHttpRequest request =new QuanemexHttpRequest(
				1,
				APPLY_REGISTRATION_SERVICEACCOUNT,
				mRequestBody, completeListener) {

			@Override
			public String getBodyContentType() {
				return PROTOCOL_CONTENT_TYPE;
			}

			@Override
			public byte[] getPostBody() {
				return getBody();
			}

			@Override
			public byte[] getBody() {
				byte[] body = null;
				try {
					if (mRequestBody != null) {
						body = mRequestBody.getBytes(PROTOCOL_CHARSET);
					}
				} catch (UnsupportedEncodingException uee) {
					QuanemexLog.e(TAG,
							String.format(
									"Unsupported Encoding while trying to get the bytes of %s using %s",
									mRequestBody, PROTOCOL_CHARSET));
				}
				return body;
			}

			@Override
			public Map<String, String> getHeaders() {
				// No extra headers are sent, unlike GetServiceAccount, which adds client_id and
				// access_token.
				Map<String, String> param = new HashMap<String, String>();
				return param;
			}
		};

		request.execute();

	}

	/**
	 * Writes one encrypted entry; for the client id and secret keys the value argument is ignored
	 * and the static fields are used instead.
	 */
	private void save(final String keyname, final String value) {
		SharedPreferences iDPrefs = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefsEditor = iDPrefs.edit();

		if (keyname.equalsIgnoreCase(PREF_KEY_CLIENT_ID)) {
			if (!QuanemexUtil.isNullOrEmpty(clientId)) {
				QuanemexLog.i(TAG, "encrypt clientId");

				String clientIdEncrypt = QuanemexUtil.encrypt(clientId);
				prefsEditor.putString(PREF_KEY_CLIENT_ID, clientIdEncrypt);
			}
		} else if (keyname.equalsIgnoreCase(PREF_KEY_CLIENT_SECRET)) {
			if (!QuanemexUtil.isNullOrEmpty(clientSecret)) {
				QuanemexLog.i(TAG, "encrypt clientSecret");

				String clientSecretEncrypt = QuanemexUtil .encrypt(clientSecret);
				prefsEditor .putString(PREF_KEY_CLIENT_SECRET, clientSecretEncrypt);
			}
		} // Game ID 
		else if (keyname.equalsIgnoreCase(PREF_KEY_GAME_ID)) {
			if (!QuanemexUtil.isNullOrEmpty(value)) {
				QuanemexLog.i(TAG, "encrypt gameId");

				String gameIdEncrypt = QuanemexUtil.encrypt(value);
				prefsEditor.putString(PREF_KEY_GAME_ID, gameIdEncrypt);
			}
		} //Access Token
		else if (keyname.equalsIgnoreCase(PREF_KEY_QUANEMEX_TOKEN)) {
			if (!QuanemexUtil.isNullOrEmpty(value)) {
				QuanemexLog.i(TAG, "encrypt accessToken");

				String accessTokenEncrypt = QuanemexUtil.encrypt(value);
				prefsEditor.putString(PREF_KEY_QUANEMEX_TOKEN, accessTokenEncrypt);
			}
		} //QuanemexStates
		else if (keyname.equalsIgnoreCase(PREF_KEY_QUANEMEX_STATE)) {
			// An empty value leaves the stored entry unchanged, though commit still runs.
			if (!QuanemexUtil.isNullOrEmpty(value)) {
				QuanemexLog.i(TAG, "encrypt quanemexState");

				String quanemexStateEncrypt = QuanemexUtil.encrypt(value);
				prefsEditor.putString(PREF_KEY_QUANEMEX_STATE,quanemexStateEncrypt);
			}
		} else {
			//NON VALID PARAMETER
			return;
		}

		// commit writes synchronously; an unrecognised key returns before reaching it, so nothing
		// is written.
		prefsEditor.commit();
		QuanemexLog.i(TAG, "[save] Completed");

	}
	
	/**
	 * Encrypts the client credentials, game id and access token and saves them
	 * to the SharedPreferences file.
	 * 
	 * @param gameId
	 * @param accessToken
	 */
	public void saveInfo(String gameId, String accessToken) {

		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(
				TAG,
				String.format(
						"Saving credential information to file with serviceCode = %1$s, serviceRegion = %2$s, gameId = %1$s, access_token = %2$s",
						serviceCode, serviceRegion, gameId, accessToken));
		QuanemexLog.i(TAG, "----------------------------------------");

		// Uses the same file as GetSharedPerferencesValue, so values saved here are read back only
		// while clientId is unchanged.
		SharedPreferences iDPrefs = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = iDPrefs.edit();

		// client_id
		if (!QuanemexUtil.isNullOrEmpty(clientId)) {
			QuanemexLog.i(TAG, "encrypt clientId");

			String clientIdEncrypt = QuanemexUtil.encrypt(clientId);
			prefsEditor.putString(PREF_KEY_CLIENT_ID, clientIdEncrypt);
		}

		// client_secret
		if (!QuanemexUtil.isNullOrEmpty(clientSecret)) {
			QuanemexLog.i(TAG, "encrypt clientSecret");

			String clientSecretEncrypt = QuanemexUtil.encrypt(clientSecret);
			prefsEditor.putString(PREF_KEY_CLIENT_SECRET, clientSecretEncrypt);
		}

		// game_id 
		if (!QuanemexUtil.isNullOrEmpty(gameId)) {
			QuanemexLog.i(TAG, "encrypt gameId");

			String gameIdEncrypt = QuanemexUtil.encrypt(gameId);
			prefsEditor.putString(PREF_KEY_GAME_ID, gameIdEncrypt);
		}

		// access_token
		if (!QuanemexUtil.isNullOrEmpty(accessToken)) {
			QuanemexLog.i(TAG, "encrypt accessToken");

			String accessTokenEncrypt = QuanemexUtil.encrypt(accessToken);
			prefsEditor.putString(PREF_KEY_QUANEMEX_TOKEN, accessTokenEncrypt);
		}

		// All four entries are written in one commit, so they land in the file together.
		prefsEditor.commit();
		QuanemexLog.i(TAG, "[saveInfo] Completed");
	}

	/**
	 * The state accessors synchronize on lock, and the callbacks in CreateWebView and
	 * quanemexLogin set the state through them.
	 */
	public final boolean isDirectPlay() {
		synchronized (lock) {
			return state.isDirectPlay();
		}
	}

	public final boolean isPlayByQuanemex() {
		synchronized (lock) {
			return state.isPlayByQuanemex();
		}
	}

	public final boolean hasError() {
		synchronized (lock) {
			return state.hasError();
		}
	}

	public final QuanemexState getState() {
		synchronized (lock) {
			return state;
		}
	}

	/**
	 * Holds the lock so callbacks on other threads and readers through getState see one consistent
	 * value.
	 */
	public final void setState(QuanemexState state) {
		synchronized (lock) {
			this.state = state;
		}
	}
}
