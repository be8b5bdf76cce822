// Stand-in for the Google AdMob SDK's AdRequest: no ad service can be reached here, so a
// request only keeps the test devices it was given.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	private final Set<String> mTestDevices = new HashSet<String>();

	public AdRequest addTestDevice(String testDevice)
	{
		mTestDevices.add(testDevice);
		return this;
	}
}
