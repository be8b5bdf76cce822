/*
 * Launches the activity once and checks the result. The window is a RelativeLayout with the GL
 * view as its first child. app_version.dat holds the version, and a Twitter status saved in
 * preferences beforehand is read as logged in.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quanemex.ossantrain.R;

import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Launch, and the README's start: norveNorTest created, started and resumed. */
public class LaunchTest extends AppTestBase {
	@Test
	public void launchShowsTheGlViewInTheWindow() throws Exception {
		// Written before launch so the activity reads it during startup. commit makes the write
		// synchronous.
		RuntimeEnvironment.getApplication().getSharedPreferences("twitter_setting", Context.MODE_PRIVATE).edit()
				.putString("status", "available").commit();
		launch();

		View window = activity.findViewById(R.id.window);
		print(window, "");
		assertTrue(window instanceof RelativeLayout);
		assertTrue(((ViewGroup) window).getChildAt(0) instanceof GLSurfaceView);
		assertEquals(R.id.gl_view, ((ViewGroup) window).getChildAt(0).getId());

		// read returns the number of bytes read. The version must be the whole content, up to 16
		// bytes, for the string to match.
		FileInputStream in = activity.openFileInput("app_version.dat");
		byte[] version = new byte[16];
		assertEquals("1.0.0", new String(version, 0, in.read(version)));
		in.close();
		assertTrue(activity.IsTwitterLogin());
	}

	/**
	 * Prints the view tree, with each view's class, id name and size, to standard output. The test
	 * does not check it.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " " + view.getResources().getResourceEntryName(view.getId())
				+ " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
