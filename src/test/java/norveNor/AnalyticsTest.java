/*
 * Checks, through the "EasyTracker" log lines, that a screen view, an event with its value, and
 * the start and stop of the activity are sent in order.
 */
package norveNor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Analytics: hits and the activity's start and stop reach the tracker. */
public class AnalyticsTest extends AppTestBase {
	@Test
	public void viewsEventsStartAndStopReachTheTracker() throws Exception {
		launch();
		activity.sendView("title screen");
		activity.sendEvent("shop", "buy", "crystal", 5);
		// The hits are sent from the main looper, so they are logged only after it runs.
		idle();
		// Stopping the activity is what logs activityStop. Pausing alone would leave it out of the
		// list.
		controller.pause().stop();
		String name = activity.getClass().getName();
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			hits.add(item.msg);
		}
		assertEquals("[activityStart: " + name + ", send: {&t=appview, &cd=title screen}, "
				+ "send: {&t=event, &ec=shop, &ea=buy, &el=crystal, &ev=5}, activityStop: " + name + "]", hits.toString());
	}
}
