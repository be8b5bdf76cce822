/*
 * Drives the purchase handling of the activity's CPurchase, read from dqActivity's private field
 * mPurchase, against the billing helper IabHelper, and checks what reaches the game through
 * engine(). A sku counts as paid only after IabHelper.setPaidForTest, and the paid set is cleared
 * after every test. The helpers buy and inventory read listener results from fields right after
 * the call. That works because this helper calls its listeners before returning.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import billing.IabHelper;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;

/** Purchase, and the payload check it rests on. */
public class PurchaseTest extends AppTestBase {
	private Purchase bought;
	private Inventory inventory;

	@After
	public void unpay() {
		// The paid set is static, so a sku left paid here would make a purchase in a later test
		// succeed.
		IabHelper.clearPaidForTest();
	}

	@Test
	public void unpaidPurchaseFlowsThenFails() throws Exception {
		launch();
		activity.onBuyCrystal("crystal.small", "order", "payload");
		List<String> engine = engine();
		assertTrue(engine.indexOf("onPurchasedFlowed") >= 0);
		// An unpaid flow must first be reported as flowed and only after that as failed.
		assertTrue(engine.indexOf("onPurchasedFlowed") < engine.indexOf("onPurchasedFailed"));
	}

	@Test
	public void paidPurchaseIsConsumedAndReported() throws Exception {
		launch();
		IabHelper.setPaidForTest("crystal.large");
		activity.onBuyCrystal("crystal.large", "order", "payload");
		List<String> engine = engine();
		assertEquals("onPurchasedFlowed", engine.get(0));
		assertTrue(engine.get(1).startsWith("onPurchasedSuccess "));
		assertTrue(engine.get(1).contains("\"productId\":\"crystal.large\""));
		// The success line carries the purchase JSON and ends with the payload passed to
		// onBuyCrystal.
		assertTrue(engine.get(1).endsWith(" payload"));
		assertFalse(engine.contains("onPurchasedFailed"));
		// Only consumeAsync takes a purchase out of the helper's owned set, so its absence shows
		// the purchase was consumed.
		assertFalse(inventory().hasPurchase("crystal.large"));
	}

	@Test
	public void mismatchedPayloadFails() throws Exception {
		launch();
		CPurchase purchase = purchase();
		purchase.mPayload = "sent";
		IabHelper.setPaidForTest("crystal.large");
		// Calling the helper directly lets the flow carry the payload forged while CPurchase
		// expects sent.
		purchase.mHelper.launchPurchaseFlow(activity, "crystal.large", CPurchase.RC_REQUEST, purchase.mPurchaseFinishedListener, "forged");
		assertEquals("[onPurchasedFailed]", engine().toString());
		// The flow put the purchase in the owned set before calling the listener, so its absence
		// shows the listener consumed it despite the mismatch.
		assertFalse(inventory().hasPurchase("crystal.large"));
	}

	@Test
	public void payloadCheck() throws Exception {
		launch();
		CPurchase purchase = purchase();
		Purchase p = buy("crystal.large", "sent");
		assertTrue(purchase.verifyDeveloperPayload(p));
		purchase.mPayload = "other";
		assertFalse(purchase.verifyDeveloperPayload(p));
		purchase.mPayload = "sent";
		assertTrue(purchase.verifyDeveloperPayload(p));
		// Consumed so it does not stay owned, because unpay clears only the paid set and not owned
		// purchases.
		purchase.mHelper.consumeAsync(p, purchase.mErrorConsumeFinishedListener);
	}

	@Test
	public void leftoverPurchaseIsConsumedAtStart() throws Exception {
		launch();
		buy(CPurchase.PURCHASE_TEST, "left");
		assertTrue(inventory().hasPurchase(CPurchase.PURCHASE_TEST));
		launch();
		// The second launch must consume the purchase left over from the first.
		assertFalse(inventory().hasPurchase(CPurchase.PURCHASE_TEST));
	}

	private CPurchase purchase() throws Exception {
		Field field = dqActivity.class.getDeclaredField("mPurchase");
		field.setAccessible(true);
		return (CPurchase) field.get(activity);
	}

	/** A paid purchase the app has not seen: the store keeps it until it is consumed. */
	private Purchase buy(String sku, String payload) throws Exception {
		IabHelper.setPaidForTest(sku);
		purchase().mHelper.launchPurchaseFlow(activity, sku, CPurchase.RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				bought = purchase;
			}
		}, payload);
		return bought;
	}

	private Inventory inventory() throws Exception {
		idle();
		purchase().mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory found) {
				inventory = found;
			}
		});
		return inventory;
	}
}
