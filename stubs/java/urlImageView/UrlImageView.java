// Stand-in for the urlImageView library's UrlImageView: an ImageView that loads its image from
// a URL on a background thread and shows it when it arrives.
package urlImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class UrlImageView extends ImageView
{
	private String mImageUrl;

	public UrlImageView(Context context)
	{
		super(context);
	}

	public String getImageUrl()
	{
		return mImageUrl;
	}

	public void setImageUrl(final String url)
	{
		mImageUrl = url;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap bitmap = null;
				InputStream in = null;
				try
				{
					in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
				}
				catch (Exception e)
				{
					Log.w("UrlImageView", "Cannot load " + url + ": " + e);
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				if (bitmap == null)
				{
					return;
				}
				final Bitmap loaded = bitmap;
				post(new Runnable()
				{
					@Override
					public void run()
					{
						// A later setImageUrl replaces this one.
						if (url.equals(mImageUrl))
						{
							setImageBitmap(loaded);
						}
					}
				});
			}
		}).start();
	}
}
