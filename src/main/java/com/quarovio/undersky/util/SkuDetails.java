/*
 * Parses one entry from the service's DETAILS_LIST. Only productId is required, and a missing one
 * throws JSONException. Type, price, title and description fall back to an empty string when
 * absent.
 */
package com.quarovio.undersky.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		// Becomes the key of this entry in the inventory's SKU map.
		mSku = object.getString("productId");
		mType = object.optString("type");
		mPrice = object.optString("price");
		mTitle = object.optString("title");
		mDescription = object.optString("description");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
