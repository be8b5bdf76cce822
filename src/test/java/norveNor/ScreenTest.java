/*
 * Checks three overlays the activity puts on its R.id.window layout: the ad banner, the progress
 * indicator and the ranking icons. Each test shows the overlay and lets pending work run with
 * idle. It then inspects the window's children or the shown dialogs, hides the overlay and checks
 * that it is gone.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quanemex.ossantrain.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import urlImageView.UrlImageView;

/** Banner, indicator, ranking icons. */
public class ScreenTest extends AppTestBase {
	@Test
	public void bannerIsShownOnceAtTheBottomBroughtToFrontAndRemoved() {
		launch();
		ViewGroup window = (ViewGroup) activity.findViewById(R.id.window);
		activity.showAdMob();
		idle();
		assertTrue(activity.isShowAdMob());
		// The banner is the window's last child, a LinearLayout aligned to the parent's bottom.
		View banner = window.getChildAt(window.getChildCount() - 1);
		assertTrue(banner instanceof LinearLayout);
		assertEquals(RelativeLayout.TRUE,
				((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		window.addView(new View(activity));
		activity.showAdMob();
		idle();
		assertEquals(3, window.getChildCount());
		// The window held one child before the banner, so with the new view there are three. A
		// second showAdMob must not add another banner but must move the existing one back to the
		// end.
		assertEquals(banner, window.getChildAt(2));

		activity.removeAdView();
		idle();
		assertEquals(2, window.getChildCount());
		assertEquals(-1, window.indexOfChild(banner));
		assertFalse(activity.isShowAdMob());
	}

	@Test
	public void indicatorShowsOneSpinnerThenNone() {
		launch();
		activity.showIndicator();
		// Showing twice must still leave a single spinner.
		activity.showIndicator();
		idle();
		assertEquals(1, showingSpinners());
		activity.hideIndicator();
		idle();
		assertEquals(0, showingSpinners());
	}

	@Test
	public void rankingIconsOnePerUrlThenHidden() {
		launch();
		activity.showRankingDetailView("http://127.0.0.1:1/one.png", "", "http://127.0.0.1:1/three.png");
		idle();
		// The empty middle URL gets no icon. The images need not load, because only the URLs each
		// UrlImageView keeps are compared.
		assertEquals(Arrays.asList("http://127.0.0.1:1/one.png", "http://127.0.0.1:1/three.png"), iconUrls());
		assertTrue(activity.IsRankingDetailViewAppear());
		activity.hideRakingDetailView();
		idle();
		assertEquals(0, iconUrls().size());
		assertFalse(activity.IsRankingDetailViewAppear());
	}

	private static int showingSpinners() {
		int count = 0;
		// getShownDialogs also lists dialogs that have since been dismissed, so isShowing decides
		// which ones count.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				count++;
			}
		}
		return count;
	}

	private List<String> iconUrls() {
		ViewGroup window = (ViewGroup) activity.findViewById(R.id.window);
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < window.getChildCount(); i++) {
			if (window.getChildAt(i) instanceof UrlImageView) {
				urls.add(((UrlImageView) window.getChildAt(i)).getImageUrl());
			}
		}
		return urls;
	}
}
