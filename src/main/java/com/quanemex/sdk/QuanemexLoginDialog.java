/*
 * Shows a full-screen WebView on a translucent theme, loads the given URL, and watches each
 * finished page for one whose last path segment is play.aspx, whose cookies carry the login
 * outcome. QuanemexWebViewClient drives the flow: onPageStarted shows a spinner, and
 * onPageFinished hides it and reveals the page. On play.aspx, onPageFinished also parses cookies
 * through extractCookies, stores the token and state in QuanemexCore and Quanemex, dismisses the
 * dialog and answers the listener. The isDetached flag, kept by the attach and detach callbacks,
 * lets spinner and dialog dismissal be skipped while the window is detached.
 */
package com.quanemex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.JsonParser;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.util.QuanemexUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen translucent dialog that hosts the login web page. The outcome is read from cookies
 * once a page whose last path segment is play.aspx finishes loading. It is stored through
 * QuanemexCore and Quanemex, then passed to the listener.
 */
public class QuanemexLoginDialog extends Dialog {
	private static final String TAG = "QuanemexLoginDialog";
	private static final String PLAY = "play.aspx";
	public static final String DOMAIN = "login.gamevendor.example";
	/**
	 * Typed as Object, but containsKey and get accept any Object, so lookups in the String-keyed
	 * cookie map still match the "status" entry.
	 */
	public static final Object COOKIE_STATUS_KEY = "status";
	private static final String COOKIE_CREATE_KEY = "create";
	/**
	 * Any cookie whose name contains this text is unpacked as an ampersand-joined list of
	 * key=value entries instead of being stored under its own name.
	 */
	private static final String COOKIE_QUANEMEX_KEY = "jmb";
	private static final String COOKIE_QUANEMEX_LOGIN_KEY = "jmblogin";
	private static final String COOKIE_TRIAL_KEY = "trial";
	private static final String COOKIE_ERROR_KEY = "error";
	private static final String COOKIE_TOKEN_KEY = "token";
	private static final String COOKIE_LOAD_KEY = "load";
	private static final String APP_SCHEME = "quanemex";
	private static final String LOGIN_URL = "login";
	private static final String APP_HOST = "login.gamevendor.example";
	/**
	 * Stays null when the constructor gets a null or empty url; setUpWebView then loads nothing,
	 * the WebView stays invisible and no page callbacks run.
	 */
	private String mUrl;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private FrameLayout mContent;
	private QuanemexHandler.Listener mListener;
	private Context context;
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);
	/**
	 * True from onDetachedFromWindow until the next onAttachedToWindow; checked before showing or
	 * dismissing the spinner and before super.dismiss.
	 */
	private boolean isDetached = false;

	/**
	 * Without a listener the outcome is still written to QuanemexCore and Quanemex, but no
	 * callback fires, since every listener call checks mListener for null.
	 */
	public QuanemexLoginDialog(Context context, String url) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		if (!QuanemexUtil.isNullOrEmpty(url)) {
			mUrl = url;
		}
		// Back presses are routed to onBackPressed rather than closing the dialog, and outside
		// taps do nothing.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Same setup as the first constructor plus the listener; the soft input mode is applied later
	 * in onCreate for both constructors.
	 */
	public QuanemexLoginDialog(Context context, String url, QuanemexHandler.Listener successListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		if (!QuanemexUtil.isNullOrEmpty(url)) {
			mUrl = url;
		}
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		mListener = successListener;
	}

	@Override
	public void dismiss() {

		// Relies on onCreate having created mSpinner, so this expects the dialog to have been
		// created. The WebView is stopped even when detached; only the window dismissals are
		// skipped.
		CookieSyncManager.getInstance().stopSync();
		if (mWebView != null) {
			mWebView.stopLoading();
		}

		if (!isDetached) {
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
			super.dismiss();
		}

	}

	@Override
	public void onDetachedFromWindow() {
		isDetached = true;
		super.onDetachedFromWindow();
	}

	@Override
	public void onAttachedToWindow() {
		isDetached = false;
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create CookieSyncManager without sync;
		CookieSyncManager.createInstance(getContext());


		// Create CookieManager and clear cookie;
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing all cookies means a status cookie left from an earlier session cannot produce a
		// result on play.aspx.
		cookieManager.removeAllCookie();

		// Initial ProgressDialog
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		mSpinner.setCancelable(false);
		mSpinner.setCanceledOnTouchOutside(false);
		// The spinner is not cancelable by the user, so this runs only if cancel() is called on
		// it; it records ERROR and reports USER_CANCEL with code -1 through onErrorResponse.
		mSpinner.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				QuanemexLoginDialog.this.dismiss();
				QuanemexCore.getInstance().setState(QuanemexState.ERROR);
				Quanemex.setErrorMessage("USER_CANCEL");
				if (mListener != null) {
					mListener.onErrorResponse(-1, "USER_CANCEL");
				}
			}
		});

		// requestWindowFeature has to be called before setContentView, which comes last in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContent = new FrameLayout(getContext());

		calculateSize();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setUpWebView();

		setContentView(mContent);

	}

	/**
	 * Sizes the window to the display in pixels, for example 1080 by 1920 on such a screen, so the
	 * translucent dialog covers the whole screen.
	 */
	private void calculateSize() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setLayoutParams(FILL);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setVisibility(View.INVISIBLE);

		// 0xCC alpha makes the backdrop about 80% opaque black while the WebView is still
		// invisible; onPageFinished later clears mContent's background and shows the page.
		webViewContainer.setBackgroundColor(0xCC000000);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);

		if (!QuanemexUtil.isNullOrEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
		}

		mWebView.setWebViewClient(new QuanemexWebViewClient());
	}

	@Override
	public void onBackPressed() {

		// Back walks the web history first. Only at the first page does it ask whether to leave,
		// and confirming finishes the activity from Quanemex.getActivity(), not just this dialog.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			new AlertDialog.Builder(getContext()).setTitle("提示").setMessage("確定要離開嗎?")
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Activity a = Quanemex.getActivity();
							a.finish();

						}

					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						// Cancelling only closes the alert; the login dialog stays open.
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();
		}
	}

	private class QuanemexWebViewClient extends WebViewClient {
		/**
		 * Shadows the outer COOKIE_TRIAL_KEY with the same value, so the trial branch compares
		 * against "trial" either way.
		 */
		private static final String COOKIE_TRIAL_KEY = "trial";

		public QuanemexWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CookieManager cm = CookieManager.getInstance();
			// Cookies are looked up for the finished page's URL; null when that URL has none,
			// which skips parsing.
			String cookieStr = cm.getCookie(url);

			QuanemexLog.i(TAG, "cookie present: " + (cookieStr != null));

			if (!isDetached) {
				mSpinner.dismiss();
			}

			// Clearing the backdrop and revealing the page happen on every finished page, not only
			// on play.aspx.
			mContent.setBackgroundColor(Color.TRANSPARENT);

			mWebView.setVisibility(View.VISIBLE);

			Uri uri = Uri.parse(url);

			String lastSegment = uri.getLastPathSegment();
			Map<String, String> cookies = null;
			QuanemexLog.i(TAG, "lastSegment: " + lastSegment);

			// The match ignores case and the query string, for example ".../game/PLAY.aspx?x=1"
			// gives last segment "PLAY.aspx", which matches.
			if (!QuanemexUtil.isNullOrEmpty(lastSegment) && lastSegment.equalsIgnoreCase(PLAY) && cookieStr != null) {
				cookies = extractCookies(cookieStr);

				if (cookies != null && cookies.containsKey(COOKIE_STATUS_KEY)) {

					// The status value picks the branch: create, jmblogin, trial, error or load,
					// with anything else, or error or load without a token entry, recorded as
					// UNSUPPORTED. Every branch answers 200 with PARSE_COOKIE_COMPLETE; the actual
					// result lives in the QuanemexCore state and Quanemex's error message.
					String result = cookies.get(COOKIE_STATUS_KEY).trim();

					// For create, the token is saved and the state set only when a token entry
					// exists; otherwise the state is left as it was, yet the dialog still closes
					// and the listener is answered.
					if (result.equalsIgnoreCase(COOKIE_CREATE_KEY)) {

						if (cookies.containsKey(COOKIE_TOKEN_KEY)) {
							String token = cookies.get(COOKIE_TOKEN_KEY);
							// save token
							QuanemexCore.getInstance().saveInfo(null, token);
							QuanemexCore.getInstance().setState(QuanemexState.CREATE_ACCOUNT);
						}
						QuanemexLoginDialog.this.dismiss();

						if (mListener != null) {
							mListener.onResponse(HttpURLConnection.HTTP_OK, "{\"status\":\"PARSE_COOKIE_COMPLETE\"}".getBytes(), null);
						}
					} else if (result.equalsIgnoreCase(COOKIE_QUANEMEX_LOGIN_KEY)) {
						// A jmblogin status without a token becomes ERROR with the message
						// EMPTY_TOKEN.
						if (cookies.containsKey(COOKIE_TOKEN_KEY)) {
							String token = cookies.get(COOKIE_TOKEN_KEY);
							// save token
							QuanemexLog.i(TAG, "Saving token");
							QuanemexCore.getInstance().saveInfo(null, token);
							QuanemexCore.getInstance().setState(QuanemexState.PLAY_BY_QUANEMEX);
							QuanemexLoginDialog.this.dismiss();
							if (mListener != null) {
								mListener.onResponse(HttpURLConnection.HTTP_OK, "{\"status\":\"PARSE_COOKIE_COMPLETE\"}".getBytes(), null);
							}
						} else {
							// Error result
							QuanemexCore.getInstance().setState(QuanemexState.ERROR);
							Quanemex.setErrorMessage("EMPTY_TOKEN");
							QuanemexLoginDialog.this.dismiss();

							if (mListener != null) {
								mListener.onResponse(HttpURLConnection.HTTP_OK, "{\"status\":\"PARSE_COOKIE_COMPLETE\"}".getBytes(), null);
							}
						}
					} else if (result.equalsIgnoreCase(COOKIE_TRIAL_KEY)) {
						// Trial needs no token; only the DIRECT_PLAY state is recorded.
						QuanemexCore.getInstance().setState(QuanemexState.DIRECT_PLAY);
						QuanemexLoginDialog.this.dismiss();

						if (mListener != null) {
							mListener.onResponse(HttpURLConnection.HTTP_OK, "{\"status\":\"PARSE_COOKIE_COMPLETE\"}".getBytes(), null);
						}
					} else if (result.equalsIgnoreCase(COOKIE_ERROR_KEY) && cookies.containsKey(COOKIE_TOKEN_KEY)) {
						// In the error branch, the token entry carries the error message text
						// rather than a token.
						Quanemex.setErrorMessage(cookies.get(COOKIE_TOKEN_KEY));
						QuanemexCore.getInstance().setState(QuanemexState.ERROR);
						QuanemexLoginDialog.this.dismiss();

						if (mListener != null) {
							mListener.onResponse(HttpURLConnection.HTTP_OK, "{\"status\":\"PARSE_COOKIE_COMPLETE\"}".getBytes(), null);
						}
					} else if (result.equalsIgnoreCase(COOKIE_LOAD_KEY) && cookies.containsKey(COOKIE_TOKEN_KEY)) {

						String token = cookies.get(COOKIE_TOKEN_KEY);
						QuanemexCore.getInstance().saveInfo("null", token);
						QuanemexCore.getInstance().setState(QuanemexState.LOAD);
						// Here dismissal is left to GetServiceAccount's callbacks, which run it on
						// the UI thread through context cast to Activity; the listener below is
						// answered whatever the lookup's outcome.
						QuanemexCore.getInstance().GetServiceAccount(token, new QuanemexHandler.Listener() {

							@Override
							public void onResponse(int statusCode, byte[] data, Map<String, String> headers) {

								// Expects the body to be a JSON object whose Message field holds
								// the service account ID, e.g. {"Message":"12345"} gives "12345",
								// which is then saved with a null token.
								String serviceAccountId = new JsonParser().parse(new String(data)).getAsJsonObject()
										.get("Message").getAsString();

								QuanemexLog.i(TAG, "Save ServiceAccountID for load: " + serviceAccountId);

								QuanemexCore.getInstance().saveInfo(serviceAccountId, null);

								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										QuanemexLoginDialog.this.dismiss();
									}
								});
							}

							@Override
							public void onErrorResponse(int statusCode, String data) {
								QuanemexLog.e(TAG, "Failed to GetServiceAccount for load, statusCode: " + statusCode
										+ "; data: " + data);

								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										QuanemexLoginDialog.this.dismiss();
									}
								});
							}
						});

						if (mListener != null) {
							mListener.onResponse(HttpURLConnection.HTTP_OK, "{\"status\":\"PARSE_COOKIE_COMPLETE\"}".getBytes(), null);
						}
					} else {
						Quanemex.setErrorMessage("UNSUPPORTED");
						QuanemexCore.getInstance().setState(QuanemexState.ERROR);
						QuanemexLoginDialog.this.dismiss();
						if (mListener != null) {
							mListener.onResponse(HttpURLConnection.HTTP_OK, "{\"status\":\"PARSE_COOKIE_COMPLETE\"}".getBytes(), null);
						}
					}

				}
			}
		}

		/**
		 * Example: "a=1; jmb=status=load&token=abc; b" yields a→1, status→load and token→abc; "b"
		 * has no "=" and is dropped, and the jmb cookie's own name is not stored. Returns null for
		 * null or empty input, and also for ";" since splitting it gives no parts. Later duplicate
		 * keys overwrite earlier ones.
		 */
		private Map<String, String> extractCookies(String c) {

			if (c == null) {
				return null;
			}

			if (QuanemexUtil.isNullOrEmpty(c)) {
				return null;
			}

			Map<String, String> result = new HashMap<String, String>();
			String[] kvpArray = c.split(";");

			if (kvpArray.length == 0) {
				return null;
			}

			for (int i = 0; i < kvpArray.length; i++) {

				String pair = kvpArray[i];
				// The limit of 2 keeps "=" inside values, e.g. "k=a=b" gives k→"a=b"; entries
				// inside jmb are split without a limit, so an entry with two "=" is dropped there.
				String[] kv = pair.split("=", 2);

				if (kv.length == 2) {

					// the SDK cookie packs its values as "key=value&key=value"
					if (kv[0].trim().contains(COOKIE_QUANEMEX_KEY)) {

						String[] matches = kv[1].trim().split("&");

						for (int m = 0; m < matches.length; m++) {
							String[] mv = matches[m].split("=");

							if (mv.length == 2) {
								result.put(mv[0].trim(), mv[1].trim());
							}

							// An entry with no "=" inside jmb, such as "trial", is stored with an
							// empty value.
							if (mv.length == 1) {
								result.put(mv[0].trim(), "");
							}
						}

					} else {
						result.put(kv[0].trim(), kv[1].trim());
					}
				}
			}

			return result;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every navigation itself, so redirects also
			// pass through onPageStarted and onPageFinished.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			QuanemexLog.i(TAG, "onReceivedError");
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (QuanemexLoginDialog.this.mListener != null) {

				// The WebView's error code and description are passed through unchanged before the
				// dialog closes.
				QuanemexLoginDialog.this.mListener.onErrorResponse(errorCode, description);

			}

			if (!isDetached) {
				mSpinner.dismiss();
			}
			QuanemexLoginDialog.this.dismiss();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			QuanemexLog.i(TAG, "onReceivedSslError");
			if (!isDetached) {
				mSpinner.dismiss();
			}

			// cancel() abandons the page load; only the spinner is closed here, and the dialog
			// itself stays up.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The spinner is shown on every page start, redirects included, and each
			// onPageFinished hides it again.
			QuanemexLog.i(TAG, "Webview loading URL: " + url);

			super.onPageStarted(view, url, favicon);

			if (!isDetached) {
				mSpinner.show();
			}
		}
	}
}
