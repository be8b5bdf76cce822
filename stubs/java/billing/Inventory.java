// Stand-in for the in-app billing helper's Inventory: the purchases the stand-in IabHelper
// holds as owned and not yet consumed.
package billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory(Map<String, Purchase> purchases)
	{
		mPurchases.putAll(purchases);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}
}
