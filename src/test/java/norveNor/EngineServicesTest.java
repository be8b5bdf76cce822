package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

/** J15 open another app, J16 dates, J17 HTTP, J18 text images (graphics are LEGACY: glyphs are read from the canvas). */
public class EngineServicesTest extends AppTestBase {
	@Test
	public void executeAppViewsTheUriAndTheEngineGetsPackageAndAssets() {
		launch();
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
		assertTrue(activity.ChangeDay());
		assertFalse(activity.ChangeDay());
		assertEquals(now.get(Calendar.YEAR), activity.GetYear());
		assertEquals(now.get(Calendar.MONTH) + 1, activity.GetMonth());
		assertEquals(now.get(Calendar.DATE), activity.GetDay());
	}

	@Test
	public void httpBodyOrFailureReachesTheEngineWithItsId() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = "ranking=3".getBytes("UTF-8");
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
		Bitmap bitmap = (Bitmap) activity.CreateFontBitmap("\u3042\u3044");
		assertEquals(32, bitmap.getWidth());
		assertEquals(32, bitmap.getHeight());
		activity.CreateFontBitmap("g");
		ShadowCanvas canvas = shadowOf(canvasOf(field(activity, "mFontCreator")));
		ShadowCanvas.TextHistoryEvent full = canvas.getDrawnTextEvent(0);
		Paint.FontMetrics metrics = full.paint.getFontMetrics();
		assertEquals("\u3042", full.text);
		assertEquals(16f - (metrics.ascent + metrics.descent) / 2, full.y, 0.01f);
		ShadowCanvas.TextHistoryEvent half = canvas.getDrawnTextEvent(1);
		assertEquals("g", half.text);
		assertEquals(32f - half.paint.getFontMetrics().descent, half.y, 0.01f);
	}

	@Test
	public void fontTextureTakesItsIdAndFillsEveryCellUntilFull() throws Exception {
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
		while (texture.Write("A")) {
		}
		assertFalse(texture.Write("A"));
		ShadowCanvas canvas = shadowOf(canvasOf(texture));
		Set<String> cells = new HashSet<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent glyph = canvas.getDrawnTextEvent(i);
			assertTrue(glyph.x % 32 == 0 && glyph.x + 32 <= 1024 && glyph.y > 0 && glyph.y <= 1024);
			cells.add(glyph.x + "," + (int) ((glyph.y - 1) / 32));
		}
		assertEquals(1024, canvas.getTextHistoryCount());
		assertEquals(1024, cells.size());
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static Canvas canvasOf(Object owner) throws Exception {
		return (Canvas) field(owner, "mCanvas");
	}
}
