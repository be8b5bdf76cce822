package norveNor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quanemex.ossantrain.norveNorTest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server, the launcher activity, and the engine's part (the
 * "engine" log lines of the engine stand-in, and the private methods it calls).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Set by launch, so subclasses use it to drive pause, resume, stop and destroy afterwards.
	 */
	protected ActivityController<norveNorTest> controller;
	protected norveNorTest activity;

	/**
	 * Runs once per test class, before any launch, so requests to the server always find it
	 * running.
	 */
	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	protected norveNorTest launch() {
		// setup takes the activity through create, start and resume, so the tests begin with it in
		// the foreground.
		controller = Robolectric.buildActivity(norveNorTest.class).setup();
		activity = controller.get();
		return activity;
	}

	/** What the engine stand-in was told, one line a call. */
	protected static List<String> engine() {
		// A fresh list on every call, in the order the lines were logged, so tests may compare it
		// whole or take sublists.
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
			lines.add(item.msg);
		}
		return lines;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: background threads answer meanwhile. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds. Between checks it sleeps 10 ms so background threads can post
		// their replies to the looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			// Checked only after the condition fails, so a condition already true returns even if
			// the clock has passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	protected static void awaitEngine(final String line) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return engine().contains(line);
			}
		});
	}

	/** Calls a method the engine calls through JNI, private or not. */
	protected Object call(String name, Object... args) throws Exception {
		// Matches on name and argument count only, and invokes the first match. A null argument,
		// as in sendFacebook, still matches by count.
		for (Method method : dqActivity.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(activity, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The dialog's page finished loading url with these cookies (set after its onCreate cleared them). */
	protected static void finishPage(Dialog dialog, String url, String... cookies) {
		// CookieManager cookies are set before onPageFinished, so the client's handler sees them
		// for this url.
		WebView page = webView(dialog.getWindow().getDecorView());
		for (String cookie : cookies) {
			CookieManager.getInstance().setCookie(url, cookie);
		}
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
	}

	protected static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Depth-first search. The first WebView found in child order wins, and null means the tree
		// has none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
