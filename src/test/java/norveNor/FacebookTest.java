/*
 * Drives dqActivity's Facebook methods the way the engine does. It covers login and the wall
 * permission, posting text and a photo, and logout. It also checks that posting with a closed
 * session fails, and that the next login opens a new session.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.facebook.Session;

import org.junit.After;
import org.junit.Test;

/** Facebook, as the engine calls it. */
public class FacebookTest extends AppTestBase {
	/**
	 * The active session is static, so it is cleared after each test to keep one test's login from
	 * leaking into the next.
	 */
	@After
	public void closeFacebook() {
		Session.setActiveSession(null);
	}

	@Test
	public void loginAskWallAndPostTextAndPhoto() throws Exception {
		launch();
		call("loginFacebook");
		assertEquals(true, call("IsFacebookLogin"));
		assertEquals(false, call("IsWall"));
		call("prepareWall");
		// Obtaining the wall permission finishes on the main looper, so IsWall turns true only
		// after it runs.
		idle();
		assertEquals(true, call("IsWall"));

		call("sendFacebook", "words", null);
		// The status stays SENDING until the looper delivers the post's result.
		assertEquals(dqActivity.FACEBOOK_SENDING, activity.GetFacebookStatus());
		idle();
		assertEquals(dqActivity.FACEBOOK_SUCCESS, activity.GetFacebookStatus());
		call("ClearFacebookPhase");
		assertEquals(dqActivity.FACEBOOK_NONE, activity.GetFacebookStatus());

		// Writes the image to external storage under this name, then passes its full path as the
		// photo to post.
		activity.maketweetimage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "shogo.png");
		call("sendFacebook", "a caption", Environment.getExternalStorageDirectory() + "/shogo.png");
		idle();
		assertEquals(dqActivity.FACEBOOK_SUCCESS, activity.GetFacebookStatus());

		call("logoutFacebook");
		assertEquals(false, call("IsFacebookLogin"));
	}

	@Test
	public void closedSessionFailsAndNextLoginOpensANewOne() throws Exception {
		launch();
		call("loginFacebook");
		call("logoutFacebook");
		call("sendFacebook", "words", null);
		idle();
		assertEquals(dqActivity.FACEBOOK_FAILED, activity.GetFacebookStatus());

		call("ClearFacebookPhase");
		// The status was cleared just before, yet after a pause and resume it reads FAILED again.
		controller.pause().resume();
		assertEquals(dqActivity.FACEBOOK_FAILED, activity.GetFacebookStatus());

		Session closed = Session.getActiveSession();
		call("loginFacebook");
		// Logging in after logout must replace the closed session object rather than reopen it.
		assertTrue(closed != Session.getActiveSession());
		assertEquals(true, call("IsFacebookLogin"));
	}
}
