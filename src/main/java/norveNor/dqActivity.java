/*
 * Hosts a game whose engine runs in the native library loaded below: the activity drives a
 * GLSurfaceView and forwards renderer callbacks, touches and lifecycle changes to native methods,
 * while native code calls back into the public methods here for ads, spinners, ranking icons,
 * analytics, dates, HTTP, purchases and social sharing. Most UI-changing entry points post their
 * work through runOnUiThread because they can be reached from the GL thread. Share text comes back
 * from SnsActivity through onActivityResult, which routes it to Twitter or Facebook and records
 * the outcome in mTweetState or mFacebookStatus for native code to poll. A platform login flow
 * started by TryHijack ends in an AsyncTask that saves or restores player data through native
 * calls. onCreate must run first, since it sets the static instance and the fields the other paths
 * rely on.
 */
package norveNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quanemex.ad.sdk.QuanemexAd;
import com.quanemex.ossantrain.R;
import com.quanemex.sdk.Quanemex;
import com.quanemex.sdk.QuanemexState;
import com.quanemex.sdk.util.QuanemexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

import urlImageView.UrlImageView;

/**
 * Acts as its own GLSurfaceView renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame
 * run on the GL thread rather than the UI thread.
 */
public class dqActivity extends Activity implements GLSurfaceView.Renderer
{
	private static final String SERVICE_CODE = "300007";
	private static final String SERVICE_REGION = "ot";
	/**
	 * Concatenated at class load into "300007ot" and passed as the client id to
	 * Quanemex.initialize.
	 */
	private static final String CLIENT_ID = SERVICE_CODE + SERVICE_REGION;
	private static final String DEBUG_TAG = "OTrainDebug";
	private AccessToken accessToken;
	private RequestToken requestToken;
	/**
	 * Cleared by PlayerDataSyncWithServer.onPostExecute when a sync finishes; static so the static
	 * nested task can reach it.
	 */
	public static boolean isSynchronizing = false;
	private SharedPreferences.Editor m_pEditor;
	/**
	 * Records which kind of share was last started: 1 for a text tweet, 2 for an image tweet, and
	 * 0 again when Twitter login is cancelled.
	 */
	private static int	nPictureCreate = 0;

	/**
	 * Runs when the class is initialised, before any native method below can be called; if the
	 * library cannot be found, System.loadLibrary throws UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("norveNorAndroid");
	}

	private static EditText			etServiceAccountID;
	private static ProgressDialog	loadingDialog;

	// アプリ画面ウィンドウ
	private RelativeLayout window;

	/**
	 * The banner counts as shown exactly when adMobLayout is non-null; showAdMob sets it and
	 * removeAdView clears it, both on the UI thread.
	 */
	public boolean isShowAdMob()
	{
		return adMobLayout != null;
	}

	/**
	 * Idempotent: a second call only raises the existing banner above views added since, such as
	 * ranking icons.
	 */
	public void showAdMob()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isShowAdMob())
				{// 表示済み
					adMobLayout.bringToFront();
				}
				else
				{// 未表示
					adMobLayout = new LinearLayout(mActivity);
					adMobLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					adMobLayout.setTag("ca-app-pub-0000000000000000/0000000000");
					adMobLayout.addView(getAdMobView(new AdSize(-1, 32)));

					// アプリ画面の前に表示させる（App画面よりも後に表示させる）
					RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					adLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					// Inserting at index getChildCount() puts the banner last among the children,
					// so it draws over the GL view, and ALIGN_PARENT_BOTTOM pins it to the bottom
					// edge.
					window.addView(adMobLayout, window.getChildCount(), adLp);

				}
			}
		});
	}

	/**
	 * Builds a banner and starts loading it; the request lists this device's telephony id and one
	 * fixed hash as test devices, so those devices receive test ads.
	 */
	public AdView getAdMobView(AdSize adSize)
	{
		AdView adView = new AdView(this, adSize, "ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest();

		/* 端末IDをテスト端末として登録 */
		final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String udidHash = tManager.getDeviceId();
		adRequest.addTestDevice(udidHash);

		adRequest.addTestDevice("5B920C97E1C5B98583172470F182A8F1");

		adView.loadAd(adRequest);
		return adView;
	}

	/**
	 * Removing the view and nulling the field together keep isShowAdMob accurate, and a later
	 * showAdMob then builds a fresh AdView.
	 */
	public void removeAdView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isShowAdMob())
				{
					window.removeView(adMobLayout);
					adMobLayout = null;
				}
			}
		});
	}

	public void ShowRankingView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	public void SendScore(final String rankingID, long score)
	{
		System.out.println(score);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				System.out.println(rankingID);
			}
		});
	}

	public void GetRankingDetail(final String rankingID)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				System.out.println(rankingID);
			}
		});
	}

	/**
	 * Keeps at most one non-cancelable spinner; while mProgress is set further calls do nothing,
	 * so a single hideIndicator always removes it.
	 */
	public void showIndicator()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mProgress == null)
				{
					mProgress = new ProgressDialog(mActivity);
					mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgress.setCancelable(false);
					mProgress.show();
				}
			}
		});
	}

	/**
	 * Reflects only the flag set by showRankingDetailView and cleared by hideRakingDetailView; it
	 * does not check whether the icon images have finished loading.
	 */
	public boolean IsRankingDetailViewAppear()
	{
		return bRankingDetailAppear;
	}
	
	/**
	 * Each url keeps its own slot, so an empty middle url leaves a gap instead of shifting later
	 * icons left.
	 */
	public void showRankingDetailView(final String iconUrl_1, final String iconUrl_2, final String iconUrl_3)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// One icon per non-empty url, side by side from the top left of the window.
				String[] iconUrl = { iconUrl_1, iconUrl_2, iconUrl_3 };
				// Icons are square at one eighth of the screen width measured in onCreate; on a
				// 720 px wide screen each is 90 px, at left margins 0, 90 and 180.
				int iconSize = mScreenWidth / 8;
				// A new array is allocated on each call, and hideRakingDetailView works only on
				// the views held in the current array.
				mPlayerIcon = new UrlImageView[mIconUrlNum];
				for (int ii = 0; ii < mIconUrlNum; ii++)
				{
					if (!QuanemexUtil.isNullOrEmpty(iconUrl[ii]))
					{
						mPlayerIcon[ii] = new UrlImageView(mActivity);
						mPlayerIcon[ii].setImageUrl(iconUrl[ii]);
						RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(iconSize, iconSize);
						iconLp.leftMargin = iconSize * ii;
						window.addView(mPlayerIcon[ii], iconLp);
					}
				}

				bRankingDetailAppear = true;
			}
		});
	}
		

	
	/**
	 * Can be called before any show: a null array is skipped and the flag is still cleared.
	 */
	public void hideRakingDetailView()
	{
		runOnUiThread(new Runnable()
				{
                    @Override
                    public void run()
                    {

                        if (mPlayerIcon != null)
                        {
                            for (int ii = 0; ii < mIconUrlNum; ii++)
                            {
                                if (mPlayerIcon[ii] != null)
                                {
                                    window.removeView(mPlayerIcon[ii]);
                                    mPlayerIcon[ii] = null;
                                }
                            }
                        }

                        bRankingDetailAppear = false;

                    }
                });
	}

	/**
	 * With no dialog showing, only the field is cleared.
	 */
	public void hideIndicator()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mProgress != null)
				{
					mProgress.dismiss();
				}
				mProgress = null;
			}
		});
	}

	public static final int RANKING_CONNECT_NONE = 0;
	public static final int RANKING_CONNECT_CONNECTING = 1;
	public static final int RANKING_CONNECT_SUCCESS = 2;
	public static final int RANKING_CONNECT_FAILED = 3;

	private static Activity instance;
	private static String serviceAccountID;

	public void MakeAccount()
	{
		Log.i(DEBUG_TAG, "MakeAccount now.");
	}

	/**
	 * Static so the static nested task and the login listener can call it; it uses the static
	 * instance, which onCreate sets.
	 */
	public static void TryShowDailyAdView()
	{
		Log.i(DEBUG_TAG, "TryShowDailyAdView.");
		QuanemexAd.showStartPage(instance);
	}

	/**
	 * Builds the region code, a 14-digit local timestamp and 10 characters drawn from a 62-symbol
	 * alphabet, 2 + 14 + 10 = 26 characters in all; the timestamp separates ids by second and the
	 * random tail separates ids made within the same second.
	 */
	private static String generateServiceAccountId()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		SecureRandom random = new SecureRandom();
		int length = 10;
		StringBuilder stringBuilder = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			stringBuilder.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(random.nextInt("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
					.length())));
		}

		return SERVICE_REGION + formatter.format(new Date()) + stringBuilder.toString();
	}

	/**
	 * Needs instance from onCreate. Once the login dialog is dismissed, the SDK state decides the
	 * path: account creation gets a generated id, direct play gets one only if no id is saved,
	 * members upload data, LOAD restores data, and the ERROR and unmatched states go straight to
	 * the daily ad page.
	 */
	public void TryHijack()
	{
		Log.i(DEBUG_TAG, "called TryHijack.");

		instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Quanemex.initialize(instance, CLIENT_ID, "", SERVICE_CODE, SERVICE_REGION);
				Quanemex.quanemexLogin();

				// The listener is attached to the dialog the SDK returns after quanemexLogin, so
				// all branching waits until that dialog closes.
				Quanemex.getLoginDialog().setOnDismissListener(new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						Log.i(DEBUG_TAG, "loginDialog onDismiss, quanemexState = " + Quanemex.getQuanemexState().toString());

						if (Quanemex.getQuanemexState() == QuanemexState.CREATE_ACCOUNT)
						{
							String gameId = generateServiceAccountId();
							// didn't login to platform, and select no to play
							// by quanemex
							Quanemex.quanemexCreateServiceAccount(gameId);
							TryShowDailyAdView();
						}
						else if (Quanemex.getQuanemexState() == QuanemexState.DIRECT_PLAY)
						{
							// try to play by general user, it's not a quanemex
							// member
							if (QuanemexUtil.isNullOrEmpty(Quanemex.getQuanemexInstance().getGameId()))
							{
								// try to create an new service account for that
								// this GameUser is still not a platform user(No
								// GameId for this user)
								String gameId = generateServiceAccountId();
								Quanemex.getQuanemexInstance().saveInfo(gameId, "");
							}
							TryShowDailyAdView();
						}
						else if (Quanemex.getQuanemexState() == QuanemexState.PLAY_BY_QUANEMEX)
						{
							// it's quanemex member
							// Upload user data to server
							new PlayerDataSyncWithServer(false).execute();
						}
						else if (Quanemex.getQuanemexState() == QuanemexState.LOAD)
						{
							// get user resource from server
							new PlayerDataSyncWithServer(true).execute();
						}
						else if (Quanemex.getQuanemexState() == QuanemexState.ERROR)
						{
							// error occurs when try to get quanemex login
							Log.i(DEBUG_TAG, "Error occurs when try to login");
							TryShowDailyAdView();
						}
						else
						{
							Log.i(DEBUG_TAG, "No Joymobeestate.");
							TryShowDailyAdView();
						}
					}
				});

			}
		});

	}

	public void SaveWithGameId()
	{
		Log.i(DEBUG_TAG, "SaveWithGameId called");

		// get gameId from quanemex to determine whether can save data to server
		// with this gameId;
		String gameId = Quanemex.getQuanemexInstance().getGameId();
		// An ID is handed to native code only when it is non-empty and the state is LOAD or
		// PLAY_BY_QUANEMEX. In every other case, only a log line is written.
		if (QuanemexUtil.isNullOrEmpty(gameId))
		{
			// no gameId, cannot save to server
			Log.i(DEBUG_TAG, "No GameId found, will not save data to server.Now save data locally.");
		}
		else if (Quanemex.getQuanemexState() == QuanemexState.LOAD || Quanemex.getQuanemexState() == QuanemexState.PLAY_BY_QUANEMEX)
		{
			Log.i(DEBUG_TAG, "Save with gameId : " + gameId);
			PutGameId(Quanemex.getQuanemexInstance().getGameId());

		}
		else
		{
			Log.i(DEBUG_TAG, "Cannot save with gameId : " + gameId + ", since user is not a quanemex member.");

		}
	}

	/**
	 * Runs one save or restore of player data off the UI thread: onPreExecute shows a blocking
	 * progress dialog, doInBackground calls the native method and keeps its code, and
	 * onPostExecute turns the code into a message. All UI work goes through the static instance,
	 * so onCreate must have run.
	 */
	public static class PlayerDataSyncWithServer extends AsyncTask<Void, Integer, Boolean>
	{
		boolean load = true;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the first before the
		 * second, so the read sees the native result.
		 */
		int returnCode = 0;

		PlayerDataSyncWithServer(boolean isLoad)
		{
			Log.i(DEBUG_TAG, "PlayerDataSyncWithServer(" + isLoad + ")");
			load = isLoad;
		}

		// 非同期で実行させたい処理 この中にかく
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Log.i(DEBUG_TAG, "doInBackground");
			String gameId = Quanemex.getQuanemexInstance().getGameId();
			Log.i(DEBUG_TAG, "gameId = " + gameId);

			// The background thread blocks on the native call; its int result, not the Boolean
			// returned below, decides the message shown.
			if (load)
			{
				Log.i(DEBUG_TAG, "Load Player account data. RestoreDataFromQuanemex");
				returnCode = RestoreDataFromQuanemex(gameId);
			}
			else
			{
				Log.i(DEBUG_TAG, "Save player account data. SaveDataToQuanemex");
				returnCode = SaveDataToQuanemex(gameId);
			}

			return true;
		}

		// doInBackgroundの処理が終了した時に呼ばれる
		@Override
		protected void onPostExecute(Boolean result)
		{
			Log.i(DEBUG_TAG, "onPostExecute");
			// The isShowing check keeps an already closed dialog from being dismissed again.
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
			}

			isSynchronizing = false;

			AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
			dialog.setTitle(R.string.dialog_title_remind);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			// Not cancelable, so the daily ad page opens only through the confirm button.
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					TryShowDailyAdView();
				}
			});

			String msg;
			if (load)
			{
				// Load codes: 1 means success, -1 means no saved record, any other value shows the
				// load-failed message; for saves only 1 counts as success.
				if (returnCode == 1)
				{
					msg = instance.getString(R.string.dialog_msg_loadSuccess);
				}
				else if (returnCode == -1)
				{
					msg = instance.getString(R.string.dialog_msg_recordNoFound);
				}
				else
				{
					msg = instance.getString(R.string.dialog_msg_loadFailedNeedUninstall);
				}
			}
			else
			{
				if (returnCode == 1)
				{
					msg = instance.getString(R.string.dialog_msg_saveSuccess);
				}
				else
				{
					msg = instance.getString(R.string.dialog_msg_saveFailed);
				}
			}

			dialog.setMessage(msg);
			dialog.show();
		}

		// AsyncTask.publishProgress()が呼ばれると、この関数が呼ばれる。
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread before doInBackground; the dialog goes into the static
		 * loadingDialog so onPostExecute can close it.
		 */
		@Override
		protected void onPreExecute()
		{
			// Showing progress dialog
			loadingDialog = ProgressDialog.show(instance, "", instance.getString(R.string.dialog_msg_inProgress), false);
		}
	}

	// jni
	public static native int SaveDataToQuanemex(String gameServiceAccountId);

	public static native void PutGameId(String GameId);

	/**
	 * onPostExecute reads 1 from this call as success and -1 as no record found.
	 */
	public static native int RestoreDataFromQuanemex(String gameServiceAccountId);

	/**
	 * Lets the Facebook SDK write the active session into the bundle so it can be restored when
	 * the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.i("sequence", "onSaveInstance");

		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("sequence", "onCreate");
		// Set before super.onCreate so static helpers have an Activity from the start.
		instance = this;
		super.onCreate(savedInstanceState);
		mInstanceState = savedInstanceState;

		OutputStream out = null;
		try
		{
			// Writes the version text into the app's private files directory as app_version.dat,
			// replacing earlier content; a failure is only printed, and the stream is closed if it
			// was opened.
			out = this.getApplicationContext().openFileOutput("app_version.dat", Context.MODE_WORLD_READABLE);
			String	work = "1.0.0";
			out.write(work.getBytes(),0,work.getBytes().length);
			out.close();
		}
		catch (Exception e)
		{
			System.out.println("exception");
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (Exception ex)
			{
			}
		}

		mIsInitScreenSize = false;
		mSurfaceCreated = false;
		mApplicationFinish = false;
		// mActivity must be set before CPurchase is built and before any posted UI task uses it.
		mActivity = this;

		mPurchase = new CPurchase(mActivity);

		// The layout must be inflated before the GL view and the window container are looked up by
		// id.
		setContentView(R.layout.main);
		mGLSurfaceView = (GLSurfaceView) findViewById(R.id.gl_view);
		// Registering the renderer starts the GL thread, which then calls onSurfaceCreated and
		// onDrawFrame.
		mGLSurfaceView.setRenderer(this);

		// アプリ画面ウィンドウ
		window = (RelativeLayout) findViewById(R.id.window);

		// Twitter login state lives in this preference file; in this class status becomes
		// "available" only after onActivityResult stores an access token.
		m_pPref = getSharedPreferences("twitter_setting", Context.MODE_PRIVATE);

		twitterStatus=m_pPref.getString("status", "");
		if(twitterStatus!=null)
		{
			System.out.println(twitterStatus);
		}
		// Debug
		try
		{
			// Logs a Base64 SHA digest of each signing certificate of the named package; a missing
			// package or algorithm is only printed.
			PackageInfo info = getPackageManager().getPackageInfo("com.qdsoft.librarytest", PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		Log.i("norveNor", this.toString());

		// With no active session, a new Session is built, and if it loaded a cached token, login
		// starts to open it.
		Session session = Session.getActiveSession();
		if (session == null)
		{
			Session session1 = new Session(this);
			if (session1.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{
				loginFacebook();
			}
		}

		// Sizes are in pixels of the default display at creation time; the width later sizes the
		// ranking icons.
		WindowManager wm = (WindowManager) dqActivity.this.getSystemService(Context.WINDOW_SERVICE);
		Display dp = wm.getDefaultDisplay();
		mScreenWidth = dp.getWidth();
		mScreenHeight = dp.getHeight();
	}

	@Override
	protected void onStart()
	{
		Log.i("sequence", "onStart");
		super.onStart();

		// Google analytics
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
	}

	/**
	 * Native code is told first, then onSuspend stops onDrawFrame from calling into native code
	 * until a resume clears it.
	 */
	@Override
	public void onPause()
	{
		Log.i("sequence", "onPause");
		// Skipped until the GL surface exists, so native code never receives a focus event before
		// onNdkSurfaceCreated.
		if (mSurfaceCreated)
		{
			onApplicationLostFocus();
		}

		onSuspend = true;
		mGLSurfaceView.onPause();

		// Unregisters only what onResume registered, because unregistering an unknown receiver
		// throws IllegalArgumentException.
		if (mRegistReceiver)
		{
			unregisterReceiver(mReceiver);
			mRegistReceiver = false;
		}

		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}

	/**
	 * On a locked screen the game stays suspended with the GL view paused, and mReceiver performs
	 * the resume when ACTION_USER_PRESENT arrives after unlock.
	 */
	@Override
	public void onResume()
	{
		Log.i("sequence", "onResume");
		KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

		boolean isScreenLock = keyguard.inKeyguardRestrictedInputMode();

		if (isScreenLock)
		{
			Log.i("norveNor", "ScreenLock");

			// スクリーンがロックされているのでインテントフィルターを生成してレシーバーを登録
			registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
			mRegistReceiver = true;
		}
		else
		{
			Log.i("norveNor", "Screen NoLock");

			// スクリーンがロックされていないので、そのまま再開処理を実行
			onSuspend = false;

			if (mSurfaceCreated)
			{
				onApplicationGainedFocus();
			}

			mGLSurfaceView.onResume();
		}

		Session session = Session.getActiveSession();
		// A session that ended closed or with failed login is reported as a failed publish, which
		// sets FACEBOOK_FAILED and clears the stored token.
		if (session != null && (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)))
		{
			showPublishResult("Facebook認証失敗", null, new FacebookRequestError(mFacebookStatus, mFacebookMsg, mFacebookMsg));
		}
		super.onResume();
	}

	// スクリーンがロックされている場合は再開処理をこのクラス内で行うためにレシーバーを追加
	private boolean onSuspend;
	public boolean mRegistReceiver;
	/**
	 * Repeats the unlocked branch of onResume: a focus event to native code if the surface exists,
	 * then onSuspend cleared and the GL view resumed.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d("norveNor", "mReceiver received : " + action);

			if (action.equals(Intent.ACTION_USER_PRESENT))
			{
				if (mSurfaceCreated)
				{
					onApplicationGainedFocus();
				}

				onSuspend = false;

				mGLSurfaceView.onResume();
			}
		}
	};

	/**
	 * Releases the purchase helper, lets native code end, deletes the shared images and then kills
	 * the process, so nothing of this process outlives the activity.
	 */
	@Override
	public void onDestroy()
	{
		Log.i("sequence", "onDestroy");
		mPurchase.dispose();
		endActivity();
		deleteFile();
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	/**
	 * Back opens the end page instead of closing the activity; its exit button only sets
	 * mApplicationFinish, and the next onDrawFrame performs the shutdown. Every other key returns
	 * false without reaching super.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent ev)
	{
		// 戻るボタンで終了ページを表示し、終了ボタンが押されたらアプリを終了する
		if (keycode == KeyEvent.KEYCODE_BACK)
		{
			Log.i(DEBUG_TAG, "onKeyDown.");
			QuanemexAd.showEndPage(instance);
			Log.i(DEBUG_TAG, "showEndPage.");

			View.OnClickListener exitBtnOnClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i(DEBUG_TAG, "clicked exitBtn.");
					mApplicationFinish = true;
				}

			};
			QuanemexAd.setBtnExitOnClickListener(exitBtnOnClickListener);
			return true;
		}

		return false;
	}

	/**
	 * Reports one pointer only, always with id 0, and only down, move and up; other actions such
	 * as cancel never reach native code.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			onTouchesBegan(0, ev.getX(), ev.getY());
		}
		else if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			onTouchesMoved(0, ev.getX(), ev.getY());
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			onTouchesEnded(0, ev.getX(), ev.getY());
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Opens data as a URI with ACTION_VIEW; if no app can handle it, startActivity throws
	 * ActivityNotFoundException to the caller.
	 */
	public void ExecuteApp(String data)
	{
		Log.i("ExecuteApp", data);
		Uri uri = Uri.parse(data);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	public boolean ChangeDay()
	{
		// 以前チェックしたことの日付を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The default -1 never equals a date (year * 1000 + day of year), so the first call ever
		// returns true.
		int prevDay = pref.getInt("PREV_DAY", -1);

		// 今日の日付を取得
		Calendar nowCalendar = Calendar.getInstance();
		// Day 45 of year Y encodes as Y * 1000 + 45; DAY_OF_YEAR never exceeds 366, so two
		// different days never share a value. The new value is stored before the comparison, so a
		// second call on the same day returns false.
		int nowDay = nowCalendar.get(Calendar.YEAR) * 1000 + nowCalendar.get(Calendar.DAY_OF_YEAR);

		// プリファレンスに日付を保存する
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("PREV_DAY", nowDay);
		editor.commit();

		// Year and day of year are compared, so the same day of the month in a later month counts.
		return (prevDay != nowDay);
	}
	

	public int GetYear()
	{
		Calendar nowCalendar = Calendar.getInstance();
		int nowYear = nowCalendar.get(Calendar.YEAR);

		return nowYear;
	}

	public int GetMonth()
	{
		Calendar nowCalendar = Calendar.getInstance();
		int nowMonth = nowCalendar.get(Calendar.MONTH);
		
		// Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
		return nowMonth + 1;
	}

	public int GetDay()
	{
		Calendar nowCalendar = Calendar.getInstance();
		// Calendar.DATE is the day of the month, from 1 to 31.
		int nowDay = nowCalendar.get(Calendar.DATE);

		return nowDay;
	}

	public Object GetAssetManager()
	{
		return getAssets();
	}

	/**
	 * Each call builds a new CHttpAccess with the caller's id and executes it with the url;
	 * nothing is returned to the caller here.
	 */
	public void BeginHttpConnection(int id, String u)
	{
		CHttpAccess asyncGet = new CHttpAccess(id);
		asyncGet.execute(u);
	}



	/**
	 * Runs on the GL thread; setting mSurfaceCreated lets the lifecycle callbacks send focus
	 * events from now on.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		mSurfaceCreated = true;
		onNdkSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		onNdkSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// While suspended, frames still arrive but native code draws nothing and an exit request
		// waits.
		if (!onSuspend)
		{
			onNdkSurfaceDrawFrame();
			
			// Set on the UI thread by the exit button and read here on the GL thread.
			if (mApplicationFinish)
			{
				// アプリ終了処理
				onApplicationEnd();
				// Cleared so that later frames before the pause do not end the engine again.
				mApplicationFinish = false;
				// Clearing mSurfaceCreated stops onPause from sending a focus-lost event to the
				// engine that just ended.
				mSurfaceCreated = false;
				finish();
			}
		}
	}



	// Google Analytics
	private EasyTracker getTracker()
	{
		return EasyTracker.getInstance(mActivity);
	}

	/**
	 * Posted to the UI thread; the view name is sent as the screen name parameter "&cd" of an
	 * app-view hit.
	 */
	public void sendView(final String view)
	{
		runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				System.out.println(view);
				Map<String, String> params = MapBuilder.createAppView().set("&cd", view).build();
				getTracker().send(params);
			}
		});
	}

	/**
	 * Posted to the UI thread; the four values become one analytics event hit.
	 */
	public void sendEvent(final String category, final String action, final String label, final long value)
	{
		runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				System.out.println(category);
				System.out.println(action);
				System.out.println(label);
				Map<String, String> params = MapBuilder.createEvent(category, action, label, value).build();
				getTracker().send(params);
			}
		});
	}

	/**
	 * Multiplies by one million and truncates toward zero: 1.5f gives 1500000.
	 */
	private long convertToMicros(float ms)
	{
		return (long) (1000000 * ms);
	}

	private native void UploadTexture(int id, Bitmap bmp);
	private native void SetPlayerIndex(int index);
	private native void SetPlayerCnt(int cnt);
	private native void SetPlayerData(int index, String rank, String score, String level, String info, String strID);
	private native void ClearPlayerData();
	
	
	private native void SetConnectRanking(int code);
	private native void SetMyRank(int rank);
	private native void PlayCancelSe();

	private native void endActivity();
	private native void onApplicationEnd();
	private native void onApplicationGainedFocus();
	private native void onApplicationLostFocus();
	private native void onNdkSurfaceChanged(int width, int height);
	private native void onNdkSurfaceCreated();
	private native void onNdkSurfaceDrawFrame();
	private native void onTouchesBegan(int id, float x, float y);
	private native void onTouchesEnded(int id, float x, float y);
	private native void onTouchesMoved(int id, float x, float y);
	
	//--------------------アイテム購入関係--------------------//
	private CPurchase mPurchase = null;
	//-------------------------------------------------------//


	//--------------------ツイッター関係--------------------//
	private boolean mTweetEnd=false;
	/**
	 * Polled by native code through GetStatus; normally one of the TWEET_ constants, but
	 * SetTwitterPhase stores any value given.
	 */
	private int mTweetState = TWEET_NONE;
	public static final int TWEET_NONE = 0;
	public static final int TWEET_SENDING = 1;
	public static final int TWEET_COMPLETE = 2;
	public static final int TWEET_FAILED = 3;
	private String mTweetMsg = null;
	private String mTweetPath = null;
	/**
	 * Holds "available" once a Twitter access token is stored, and becomes null after a failed
	 * send so IsTwitterLogin then reports false.
	 */
	private String twitterStatus;
	private SharedPreferences m_pPref;

	private Twitter m_pTwitter = null;
	private ImageUpload m_pImageUpload = null;
	//------------------------------------------------------//

	public boolean IsTwitterLogin()
	{
		System.out.println("TwitterLogin");
		if(twitterStatus != null && twitterStatus.equals("available")){
			return true;
		}
		return false;
	}

	public void TwitterNinshou()
	{
		authentication();
	}

	public void SetTwitterPhase(int val)
	{
		mTweetState = val;
	}

	/**
	 * Sends synchronously on the calling thread; mTweetEnd is cleared first so only a successful
	 * updateStatus in tweet marks completion. When not logged in, the state returns to NONE and
	 * the Twitter login screen opens instead.
	 */
	public void SendTweet(final String str)
	{		
		System.out.println("tweet");
		mTweetMsg = str;
		mTweetEnd=false;

		mTweetState = TWEET_SENDING;
		nPictureCreate = 1;
		if(twitterStatus != null && twitterStatus.equals("available"))
		{		
			tweet(mTweetMsg);

			if(mTweetEnd==true)
			{
				mTweetState = TWEET_COMPLETE;
				System.out.println("成功");
			}
			else
			{
				mTweetState=TWEET_FAILED;
				System.out.println("失敗");
				twitterStatus=null;
			}
		}
		else
		{
			mTweetState = TWEET_NONE;
			authentication();
		}
	}

	/**
	 * Same flow as SendTweet but uploads the file at strFileName with the message; unlike
	 * SendTweet it does not start login when logged out.
	 */
	public void SendTweetUploadImage(String strMessage, String strFileName)
	{
		mTweetMsg = strMessage;
		mTweetPath = strFileName;
		mTweetEnd=false;

		mTweetState = TWEET_SENDING;
		nPictureCreate = 2;
		if(twitterStatus != null && twitterStatus.equals("available"))
		{
			tweetImage(strFileName, mTweetMsg);
			if(mTweetEnd==true)
			{
				mTweetState = TWEET_COMPLETE;
			}
			else
			{
				mTweetState=TWEET_FAILED;
				twitterStatus=null;
			}
		}
		else
		{
			mTweetState = TWEET_NONE;
		}
	}

	public int GetStatus()
	{
		System.out.println("tweetphase");
		return mTweetState;
	}

	/**
	 * Creates the client on first use only; a TwitterException is printed and leaves mTweetEnd
	 * false, which the caller reads as failure.
	 */
	private void tweet(String str)
	{
		if (m_pTwitter == null)
		{
			createTwitterInstance();
		}

		try
		{
			m_pTwitter.updateStatus(str);
			mTweetEnd=true;
		}
		catch (TwitterException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes bmp as PNG to the external storage root under fname, where paths built with GetSDPath
	 * find it later; the readability check only logs and does not stop the write, and errors are
	 * printed, not thrown.
	 */
	public void maketweetimage(Bitmap bmp,String fname)
	{
		try
		{
			if(isSdCanRead())
			{
				System.out.println("canSD");
			}
			else
			{
				System.out.println("can'tSD");
			}
			System.out.println(Environment.getExternalStorageState());
			FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + fname);
			try
			{
				// PNG is lossless, so the quality value 100 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when storage is mounted and its root directory is readable.
	 */
	public boolean isSdCanRead()
	{
		boolean isRead = false;
		String state = Environment.getExternalStorageState();
		/* sdcardの状態が読込可能か確認する */
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			/* sdcardのpathを取得 */
			File sdcard = Environment.getExternalStorageDirectory();
			if (sdcard.canRead())
			{
				isRead = true;
			}
		}
		return isRead;
	}

	/**
	 * The trailing slash lets callers append a bare file name.
	 */
	public String GetSDPath()
	{
		File sdcard = Environment.getExternalStorageDirectory();
		return (sdcard.getPath() + "/");
	}

	private void tweetImage(String filename,String str)
	{
		if(m_pImageUpload == null)
		{
			createTwitterImageInstance();
		}

		try
		{
			File path = new File(filename);
			m_pImageUpload.upload(path,str);
			mTweetEnd=true;
		}
		catch(TwitterException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the client from the consumer keys and the tokens stored in twitter_setting, reading
	 * them once at creation.
	 */
	private void createTwitterInstance() {

		// permitAll on this thread lets the blocking network calls in updateStatus run even when
		// this is the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String mAccessToken = m_pPref.getString("aaaaaaa", "");
		String mAccessTokenSecret = m_pPref.getString("aaaaaaa", "");

		ConfigurationBuilder cbuilder = new ConfigurationBuilder();
		cbuilder.setOAuthConsumerKey("aaaaaaa");
		cbuilder.setOAuthConsumerSecret("aaaaaaa");
		cbuilder.setOAuthAccessToken(mAccessToken);
		cbuilder.setOAuthAccessTokenSecret(mAccessTokenSecret);

		Configuration mConf = cbuilder.build();
		TwitterFactory twitterFactory = new TwitterFactory(mConf);
		m_pTwitter = twitterFactory.getInstance();

	}

	private void createTwitterImageInstance() {

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String mAccessToken = m_pPref.getString("aaaaaaa", "");
		String mAccessTokenSecret = m_pPref.getString("aaaaaaa", "");
		ConfigurationBuilder cbuilder = new ConfigurationBuilder();
		cbuilder.setOAuthConsumerKey("aaaaaaa");
		cbuilder.setOAuthConsumerSecret("aaaaaaa");
		cbuilder.setOAuthAccessToken(mAccessToken);
		cbuilder.setOAuthAccessTokenSecret(mAccessTokenSecret);
		// Selects Twitter as the media provider, so ImageUploadFactory returns an uploader for
		// Twitter's own image upload.
		cbuilder.setMediaProvider("TWITTER");

		Configuration mConf = cbuilder.build();
		OAuthAuthorization auth = new OAuthAuthorization(mConf);
		m_pImageUpload = new ImageUploadFactory(mConf).getInstance(auth);
	}

	private void ClearTwitterPhase()
	{
		System.out.println("CleartwitterPhase");
		mTweetState=TWEET_NONE;
	}

	private OAuthAuthorization twitterOauth;

	/**
	 * First OAuth step: fetch a request token and open LoginTwitterActivity on its authorization
	 * URL with request code 100. twitterOauth and requestToken stay in fields because
	 * onActivityResult needs both to trade the verifier for an access token. Any exception is
	 * printed and the login screen does not open.
	 */
	private void authentication()
	{
		try
		{
			System.out.println("authentication");
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey("aaaaaaa");
			builder.setOAuthConsumerSecret("aaaaaaa");
			Configuration configuration = builder.build();
			twitterOauth = new OAuthAuthorization(configuration);


			twitterOauth.setOAuthAccessToken(null);
			requestToken = twitterOauth.getOAuthRequestToken("aaaaaaa");
			Intent intent = new Intent(this,LoginTwitterActivity.class);
			intent.putExtra("auth_url", requestToken.getAuthorizationURL());
			startActivityForResult(intent, 100);

		}
		catch (TwitterException e1)
		{
			e1.printStackTrace();
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
	}

	//----------------facebook関係--------------------//
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String TAG = "facebook";
	/**
	 * Used only when loginFacebook opens an existing session; the callback makes the opened
	 * session the active one.
	 */
	private Session.StatusCallback facebookCallback = new SessionStatusCallback();

	/**
	 * Polled by native code through GetFacebookStatus; sendFacebook sets SENDING and
	 * showPublishResult sets SUCCESS or FAILED.
	 */
	private int mFacebookStatus = FACEBOOK_NONE;
	private String mFacebookMsg;

	public static final int FACEBOOK_NONE = 0;
	public static final int FACEBOOK_SENDING = 1;
	public static final int FACEBOOK_SUCCESS = 2;
	public static final int FACEBOOK_FAILED = 3;

	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	}

	/**
	 * Makes the reporting session active so later getActiveSession calls return it; state changes
	 * are otherwise only logged.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		Session.setActiveSession(session);
		if (state.isOpened())
		{
			Log.i(TAG, "facebook log in");
		}
		else if (state.isClosed())
		{
			Log.i(TAG, "facebook log out");
		}
	}

	private void SetFacebookPhase(int val)
	{
		System.out.println("dqActivity setFacebookPhase");
		mFacebookStatus = val;
	}

	/**
	 * A session that is already opened or closed cannot be opened again, so a new one is made
	 * active and opened for read; a session in any other state is opened with facebookCallback.
	 * With no active session a new one is created the same way.
	 */
	private void loginFacebook()
	{
		System.out.println("dqActivity loginFacebook");

		Session session = Session.getActiveSession();
		if (session != null)
		{
			Log.d("facebookLogin", "dologin: Session state is " + session.getState() + " ,isOpend:" + session.isOpened() + ", isClosed:" + session.isClosed());

			if (session.isOpened() || session.isClosed())
			{
				// 開いているか閉じていたら新しいセッションを作って、session取得
				Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
				Session newSession = new Session(mActivity);
				Session.setActiveSession(newSession);
				newSession.openForRead(openRequest);
			}
			else
			{
				session.openForRead(new Session.OpenRequest(mActivity).setCallback(facebookCallback));
			}
		}
		else
		{
			Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
			Session newSession = new Session(mActivity);
			Session.setActiveSession(newSession);
			newSession.openForRead(openRequest);
		}
	}

	/**
	 * Closing also clears the cached token, so the next login starts from scratch.
	 */
	private void logoutFacebook()
	{
		Session session = Session.getActiveSession();
		if (!session.isClosed())
		{
			session.closeAndClearTokenInformation();
		}
	}

	private boolean IsFacebookLogin()
	{
		System.out.println("dqActivity isfacebookLogin");

		Session session = Session.getActiveSession();
		if (session == null)
		{
			return false;
		}
		else
		{
			Log.d("facebookLogin", "doLogin: Session state is " + session.getState() + " ,isOpend:" + session.isOpened() + ", isClosed:" + session.isClosed());
			return session.isOpened();
		}
	}

	/**
	 * True only when the active session already holds publish_actions; with no session it starts
	 * login and returns false.
	 */
	private boolean IsWall()
	{
		System.out.println("facebook wallが許可されているかどうか");
		
		Session session = Session.getActiveSession();
		if (session != null)
		{
			Log.d("facebookLogin", "doLogin: Session state is " + session.getState() + " ,isOpend:" + session.isOpened() + ", isClosed:" + session.isClosed());
			return session.getPermissions().contains("publish_actions");
		}
		else
		{
			loginFacebook();
		}
		return false;
	}

	/**
	 * Asks for publish_actions on the UI thread; the answer comes back through the last branch of
	 * onActivityResult to the session, and a RuntimeException from the request is logged and
	 * dropped.
	 */
	private void prepareWall()
	{
		System.out.println("facebook 投稿許可のリクエストを投げる");
		final Session session = Session.getActiveSession();
		if (session != null)
		{
			Log.d("facebookLogin", "doLogin: Session state is " + session.getState() + " ,isOpend:" + session.isOpened() + ", isClosed:" + session.isClosed());
			runOnUiThread(new Runnable()
			{
				@Override
                public void run()
				{
					try
					{

						session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, PERMISSIONS));
					}
					catch (RuntimeException e)
					{
						Log.e("norveNor", e.toString());
					}
				}
			});
		}
		else
		{
			loginFacebook();
		}
	}

	public int GetFacebookStatus()
	{
		System.out.println("facebook status");
		return mFacebookStatus;
	}

	private void ClearFacebookPhase()
	{
		System.out.println("dqActivity clearfacebookPhase");
		mFacebookStatus = FACEBOOK_NONE;
	}

	/**
	 * A null filePath sends a text status update; otherwise the file is decoded and uploaded as a
	 * photo captioned with str. Both requests run asynchronously and report through
	 * showPublishResult.
	 */
	private void sendFacebook(final String str, String filePath)
	{
		System.out.println("sendFacebook");
		// The request callback later sets success or failure through showPublishResult.
		mFacebookStatus = FACEBOOK_SENDING;
		final Session session = Session.getActiveSession();
		Log.d("facebookLogin", "dologin: Session state is " + session.getState() + " ,isOpend:" + session.isOpened() + ", isClosed:" + session.isClosed());

		if (session.isOpened())
		{
			if (filePath == null)
			{
				Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), str, new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						showPublishResult(str, response.getGraphObject(), response.getError());
					}
				});
				request.executeAsync();
			}
			else
			{
				// ---------------画像upload--------------------------
				Bitmap bmp = BitmapFactory.decodeFile(filePath);
				Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), bmp, new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						showPublishResult(str, response.getGraphObject(), response.getError());
					}
				});
				// The caption goes into the request's parameter bundle under "message" after the
				// request is built, before it runs.
				Bundle params = request.getParameters();
				params.putString("message", str);
				request.executeAsync();
			}
		}
		else
		{
			mFacebookStatus = FACEBOOK_FAILED;
			logoutFacebook();
		}
	}

	/**
	 * Any error marks the post failed and logs out, so the next attempt needs a new login.
	 */
	private void showPublishResult(String message, GraphObject result, FacebookRequestError error)
	{
		Log.d("norveNor", "showPublishResult : " + message);
		if (error == null)
		{
			Log.d(TAG, "facebook 投稿成功");
			mFacebookStatus = FACEBOOK_SUCCESS;
		}
		else
		{
			Log.d(TAG, "error" + error);
			mFacebookStatus = FACEBOOK_FAILED;
			logoutFacebook();
		}
	}

	//----------------------------------------------------------------------------//

	/**
	 * 
	 * Tweet画像、スクリーンショットによるシェア画像の削除
	 * 
	 */
	private void deleteFile()
	{
		// Removes six fixed image names from the external storage root where maketweetimage
		// writes; nothing is deleted when storage is unreadable, and absent files are skipped.
		if (isSdCanRead())
		{
			String	filePath = GetSDPath() + "ossan.png";
			File file = new File(filePath);
			if (file.exists())
			{
				file.delete();
			}
			filePath = GetSDPath() + "shogo.png";
			file = new File(filePath);
			if (file.exists())
			{
				file.delete();
			}
			filePath = GetSDPath() + "ScreenShot.png";
			file = new File(filePath);
			if (file.exists())
			{
				file.delete();
			}
			filePath = GetSDPath() + "Tsumekome_temp01.png";
			file = new File(filePath);
			if (file.exists())
			{
				file.delete();
			}
			filePath = GetSDPath() + "Tsumekome_temp02.png";
			file = new File(filePath);
			if (file.exists())
			{
				file.delete();
			}
			filePath = GetSDPath() + "Tsumekome_temp03.png";
			file = new File(filePath);
			if (file.exists())
			{
				file.delete();
			}
		}
	}

	/**
	 * Routes results by request code: 101 from SnsActivity, 10001 to the purchase helper, 100 from
	 * LoginTwitterActivity, and any other code whose result is not 10000 to the Facebook session.
	 */
	@Override
    public void onActivityResult(int reqcode, int result, Intent intent)
	{
		if (reqcode == 101)
		{
			String Type = intent.getStringExtra("Type");
			if (Type != null && Type.equals("Sns"))
			{
				// Code 1 means the user submitted text, and any other code resets both share
				// states to NONE; Type2 of 0 selects Twitter and any other value Facebook.
				int Code = intent.getIntExtra("Code", 0);
				if (Code == 1)
				{
					int Type2 = intent.getIntExtra("Type2", 0);
					String input;
					if (Type2 == 0)
					{
						input = intent.getStringExtra("Value");
						System.out.println(input);
						int img=intent.getIntExtra("img", 0);
						if(img==0)
						{
							SendTweet(input);
						}
						else
						{
							String filename=intent.getStringExtra("imgfile");
							// Without readable storage the image is dropped and only the text is
							// sent.
							if (isSdCanRead())
							{
								String	filePath = GetSDPath() + filename;
								SendTweetUploadImage(input, filePath);
							}
							else
							{
								SendTweet(input);
							}
						}
					}
					else
					{
						input = intent.getStringExtra("Value");
						System.out.println("facebook return input");
						System.out.println(input);
						int img=intent.getIntExtra("img", 0);
						if(img==0)
						{
							sendFacebook(input, null);
						}
						else
						{
							String filename=intent.getStringExtra("imgfile");
							if (isSdCanRead())
							{
								String	filePath = GetSDPath() + filename;

								sendFacebook(input, filePath);
							}
							else
							{
								sendFacebook(input, null);
							}
						}
					}
				}
				else
				{
					mTweetState = TWEET_NONE;
					mFacebookStatus = FACEBOOK_NONE;
				}
			}
		}
		else if (reqcode == 10001)
		{
			mPurchase.mHelper.handleActivityResult(reqcode, result, intent);
        }
        else if(reqcode==100)
        {

            if(result==Activity.RESULT_OK)
            {
                try
                {

                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    // Trades the verifier returned by LoginTwitterActivity for an access token
                    // using the request token kept by authentication; the StrictMode change just
                    // above allows this network call here.
                    accessToken = twitterOauth.getOAuthAccessToken(requestToken, intent.getExtras().getString("oauth_verifier"));
                    SharedPreferences pref = getSharedPreferences(
                            "twitter_setting",
                            Context.MODE_PRIVATE
                    );
                    SharedPreferences.Editor editor = pref.edit();

                    editor.putString("aaaaaaa",accessToken.getToken());
                    editor.putString("aaaaaaa",accessToken.getTokenSecret());
                    editor.putString("status", "available");
                    editor.commit();
                    // m_pPref is the same "twitter_setting" file, so this reads the value just
                    // committed.
                    twitterStatus=m_pPref.getString("status", "");

                }
                catch (TwitterException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Any result other than RESULT_OK marks the tweet failed and resets
                // nPictureCreate.
                mTweetState=TWEET_FAILED;
                nPictureCreate=0;
            }
        }
        else if(result != 10000)
        {
        	System.out.println("call back facebook login");
            super.onActivityResult(reqcode, result, intent);
            // Passing the result to the active session completes the Facebook login or permission
            // requests started by loginFacebook and prepareWall.
            Session.getActiveSession().onActivityResult(mActivity, reqcode, result, intent);
        }
    }

	/**
	 * Opens SnsActivity for request code 101, passing type as "type2"; onActivityResult reads the
	 * reply extras back. Posted to the UI thread, and a RuntimeException from the launch is only
	 * logged.
	 */
	public void StartSnsInput(final int type, final String str, final int img, final String imgfile)
	{
		System.out.println("Sns");
		runOnUiThread(new Runnable()
		{
			@Override
            public void run()
			{
				try
				{
					Intent intent = new Intent(dqActivity.this, SnsActivity.class);
					intent.putExtra("type2", type);
					intent.putExtra("text", str);
					intent.putExtra("img", img);
					intent.putExtra("imgfile", imgfile);

                    startActivityForResult(intent, 101);
                }
                catch (RuntimeException e)
                {
                	Log.e("norveNor", e.toString());
                }
            }
        });
	}

	public native void onPurchasedSuccess(String productId, String developerPayload, String _orderid, String _currency);

	public native void onPurchasedFailed();
	public native void onPurchasedFlowed();

	// 購入処理の成功時に呼ばれる
	public void onBuyCrystal(String productId, String orderId, String playload)
	{
		System.out.println("purchase onbuy crystal");
		// Forwards to CPurchase, which owns the purchase flow and its helper.
		mPurchase.onBuyCrystal(productId, orderId, playload);
	}

	public String GetPackageName()
	{
		return this.getPackageName();
	}

	private UrlImageView[] mPlayerIcon;
	private boolean bRankingDetailAppear = false;

	private Activity mActivity;
	private GLSurfaceView mGLSurfaceView;
	private LinearLayout adMobLayout;
	private ProgressDialog mProgress;
	private boolean mIsInitScreenSize;
	private boolean mSurfaceCreated;
	private boolean mApplicationFinish;
	/**
	 * Matches the three url parameters of showRankingDetailView and sets the length of
	 * mPlayerIcon.
	 */
	private final int mIconUrlNum = 3;

	/**
	 * Captured once in onCreate; only the width is read, to size the ranking icons.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private Bundle mInstanceState;
}
