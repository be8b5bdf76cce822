// Stand-in for the Facebook Android SDK's Session: sign-in cannot be had here, so a session
// opens at once when asked, permissions asked for are simply granted, and nothing is kept
// across restarts. No token is ever cached, so a new session is always CREATED.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		StatusCallback callback;

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setCallback(StatusCallback statusCallback)
		{
			callback = statusCallback;
			return this;
		}
	}

	public static class NewPermissionsRequest
	{
		List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			this.permissions = permissions;
		}
	}

	private static Session sActiveSession;

	private SessionState mState;
	private final List<String> mPermissions = new ArrayList<String>();

	public Session(Context context)
	{
		mState = SessionState.CREATED;
	}

	public static synchronized Session getActiveSession()
	{
		return sActiveSession;
	}

	public static synchronized void setActiveSession(Session session)
	{
		sActiveSession = session;
	}

	public static void saveSession(Session session, Bundle bundle)
	{
		// Nothing to save: this stand-in keeps no token.
	}

	public void openForRead(OpenRequest openRequest)
	{
		mState = SessionState.OPENED;
		if (openRequest != null && openRequest.callback != null)
		{
			openRequest.callback.call(this, mState, null);
		}
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest)
	{
		for (String permission : newPermissionsRequest.permissions)
		{
			if (!mPermissions.contains(permission))
			{
				mPermissions.add(permission);
			}
		}
	}

	public void closeAndClearTokenInformation()
	{
		mState = SessionState.CLOSED;
		mPermissions.clear();
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public SessionState getState()
	{
		return mState;
	}

	public boolean isOpened()
	{
		return mState.isOpened();
	}

	public boolean isClosed()
	{
		return mState.isClosed();
	}

	public List<String> getPermissions()
	{
		return mPermissions;
	}
}
