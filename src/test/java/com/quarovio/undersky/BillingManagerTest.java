/*
 * Runs BillingManager against a PlayStore object that Robolectric hands out whenever the Play
 * Store's billing service is bound. The tests cover setup, the inventory, a cancelled and a paid
 * purchase, consuming, and refusal before setup. Results are read as the engine's log lines
 * through Engine.await, and ShadowLog is cleared after each await, so the next await cannot match
 * an older line.
 */
package com.quarovio.undersky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.util.Base64;

import com.android.vending.billing.PlayStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest
{
	private PlayStore mStore;
	private MainActivity mActivity;
	private BillingManager mBilling;

	@Before
	public void setUp() throws Exception
	{
		mStore = new PlayStore(RuntimeEnvironment.getApplication());
		mStore.addProduct("gems.small", "0,99 €", "Small gems", "Ten gems");
		mStore.addProduct("gems.large", "4,99 €", "Large gems", "Sixty gems");
		// Robolectric answers a bindService call for this component with the store's binder, so
		// IabHelper's explicit Play Store intent reaches it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "PlayStore"), mStore);
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tests reach the same BillingManager the activity uses, read from MainActivity's
		// static field.
		mBilling = Engine.manager("mBillingManager");
	}

	private void setUpBilling() throws InterruptedException
	{
		assertTrue(mBilling.setup(mActivity, "license-key"));
		// While setup is still pending, a second call is expected to return false.
		assertFalse(mBilling.setup(mActivity, "license-key"));
		assertTrue(Engine.await(mActivity, "onSetupCompleted").contains("\"result_code\":0"));
		// Engine.await returns the first matching line it finds, so old lines would otherwise
		// satisfy later awaits.
		ShadowLog.clear();
	}

	private String buy(String sku, int resultCode) throws Exception
	{
		assertTrue(mBilling.purchase(sku));
		// The test takes the request code the manager actually used and feeds the store's answer
		// back through onActivityResult with that code.
		int requestCode = shadowOf(mActivity).getLastIntentSenderRequest().requestCode;
		shadowOf(mActivity).callOnActivityResult(requestCode, resultCode, mStore.answerBuyScreen());
		return Engine.await(mActivity, "onPurchaseFinished");
	}

	@Test
	public void setupReportsTheServiceAnswerAndRefusesASecondPendingOperation() throws Exception
	{
		setUpBilling();
	}

	@Test
	public void inventoryListsTheProductsWithUtf16Base64Texts() throws Exception
	{
		setUpBilling();

		assertTrue(mBilling.requestInventory(new String[] {"gems.small", "gems.large"}));
		String line = Engine.await(mActivity, "onGotInventory");

		// Removes the leading onGotInventory(" and the closing ") to leave the JSON text.
		String inventory = line.substring("onGotInventory(\"".length(), line.length() - 2);
		// Expects three arrays: the first holds a result with code 0, the second holds two SKU
		// objects, each followed by a comma, and the third is empty because nothing is owned yet.
		assertTrue(inventory, inventory.matches("\\[\\[\\{.*\"result_code\":0.*\\}\\],\\[\\{.*\\},\\{.*\\},\\],\\[\\]\\]"));
		JSONArray skus = new JSONArray(inventory).getJSONArray(1);
		// The order of the SKUs is not fixed, so the test picks gems.small by name.
		JSONObject small = skus.getJSONObject(skus.getJSONObject(0).getString("sku").equals("gems.small") ? 0 : 1);
		assertEquals("gems.small", small.getString("sku"));
		// The price arrives as Base64 of UTF-16LE bytes and is decoded back here to check it
		// against the price the store was given.
		byte[] price = Base64.decode(small.getString("price"), Base64.DEFAULT);
		assertEquals("0,99 €", new String(price, StandardCharsets.UTF_16LE));
	}

	@Test
	public void unpaidPurchaseFailsWithNoPurchase() throws Exception
	{
		setUpBilling();

		String line = buy("gems.small", Activity.RESULT_CANCELED);

		assertFalse(line, line.contains("\"result_code\":0"));
		// A failed purchase is expected to end with an empty object in place of the purchase.
		assertTrue(line, line.endsWith(",{}]\")"));
	}

	@Test
	public void paidPurchaseIsReportedAndCanBeConsumedOnce() throws Exception
	{
		setUpBilling();
		// From here on, the store treats the buy screen as paid, so RESULT_OK produces a real
		// purchase.
		mStore.setPaid(true);

		String purchase = buy("gems.large", Activity.RESULT_OK);
		assertTrue(purchase, purchase.matches(".*\"result_code\":0.*\"sku\":\"gems.large\".*"));
		// order.1 is expected to be the order id the store gives its first paid purchase.
		assertTrue(purchase, purchase.contains("\"order_id\":\"order.1\""));

		assertTrue(mBilling.consume("gems.large"));
		assertTrue(Engine.await(mActivity, "onConsumeFinished").contains("\"result_code\":0"));
		ShadowLog.clear();
		// The cached inventory still lists it, but the store knows the token no more.
		assertTrue(mBilling.consume("gems.large"));
		String refused = Engine.await(mActivity, "onConsumeFinished");
		assertFalse(refused, refused.contains("\"result_code\":0"));
		assertTrue(refused, refused.endsWith(",{}]\")"));

		// A SKU that was never bought is not in the cached inventory, so consume returns false at
		// once.
		assertFalse(mBilling.consume("never.bought"));
	}

	@Test
	public void callsBeforeSetupAreRefused()
	{
		// This manager has an activity but has never run setup, so it is expected to refuse both
		// calls.
		BillingManager billing = new BillingManager();
		billing.setActivity(mActivity);

		assertFalse(billing.purchase("gems.small"));
		assertFalse(billing.consume("gems.small"));
	}
}
