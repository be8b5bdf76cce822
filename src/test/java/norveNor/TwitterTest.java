/*
 * Exercises the activity's Twitter login, which runs LoginTwitterActivity with request code 100,
 * and its tweets against StandInServer. It also covers the share screen SnsActivity, run with
 * request code 101, which posts to Twitter or Facebook. Activities started for a result are built
 * by hand and their result intents fed back to onActivityResult, so each step of a flow is driven
 * explicitly. Login state lives in the twitter_setting preferences, where status available marks a
 * logged-in user and TwitterUtils keeps the access token.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.facebook.Session;
import com.quanemex.ossantrain.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;
import twitter4j.auth.AccessToken;

/** Twitter, share input, the Twitter helper. */
public class TwitterTest extends AppTestBase {
	@After
	public void closeFacebook() {
		// The active Facebook session is static, so clearing it keeps one test's login out of the
		// next.
		Session.setActiveSession(null);
	}

	@Test
	public void loginThenTweetTextAndImage() throws Exception {
		launch();
		activity.TwitterNinshou();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginTwitterActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(100, started.requestCode);
		// The request token comes from the oauth_token parameter of the auth_url extra, and the
		// server needs it to hand out the matching verifier.
		String requestToken = Uri.parse(started.intent.getStringExtra("auth_url")).getQueryParameter("oauth_token");

		Activity login = Robolectric.buildActivity(LoginTwitterActivity.class, started.intent).setup().get();
		WebView page = (WebView) login.findViewById(R.id.login);
		// Starting a page at the callback URL with the token and verifier must end the login with
		// RESULT_OK.
		shadowOf(page).getWebViewClient().onPageStarted(page, "callback://twitter?oauth_token=" + requestToken
				+ "&oauth_verifier=" + StandInServer.verifierFor(requestToken), null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result is passed on by hand, as nothing here returns it from the built activity.
		activity.onActivityResult(100, Activity.RESULT_OK, shadowOf(login).getResultIntent());

		assertEquals("available", activity.getSharedPreferences("twitter_setting", Context.MODE_PRIVATE).getString("status", null));
		assertTrue(activity.IsTwitterLogin());
		activity.SendTweet("first words");
		assertEquals(dqActivity.TWEET_COMPLETE, activity.GetStatus());
		assertEquals("first words", StandInServer.lastTweet());

		activity.maketweetimage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "ossan.png");
		String path = Environment.getExternalStorageDirectory() + "/ossan.png";
		// maketweetimage writes the bitmap under its file name at the top of external storage.
		assertNotNull(BitmapFactory.decodeFile(path));
		activity.SendTweetUploadImage("with a picture", path);
		assertEquals(dqActivity.TWEET_COMPLETE, activity.GetStatus());
		assertEquals("with a picture", StandInServer.lastTweet());
	}

	@Test
	public void refusedTweetLogsOutAndLoginCancelFails() throws Exception {
		// Status available is set before launch while no access token has been stored, so the
		// activity starts as logged in without a token. The empty tweet must then fail and log the
		// user out.
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_setting", Context.MODE_PRIVATE).edit()
				.putString("status", "available").commit();
		launch();
		activity.SendTweet("");
		assertEquals(dqActivity.TWEET_FAILED, activity.GetStatus());
		assertFalse(activity.IsTwitterLogin());

		activity.SendTweet("again");
		// Once logged out, sending starts the login activity instead and leaves the phase at
		// TWEET_NONE.
		assertEquals(dqActivity.TWEET_NONE, activity.GetStatus());
		assertEquals(LoginTwitterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
		// A cancelled login sets TWEET_FAILED, and SetTwitterPhase can put it back.
		assertEquals(dqActivity.TWEET_FAILED, activity.GetStatus());
		activity.SetTwitterPhase(dqActivity.TWEET_NONE);
		assertEquals(dqActivity.TWEET_NONE, activity.GetStatus());
	}

	@Test
	public void shareInputPostsToTwitterAndFacebook() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_setting", Context.MODE_PRIVATE).edit()
				.putString("status", "available").commit();
		launch();
		// A first argument of 0 posts to Twitter, and the later call with 1, made after
		// loginFacebook, posts to Facebook.
		activity.StartSnsInput(0, "shared words", 0, null);
		activity.onActivityResult(101, Activity.RESULT_OK, pressInSns(R.id.button_send));
		assertEquals(dqActivity.TWEET_COMPLETE, activity.GetStatus());
		assertEquals("shared words", StandInServer.lastTweet());

		call("loginFacebook");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.maketweetimage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "ossan.png");
		activity.StartSnsInput(1, "on the wall", 1, "ossan.png");
		activity.onActivityResult(101, Activity.RESULT_OK, pressInSns(R.id.button_send));
		idle();
		assertEquals(dqActivity.FACEBOOK_SUCCESS, activity.GetFacebookStatus());
	}

	@Test
	public void shareInputCancelOrBackResetsBoth() throws Exception {
		launch();
		activity.SetTwitterPhase(dqActivity.TWEET_FAILED);
		// Both phases are set to failed first, so the reset to NONE by cancel or Back is visible.
		call("SetFacebookPhase", dqActivity.FACEBOOK_FAILED);
		activity.StartSnsInput(0, "never sent", 0, null);
		activity.onActivityResult(101, Activity.RESULT_OK, pressInSns(R.id.button_cancel));
		assertEquals(dqActivity.TWEET_NONE, activity.GetStatus());
		assertEquals(dqActivity.FACEBOOK_NONE, activity.GetFacebookStatus());

		activity.SetTwitterPhase(dqActivity.TWEET_FAILED);
		call("SetFacebookPhase", dqActivity.FACEBOOK_FAILED);
		activity.StartSnsInput(1, "never sent", 1, null);
		activity.onActivityResult(101, Activity.RESULT_OK, pressInSns(0));
		assertEquals(dqActivity.TWEET_NONE, activity.GetStatus());
		assertEquals(dqActivity.FACEBOOK_NONE, activity.GetFacebookStatus());
	}

	/** Opens the input screen the activity started, presses the button (0: Back) and returns its result. */
	private Intent pressInSns(int button) {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, started.requestCode);
		SnsActivity sns = Robolectric.buildActivity(SnsActivity.class, started.intent).setup().get();
		assertEquals(started.intent.getStringExtra("text"), sns.mEditText.getText().toString());
		// When imgfile is absent, concatenation appends the text null, so no file is found and no
		// drawable is expected.
		boolean image = new File(activity.GetSDPath() + started.intent.getStringExtra("imgfile")).exists();
		// The image shows as the left compound drawable only if the img extra is 1 and the file
		// exists.
		assertEquals(started.intent.getIntExtra("img", 0) == 1 && image, sns.mEditText.getCompoundDrawables()[0] != null);
		if (button == 0) {
			sns.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else {
			sns.findViewById(button).performClick();
		}
		assertTrue(sns.isFinishing());
		// Pressing a button must finish SnsActivity, and the caller passes its result intent to
		// onActivityResult.
		return shadowOf(sns).getResultIntent();
	}

	@Test
	public void helperKeepsTheTokenInPrefs() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(TwitterUtils.hasAccessToken(context));
		// Without a stored token, the Twitter instance has no enabled authorization.
		assertFalse(TwitterUtils.getTwitterInstance(context).getAuthorization().isEnabled());
		TwitterUtils.storeAccessToken(context, new AccessToken("7-token", "secret"));
		assertTrue(TwitterUtils.hasAccessToken(context));
		// The token secret is stored in twitter_setting under the key aaaaaaa.
		assertEquals("secret", context.getSharedPreferences("twitter_setting", Context.MODE_PRIVATE).getString("aaaaaaa", null));
		assertEquals("secret", TwitterUtils.loadAccessToken(context).getTokenSecret());
		assertEquals("secret", TwitterUtils.getTwitterInstance(context).getOAuthAccessToken().getTokenSecret());
	}
}
