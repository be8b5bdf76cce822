/*
 * Checks the WebViewClient that QuanemexAd.callAdBanner installs: the banner page loads in the
 * view itself, while any other link opens an ACTION_VIEW activity and leaves the banner in place.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanemex.ad.sdk.QuanemexAd;

import org.junit.Test;

/** Ad pages: the banner page, and links in an ad page. */
public class QuanemexAdTest extends AppTestBase {
	@Test
	public void adPagesStayInTheViewOtherLinksOpenAViewer() throws Exception {
		launch();
		WebView view = new WebView(activity);
		QuanemexAd.callAdBanner(view, activity);
		String banner = shadowOf(view).getLastLoadedUrl();
		assertTrue(banner, banner.endsWith("/appsuggest.html"));

		WebViewClient client = shadowOf(view).getWebViewClient();
		// Loading a blank page first means the banner URL seen next must have been loaded again by
		// the client itself.
		view.loadUrl("about:blank");
		assertFalse(client.shouldOverrideUrlLoading(view, banner));
		assertEquals(banner, shadowOf(view).getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(view, "http://shop.example/item"));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://shop.example/item", viewer.getDataString());
		assertEquals(banner, shadowOf(view).getLastLoadedUrl());
	}
}
