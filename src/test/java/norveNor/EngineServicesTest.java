/*
 * Checks, on a launched activity, the services the engine calls from Java. These are opening
 * another app, date queries, HTTP requests with ids, text bitmaps, and the glyph texture. The
 * glyph checks read real pixels, measuring where ink lands and comparing it with the paint's
 * metrics.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.quanemex.ossantrain.CFontTexture;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.IntBuffer;
import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

/** Opening another app, dates, HTTP for the engine, text images (graphics are NATIVE: glyphs are read from the pixels). */
public class EngineServicesTest extends AppTestBase {
	@Test
	public void executeAppViewsTheUriAndTheEngineGetsPackageAndAssets() {
		launch();
		// The uri must reach an ACTION_VIEW intent unchanged.
		activity.ExecuteApp("market://details?id=other.app");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("market://details?id=other.app"), started.getData());
		assertEquals("com.quanemex.ossantrain", activity.GetPackageName());
		assertSame(activity.getAssets(), activity.GetAssetManager());
	}

	@Test
	public void changeDayIsTrueOnlyOnTheFirstCallOfADayAndDatesAreToday() {
		launch();
		Calendar now = Calendar.getInstance();
		// The first call on a new day is true and a second call the same day is false.
		assertTrue(activity.ChangeDay());
		assertFalse(activity.ChangeDay());
		assertEquals(now.get(Calendar.YEAR), activity.GetYear());
		// Calendar months start at 0, so the engine's month is one higher, for example 1 for
		// January.
		assertEquals(now.get(Calendar.MONTH) + 1, activity.GetMonth());
		assertEquals(now.get(Calendar.DATE), activity.GetDay());
	}

	@Test
	public void httpBodyOrFailureReachesTheEngineWithItsId() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = "ranking=3".getBytes("UTF-8");
				// Only /body answers 200. Every other path gets 404 with the same body, which
				// CHttpAccess must turn into null.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/body") ? 200 : 404, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			launch();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			activity.BeginHttpConnection(7, base + "/body");
			awaitEngine("onHttpConnectionFinished 7 ranking=3");
			activity.BeginHttpConnection(8, base + "/missing");
			awaitEngine("onHttpConnectionFinished 8 null");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void fontBitmapCentresFullWidthAndSitsHalfWidthOnTheBottomLine() throws Exception {
		launch();
		Paint paint = (Paint) field(field(activity, "mFontCreator"), "mPaint");
		Bitmap bitmap = (Bitmap) activity.CreateFontBitmap("\u3042\u3044");
		// Two full-width characters give a 32 by 32 bitmap.
		assertEquals(32, bitmap.getWidth());
		assertEquals(32, bitmap.getHeight());
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Full-width text is centred vertically. ascent is negative, so for ascent -28 and descent
		// 7 the baseline sits at 16 + 10.5 = 26.5.
		assertEquals(16f - (metrics.ascent + metrics.descent) / 2, baselineIn(bitmap, 0, 0, paint, "\u3042"), 1f);
		activity.CreateFontBitmap("g");
		// Reads the bitmap from the first call, so this relies on CreateFontBitmap drawing the new
		// text into that same bitmap. Half-width text puts its descent on the last row: for
		// descent 7, the baseline is at 25.
		assertEquals(32f - paint.getFontMetrics().descent, baselineIn(bitmap, 0, 0, paint, "g"), 1f);
	}

	@Test
	public void fontTextureTakesItsIdAndKeepsEachGlyphCentredInItsCellUntilFull() throws Exception {
		final int[] bound = { 0 };
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("glGenTextures")) {
					((IntBuffer) args[1]).put(0, 42);
				} else if (method.getName().equals("glBindTexture") && bound[0] == 0) {
					bound[0] = (Integer) args[1];
				}
				return null;
			}
		});
		CFontTexture texture = new CFontTexture(gl);
		assertEquals(42, texture.mTexture);
		assertEquals(42, bound[0]);
		int cells = 9; // the constructor's own writes, whose ink reaches into the next row
		for (; cells < 64; cells++) {
			// The count assumes each Write takes one cell and returns true, even for empty text.
			// This fills cells up to 63.
			assertTrue(texture.Write(""));
		}
		// 32 cells per 1024-pixel row, so cell 64 starts the third row at y = 64.
		assertTrue(texture.Write("\u6f22"));
		assertTrue(texture.Write("A"));
		// cells += 2 counts the two writes above. Each later successful Write adds one, until
		// Write returns false.
		for (cells += 2; texture.Write("A"); cells++) {
		}
		// 1024 cells of 32 px fill a 1024 by 1024 texture. A full texture rejects every further
		// Write.
		assertEquals(1024, cells);
		assertFalse(texture.Write("A"));
		Paint paint = (Paint) field(texture, "mPaint");
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float centre = 16f - (metrics.ascent + metrics.descent) / 2;
		assertEquals(64 + centre, baselineIn(texture.mTextureImage, 0, 64, paint, "\u6f22"), 1f);
		assertEquals(64 + centre, baselineIn(texture.mTextureImage, 32, 64, paint, "A"), 1f);
		// The last cell, 1023, is row 31, column 31, at (992, 992).
		assertEquals(992 + centre, baselineIn(texture.mTextureImage, 992, 992, paint, "A"), 1f);
	}

	/** The baseline of the text drawn in the 32 px cell at x, y, read from the bottom of its ink, which must lie in the cell. */
	private static float baselineIn(Bitmap bitmap, int x, int y, Paint paint, String text) {
		// top and bottom are the first and last rows in the cell that have any non-transparent
		// pixel.
		int top = -1;
		int bottom = -1;
		for (int row = y; row < y + 32; row++) {
			for (int column = x; column < x + 32; column++) {
				if (Color.alpha(bitmap.getPixel(column, row)) > 0) {
					top = top < 0 ? row : top;
					bottom = row;
				}
			}
		}
		Rect ink = new Rect();
		paint.getTextBounds(text, 0, text.length(), ink);
		assertTrue("no ink in the cell", top >= 0);
		// The measured ink height must match the paint's text bounds to within 2 px. Otherwise the
		// cell holds something else.
		assertEquals(ink.height(), bottom + 1 - top, 2);
		// ink.bottom is how far the ink reaches below the baseline. For example, a last ink row of
		// 31 with ink.bottom 4 gives a baseline of 28.
		return bottom + 1 - ink.bottom;
	}

	/**
	 * Looks only at fields declared on the object's own class, not its superclasses.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
