// Stand-in for the Facebook Android SDK's FacebookRequestError: the error a stand-in Request
// reports when its session is not open.
package com.facebook;

public class FacebookRequestError
{
	private final int mErrorCode;
	private final String mErrorType;
	private final String mErrorMessage;

	public FacebookRequestError(int errorCode, String errorType, String errorMessage)
	{
		mErrorCode = errorCode;
		mErrorType = errorType;
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString()
	{
		return "FacebookRequestError(errorCode: " + mErrorCode + ", errorType: " + mErrorType + ", errorMessage: " + mErrorMessage + ")";
	}
}
