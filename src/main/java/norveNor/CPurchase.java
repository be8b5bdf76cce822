/*
 * Runs an in-app billing session through IabHelper for an Activity that must also be a dqActivity,
 * since every result is reported through casts to it. The constructor starts the helper's async
 * setup. After a successful setup it queries inventory, and any owned purchase of mSku is consumed
 * silently. onBuyCrystal records the SKU and payload and launches the purchase flow.
 * mPurchaseFinishedListener then checks the payload against mPayload and consumes the purchase,
 * and the activity hears onPurchasedSuccess only from mConsumeFinishedListener. The listeners and
 * onBuyCrystal share mSku, mPayload and mHelper, and dispose ends the session.
 */
package norveNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import billing.IabHelper;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;

public class CPurchase
{
	/**
	 * The argument is cast straight to Activity, so passing anything else throws
	 * ClassCastException here. Setup finishes asynchronously, so a purchase launched before it
	 * completes can reach the IllegalStateException handler in onBuyCrystal.
	 */
	public CPurchase(Object _activity) {
		mActivity = (Activity)_activity;
		
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmxXt79CWHkoH6xyv02dA1vMKAT15GTW16OCGw4NyR/2SYwM7or0L+Ca7xkUWLs7RHV2LvNqowQRm89TD7sNQcCnwvFIJsy++8P1GVQfm/1GXLWA7haPjSIgXXPf2vECswcZTql3KOvpZzGs8AKwKFFeXzCbKN8C+2bH/uVa3kSsdPfzEPrPMaXDTxxf3bldfSB0z7LoanDUX9nyW8NMy6IAekqs7l+jhJKhKZlinN5/glf+YdXLq3GWnwbFXu9HcqXM/JFjNpOueaiU9cbte3kKI2tSdBlYCzSyg+RhjEou6Ds1eVxX5Bvq1n/z0IhkzwfsLbU6B7oD2UgvashV26QIDAQAB";

		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
		
		mHelper.enableDebugLogging(true);
	      
		mHelper.startSetup(new 
			IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) 
				{
					if (!result.isSuccess()) {
						Log.e("norveNor", "Problem setting up in-app billing:" + result);
		            } else {
		            	// The query runs only after a successful setup, and mSku still holds
		            	// PURCHASE_TEST unless onBuyCrystal has already replaced it.
		            	mHelper.queryInventoryAsync(mGotInventoryListener);	            	
		            }
				}
		    });
	}
	/**
	 * Request code passed to launchPurchaseFlow to tag this purchase flow's activity result.
	 */
	static final int RC_REQUEST = 10001;//purchase code
	static final String PURCHASE_TEST = "android.test.purchased"; //test sku
	AlertDialog.Builder mBuilder;
	/**
	 * onBuyCrystal overwrites this, and the inventory listener checks whatever SKU it holds when
	 * the query returns.
	 */
	String mSku = PURCHASE_TEST;
	/**
	 * Set on the UI thread inside onBuyCrystal's runnable and read by verifyDeveloperPayload; it
	 * stays null until the first purchase.
	 */
	String mPayload;
	IabHelper mHelper;
	private Activity mActivity;
	/**
	 * An owned mSku purchase is consumed through mErrorConsumeFinishedListener, which only logs,
	 * so leftover purchases are cleared without a success callback reaching the activity.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.i("norveNor", "Query Inventory finished");
      
			// Is it a failure?
		if (result.isFailure()) {
			Log.e("norveNor","Failed to query inventory:"+result);

		} else  {
			  
			if (inventory.hasPurchase(mSku)) {
				Purchase pch = inventory.getPurchase(mSku);
				mHelper.consumeAsync(pch, mErrorConsumeFinishedListener);
			}		
		}
	}
	};
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
		
			final IabResult retCode =result;
			final Purchase pch = purchase;
			// The result is handled on the UI thread because the outcome goes straight to the
			// activity's callbacks.
			mActivity.runOnUiThread(new Runnable() {
		   
				public void run() {
				Log.i("norveNor","Purchase finished : "+ retCode + ", purchase:" + pch);
		
				if ( retCode.isFailure()) {
					Log.e("norveNor","Error purchasing : " + retCode);
					// Re-querying inventory lets the inventory listener consume any owned purchase
					// of mSku before the failure is reported.
					mHelper.queryInventoryAsync(mGotInventoryListener);
					
					( (dqActivity)mActivity ).onPurchasedFailed();
					
					return;
				}
				if (!verifyDeveloperPayload(pch)) {
					Log.e("norveNor", "Error purchasing. Authenticity verification failed.");
					// A purchase that fails the payload check is consumed with the logging-only
					// listener, so the item is not left owned and no success is reported.
					mHelper.consumeAsync(pch, mErrorConsumeFinishedListener);		
					( (dqActivity)mActivity ).onPurchasedFailed();
					return;
				}
		      
				Log.i("norveNor", "Purchasing Successful");

				// Success is not reported here; it goes to the activity only once
				// mConsumeFinishedListener receives the consume result.
				mHelper.consumeAsync(pch, mConsumeFinishedListener);
			}
			});
		}
	};
	/**
	 * Passes the purchase's signature, original JSON, token and developer payload to the activity
	 * on the UI thread.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, final IabResult result) { mActivity.runOnUiThread(new Runnable() {
         public void run() {
	         Log.i("norveNor", "Consumption finished. Purchase:" + purchase + ", result " + result);
	
	      	if (result.isSuccess()) {
		            Log.i("norveNor", "Comnsumption successful.");
		            
				((dqActivity)mActivity).onPurchasedSuccess(purchase.getSignature(), purchase.getOriginalJson(), purchase.getToken(), purchase.getDeveloperPayload());
					
		      	}
		      	else {

		      		((dqActivity)mActivity).onPurchasedSuccess(purchase.getSignature(), purchase.getOriginalJson(), purchase.getToken(), purchase.getDeveloperPayload());
		      	}
		    }
		});}
	};    
	/**
	 * Finishes consumptions started for leftover or rejected purchases; it only logs and never
	 * calls back to the activity.
	 */
	IabHelper.OnConsumeFinishedListener mErrorConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, final IabResult result) { mActivity.runOnUiThread(new Runnable() {
         public void run() {
	         Log.i("norveNor", "Error Consumption finished. Purchase:" + purchase + ", result " + result);
	
	      	if (result.isSuccess()) {
		            Log.i("norveNor", "Comnsumption successful.");		            
		         }
		    }
		});}
	};    

	
	public void onBuyCrystal ( final String id, final String key, final String payload ) {
		// mSku changes at once on the calling thread, while mPayload is set only when the runnable
		// runs.
		mSku = id;

		mActivity.runOnUiThread(new Runnable() { public void run()
		{
			mPayload = payload;
	      Log.i("norveNor", "Launch purchase flow for Crystal code at : " + id);

	      ( (dqActivity)mActivity ).onPurchasedFlowed();
	      
			try {
		 	mHelper.launchPurchaseFlow(mActivity, id, RC_REQUEST, mPurchaseFinishedListener, payload);	      	
			} catch (IllegalStateException e) {
				
				(( dqActivity)mActivity ).onPurchasedFailed();
			}
		} } );	      
	}		
	
	/**
	 * Given mPayload "abc", a purchase carrying "abc" passes and one carrying "xyz" fails; with
	 * mPayload null every purchase passes.
	 */
	boolean verifyDeveloperPayload (Purchase p) {
		boolean result;
		String payload = p.getDeveloperPayload();
		// Compare with the payload sent for this purchase; accept when none was stored.
		if ( mPayload != null ) {
		Log.i("norveNor","verifyPayload return " + payload + " use " + mPayload );
		    result = payload.equals(mPayload);
		} else {
			result = true;
		}
		return result;
	}
	public void dispose() {
		  // Releases the helper created in the constructor, which the listeners and onBuyCrystal
		  // all use.
		  mHelper.dispose();
	}
}
