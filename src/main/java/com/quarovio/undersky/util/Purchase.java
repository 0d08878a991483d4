/*
 * Parses one purchase JSON string from the billing service. A missing productId or purchaseToken
 * throws JSONException; the other fields fall back to an empty string or zero.
 */
package com.quarovio.undersky.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in its purchase JSON.
 */
public class Purchase
{
	private final String mOrderId;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mToken;

	public Purchase(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		mOrderId = object.optString("orderId");
		// This is required because IabHelper keys the inventory's purchase map by it.
		mSku = object.getString("productId");
		mPurchaseTime = object.optLong("purchaseTime");
		mPurchaseState = object.optInt("purchaseState");
		// IabHelper.consumeAsync sends this token to the service to consume the purchase.
		mToken = object.getString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getToken()
	{
		return mToken;
	}
}
