/*
 * Draws one character into a single reusable 32x32 alpha-only bitmap. onCreate builds the
 * FontCreator, and CreateFontBitmap passes it the message's first character. Every call clears and
 * redraws that same bitmap, so an earlier result changes on the next call.
 */
package com.quanemex.ossantrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;

import norveNor.dqActivity;

public class norveNorTest extends dqActivity{
	private FontCreator mFontCreator = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFontCreator = new FontCreator();

    }


	public Object CreateFontBitmap(String message)
	{
		// Only the first character is drawn; an empty message throws
		// StringIndexOutOfBoundsException.
		return mFontCreator.CreateFontBitmap(message.charAt(0));
	}


	/**
	 * フォント画像クラス
	 *
	 */
	private class FontCreator{
		private Bitmap mBitmap = null;
		private Canvas mCanvas = null;
		private Paint mPaint = null;
		private FontMetrics mFontMetrics = null;


		public FontCreator()
		{
			// ALPHA_8 keeps only coverage, so the paint's RGB is dropped and only its alpha
			// counts.
			mBitmap = Bitmap.createBitmap(32,32, Bitmap.Config.ALPHA_8);
			mCanvas = new Canvas(mBitmap);
	        mPaint = new Paint();

	        // テキストのサイズ(全角フォントの大きさに合わせる)
			mPaint.setTextSize(32);
	        // 使用するフォントを設定
	        mPaint.setTypeface(Typeface.MONOSPACE);
	        // アンチエイリアスをかける(ピクセルとピクセルの間を補正して綺麗に表示する)
	        mPaint.setAntiAlias(true);
	           // テキストの色を設定する
	        mPaint.setARGB(255, 0, 0, 0);
	        // フォントの属性を取得
	        mFontMetrics = mPaint.getFontMetrics();
		}

		/**
		 * フォント表示可能な大きさを判定
		 * @param size (表示領域　ピクセルサイズ)
		 * @param HP  (Paintクラス)
		 */
		protected int fontTestXY(int size,Paint HP){
			int fontSize = 12;

			// Tries sizes 32, 30, … 4 and keeps the first whose ascent magnitude plus descent fits
			// in size, else 12; HP is left at the last size tried.
			for(int a = 32 ; a > 2 ; a = a - 2 ){
				HP.setTextSize(a);
				FontMetrics HFM = HP.getFontMetrics();
				if(size >= (int) (Math.abs(HFM.ascent) + HFM.descent)){
					fontSize = a;
					break;
				}
			}
			return fontSize;
		}


        /**
         * 文字列が全角か否か判定
         */
        public boolean isZenkaku(String InputString)
        {
            // True when no character is printable ASCII or half-width katakana; an empty string
            // also matches.
            return (InputString.matches("[^ -~｡-ﾟ]*") == true);
        }




		public Bitmap CreateFontBitmap(char charCode)
		{
			// 背景を透過色で埋めます
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// 全角文字調整
			if(isZenkaku(String.valueOf(charCode))){
				mPaint.setTextSize(32.0f);
		        mFontMetrics = mPaint.getFontMetrics();
		        // Baseline 16 − (ascent+descent)/2 centres the glyph box vertically, since ascent
		        // is negative.
		        mCanvas.drawText(String.valueOf(charCode), 0.0f,
		        					((32.0f / 2.0f) - ((mFontMetrics.ascent + mFontMetrics.descent) * 0.5f)),
		        					mPaint);
			}else{
		        // フォントの属性を設定します
				mPaint.setTextSize(28.0f);
		        mFontMetrics = mPaint.getFontMetrics();

		        // フォントの下部分が画像の下部分に合うように位置調整
		        mCanvas.drawText(String.valueOf(charCode), 0.0f, (32.0f - mFontMetrics.descent) , mPaint);

			}
			// The same bitmap instance is returned each time.
			return mBitmap;
		}
	}
}
