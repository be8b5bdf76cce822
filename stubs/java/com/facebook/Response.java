// Stand-in for the Facebook Android SDK's Response: no Graph API server can be reached here,
// so a response carries no data, only an error or none.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error)
	{
		mGraphObject = graphObject;
		mError = error;
	}

	public GraphObject getGraphObject()
	{
		return mGraphObject;
	}

	public FacebookRequestError getError()
	{
		return mError;
	}
}
