/*
 * Runs a GET on a background thread for the engine. Only an HTTP 200 body is returned, decoded as
 * UTF-8. Anything else, including any exception, becomes null. The result goes to the native
 * callback on the main thread, together with the id given at construction.
 */
package norveNor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a url for the engine off the UI thread (BeginHttpConnection) and hands the body to the
 * engine with the connection's id; a failure is handed on as a null body.
 */
public class CHttpAccess extends AsyncTask<String, Void, String>
{
	/**
	 * Lets the engine match each result to the request that made it, since several tasks may be
	 * running at once.
	 */
	private int mId;

	public CHttpAccess(int id)
	{
		mId = id;
	}

	@Override
	protected String doInBackground(String... url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url[0]).openConnection();
			// Only 200 counts as success. Other 2xx codes and all errors return null without
			// reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			// The whole body is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		}
		catch (Exception e)
		{
			Log.e("norveNor", e.toString());
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * AsyncTask runs this on the main thread, so the native callback arrives there rather than on
	 * the worker.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		// A null result reaches the engine as it is. The engine tells failure apart only by the
		// missing body.
		onHttpConnectionFinished(mId, result);
	}

	private native void onHttpConnectionFinished(int id, String result);
}
