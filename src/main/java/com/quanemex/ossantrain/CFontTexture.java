/*
 * Builds a glyph atlas. The constructor creates a GL texture name with linear filtering and repeat
 * wrapping, then an 8-bit alpha 1024x1024 bitmap. Write draws strings into that bitmap in 32-pixel
 * cells, left to right and top to bottom. The bitmap and the texture name are public fields.
 */
package com.quanemex.ossantrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CFontTexture {
	
	public Bitmap mTextureImage;
	public int mTexture;
	private Paint mPaint;
	private Paint.FontMetrics mFontMetrics;
	private Canvas mCanvas;
	

	private int mDraw_x;
	private int mDraw_y;
	
	public CFontTexture(GL10 cgl) {
		// If glGenTextures writes nothing, mTexture stays -1.
		IntBuffer texBuf = IntBuffer.allocate(1);
		texBuf.put(0, -1);
		cgl.glGenTextures(1, texBuf);
		mTexture = texBuf.get(0);
				
		cgl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
		cgl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT );
		cgl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT );
		cgl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
		cgl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
		// Unbinding restores texture 0 so later GL calls don't change this texture.
		cgl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		
		mTextureImage = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ALPHA_8);
		mCanvas = new Canvas(mTextureImage);
		mPaint = new Paint();
		mPaint.setTextSize(32.0f);
		mPaint.setAntiAlias(true);
		mPaint.setARGB(255, 0, 0, 0);
		mFontMetrics = mPaint.getFontMetrics();
		mDraw_x = mDraw_y = 0;
		
		// Fills the first nine cells, so the first later Write starts at x = 288 on row 0.
		Write("\ufffd\ufffd");
		Write("\ufffd\ufffd");
		Write("\ufffd\ufffd");
		Write("\ufffd\ufffd");
		Write("\ufffd\ufffd");
		Write("\ufffdB");
		Write("\ufffdE");
		Write("\ufffdO");
		Write("\ufffdA");
	}

	// draws text into the next 32px cell, wrapping rows; false once the bitmap is full
	public boolean Write(String text) {
		int w_size = 32;
		// A row holds 32 cells. At x = 992 the cell still fits, since 992 + 32 = 1024 is not over
		// 1024. The next call wraps to the next row. After 32 rows the 1025th call returns false,
		// and every call after that does too.
		if (mDraw_x + w_size > 1024) {
			mDraw_x = 0;
			mDraw_y += w_size;
		}
		if (mDraw_y >= 1024)
			return false;
		// Centres the text in its cell. Ascent is negative, so ascent -30 and descent 8 put the
		// baseline at mDraw_y + 16 + 11.
		float y = mDraw_y + w_size / 2 - (mFontMetrics.ascent + mFontMetrics.descent) * 0.5f;
		mCanvas.drawText(text, mDraw_x, y, mPaint);
		mDraw_x += w_size;
		return true;
	}
	
}
