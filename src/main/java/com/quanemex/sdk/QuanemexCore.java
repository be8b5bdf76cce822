/*
 * Runs an Android SDK login that stores credentials on the device. requestQuanemex must run first:
 * it sets the static client and service settings and builds the shared instance that getInstance
 * returns. Login either checks a stored access token against a service-account lookup or opens a
 * web login dialog, and it reports each outcome through the caller's listener, sometimes after a
 * second lookup. Game id, token and state live in a SharedPreferences file per client id. save and
 * saveInfo encrypt values on write, and GetSharedPerferencesValue decrypts them on read. The login
 * state is read and written under one lock object.
 */
package com.quanemex.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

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
 * Login state and stored credentials for the SDK. Configuration and the activity live in static
 * fields, so every instance shares them and the last call to requestQuanemex wins.
 */
public class QuanemexCore {
	
	private static final String TAG = "QuanemexCore";
	/**
	 * The preferences file name is this prefix plus clientId, so each client id has its own store.
	 * Calling requestQuanemex with another client id makes later reads and writes use a different
	 * file.
	 */
	private static final String SHARE_PREF_PREFIX = "QuanemexSDK_Preferences_";
	/**
	 * These public keys serve both as stored preference keys and as selectors for
	 * GetSharedPerferencesValue and save, which compare them ignoring case.
	 */
	public static final String PREF_KEY_GAME_ID = "gameId";
	public static final String PREF_KEY_QUANEMEX_TOKEN = "quanemexAccessToken";
	/**
	 * Written by CreateWebView's dialog listener once the page reports PARSE_COOKIE_COMPLETE.
	 */
	private static final String PREF_KEY_QUANEMEX_STATE = "quanemexStates";
	/**
	 * save and saveInfo write these two keys, but GetSharedPerferencesValue has no branch for them
	 * and returns null if asked.
	 */
	private static final String PREF_KEY_CLIENT_ID = "clientId";
	private static final String PREF_KEY_CLIENT_SECRET = "clientSecret";
	
	private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Evaluates to "application/json; charset=utf-8", which each request subclass returns from
     * getBodyContentType.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);
	/**
	 * Package name that hasQuanemexAppInstalled looks up.
	 */
	private static final String QUANEMEX_APP_URI = "com.quanemex";
	/**
	 * CreateWebView appends the service settings, and the stored game id and token when present,
	 * as query parameters.
	 */
	private static final String AUTHENTICATION_ENDPOINT = "https://login.gamesdk.example/Default.aspx";
	
	/**
	 * Set to START_LOGIN by the constructor, then read and changed only through the synchronized
	 * accessors at the end of the class.
	 */
	private QuanemexState state;
	private final Object lock = new Object() ;
	
	/**
	 * Replaced by each requestQuanemex call.
	 */
	private static QuanemexCore quanemexCore = null;
	/**
	 * Static, so building any instance overwrites the activity that every instance uses.
	 */
	private static Activity mActivity = null;
	/**
	 * Replaced each time CreateWebView runs. getLoginDialog returns whichever dialog was built
	 * last.
	 */
	private static QuanemexLoginDialog loginDialog;
		
	/**
	 * A fixed id means a second login notification replaces the first instead of stacking.
	 */
	private static final int ID_NOTIFICATION = 1;
	
	/**
	 * Set true by the constructor, and no code here sets it back.
	 */
	private boolean initialized = false;
			
	/**
	 * These stay empty strings until requestQuanemex runs, so URLs and headers built before then
	 * carry empty values.
	 */
	private static String clientId = "";
	private static String serviceCode = "";
	private static String serviceRegion = "";
	private static String clientSecret = "";
	private static String gameId = "";
	
	
	/**
	 * Returns null until requestQuanemex has run.
	 */
	public static QuanemexCore getInstance() {
		return quanemexCore;
	}

	/**
	 * Calling this directly replaces the static activity but leaves the instance returned by
	 * getInstance unchanged.
	 */
	public QuanemexCore(Activity activity) {
		mActivity = activity;
		state = QuanemexState.START_LOGIN;
		initialized = true;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Stores the five values as given, without null checks, then replaces the singleton. A
	 * previous instance's login state is therefore no longer reachable through getInstance.
	 */
	public static void requestQuanemex(Activity activity, String client_Id, String client_Secret, String _serviceCode, String _serviceRegion, String _gameId) {
		clientId = client_Id;
		clientSecret = client_Secret;
		serviceCode = _serviceCode;
		serviceRegion = _serviceRegion;
		gameId = _gameId;
		
		quanemexCore = new QuanemexCore(activity);
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	public QuanemexLoginDialog getLoginDialog() {
		return loginDialog;
	}
	
	public String getClientId()
	{
		// Maps a null or empty client id to "".
		return (QuanemexUtil.isNullOrEmpty(clientId) ? "" : clientId);
	}
	
	public String getAccessToken()
	{
		// GetSharedPerferencesValue returns null when no activity is set or nothing is stored.
		// Both cases come back as "".
		String accessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);
		return (QuanemexUtil.isNullOrEmpty(accessToken) ? "" : accessToken);
	}
	
	/**
	 * Reads the stored, decrypted id, not the gameId passed to requestQuanemex.
	 */
	public String getGameId()
	{
		String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID);
		QuanemexLog.i(TAG, "GameID: " + gameId);
		return (QuanemexUtil.isNullOrEmpty(gameId) ? "" : gameId);
	}
	
	public Context getApplicationContext() {
		return mActivity.getApplicationContext();
	}
	
	/**
	 * Skips the service-account check that quanemexLogin makes first. The dialog is built and
	 * shown directly, so call this on the UI thread.
	 */
	public void quanemexLoginV2(final QuanemexHandler.Listener completeListener) {
		QuanemexLog.i(TAG, "[QuanemexLoginV2] call CreateWebView");
		CreateWebView(completeListener);
	}
	
	@Deprecated
	public void quanemexLogin(final QuanemexHandler.Listener completeListener) {
		String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID);
		String quanemexAccessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);

		// Both decrypted values must be non-null to attempt the server check. If either is
		// missing, the web login opens immediately.
		if (quanemexAccessToken != null && gameId != null) {	
			GetServiceAccount(quanemexAccessToken, new QuanemexHandler.Listener() {
				@Override
				public void onResponse(int statusCode, byte[] data,
						Map<String, String> headers) {
					QuanemexLog.i(TAG, "GetServiceAccount - onResponse with code="
										+ statusCode + ", reponseString=" + new String(data));
					if (statusCode == HttpURLConnection.HTTP_OK) {
						String gameIdTmp = GetSharedPerferencesValue(PREF_KEY_GAME_ID).trim();
						// The body must be a JSON object whose Message field holds the service
						// account id. Both sides are trimmed and compared ignoring case, so a
						// stored " ab12 " matches a Message of "AB12".
						JsonObject json = new JsonParser().parse(new String(data)).getAsJsonObject();
						String serviceAccountId = json.get("Message").getAsString().trim();
						QuanemexLog.i(TAG, "ServiceAccountId="+serviceAccountId+",gameId=" + gameIdTmp);
						if (gameIdTmp.equalsIgnoreCase(serviceAccountId)) {
							QuanemexLog.i(TAG, "gameId=serviceAccountId");
							setState(QuanemexState.PLAY_BY_QUANEMEX);
							// On a match, the listener receives the trimmed account id as bytes
							// rather than the raw response body.
							completeListener.onResponse(statusCode, serviceAccountId.getBytes(), headers);
						} else {
							QuanemexLog.i(TAG, "gameId!=serviceAccountId");
							// When the ids differ, the web view opens only if the app package is
							// not installed. Otherwise the mismatch ends as ERROR with
							// INVALID_GAMEID, as in CreateWebView's check.
							if (!hasQuanemexAppInstalled()) {
								QuanemexLog.i(TAG, "Going to call CreateWebView");
								// The dialog must be created on the UI thread, and this callback
								// runs wherever the request delivers it, so creation is posted.
								mActivity.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										CreateWebView(completeListener);
									}});
							} else {
								setState(QuanemexState.ERROR);
								Quanemex.setErrorMessage("INVALID_GAMEID");
								completeListener.onResponse(statusCode, data, headers);
							}
						}
					}
				}
				
				@Override
				public void onErrorResponse(int statusCode, String error) {
					QuanemexLog.e(TAG, String.format("statusCode=%1$s, error=%2$s", statusCode, error));
					// Any lookup error falls back to the web login instead of reaching the
					// caller's onErrorResponse.
					mActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							CreateWebView(completeListener);
						}});
				}
			});
		} else {
			CreateWebView(completeListener);
		}
	}
	
	/**
	 * Does nothing when no activity is set. The icon is looked up by name as the app's ic_launcher
	 * drawable, and getIdentifier returns 0 if that name does not exist.
	 */
	public void sendLoginNotification() {
        if (mActivity != null) {
	        int icon_id = mActivity.getResources().getIdentifier("ic_launcher", "drawable", mActivity.getPackageName());
	        Notification noti = new NotificationCompat.Builder(mActivity)
			    .setSmallIcon(icon_id)
			    .setContentTitle("Quanemex")
			    .setContentText("你己登入了Joymobee")
			    .build();
	
		    NotificationManager manager = (NotificationManager) mActivity
		            .getSystemService(Context.NOTIFICATION_SERVICE);
		    manager.notify(ID_NOTIFICATION, noti);
        }
	}

	
	/**
	 * Passes a null body and identifies the caller through headers only. Both callbacks log and
	 * then forward their arguments unchanged to completeListener.
	 */
	protected void GetServiceAccount(final String quanemexAccessToken, final QuanemexHandler.Listener completeListener) {
		
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG, "Calling GetServiceAccount");
		
		// Service code and region are inserted as given, with no encoding step.
		String url = String.format("https://api.gamesdk.example/api/ServiceAccount/GetByMainAccountID?ServiceCode=%1$s&ServiceRegion=%2$s",
				serviceCode,
				serviceRegion);
		QuanemexLog.i(TAG, "Get data from url = " + url);
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexHttpRequest request = new QuanemexHttpRequest(0, url, null, 
				new QuanemexHandler.Listener() {
					@Override
					public void onResponse(int statusCode, byte[] data,
							Map<String, String> headers) {
						
						// new String(data) decodes with the platform default charset, not
						// PROTOCOL_CHARSET.
						String responseString = new String(data);
						QuanemexLog.i(TAG, "----------------------------------------");
						QuanemexLog.i(TAG, "Calling GetServiceAccount onResponse with responseString=" + responseString);
						QuanemexLog.i(TAG, "----------------------------------------");
						
						completeListener.onResponse(statusCode, data, headers);
					}

					@Override
					public void onErrorResponse(int statusCode, String error) {
						QuanemexLog.e(TAG, "----------------------------------------");
						QuanemexLog.e(TAG, "Calling GetServiceAccount onErrorResponse with error=" + error);
						QuanemexLog.e(TAG, "----------------------------------------");
						
						completeListener.onErrorResponse(statusCode, error);
					}
				}) {
			
			@Override
			public String getBodyContentType() {
				return PROTOCOL_CONTENT_TYPE;
			}
		
			// Delegates to getBody, so both body hooks produce the same bytes.
			@Override
	        public byte[] getPostBody() {
	            return getBody();
	        }
			
			@Override
			public byte[] getBody() {
				byte[] body = null;
				try {
					// A null mRequestBody gives a null body; otherwise the string is encoded as
					// UTF-8. The catch only logs, so an encoding failure also yields null.
					body = mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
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
				QuanemexLog.i(TAG, 
						String.format("adding additional Http headers with client_id=%1$s", clientId));
				QuanemexLog.i(TAG, "----------------------------------------");
				
				// A new map is built on each call. The token comes from the method argument
				// captured by this anonymous class, and the client id from the static field at
				// call time.
				Map<String, String> additionalHeader = new HashMap<String, String>();
				
				additionalHeader.put("client_id", clientId);
				additionalHeader.put("access_token", quanemexAccessToken);
				
				return additionalHeader;
			}
		};
		
		request.execute();
	}
	
	/**
	 * The app counts as installed when getPackageInfo finds the package. NameNotFoundException is
	 * the only signal that it is absent.
	 */
	private boolean hasQuanemexAppInstalled() {
		PackageManager packageManager = mActivity.getPackageManager();
		boolean app_installed = false;
		try {
			@SuppressWarnings("unused")
			PackageInfo info = packageManager.getPackageInfo(QUANEMEX_APP_URI,
					PackageManager.GET_ACTIVITIES);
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
		
		// The decrypted stored values, when present, are passed to the login page so it can
		// prefill or resume a session.
		String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID);
		String token = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);
		 
		// For example, with service code "SC", region "R1" and no stored id or token, this yields
		// "…/Default.aspx?servicecode=SC&serviceregion=R1". Game id and token are appended,
		// URL-encoded, only when non-empty.
		String url = AUTHENTICATION_ENDPOINT;
		
		url += String.format("?servicecode=%1$s&serviceregion=%2$s",serviceCode,serviceRegion);
		
		if (!QuanemexUtil.isNullOrEmpty(gameId)) {
			url += String.format("&gameid=%1$s", Uri.encode(gameId));
		}
		
		if (!QuanemexUtil.isNullOrEmpty(token)) {
			url += String.format("&token=%1$s", Uri.encode(token));
		}
		
		// The dialog listener acts only when the JSON status is PARSE_COOKIE_COMPLETE, compared
		// ignoring case. For any other status, neither listener method is called.
		loginDialog = new QuanemexLoginDialog(mActivity, url,
				new QuanemexHandler.Listener() {
			@Override
			public void onResponse(int statusCode, byte[] data,
					Map<String, String> headers) {

				String responseString = new String(data);
				QuanemexLog.i(TAG, "----------------------------------------");
				QuanemexLog.i(TAG, "[QuanemexLoginDialog] onResponse with responseString: "+responseString);
				QuanemexLog.i(TAG, "[QuanemexLoginDialog] QuanemexState: "+quanemexCore.getState());
				QuanemexLog.i(TAG, "----------------------------------------");
				
				JsonObject json = new JsonParser().parse(responseString).getAsJsonObject();
				String status = json.get("status").getAsString();
				if (status.equalsIgnoreCase("PARSE_COOKIE_COMPLETE")) {
					// The state is saved before the recheck below. The stored value is therefore
					// the state at the moment the page finished, not the recheck's result.
					QuanemexState state = getState();
					save(PREF_KEY_QUANEMEX_STATE, state.name());
					// In the Quanemex play state, the stored game id is checked against the
					// service account again before completing. A mismatch moves the state to ERROR
					// with INVALID_GAMEID, and the listener is called either way.
					if (state == QuanemexState.PLAY_BY_QUANEMEX) {
						String accessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);
						
						GetServiceAccount(accessToken, new QuanemexHandler.Listener(){

							@Override
							public void onResponse(int statusCode, byte[] data,
									Map<String, String> headers) {
								String gameIdTmp = GetSharedPerferencesValue(PREF_KEY_GAME_ID).trim();
								QuanemexLog.i(TAG, "PARSE_COOKIE_COMPLETE gameId=" + gameIdTmp);
								String responseString = new String(data);
								JsonObject json = new JsonParser().parse(responseString).getAsJsonObject();
								// Unlike quanemexLogin, this Message is not trimmed. A stored "42"
								// against a Message of "42 " takes the ERROR branch.
								String serviceAccountId = json.get("Message").getAsString();
								if (gameIdTmp.equalsIgnoreCase(serviceAccountId)) {
									setState(QuanemexState.PLAY_BY_QUANEMEX);
								} else {
									setState(QuanemexState.ERROR);
									Quanemex.setErrorMessage("INVALID_GAMEID");
								}
								// The raw body is passed on whether or not the ids matched. The
								// caller tells the two cases apart by reading the state or
								// hasError.
								completeListener.onResponse(statusCode, data, headers);
							}

							@Override
							public void onErrorResponse(int statusCode,
									String error) {
								completeListener.onErrorResponse(statusCode, error);
							}
						});
					} else {
						// Outside PLAY_BY_QUANEMEX, the dialog's own response completes the login
						// without a server check.
						completeListener.onResponse(statusCode, data, headers);
					}
				}
			}

			@Override
			public void onErrorResponse(int statusCode, String error) {
				QuanemexLog.e(TAG, error);
				// ERROR is set before the listener runs, so the listener already sees the new
				// state.
				setState(QuanemexState.ERROR);
				completeListener.onErrorResponse(statusCode, error);
			}
		});
		// Resizes the window when the soft keyboard opens so the page's input fields stay visible.
		loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		loginDialog.show();
	}

	/**
	 * Looks up only the game id, token and state keys, matched ignoring case; any other key, or a
	 * missing activity, gives null. Empty stored strings are returned without decryption.
	 */
	public String GetSharedPerferencesValue(String key) {
		String result = null;
		if (mActivity != null) {
			SharedPreferences prefs = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);

			if (key.equalsIgnoreCase(PREF_KEY_GAME_ID)) {
				result = prefs.getString(PREF_KEY_GAME_ID, null);
				if(!QuanemexUtil.isNullOrEmpty(result)) {
					result = QuanemexUtil.decryptIt(result);
				}
			} else if(key.equalsIgnoreCase(PREF_KEY_QUANEMEX_TOKEN)) {
				result = prefs.getString(PREF_KEY_QUANEMEX_TOKEN, null);
				if(!QuanemexUtil.isNullOrEmpty(result)) {
					result = QuanemexUtil.decryptIt(result);
				}
			} else if(key.equalsIgnoreCase(PREF_KEY_QUANEMEX_STATE)) {
				result = prefs.getString(PREF_KEY_QUANEMEX_STATE, null);
				if(!QuanemexUtil.isNullOrEmpty(result)) {
					result = QuanemexUtil.decryptIt(result);
				}
			}
		}

		return result;
	}

	/**
	 * Sends JSON with client_id and access_token and no extra headers. String.valueOf turns a null
	 * token into the text "null", so a null token with client id "abc" sends
	 * {"client_id":"abc","access_token":"null"}. The caller's listener is passed straight to the
	 * request, with no logging wrapper.
	 */
	public void CheckTokenValid(String accessToken,
			final QuanemexHandler.Listener completeListener) {
		JsonObject bodyJson = new JsonObject();
		bodyJson.addProperty("client_id", String.valueOf(clientId));
		bodyJson.addProperty("access_token", String.valueOf(accessToken));
		String data = bodyJson.toString();

		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG,"Calling CheckAccessToken");
		QuanemexLog.i(TAG, "----------------------------------------");
		
		QuanemexHttpRequest request = new QuanemexHttpRequest(1,
				"https://api.gamesdk.example/api/Oauth/AccessTokenCheck", data, 
				completeListener) {
			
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
					body = mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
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
		        return new HashMap<String, String>();
		    }
		};
		
		// Unlike GetServiceAccount and CreateServiceAccount, this request uses executeNonBlock
		// rather than execute.
		request.executeNonBlock();
	}

	public void CreateServiceAccount(String serviceAccountId,
			QuanemexHandler.Listener completeListener) {
		// The stored token is sent as ApplyOTP. If none is stored, String.valueOf sends the text
		// "null".
		String applyOTP = this.GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);
		JsonObject bodyJson = new JsonObject();
		bodyJson.addProperty("ApplyOTP", String.valueOf(applyOTP));
		bodyJson.addProperty("ServiceAccountID", String.valueOf(serviceAccountId));
		final String data = bodyJson.toString();
		final String creationUrl = "https://api.gamesdk.example/api/ServiceAccount/Registration/ApplyConfirm";

		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG,"Calling CreateServiceAccount with ServiceAccountId: "+ serviceAccountId);
		QuanemexLog.i(TAG, "----------------------------------------");

		// With no activity, this only logs, and completeListener is not called.
		if (mActivity == null) {
			QuanemexLog.e(TAG,"mActivity is null inside CreateServiceAccount");
		} else {
			QuanemexHttpRequest request = new QuanemexHttpRequest(1,
					creationUrl, data, 
					completeListener) {
				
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
						body = mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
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
			        return new HashMap<String, String>();
			    }
			};
			
			request.execute();
		}
	}
	
	// Stores the value encrypted under one of the known keys; other keys are ignored.
	private void save(String key, String value) {
		SharedPreferences prefs = mActivity.getSharedPreferences(
				SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// The client id and secret branches ignore the value argument and encrypt the static
		// fields instead. In every known branch an empty value puts nothing, but commit still
		// runs.
		if (key.equalsIgnoreCase(PREF_KEY_CLIENT_ID)) {
			if(!QuanemexUtil.isNullOrEmpty(clientId)) {
				QuanemexLog.i(TAG, "encrypt clientId");
				editor.putString(PREF_KEY_CLIENT_ID, QuanemexUtil.encrypt(clientId));
			}
		} else if (key.equalsIgnoreCase(PREF_KEY_CLIENT_SECRET)) {
			if(!QuanemexUtil.isNullOrEmpty(clientSecret)) {
				QuanemexLog.i(TAG, "encrypt clientSecret");
				editor.putString(PREF_KEY_CLIENT_SECRET, QuanemexUtil.encrypt(clientSecret));
			}
		} else if (key.equalsIgnoreCase(PREF_KEY_GAME_ID)) {
			if (!QuanemexUtil.isNullOrEmpty(value)) {
				QuanemexLog.i(TAG, "encrypt gameId");
				editor.putString(PREF_KEY_GAME_ID, QuanemexUtil.encrypt(value));
			}
		} else if(key.equalsIgnoreCase(PREF_KEY_QUANEMEX_TOKEN)) {
			if (!QuanemexUtil.isNullOrEmpty(value)) {
				QuanemexLog.i(TAG, "encrypt accessToken");
				editor.putString(PREF_KEY_QUANEMEX_TOKEN, QuanemexUtil.encrypt(value));
			}
		} else if(key.equalsIgnoreCase(PREF_KEY_QUANEMEX_STATE)) {
			if(!QuanemexUtil.isNullOrEmpty(value)) {
				QuanemexLog.i(TAG, "encrypt quanemexState");
				editor.putString(PREF_KEY_QUANEMEX_STATE, QuanemexUtil.encrypt(value));
			}
		} else {
			return;
		}

		// commit writes synchronously, so the value is on disk before any later read in this flow.
		editor.commit();
		QuanemexLog.i(TAG, "[save] Completed");
	}
	
	/**
	 * Removes only the game id; the token and state remain. Afterwards getGameId returns "", and
	 * quanemexLogin goes straight to the web login because the game id reads as null.
	 */
	public void removeGameId() {
		SharedPreferences prefs = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		prefs.edit().remove(PREF_KEY_GAME_ID).commit();
	}
	
	/**
	 * Writes up to four entries in one commit. Null or empty arguments are skipped, so an earlier
	 * stored game id or token is kept rather than cleared.
	 */
	public void saveInfo(String gameId, String accessToken) {
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG, 
				String.format("Saving credential information to file with serviceCode = %1$s, serviceRegion = %2$s, gameId = %3$s",
													serviceCode,
													serviceRegion,
													gameId
								)
					);
		QuanemexLog.i(TAG, "----------------------------------------");
		
		SharedPreferences prefs = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (!QuanemexUtil.isNullOrEmpty(clientId)) {
			QuanemexLog.i(TAG, "encrypt clientId");
			editor.putString(PREF_KEY_CLIENT_ID, QuanemexUtil.encrypt(clientId));
		}
		
		if (!QuanemexUtil.isNullOrEmpty(clientSecret)) {
			QuanemexLog.i(TAG, "encrypt clientSecret");
			editor.putString(PREF_KEY_CLIENT_SECRET, QuanemexUtil.encrypt(clientSecret));
		}
		
		if (!QuanemexUtil.isNullOrEmpty(gameId)) {
			QuanemexLog.i(TAG, "encrypt gameId");
			editor.putString(PREF_KEY_GAME_ID, QuanemexUtil.encrypt(gameId));
		}
		
		if (!QuanemexUtil.isNullOrEmpty(accessToken)) {
			QuanemexLog.i(TAG, "encrypt accessToken");
			editor.putString(PREF_KEY_QUANEMEX_TOKEN, QuanemexUtil.encrypt(accessToken));
		}

		editor.commit();
		QuanemexLog.i(TAG, "[saveInfo] Completed");
	}
	
	/**
	 * This check and the two after it delegate to the current QuanemexState under the lock, so
	 * they never see a state that setState is halfway through replacing.
	 */
	public final boolean isDirectPlay(){
		synchronized (lock){
			return state.isDirectPlay();
		}
	}
	
	public final boolean isPlayByQuanemex(){
		synchronized (lock){
			return state.isPlayByQuanemex();
		}
	}
	
	public final boolean hasError(){
		synchronized (lock){
			return state.hasError();
		}
	}
	
	public final QuanemexState getState(){
		synchronized (lock){
			return state;
		}
	}
	
	/**
	 * The only way to change the state after construction. Login callbacks call it from whatever
	 * thread delivers them.
	 */
	public final void setState(QuanemexState state){
		synchronized (lock){
			this.state = state;
		}
	}

}
