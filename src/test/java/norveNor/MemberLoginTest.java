package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.CheckBox;

import com.quanemex.ossantrain.R;
import com.quanemex.sdk.Quanemex;
import com.quanemex.sdk.QuanemexCore;
import com.quanemex.sdk.QuanemexState;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Member login, cloud save/load, daily ad. */
public class MemberLoginTest extends AppTestBase {
	/**
	 * Only finishing this url counts as the end of login. The test below shows that another page
	 * on the same host leaves the dialog open.
	 */
	private static final String PLAY = "https://login.gamesdk.example/play.aspx";

	/**
	 * Opens the login dialog, sets the cookies, finishes the play page and runs the looper, so the
	 * state is already decided on return unless a server call is pending.
	 */
	private void login(String... cookies) {
		activity.TryHijack();
		finishPage(Quanemex.getLoginDialog(), PLAY, cookies);
		idle();
	}

	private static void awaitState(final QuanemexState state) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return Quanemex.getQuanemexState() == state;
			}
		});
	}

	/**
	 * The daily ad is recognised by its "show today" checkbox, since other dialogs are shown too.
	 */
	private static boolean dailyAdShowing() {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest.isShowing() && latest.findViewById(R.id.checkBoxIsShowToday) != null;
	}

	/**
	 * Waits until the newest alert is showing with exactly this string resource as its message,
	 * then returns it.
	 */
	private AlertDialog awaitResult(final int message) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest.isShowing() && activity.getString(message).equals(String.valueOf(shadowOf(latest).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void createAccountRegistersANewIdAndShowsTheDailyAd() throws Exception {
		launch();
		String token = "create" + System.nanoTime();
		login("jmb=status=create&token=" + token);

		assertFalse(Quanemex.getLoginDialog().isShowing());
		assertTrue(dailyAdShowing());
		awaitState(QuanemexState.PLAY_BY_QUANEMEX);
		String id = Quanemex.getQuanemexInstance().getGameId();
		assertEquals(26, id.length());
		assertEquals(id, StandInServer.registeredId(token));
	}

	@Test
	public void eachLoginCookieEndsInItsStateAndTheDailyAd() throws Exception {
		launch();
		activity.TryHijack();
		finishPage(Quanemex.getLoginDialog(), "https://login.gamesdk.example/Default.aspx", "jmb=status=trial");
		assertTrue(Quanemex.getLoginDialog().isShowing());
		assertEquals(QuanemexState.START_LOGIN, Quanemex.getQuanemexState());

		// Other cookies such as a=1 are ignored. Only the jmb cookie's status and token decide the
		// state.
		login("a=1", "jmb=status=trial");
		assertEquals(QuanemexState.DIRECT_PLAY, Quanemex.getQuanemexState());
		assertEquals(26, Quanemex.getQuanemexInstance().getGameId().length());
		assertTrue(dailyAdShowing());

		// Each pair is a cookie and the error message it must leave. A missing token gives
		// EMPTY_TOKEN for jmblogin, an error token is used as the message, and every other case
		// gives UNSUPPORTED.
		String[][] cases = { { "jmb=status=jmblogin", "EMPTY_TOKEN" }, { "jmb=status=error&token=E42", "E42" },
				{ "jmb=status=other&token=T", "UNSUPPORTED" }, { "jmb=status=error", "UNSUPPORTED" },
				{ "jmb=status=load", "UNSUPPORTED" } };
		for (String[] c : cases) {
			login(c[0]);
			assertEquals(c[0], QuanemexState.ERROR, Quanemex.getQuanemexState());
			assertEquals(c[1], Quanemex.getErrorMessage());
			assertTrue(c[0], dailyAdShowing());
		}
	}

	@Test
	public void memberLoginSavesToTheServerAndLoadRestores() throws Exception {
		launch();
		String token = "member" + System.nanoTime();
		login("jmb=status=create&token=" + token);
		awaitState(QuanemexState.PLAY_BY_QUANEMEX);
		String id = StandInServer.registeredId(token);

		login("jmb=status=jmblogin&token=" + token);
		AlertDialog result = awaitResult(R.string.dialog_msg_saveSuccess);
		// The engine's save is called with the member's id and returns 1.
		assertTrue(engine().contains("SaveDataToQuanemex " + id + " -> 1"));
		boolean progressClosed = false;
		// Some progress dialog must have been shown and then closed before the result appears.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			progressClosed |= shown instanceof ProgressDialog && !shown.isShowing();
		}
		assertTrue(progressClosed);
		// The daily ad appears only after the result alert is dismissed.
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(result.isShowing());
		assertTrue(dailyAdShowing());
		activity.SaveWithGameId();
		assertTrue(engine().contains("PutGameId " + id));

		login("jmb=status=load&token=" + token);
		awaitResult(R.string.dialog_msg_loadSuccess);
		assertEquals(id, Quanemex.getQuanemexInstance().getGameId());
		assertTrue(engine().contains("RestoreDataFromQuanemex " + id + " -> 1"));
	}

	@Test
	public void syncResultCodesPickTheMessage() throws Exception {
		launch();
		// The last argument is the stored game id, which the syncs below send to the server.
		Quanemex.initialize(activity, "300007ot", "", "300007", "ot", "saved1");
		sync(false, R.string.dialog_msg_saveSuccess);
		sync(true, R.string.dialog_msg_loadSuccess);
		// Switching to a different id makes the load find no record.
		Quanemex.getQuanemexInstance().saveInfo("other1", null);
		sync(true, R.string.dialog_msg_recordNoFound);
		Quanemex.removeGameId();
		// With no id at all, a load asks for a reinstall and a save fails.
		sync(true, R.string.dialog_msg_loadFailedNeedUninstall);
		sync(false, R.string.dialog_msg_saveFailed);
	}

	private void sync(boolean load, int message) throws Exception {
		new dqActivity.PlayerDataSyncWithServer(load).execute();
		awaitResult(message);
	}

	@Test
	public void saveWithGameIdHandsTheIdOnlyForAMember() throws Exception {
		launch();
		Quanemex.initialize(activity, "300007ot", "", "300007", "ot", "g8");
		QuanemexState[] states = { QuanemexState.START_LOGIN, QuanemexState.DIRECT_PLAY, QuanemexState.ERROR,
				QuanemexState.LOAD };
		for (QuanemexState state : states) {
			QuanemexCore.getInstance().setState(state);
			activity.SaveWithGameId();
			// Of these four states, only LOAD passes the id to the engine.
			assertEquals(state.toString(), state == QuanemexState.LOAD, engine().contains("PutGameId g8"));
		}
	}

	@Test
	public void dailyAdShowsOnceADayUnlessTurnedOff() throws Exception {
		launch();
		dqActivity.TryShowDailyAdView();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(dailyAdShowing());
		CheckBox notToday = (CheckBox) ad.findViewById(R.id.checkBoxIsShowToday);
		// Ticking the box closes the ad, and the next try shows no new dialog.
		notToday.performClick();
		assertFalse(ad.isShowing());
		dqActivity.TryShowDailyAdView();
		assertSame(ad, ShadowDialog.getLatestDialog());

		// Unticking empties the stored showDate, so the next try opens a new ad dialog.
		notToday.performClick();
		assertEquals("", activity.getSharedPreferences("QUANEMEX_AD_SHARED_PREFERENCES", Context.MODE_PRIVATE)
				.getString("showDate", null));
		dqActivity.TryShowDailyAdView();
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(ad, again);
		assertTrue(dailyAdShowing());
		again.findViewById(R.id.btnDismiss).performClick();
		assertFalse(again.isShowing());
	}
}
