package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import billing.IabHelper;

import com.quanemex.ossantrain.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;

/** Lifecycle to the engine, touches, exit. */
public class LifecycleTest extends AppTestBase {
	@Test
	public void lifecycleReachesTheEngineOnceASurfaceExistsAndWaitsForTheUnlock() {
		launch();
		// The first logged call is onNdkSurfaceCreated, so a pause and resume before any surface
		// reaches the engine as nothing.
		controller.pause().resume();
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, 320, 480);
		activity.onDrawFrame(null);
		controller.pause();
		// Nothing is logged for a frame drawn while paused, so the list holds a single frame call.
		activity.onDrawFrame(null);
		ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE));
		keyguard.setinRestrictedInputMode(true);
		// While input is restricted, resuming does not give focus back. onApplicationGainedFocus
		// waits for ACTION_USER_PRESENT.
		controller.resume();
		activity.onDrawFrame(null);
		assertEquals(Arrays.asList("onNdkSurfaceCreated", "onNdkSurfaceChanged 320 480", "onNdkSurfaceDrawFrame",
				"onApplicationLostFocus"), engine());

		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		activity.onDrawFrame(null);
		keyguard.setinRestrictedInputMode(false);
		controller.pause().resume();
		// Items 4 to 7 follow the first four: focus after the unlock, a frame, then one pause and
		// resume without the keyguard.
		assertEquals(Arrays.asList("onApplicationGainedFocus", "onNdkSurfaceDrawFrame", "onApplicationLostFocus",
				"onApplicationGainedFocus"), engine().subList(4, 8));
	}

	@Test
	public void destroyDisposesThePurchaseHelperEndsTheEngineAndDeletesTheShareImages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File image = new File(Environment.getExternalStorageDirectory(), "ossan.png");
		File shot = new File(Environment.getExternalStorageDirectory(), "ScreenShot.png");
		// Both share images must exist beforehand so that the test proves destroy deletes them.
		assertTrue(image.createNewFile() && shot.createNewFile());
		launch();
		// Destroy sends endActivity exactly once and removes both files.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("endActivity"), engine());
		assertFalse(image.exists() || shot.exists());

		// The paid state is cleared in finally so other tests never inherit it.
		IabHelper.setPaidForTest("paid.sku");
		try {
			activity.onBuyCrystal("paid.sku", "order", "payload");
			idle();
		} finally {
			IabHelper.clearPaidForTest();
		}
		// A purchase after destroy still reports flowed and then failed, both after endActivity.
		assertEquals(Arrays.asList("endActivity", "onPurchasedFlowed", "onPurchasedFailed"), engine());
	}

	@Test
	public void touchesReachTheEngineAsTouchZero() {
		launch();
		// obtain takes down time, event time, action, x, y and meta state. The event has one
		// pointer, which the engine sees as touch 0, with x and y printed as floats.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 15f, 25f, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 16f, 26f, 0));
		assertEquals(Arrays.asList("onTouchesBegan 0 10.0 20.0", "onTouchesMoved 0 15.0 25.0", "onTouchesEnded 0 16.0 26.0"),
				engine());
	}

	@Test
	public void backOpensTheEndPageWhoseExitEndsTheEngineOnTheNextFrame() {
		launch();
		// true means the Back key is consumed and the activity does not finish.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		idle();
		View window = page.getWindow().getDecorView();
		for (int id : new int[] { R.id.btnDismiss, R.id.btnExit }) {
			ImageView button = (ImageView) page.findViewById(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			// Each button must show at its drawable's own size and lie fully inside the window's
			// height.
			assertEquals(button.getDrawable().getIntrinsicWidth(), button.getWidth());
			assertEquals(button.getDrawable().getIntrinsicHeight(), button.getHeight());
			assertTrue(at[1] >= 0 && at[1] + button.getHeight() <= window.getHeight());
		}
		page.findViewById(R.id.btnDismiss).performClick();
		assertFalse(page.isShowing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnExit).performClick();
		// Exit does not finish at once. The next frame draws, then sends onApplicationEnd, and
		// only then does the activity finish.
		assertFalse(activity.isFinishing());
		activity.onDrawFrame(null);
		activity.onDrawFrame(null);
		assertEquals(Arrays.asList("onNdkSurfaceDrawFrame", "onApplicationEnd", "onNdkSurfaceDrawFrame"), engine());
		assertTrue(activity.isFinishing());
	}
}
