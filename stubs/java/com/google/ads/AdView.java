// Stand-in for the Google AdMob SDK's AdView: no ad service can be reached here, so the banner
// is a plain view of the banner's size filled with a solid colour, and loadAd does nothing with the
// request.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private final AdSize mAdSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		mAdSize = adSize;
		setBackgroundColor(Color.DKGRAY);
	}

	public void loadAd(AdRequest adRequest)
	{
		// No ad service here: the banner stays the plain view.
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width;
		if (mAdSize.getWidth() < 0)
		{
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		else
		{
			width = resolveSize((int) (mAdSize.getWidth() * density + 0.5f), widthMeasureSpec);
		}
		int height = resolveSize((int) (mAdSize.getHeight() * density + 0.5f), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
