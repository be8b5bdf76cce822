/*
 * Shows a text box for writing a post, filled from the launching intent's extras. When the img
 * extra is 1, a picture from external storage is drawn beside the text. mType 0 gives the twitter
 * title and button text, and any other value gives Facebook. Cancel, the back key and send all
 * return the launching intent with setResult(RESULT_OK) and finish. Code 0 in that intent means
 * cancelled, and Code 1 carries the edited text plus the type and image extras.
 */
package norveNor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quanemex.ossantrain.R;

public class SnsActivity extends Activity{
	EditText mEditText;
	int mType;
	int mImg;
	String mStr;
	String mImgfile;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.sns);

	
		Intent intent = getIntent();
		
		// Missing extras default to 0 for the ints and to null for the strings.
		mType = intent.getIntExtra("type2", 0);
		mImg = intent.getIntExtra("img", 0);
		mStr = intent.getStringExtra("text");
		mImgfile = intent.getStringExtra("imgfile");
		
		mEditText = (EditText) findViewById(R.id.edit_text);
		mEditText.setText(mStr);
		mEditText.setGravity(Gravity.TOP);
		//イメージありの場合のHint
		if(mType==1&&mImg==1)
			mEditText.setHint("（請輸入文字隨圖片一起發佈）");

		//イメージがある場合表示
		if(mImg==1) {
			// With an external storage path of "/sdcard", imgfile "Tsumekome_temp02.png" resolves
			// to "/sdcard/Tsumekome_temp02.png".
			String filepath	= GetSDPath()+mImgfile;
			Drawable d = Drawable.createFromPath(filepath);
			// createFromPath returns null when the file can't be decoded, and then the text box
			// shows no image.
			if(d != null) {
				if(mImgfile.equals("Tsumekome_temp02.png")) {
					// setCompoundDrawables draws using the drawable's own bounds, so they must be
					// set first: 100x100 for that one file and 150x100 for any other.
					d.setBounds(0, 0, 100, 100);
				}
				else {
					d.setBounds(0, 0, 150, 100);
				}
				mEditText.setCompoundDrawables(d, null, null, null);
			}
		}

		//button	
		CancelBtn();
		SendBtn();
		
		//ActionBar					
		if(mType==0)
			setTitle("twitter");
		else
			setTitle("Facebook");
		
		
		if (isFinishing()) {
			finish();
		}
	}
	
	//キャンセルボタン
	public void CancelBtn() {
		Button btn = (Button) findViewById(R.id.button_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The launching intent is reused as the result, with Code 0 marking a cancel.
				Intent intent = getIntent();
				intent.putExtra("Type","Sns");
				intent.putExtra("Code",0);
				SnsActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	//発信ボタン
	public void SendBtn() {
		Button btn = (Button) findViewById(R.id.button_send);
		if(mType==0)
			btn.setText("つぶやく");		
		else
			btn.setText("發佈");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result carries Code 1 with the edited text in Value, and echoes the type,
				// img and imgfile values so the caller can post them.
				Intent intent = getIntent();
				String res = mEditText.getText().toString();
				intent.putExtra("Type","Sns");
				intent.putExtra("Type2",mType);
				intent.putExtra("img",mImg);
				intent.putExtra("imgfile",mImgfile);
				intent.putExtra("Code",1);
				intent.putExtra("Value",res);
				SnsActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	@Override
	 public boolean onKeyDown(int key, KeyEvent event)
	 {
		switch(key)
		 {
			case KeyEvent.KEYCODE_BACK:
			{
				// Back returns the same cancel result as the cancel button and then still passes
				// the key to super.onKeyDown.
				Intent intent = getIntent();
				intent.putExtra("Type","Sns");		
				intent.putExtra("Code",0);
				SnsActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
			break;
	
			default:
				break;
		 }

		return super.onKeyDown(key, event);
	 }

	@Override
	//OnPause
	public void onPause() {
		System.out.println("Sns onPause");
		super.onPause();
	}
	
	//OnDestroy
	@Override
	public void onDestroy() {
		System.out.println("Sns onDestroy");
		super.onDestroy();
	}
	
	//SDCARDのパスを取得
	public String GetSDPath()
	{
		// The trailing slash lets a bare file name be appended directly.
		return new StringBuilder()
					.append(Environment.getExternalStorageDirectory().getPath())
					.append("/")
					.toString();
	}

}
