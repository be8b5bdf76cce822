/*
 * Shows a full-window WebView dialog for a login page and turns the cookies of its final page into
 * a result. onCreate clears all cookies, builds a spinner dialog and the WebView, and starts
 * loading the given URL; the inner WebViewClient shows the spinner as each page starts and hides
 * it when the page finishes. When a finished page's last path segment matches PLAY and its cookies
 * carry a status entry, that status picks one QuanemexState, the dialog closes and the listener
 * gets an HTTP 200 response with a fixed JSON body. The isDetached flag, kept by the attach and
 * detach callbacks, guards every spinner show and dismissal against a window that is gone. Page
 * load errors, spinner cancel and the back-button confirmation report through onErrorResponse
 * instead.
 */
package com.quanemex.sdk.exception;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.util.QuanemexUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen login dialog around a WebView. When a page whose last path segment is PLAY finishes
 * loading, it reads the result from cookies, sets the QuanemexCore state and reports to the
 * listener.
 */
public class QuanemexLoginDialog extends Dialog {

	public static final String DOMAIN = "login.vendor.example";
	private static final String LOGIN_URL = "login";
	private static final String APP_SCHEME = "quanemex";
	private static final String APP_HOST = DOMAIN;
	/**
	 * Compared case-insensitively with the last path segment of each finished URL; only a page
	 * ending in this name makes the client parse cookies.
	 */
	private static final String PLAY = "playDirect.aspx";

	/**
	 * Any cookie whose name contains this text, not only one equal to it, has its value split into
	 * nested pairs by extractCookies; a cookie named jmblogin would match too.
	 */
	private static final String COOKIE_QUANEMEX_KEY = "jmb";
	/**
	 * Used as a status value, not a cookie name: with a token present it leads to
	 * PLAY_BY_QUANEMEX.
	 */
	private static final String COOKIE_QUANEMEX_LOGIN_KEY = "jmblogin";
	/**
	 * Declared as Object, which Map.containsKey and Map.get accept, so lookups in the String-keyed
	 * cookie map still match.
	 */
	public static final Object COOKIE_STATUS_KEY = "status";
	private static final String COOKIE_TRIAL_KEY = "trial";
	private static final String COOKIE_LOAD_KEY="load";
	/**
	 * Status value that leads to CREATE_ACCOUNT whether or not a token entry is present.
	 */
	private static final String COOKIE_CREATE_KEY = "create";
	/**
	 * Entry holding the token passed to saveInfo for create, jmblogin and load, and holding the
	 * error text for the error status.
	 */
	private static final String COOKIE_TOKEN_KEY = "token";
	private static final String COOKIE_ERROR_KEY="error";

	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	/**
	 * Stays null when the constructor gets a null or empty url, and then setUpWebView loads
	 * nothing.
	 */
	private String mUrl;
	/**
	 * Created in onCreate; shown on each page start and hidden on finish, load error, SSL error or
	 * dismissal.
	 */
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private FrameLayout mContent;
	/**
	 * Null when the two-argument constructor is used; every callback checks it before calling.
	 */
	private QuanemexHandler.Listener mListener;

	/**
	 * True from onDetachedFromWindow until the next onAttachedToWindow; while set, spinner calls
	 * and super.dismiss are skipped.
	 */
	private boolean isDetached = false;
	private final static String TAG = "QuanemexLoginDialog";

	/**
	 * Back presses still reach the onBackPressed override below even though the dialog is not
	 * cancelable.
	 */
	public QuanemexLoginDialog(Context context, String url) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		if (!QuanemexUtil.isNullOrEmpty(url))
			mUrl = url;
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public QuanemexLoginDialog(Context context, String url,
			QuanemexHandler.Listener successListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		if (!QuanemexUtil.isNullOrEmpty(url))
			mUrl = url;
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		mListener = successListener;
	}

	/**
	 * Stops cookie syncing and any loading first, then closes the spinner and the dialog only
	 * while attached, so repeated calls from several callbacks after detachment do no window work.
	 */
	@Override
	public void dismiss() {
		CookieSyncManager.getInstance().stopSync();
		if (mWebView != null)
			mWebView.stopLoading();
		if (!isDetached) {
			if (mSpinner.isShowing())
				mSpinner.dismiss();
			super.dismiss();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		this.isDetached = true;
		super.onDetachedFromWindow();
	}

	@Override
	public void onAttachedToWindow() {
		this.isDetached = false;
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sync manager must exist before dismiss calls getInstance().stopSync(); clearing all
		// cookies means a status cookie left from an earlier run is not read on the PLAY page.
		CookieSyncManager.createInstance(this.getContext());
		CookieManager.getInstance().removeAllCookie();
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mSpinner.setCancelable(false);
		mSpinner.setCanceledOnTouchOutside(false);
		// Cancelling the spinner ends the login as ERROR with the text USER_CANCEL and reports
		// code -1 to the listener.
		mSpinner.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				dismiss();
				QuanemexCore.getInstance().setState(QuanemexState.ERROR);
				Quanemex.setErrorMessage("USER_CANCEL");
				if (mListener != null)
					mListener.onErrorResponse(-1, "USER_CANCEL");
			}
		});

		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContent = new FrameLayout(getContext());
		calculateSize();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setUpWebView();

		setContentView(mContent);
	}

	private void calculateSize() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Sizes the window to the full display in pixels as reported by the default display's
		// metrics.
		this.getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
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
		// Kept hidden until the first page finishes, when onPageFinished makes it visible.
		mWebView.setVisibility(View.INVISIBLE);
		// Black at alpha 0xcc, 204 of 255 or about 80% opaque, behind the WebView.
		webViewContainer.setBackgroundColor(0xcc000000);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);

		if (!QuanemexUtil.isNullOrEmpty(mUrl))
			mWebView.loadUrl(mUrl);
		mWebView.setWebViewClient(new QuanemexWebViewClient());
	}

	/**
	 * Drives the spinner around each page load and, on the PLAY page, maps the status cookie to a
	 * state, saved token, Unity message and listener response.
	 */
	private class QuanemexWebViewClient extends WebViewClient {
		private static final String COOKIE_TRIAL_KEY = "trial";

		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);
			// Cookie header string for the finished URL, such as "a=1; b=2"; null when none is
			// set.
			String cookie = CookieManager.getInstance().getCookie(url);
			QuanemexLog.i(TAG, "cookie: " + (cookie == null ? "null" : "<redacted>"));
			if (!isDetached)
				mSpinner.dismiss();

			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);

			Uri uri = Uri.parse(url);
			String lastSegment = uri.getLastPathSegment();
			QuanemexLog.i(TAG, "lastSegment: " + lastSegment);
			// Parsing happens only when all three hold; any other page just finishes loading and
			// the dialog stays open.
			if (!QuanemexUtil.isNullOrEmpty(lastSegment)
					&& lastSegment.equalsIgnoreCase(PLAY) && cookie != null) {
				Map<String, String> cookies = extractCookies(cookie);
				// When no status entry is found nothing is set or reported, and the dialog stays
				// open on the page.
				if (cookies != null
						&& cookies.containsKey(QuanemexLoginDialog.COOKIE_STATUS_KEY)) {
					// Trimmed and compared case-insensitively, so " Create " selects the create
					// branch.
					String status = cookies
							.get(QuanemexLoginDialog.COOKIE_STATUS_KEY)
							.trim();
					// The token, when present, is saved with an empty first argument; the state is
					// set either way.
					if (status.equalsIgnoreCase(COOKIE_CREATE_KEY)) {
						if (cookies
								.containsKey(QuanemexLoginDialog.COOKIE_TOKEN_KEY)) {
							String token = cookies.get(QuanemexLoginDialog.COOKIE_TOKEN_KEY);
							QuanemexCore.getInstance().saveInfo("", token);
							
						}
						QuanemexCore.getInstance().setState(
								QuanemexState.CREATE_ACCOUNT);
						QuanemexLog.i(TAG, "SendMessageToUnity(CREATE_ACCOUNT)");
						Quanemex.SendMessageToUnity("CREATE_ACCOUNT");
						dismiss();
						if (mListener != null)
							mListener.onResponse(
								HttpURLConnection.HTTP_OK,
								"{\"status\":\"PARSE_COOKIE_COMPLETE\"}"
										.getBytes(), null);
					} else if (status
							.equalsIgnoreCase(QuanemexLoginDialog.COOKIE_QUANEMEX_LOGIN_KEY)) {
						// Without a token this status becomes an ERROR with EMPTY_TOKEN instead of
						// PLAY_BY_QUANEMEX.
						if (cookies
								.containsKey(QuanemexLoginDialog.COOKIE_TOKEN_KEY)) {
							String token = cookies.get(QuanemexLoginDialog.COOKIE_TOKEN_KEY);
							QuanemexCore.getInstance().saveInfo(
									"", token);

							QuanemexCore.getInstance().setState(
									QuanemexState.PLAY_BY_QUANEMEX);
							QuanemexLog.i(TAG,
									"SendMessageToUnity(PLAY_BY_QUANEMEX)");
							Quanemex.SendMessageToUnity("PLAY_BY_QUANEMEX");
							dismiss();
							if (mListener != null)
								mListener.onResponse(
									HttpURLConnection.HTTP_OK,
									"{\"status\":\"PARSE_COOKIE_COMPLETE\"}"
											.getBytes(), null);
						} else {
							QuanemexCore.getInstance().setState(
									QuanemexState.ERROR);
							Quanemex.setErrorMessage("EMPTY_TOKEN");
							dismiss();
							if (mListener != null)
								mListener.onResponse(
									HttpURLConnection.HTTP_OK,
									"{\"status\":\"PARSE_COOKIE_COMPLETE\"}"
											.getBytes(), null);
						}
					} else if (status
							.equalsIgnoreCase(QuanemexLoginDialog.COOKIE_TRIAL_KEY)) {
						// Trial reads no token and sends no Unity message, only the DIRECT_PLAY
						// state and the response.
						QuanemexCore.getInstance().setState(
								QuanemexState.DIRECT_PLAY);
						dismiss();
						if (mListener != null)
							mListener.onResponse(
								HttpURLConnection.HTTP_OK,
								"{\"status\":\"PARSE_COOKIE_COMPLETE\"}"
										.getBytes(), null);
					} else if (status
							.equalsIgnoreCase(QuanemexLoginDialog.COOKIE_ERROR_KEY)
							&& cookies.containsKey(QuanemexLoginDialog.COOKIE_TOKEN_KEY)) {
						// For this status the token entry carries the error text; without one it
						// is UNSUPPORTED, as is load without a token.
						Quanemex.setErrorMessage(cookies.get(QuanemexLoginDialog.COOKIE_TOKEN_KEY));
						QuanemexCore.getInstance().setState(
								QuanemexState.ERROR);
						dismiss();
						if (mListener != null)
							mListener.onResponse(
								HttpURLConnection.HTTP_OK,
								"{\"status\":\"PARSE_COOKIE_COMPLETE\"}"
										.getBytes(), null);	
					} else if (status
							.equalsIgnoreCase(QuanemexLoginDialog.COOKIE_LOAD_KEY)
							&& cookies.containsKey(QuanemexLoginDialog.COOKIE_TOKEN_KEY)) {
						String token = cookies.get(QuanemexLoginDialog.COOKIE_TOKEN_KEY);
						QuanemexCore.getInstance().saveInfo(
								"", token);

						QuanemexCore.getInstance().setState(
								QuanemexState.LOAD);
						QuanemexLog.i(TAG,
								"SendMessageToUnity(LOAD)");
						Quanemex.SendMessageToUnity("LOAD");
						dismiss();
						if (mListener != null)
							mListener.onResponse(
								HttpURLConnection.HTTP_OK,
								"{\"status\":\"PARSE_COOKIE_COMPLETE\"}"
										.getBytes(), null);		
					}else {
						// Reached for unknown statuses and for error or load statuses without a
						// token entry.
						Quanemex.setErrorMessage("UNSUPPORTED");
						QuanemexCore.getInstance().setState(
								QuanemexState.ERROR);
						dismiss();
						if (mListener != null)
							mListener.onResponse(
								HttpURLConnection.HTTP_OK,
								"{\"status\":\"PARSE_COOKIE_COMPLETE\"}"
										.getBytes(), null);
					}
				}

			}

		}

		/**
		 * For "jmb=status=jmblogin&token=abc; other=1", splitting on ";" and then on the first "="
		 * gives jmb and other; jmb's value splits on "&" into status=jmblogin and token=abc, so
		 * the map is {status: jmblogin, token: abc, other: 1}. Returns null for null or empty
		 * input; later duplicate keys overwrite earlier ones.
		 */
		private Map<String, String> extractCookies(String cookie) {
			if (cookie == null)
				return null;
			if (QuanemexUtil.isNullOrEmpty(cookie))
				return null;

			Map<String, String> cookies = new HashMap<String, String>();
			String[] cookiePairs = cookie.split(";");
			// A string of separators only, such as ";", splits into zero pieces because trailing
			// empty strings are dropped.
			if (cookiePairs.length == 0)
				return null;

			for (int i = 0; i < cookiePairs.length; i++) {
				String[] pairs = cookiePairs[i].split("=", 2);
				// Top-level pieces without "=" are skipped.
				if (pairs.length == 2) {
					if (pairs[0].trim().contains(COOKIE_QUANEMEX_KEY)) {// jmb=
						// The jmb cookie value holds its own "&"-separated key=value pairs
						String[] statusAndToken = pairs[1].trim().split("&");
						for (int j = 0; j < statusAndToken.length; j++) {
							// Split without a limit, so an inner piece like a=b=c gives three
							// parts and is dropped, while one with no "=" maps to an empty string.
							String[] statusOrToken = statusAndToken[j]
									.split("=");
							if (statusOrToken.length == 2)
								cookies.put(statusOrToken[0].trim(),
										statusOrToken[1].trim());
							if (statusOrToken.length == 1)
								cookies.put(statusOrToken[0].trim(), "");
						}
					} else {
						cookies.put(pairs[0].trim(), pairs[1].trim());
					}

				}

			}

			return cookies;
		}

		public QuanemexWebViewClient() {
			super();
		}

		/**
		 * Returning false lets the WebView load every navigation itself, so redirects stay inside
		 * the dialog and reach onPageFinished.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		/**
		 * Reports the WebView error code and description, then closes the dialog without setting
		 * any state.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			QuanemexLog.i(TAG, "onReceivedError");
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mListener != null)
				mListener.onErrorResponse(errorCode, description);
			if (!isDetached)
				mSpinner.dismiss();

			dismiss();
		}
		
		/**
		 * Cancels the load and hides the spinner; the dialog stays open and the listener is not
		 * told.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    QuanemexLog.i(TAG, "onReceivedSslError");
			if (!isDetached)
				mSpinner.dismiss();
		    handler.cancel();
		}

		/**
		 * Runs for every page start, including redirects, so the spinner may show several times in
		 * one login.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			QuanemexLog.i(TAG, "Webview loading URL: " + url);

			super.onPageStarted(view, url, favicon);
			if (!isDetached)
				mSpinner.show();
		}

	}

	/**
	 * Steps back through WebView history first; on the first page it asks for confirmation, where
	 * the positive button closes the dialog and reports -1 with "onBackPressed" and the negative
	 * button does nothing.
	 */
	@Override
	public void onBackPressed() {

		if (mWebView.canGoBack())
			mWebView.goBack();
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					QuanemexLoginDialog.this.getContext());
			builder.setTitle("\ufffdT\ufffdw\ufffdn\ufffd\ufffd^\ufffd\ufffd?");
			builder.setPositiveButton("\ufffd\ufffd^",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
							if (mListener != null)
								mListener.onErrorResponse(
										-1,
										"onBackPressed");
						}
					});
			builder.setNegativeButton("\ufffd\ufffd\ufffd\ufffd",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.create().show();
		}
	}

}
