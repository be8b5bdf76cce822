/*
 * Shows web-page ads from three fixed URLs: a full-screen start dialog that can be turned off for
 * the rest of the day, a banner loaded into a WebView the caller supplies, and an end dialog with
 * dismiss and exit buttons. All three set up their WebView the same way and share one
 * WebViewClient. That client keeps the ad URLs inside the view and sends every other link to an
 * external viewer through the static mContext. Each public method overwrites mContext first, so
 * links open from the context of the most recent call. setBtnExitOnClickListener reads
 * endPageDialog, so showEndPage must run before it.
 */
package com.quanemex.ad.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuanemexAd {

	private static final String AD_START_PAGE_URL = "http://www.ads-host.example/OssanEggs/mobiAD/crazyad.html";
	private static final String AD_BANNER_URL = "http://www.ads-host.example/OssanEggs/mobiAD/appsuggest.html";
	private static final String AD_END_PAGE_URL = "http://www.ads-host.example/OssanEggs/mobiAD/logoutad.html";
	private static final String SHARED_PREFERENCES_NAME = "QUANEMEX_AD_SHARED_PREFERENCES";
	/**
	 * Key for a yyyyMMdd string naming the day the start page was turned off; a missing or empty
	 * value means the page is shown.
	 */
	private static final String SHARED_PREFERENCES_SHOW_DATE = "showDate";
	
//=========================================================================================	
	
	private static Dialog endPageDialog = null;
	
	/**
	 * Context that mWebViewClient uses to start activities for outside links; every public method
	 * sets it before its WebView loads.
	 */
	private static Context mContext;

	// show the start-page ad, unless it was turned off for today
	public static void showStartPage(Context context) {

		mContext = context;
		
		final SharedPreferences sharedPreferences =context.getSharedPreferences(SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
		// A missing key yields an empty string, which never equals a formatted date, so the start
		// page shows on first use.
		final String showDate = sharedPreferences.getString(SHARED_PREFERENCES_SHOW_DATE, "");

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		final String todayDate = df.format(new Date());

		if (showDate.compareTo(todayDate) != 0) {

			final Dialog dialog = new Dialog(context, R.style.MyDialog);
			
			//remove the title of the dialog
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			//no show status bar
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Content is set only after requestFeature above, because window features must be
			// requested before content is added.
			dialog.setContentView(R.layout.start_ad_page);
			dialog.setCancelable(true);

			CheckBox checkBoxIsShowToday = (CheckBox) dialog
					.findViewById(R.id.checkBoxIsShowToday);
			checkBoxIsShowToday
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						// Checking the box stores today's date and closes the dialog. Unchecking
						// it clears the date, so the page shows again on the next call. The edit
						// is committed synchronously in both branches.
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							Editor ed = sharedPreferences.edit();

							if (isChecked) {
								ed.putString(SHARED_PREFERENCES_SHOW_DATE,
										todayDate);

								dialog.dismiss();

							} else
								ed.putString(SHARED_PREFERENCES_SHOW_DATE, "");
							ed.commit();
						}
					});


			ImageView btnDismiss = (ImageView) dialog
					.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// webview
			WebView mWebView = (WebView) dialog.findViewById(R.id.webView);

			// Scale 1 with overview mode and a wide viewport makes the page zoom out to fit the
			// view's width.
			mWebView.setInitialScale(1);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			
			mWebView.setWebViewClient(mWebViewClient);

			mWebView.loadUrl(AD_START_PAGE_URL);

			ViewGroup.LayoutParams mGroupLayoutParams = mWebView.getLayoutParams();

			Log.i("QuanemexAd", "orginal width = " + mGroupLayoutParams.width + ", height = " + mGroupLayoutParams.height );
			
			// get device's width and height
			int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
			int deviceHeight = context.getResources().getDisplayMetrics().heightPixels;

			// The web view takes the full screen width and 80% of its height. For example, a
			// 1080x1920 display gives a 1080x1536 view inside a 1080x1920 dialog window.
			mGroupLayoutParams.width = deviceWidth;
			mGroupLayoutParams.height = (int) (deviceHeight * 0.8);

			Log.i("QuanemexAd", "width = " + mGroupLayoutParams.width + ", height = " + mGroupLayoutParams.height );
			
			// Assigning the params back makes the new width and height take effect at the next
			// layout.
			mWebView.setLayoutParams(mGroupLayoutParams);

			//size the dialog to the device's width and height
			dialog.getWindow().setLayout(deviceWidth, deviceHeight);
			
			dialog.show();
		}

	}

	// load the banner ad into the given webview
	public static void callAdBanner(WebView mWebView, Context context) {
		
		// The caller owns the WebView and where it sits; this method only applies the settings,
		// the shared client and the banner URL, with mContext set so banner links can open.
		mContext = context;
		
		Log.d("My Webview", "callAdBanner");

		mWebView.setInitialScale(1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		
		mWebView.setWebViewClient(mWebViewClient);

		mWebView.loadUrl(AD_BANNER_URL);
	}

	// show the end-page ad with an exit button
	public static void showEndPage(final Context context) {

		mContext = context;
		
		// Kept in a field so the dismiss listener and setBtnExitOnClickListener can reach it; each
		// call replaces the previous dialog.
		endPageDialog = new Dialog(context, R.style.MyDialog);
		endPageDialog.setContentView(R.layout.end_ad_page);
		endPageDialog.setCancelable(true);

		ImageView btnDismiss = (ImageView) endPageDialog.findViewById(R.id.btnDismiss);
		btnDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endPageDialog.dismiss();
			}
		});

		ImageView btnExit = (ImageView) endPageDialog.findViewById(R.id.btnExit);
		// The default exit action finishes the host, so context must be an Activity or the cast
		// throws ClassCastException on click.
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)context).finish();
			}
		});
	
		// webview
		WebView mWebView = (WebView) endPageDialog.findViewById(R.id.webView);

		mWebView.setInitialScale(1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		
		mWebView.setWebViewClient(mWebViewClient);
		
		mWebView.loadUrl(AD_END_PAGE_URL);

		// Unlike the start page, the height comes from the layout file and is reused below as the
		// dialog window height. A MATCH_PARENT or WRAP_CONTENT value passes through as that
		// constant.
		ViewGroup.LayoutParams mGroupLayoutParams = mWebView.getLayoutParams();

		Log.i("QuanemexAd", "orginal width = " + mGroupLayoutParams.width + ", height = " + mGroupLayoutParams.height );
		
		// get device's width and height
		int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
		int deviceHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		Log.i("QuanemexAd", "deviceW = " + deviceWidth + ", deviceH = " + deviceHeight );

		//size the dialog to the device's width and the webview's height
		endPageDialog.getWindow().setLayout(deviceWidth, mGroupLayoutParams.height);
		
		endPageDialog.show();

	}
	
	/**
	 * Replaces the default exit action, which finishes the activity. The button is looked up on
	 * the current endPageDialog.
	 */
	public static void setBtnExitOnClickListener(View.OnClickListener btnExitOnClickListener) {
		ImageView btnExit = (ImageView) endPageDialog.findViewById(R.id.btnExit);
		btnExit.setOnClickListener(btnExitOnClickListener);
	}
	
	private static WebViewClient mWebViewClient = new WebViewClient(){
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Log.i("My Webview", url);
			
			// url is one of the ad pages
			if (url.compareTo(AD_START_PAGE_URL) == 0 
					|| url.compareTo(AD_BANNER_URL) == 0 
					|| url.compareTo(AD_END_PAGE_URL) == 0) {
				
				view.loadUrl(url);
				return false;
			} 
			//open 3rd party url
			else {
				
				// Any other URL, even one that differs from an ad URL only by a query string, goes
				// to an ACTION_VIEW intent started from mContext. Returning true stops the WebView
				// from loading it itself.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(intent);
				return true;
			}
		}
	};
	
}
