// Stand-in for the Google AdMob SDK's AdView: no ad service can be reached here, so the banner
// is a plain view of the banner's size filled with a solid colour, and loadAd only keeps the
// request.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private final AdSize mAdSize;
	private final String mAdUnitId;
	private AdRequest mAdRequest;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		mAdSize = adSize;
		mAdUnitId = adUnitId;
		setBackgroundColor(Color.DKGRAY);
	}

	public void loadAd(AdRequest adRequest)
	{
		mAdRequest = adRequest;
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
