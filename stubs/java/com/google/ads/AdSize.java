// Stand-in for the Google AdMob SDK's AdSize: a banner size in dp; a width of -1 means the
// full width of the parent.
package com.google.ads;

public class AdSize
{
	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}
}
