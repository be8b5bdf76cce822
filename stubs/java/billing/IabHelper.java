// Stand-in for the in-app billing helper (IabHelper): no billing service can be reached here,
// so nothing is ever paid. Setup succeeds, the inventory is empty and a purchase flow fails.
// Only a test may set a sku as paid, through setPaidForTest; then a purchase flow for it
// succeeds, the purchase is owned until consumed, and consuming it succeeds.
// Listeners are called at once on the calling thread.
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final String TAG = "IabHelper";

	// Skus set as paid by a test. Only setPaidForTest adds to it.
	private static final Set<String> sPaidForTest = new HashSet<String>();
	private static int sPurchaseCount = 0;

	// Purchases owned and not yet consumed: the store keeps them for the user, whichever helper
	// bought them, until consumed.
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	private final Context mContext;
	private final String mPublicKey;
	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	public IabHelper(Context context, String base64PublicKey)
	{
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	/**
	 * For tests only: makes a purchase flow for this sku succeed, as if it had been paid.
	 * It stays set until clearPaidForTest is called.
	 */
	public static void setPaidForTest(String sku)
	{
		synchronized (sPaidForTest)
		{
			sPaidForTest.add(sku);
		}
	}

	/**
	 * For tests only: undoes every setPaidForTest, so nothing is paid again.
	 */
	public static void clearPaidForTest()
	{
		synchronized (sPaidForTest)
		{
			sPaidForTest.clear();
		}
	}

	private static boolean isPaidForTest(String sku)
	{
		synchronized (sPaidForTest)
		{
			return sPaidForTest.contains(sku);
		}
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		checkNotDisposed();
		logDebug("Setup finished.");
		// Reports success at once. The sample IabHelper binds to the Play billing service first
		// and reports only once connected.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		checkNotDisposed();
		Inventory inventory;
		synchronized (sOwned)
		{
			inventory = new Inventory(sOwned);
		}
		logDebug("Inventory query finished.");
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/**
	 * The sample helper starts the Play purchase screen with startIntentSenderForResult, delivers
	 * the outcome through handleActivityResult and checks the signature with the public key. In
	 * this stub the flow ends inside this call with no check.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		checkNotDisposed();
		if (!isPaidForTest(sku))
		{
			logDebug("Purchase of " + sku + " not paid.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid: " + sku), null);
			return;
		}
		Purchase purchase = makePurchase(sku, extraData);
		synchronized (sOwned)
		{
			sOwned.put(sku, purchase);
		}
		logDebug("Purchase of " + sku + " paid: " + purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Purchase flows end at once here, so no activity result belongs to one.
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		checkNotDisposed();
		boolean owned = false;
		if (purchase != null)
		{
			synchronized (sOwned)
			{
				Purchase ownedPurchase = sOwned.get(purchase.getSku());
				if (ownedPurchase != null && ownedPurchase.getToken().equals(purchase.getToken()))
				{
					sOwned.remove(purchase.getSku());
					owned = true;
				}
			}
		}
		IabResult result;
		if (owned)
		{
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		}
		else
		{
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase);
		}
		logDebug("Consume finished: " + result);
		listener.onConsumeFinished(purchase, result);
	}

	public void dispose()
	{
		// The sample helper also unbinds from the billing service. Here only the flag is set,
		// after which setup, queries, purchases and consumes throw.
		mDisposed = true;
	}

	private void checkNotDisposed()
	{
		if (mDisposed)
		{
			throw new IllegalStateException("IabHelper was disposed of.");
		}
	}

	private Purchase makePurchase(String sku, String payload)
	{
		int count;
		synchronized (sPaidForTest)
		{
			sPurchaseCount++;
			count = sPurchaseCount;
		}
		long purchaseTime = System.currentTimeMillis();
		String packageName = mContext.getPackageName();
		String orderId = "test." + purchaseTime + "." + count;
		String token = toHex(sha256(packageName + "|" + sku + "|" + orderId + "|" + payload));
		String originalJson = "{\"orderId\":" + JSONObject.quote(orderId)
				+ ",\"packageName\":" + JSONObject.quote(packageName)
				+ ",\"productId\":" + JSONObject.quote(sku)
				+ ",\"purchaseTime\":" + purchaseTime
				+ ",\"purchaseState\":0"
				+ ",\"developerPayload\":" + JSONObject.quote(payload)
				+ ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
		// Not an RSA signature (no signing key here): a digest of the JSON and the public key.
		String signature = Base64.encodeToString(sha256(originalJson + mPublicKey), Base64.NO_WRAP);
		return new Purchase(sku, payload, token, originalJson, signature);
	}

	private static byte[] sha256(String text)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes("UTF-8"));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
		{
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	private void logDebug(String message)
	{
		if (mDebugLog)
		{
			Log.d(TAG, message);
		}
	}
}
