/*
 * Tests two copies of the member SDK, com.quanemex.sdk and com.quanemex.sdk.exception, against
 * StandInServer. They cover stored credentials, account creation, login dialogs and their cookie
 * outcomes, state names, encryption and HTTP errors. Calls that reach the server finish later, so
 * tests either poll a condition through await or collect the reply in an Answer and wait on it.
 * Client ids differ between tests, and tokens are made unique with System.nanoTime, so one test's
 * saved preferences and server registrations don't steer another.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.quanemex.sdk.Quanemex;
import com.quanemex.sdk.QuanemexCore;
import com.quanemex.sdk.QuanemexState;
import com.quanemex.sdk.exception.joylogin;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.http.QuanemexHttpRequest;
import com.quanemex.sdk.util.QuanemexUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The member SDK, its second copy, and the SDK's rules. */
public class QuanemexSdkTest extends AppTestBase {
	/**
	 * Holds one HTTP reply. A status of 0 means no reply has come yet, and await polls until it
	 * changes. The fields are volatile because the reply may arrive on another thread.
	 */
	private static class Answer implements QuanemexHandler.Listener {
		volatile int status;
		volatile String body;

		public void onResponse(int statusCode, byte[] data, Map<String, String> headers) {
			body = new String(data);
			// Status is written after the body because await stops as soon as status is nonzero.
			// Since the write is volatile, it makes the body visible too.
			status = statusCode;
		}

		public void onErrorResponse(int statusCode, String error) {
			body = error;
			status = statusCode;
		}

		Answer await() throws Exception {
			AppTestBase.await(new Callable<Boolean>() {
				public Boolean call() {
					return status != 0;
				}
			});
			return this;
		}
	}

	@Test
	public void memberSdkKeepsCredentialsEncryptedAndRegistersAccounts() throws Exception {
		launch();
		final String token = "sdk" + System.nanoTime();
		Quanemex.initialize(activity, "c20", "s", "300007", "ot", "g20");
		Quanemex.getQuanemexInstance().saveInfo(null, token);
		Quanemex.initialize(activity, "c20", "s", "300007", "ot");
		// Preferences are kept per client id. The stored map must have a gameId key yet show
		// neither the plain game id nor the token, while the getters below still return both, so
		// both are stored encrypted.
		String stored = activity.getSharedPreferences("QuanemexSDK_Preferences_c20", Context.MODE_PRIVATE).getAll().toString();
		assertTrue(stored.contains("gameId="));
		assertFalse(stored.contains("g20") || stored.contains(token));
		assertEquals("g20", Quanemex.getQuanemexInstance().getGameId());
		assertEquals(token, Quanemex.getQuanemexInstance().getAccessToken());

		Quanemex.quanemexCreateServiceAccount("g21");
		// Account creation answers later, and the state turning to PLAY_BY_QUANEMEX marks that it
		// has finished.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return Quanemex.getQuanemexState() == QuanemexState.PLAY_BY_QUANEMEX;
			}
		});
		assertEquals("g21", StandInServer.registeredId(token));
		assertEquals("g21", Quanemex.getQuanemexInstance().getGameId());
		assertTrue(Quanemex.isCreateServiceAccountSuccess());
		assertTrue(Quanemex.checkTokenValid(token));
		assertFalse(Quanemex.checkTokenValid("unknown"));

		Quanemex.initialize(activity, "c20", "s", "300007", "ot");
		Answer login = new Answer();
		QuanemexCore.getInstance().quanemexLogin(login);
		assertEquals("g21", login.await().body);
		assertEquals(QuanemexState.PLAY_BY_QUANEMEX, Quanemex.getQuanemexState());

		Answer created = new Answer();
		Quanemex.getQuanemexInstance().quanemexCreateServiceAccount("g22", created);
		assertTrue(created.await().body.contains("g22"));
		// The listener form of account creation passes on the server's reply but leaves the stored
		// game id at g21.
		assertEquals("g21", Quanemex.getQuanemexInstance().getGameId());
		Quanemex.removeGameId();
		assertEquals("", Quanemex.getQuanemexInstance().getGameId());
		assertEquals(token, Quanemex.getQuanemexInstance().getAccessToken());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.quanemex";
		// Both changes come before the login: a package named com.quanemex is installed, and the
		// saved game id becomes g23, which no account creation in this test used.
		shadowOf(activity.getPackageManager()).installPackage(app);
		Quanemex.getQuanemexInstance().saveInfo("g23", null);
		Answer mismatch = new Answer();
		QuanemexCore.getInstance().quanemexLogin(mismatch);
		mismatch.await();
		assertEquals(QuanemexState.ERROR, Quanemex.getQuanemexState());
		assertEquals("INVALID_GAMEID", Quanemex.getErrorMessage());
	}

	@Test
	public void secondSdkLogsInThroughItsDialogAndCreatesTheAccount() throws Exception {
		launch();
		String token = "copy" + System.nanoTime();
		com.quanemex.sdk.exception.Quanemex.initialize(activity, "c21", "s", "300007", "ot");
		com.quanemex.sdk.exception.Quanemex.quanemexLogin();
		WebView failing = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// -2 is WebViewClient.ERROR_HOST_LOOKUP, and the SDK must keep the description passed with
		// the error as its message.
		shadowOf(failing).getWebViewClient().onReceivedError(failing, -2, "host lookup failed", "https://login.quanemex.com/Default.aspx");
		assertTrue(com.quanemex.sdk.exception.Quanemex.hasError());
		assertEquals("host lookup failed", com.quanemex.sdk.exception.Quanemex.getErrorMessage());
		com.quanemex.sdk.exception.Quanemex.quanemexLogin();
		Dialog login = ShadowDialog.getLatestDialog();
		// The login page's cookie reports status=create with a fresh token. That must close the
		// dialog, set CREATE_ACCOUNT and post one notification.
		finishPage(login, "https://login.quanemex.com/playDirect.aspx", "jmb=status=create&token=" + token);
		idle();
		assertFalse(login.isShowing());
		final com.quanemex.sdk.exception.QuanemexCore core = com.quanemex.sdk.exception.QuanemexCore.getInstance();
		assertEquals(com.quanemex.sdk.exception.QuanemexState.CREATE_ACCOUNT, core.getState());
		final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Cleared so the wait below can spot the notification posted on account creation by the
		// count reaching one.
		notifications.cancelAll();
		com.quanemex.sdk.exception.Quanemex.quanemexCreateServiceAccount("g31");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getAllNotifications().size() == 1;
			}
		});
		assertEquals(com.quanemex.sdk.exception.QuanemexState.PLAY_BY_QUANEMEX, core.getState());
		assertEquals("g31", StandInServer.registeredId(token));

		joylogin page = new joylogin(activity, "https://login.quanemex.com/Default.aspx");
		page.show();
		page.onBackPressed();
		idle();
		// Back must not close this login page: it stays showing and no other dialog replaces it.
		assertTrue(page.isShowing());
		assertSame(page, ShadowDialog.getLatestDialog());

		// Client id c23 has had no login in this test, so creating an account must fail with a
		// message that mentions something required.
		com.quanemex.sdk.exception.Quanemex.initialize(activity, "c23", "s", "300007", "ot");
		com.quanemex.sdk.exception.Quanemex.quanemexCreateServiceAccount("g32");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return com.quanemex.sdk.exception.Quanemex.hasError();
			}
		});
		assertTrue(com.quanemex.sdk.exception.Quanemex.getErrorMessage().contains("required"));
	}

	@Test
	public void loginDialogsWithoutAListenerEndAndKeepNoPassword() {
		launch();
		Quanemex.initialize(activity, "c22", "s", "300007", "ot");
		Dialog plain = new com.quanemex.sdk.QuanemexLoginDialog(activity, "https://login.gamesdk.example/Default.aspx");
		plain.show();
		assertFalse(webView(plain.getWindow().getDecorView()).getSettings().getSavePassword());
		finishPage(plain, "https://login.gamesdk.example/play.aspx", "jmb=status=trial");
		assertFalse(plain.isShowing());
		// Without a listener, a status=trial cookie still closes the dialog and sets DIRECT_PLAY,
		// and neither login dialog may let its WebView save passwords.
		assertEquals(QuanemexState.DIRECT_PLAY, Quanemex.getQuanemexState());

		com.quanemex.sdk.exception.Quanemex.initialize(activity, "c22", "s", "300007", "ot");
		String[] cookies = { "jmb=status=trial", "jmb=status=error", "jmb=status=load" };
		for (String cookie : cookies) {
			joylogin page = new joylogin(activity, "https://login.quanemex.com/Default.aspx");
			page.show();
			assertFalse(webView(page.getWindow().getDecorView()).getSettings().getSavePassword());
			finishPage(page, "https://login.quanemex.com/playDirect.aspx", cookie);
			assertFalse(cookie, page.isShowing());
			// Only status=trial leads to DIRECT_PLAY, while status=error and status=load both end
			// in ERROR.
			assertEquals(cookie, cookie.endsWith("trial") ? com.quanemex.sdk.exception.QuanemexState.DIRECT_PLAY
					: com.quanemex.sdk.exception.QuanemexState.ERROR, com.quanemex.sdk.exception.QuanemexCore.getInstance().getState());
		}
		// The loop ends with status=load, so this is the message that cookie leaves.
		assertEquals("UNSUPPORTED", com.quanemex.sdk.exception.Quanemex.getErrorMessage());
	}

	@Test
	public void stateNamesMatchTheInnerState() {
		// fromString takes inner names such as continue and NONE, not the enum names, and gives
		// null for an unknown name or for null.
		assertEquals(QuanemexState.LOAD, QuanemexState.fromString("continue"));
		assertEquals(QuanemexState.START_LOGIN, QuanemexState.fromString("NONE"));
		assertNull(QuanemexState.fromString("LOAD"));
		assertNull(QuanemexState.fromString(null));
		// The second copy takes Continue with a capital C as well.
		assertEquals(com.quanemex.sdk.exception.QuanemexState.LOAD, com.quanemex.sdk.exception.QuanemexState.fromString("Continue"));
		assertNull(com.quanemex.sdk.exception.QuanemexState.fromString("LOAD"));
	}

	@Test
	public void encryptionRoundTrips() {
		String once = QuanemexUtil.encrypt("id-1");
		assertEquals("id-1", QuanemexUtil.decryptIt(once));
		assertFalse(once.contains("id-1"));
		// Two encryptions of one text differ, so stored values can only be compared after
		// decryptIt, and input it can't decrypt gives null.
		assertNotEquals(once, QuanemexUtil.encrypt("id-1"));
		assertNull(QuanemexUtil.decryptIt("not-encrypted"));
	}

	@Test
	public void httpErrorsReachTheListener() throws Exception {
		assertEquals(404, get("https://api.gamesdk.example/api/ServiceAccount/GetByMainAccountID").await().status);
		// A server that can't be reached must give -1 rather than 0, the status Answer treats as
		// no reply yet.
		assertEquals(-1, get("https://api.gamesdk.example:1/").await().status);
	}

	/**
	 * Sends a request with method 0, no body and an access_token header the server does not know,
	 * and returns the Answer that will hold its reply.
	 */
	private static Answer get(String url) {
		Answer answer = new Answer();
		new QuanemexHttpRequest(0, url, null, answer) {
			public String getBodyContentType() {
				return "application/json";
			}

			public byte[] getPostBody() {
				return null;
			}

			public byte[] getBody() {
				return null;
			}

			public Map<String, String> getHeaders() {
				return Collections.singletonMap("access_token", "unknown");
			}
		}.execute();
		return answer;
	}
}
