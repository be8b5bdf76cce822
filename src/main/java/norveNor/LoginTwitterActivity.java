/*
 * Loads the auth_url extra in a WebView and watches every page the view starts. The first url
 * whose query carries oauth_verifier ends the activity with that verifier as an extra.
 */
package norveNor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanemex.ossantrain.R;

/**
 * Shows Twitter's authorisation page ("auth_url"). When a page leads to a url that carries an
 * oauth_verifier, the verifier goes back to dqActivity with RESULT_OK; Back leaves RESULT_CANCELED.
 */
public class LoginTwitterActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		WebView webView = (WebView) findViewById(R.id.login);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Checked when a page starts loading, so the verifier is caught from the redirect
				// url before its page has to load. A url without the parameter is ignored.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier != null)
				{
					Intent intent = new Intent();
					intent.putExtra("oauth_verifier", verifier);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		// With no auth_url extra, a null url is passed to loadUrl.
		webView.loadUrl(getIntent().getStringExtra("auth_url"));
	}
}
