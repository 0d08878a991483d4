/*
 * IabHelper.queryInventory fills this through its package-visible fields. The getters return the
 * live maps, not copies, so changes made by a caller show in the inventory itself.
 */
package com.quarovio.undersky.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details, each by SKU.
 */
public class Inventory
{
	/**
	 * Stays empty unless the query asked for SKU details.
	 */
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Map<String, SkuDetails> getSkuMap()
	{
		return mSkuMap;
	}

	public Map<String, Purchase> getPurchaseMap()
	{
		return mPurchaseMap;
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
}
