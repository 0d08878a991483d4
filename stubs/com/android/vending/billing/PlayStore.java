package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service, which is not rebuilt. It holds a catalogue that a
 * test fills as the publisher would, and the owned purchases. Its buy screen answers unpaid (user
 * cancelled) unless a test's own call sets it to paid. Register it as the device's Play Store with
 * Robolectric's setComponentNameAndServiceForBindService.
 */
public class PlayStore extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> mOwnedByToken = new LinkedHashMap<String, String>();
	private boolean mPaid = false;
	private String mPendingSku = null;
	private int mOrders = 0;

	public PlayStore(Context context)
	{
		mContext = context;
	}

	public synchronized void addProduct(String sku, String price, String title, String description)
		throws JSONException
	{
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
			.put("title", title).put("description", description));
	}

	public synchronized void setPaid(boolean paid)
	{
		mPaid = paid;
	}

	/**
	 * What the buy screen hands back when it closes: paid, the purchase JSON of the pending item,
	 * which is then owned; unpaid, the user cancelled.
	 */
	public synchronized Intent answerBuyScreen() throws JSONException
	{
		Intent result = new Intent();
		if (!mPaid || mPendingSku == null)
		{
			return result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		mOrders++;
		// The purchase data has no developerPayload field, unlike Play's, and the payload given to
		// getBuyIntent is dropped.
		String purchase = new JSONObject().put("orderId", "order." + mOrders)
			.put("packageName", mContext.getPackageName()).put("productId", mPendingSku)
			.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
			.put("purchaseToken", "token." + mOrders).toString();
		mOwnedByToken.put("token." + mOrders, purchase);
		mPendingSku = null;
		return result.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase)
			.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (mCatalogue.containsKey(sku))
			{
				details.add(mCatalogue.get(sku).toString());
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
		String developerPayload)
	{
		Bundle result = new Bundle();
		if (!mCatalogue.containsKey(sku))
		{
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		mPendingSku = sku;
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		// Every owned item comes back in one page, whatever the type or continuationToken, and
		// only the data list is filled; Play also returns INAPP_PURCHASE_ITEM_LIST and
		// INAPP_DATA_SIGNATURE_LIST.
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedByToken.values()));
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return mOwnedByToken.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
