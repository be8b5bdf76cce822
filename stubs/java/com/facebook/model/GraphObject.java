// Stand-in for the Facebook Android SDK's GraphObject: no Graph API server can be reached here,
// so no result data ever comes back. This only gives the type the callers name.
package com.facebook.model;

public interface GraphObject
{
}
