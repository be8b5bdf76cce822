// Stand-in for the in-app billing helper's Purchase: a purchase made through the stand-in
// IabHelper, which only happens for a sku a test has set as paid.
package billing;

public class Purchase
{
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String sku, String developerPayload, String token, String originalJson, String signature)
	{
		mSku = sku;
		mDeveloperPayload = developerPayload;
		mToken = token;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
