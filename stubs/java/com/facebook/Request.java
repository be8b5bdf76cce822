// Stand-in for the Facebook Android SDK's Request: no Graph API server can be reached here, so
// a request is not sent anywhere. It succeeds when its session is open and fails otherwise;
// the callback is run on the main thread.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final Callback mCallback;
	private final Bundle mParameters = new Bundle();

	private Request(Session session, Callback callback)
	{
		mSession = session;
		mCallback = callback;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback)
	{
		Request request = new Request(session, callback);
		request.mParameters.putString("message", message);
		return request;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback)
	{
		Request request = new Request(session, callback);
		request.mParameters.putParcelable("picture", image);
		return request;
	}

	public Bundle getParameters()
	{
		return mParameters;
	}

	public void executeAsync()
	{
		FacebookRequestError error = null;
		if (mSession == null || !mSession.isOpened())
		{
			error = new FacebookRequestError(-1, "SessionNotOpen", "The session is not open.");
		}
		final Response response = new Response(null, error);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mCallback != null)
				{
					mCallback.onCompleted(response);
				}
			}
		});
	}
}
