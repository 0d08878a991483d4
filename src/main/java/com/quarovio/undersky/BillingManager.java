/*
 * Drives in-app billing through IabHelper and reports each outcome to native code as a JSON
 * string. Only one request runs at a time. mCurrentOperation is claimed by setup,
 * requestInventory, consume or purchase, and a busy manager makes them return false. The real
 * IabHelper call is posted to the UI thread. Its listener builds the JSON, posts the matching
 * native callback to the GL thread and resets the operation to NONE. The cached inventory links
 * the flows: an inventory query fills it, purchase adds to it, and consume by SKU reads from it.
 */
package com.quarovio.undersky;

import android.app.Activity;
import android.util.Log;

import com.quarovio.undersky.util.Base64;
import com.quarovio.undersky.util.IabHelper;
import com.quarovio.undersky.util.IabResult;
import com.quarovio.undersky.util.Inventory;
import com.quarovio.undersky.util.Purchase;
import com.quarovio.undersky.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager
{
	/**
	 * Stays null until setup's UI-thread runnable builds it, so inventory, consume and purchase
	 * calls need setup to have run first.
	 */
	IabHelper mBilling;
	Activity mActivity;
	/**
	 * Filled by a successful inventory query and extended by each successful purchase;
	 * consume(String) looks purchases up here.
	 */
	Inventory mCurrentInventory;
	/**
	 * Set only after IabHelper reports a successful setup; purchase and both consume methods
	 * refuse work until then.
	 */
	boolean mInitCompleted;
	
	private enum Operation
	{
		NONE,
		SETUP,
		REQUEST_INVENTORY,
		PURCHASE,
		CONSUME
	};
	
	final String LOG_TAG = "Undersky";
	
	/**
	 * Volatile because callers set it on their own thread while the listeners read and reset it on
	 * the UI thread.
	 */
	volatile Operation mCurrentOperation;
	
	public BillingManager()
	{
		mBilling = null;
		mActivity = null;
		mCurrentInventory = null;
		mInitCompleted = false;
		mCurrentOperation = Operation.NONE;
	}
	
	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Returns true when setup has only been queued, not finished; false when another operation is
	 * pending. The native side later gets {"result_code":...,"result_message":...} through
	 * onSetupCompleted.
	 */
	boolean setup(Activity act, final String base64LicenseKey)
	{
		mActivity = act;
		boolean result;
		if (mCurrentOperation != Operation.NONE)
		{
			result = false;
		}
		else
		{
			mCurrentOperation = Operation.SETUP;
		
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Built on the UI thread, because this runnable is where all IabHelper work is
					// posted.
					mBilling = new IabHelper(mActivity, base64LicenseKey);
					mBilling.enableDebugLogging(false);
			
					mBilling.startSetup(new IabHelper.OnIabSetupFinishedListener()
					{
						public void onIabSetupFinished(IabResult result)
						{
							Log.d(LOG_TAG, "Billing Setup finished.");

							if (!result.isSuccess())
							{
								Log.e(LOG_TAG, "Problem setting up in-app billing: " + result);
								return;
							}
							else
							{
								Log.d(LOG_TAG, "Billing Setup successful. Querying inventory.");
							}
							
							mInitCompleted = true;
							
							JSONObject resultInfo = new JSONObject();
							try
							{
								resultInfo.put("result_code", result.getResponse());
								resultInfo.put("result_message", result.getMessage());
								
								final String strParam = resultInfo.toString();
								((MainActivity)mActivity).executeInGLThread(new Runnable()
								{
									@Override
									public void run() 
									{
										onSetupCompleted(strParam);
									}
								}, false);
								
								// Cleared only after the callback is posted, so a new request
								// cannot start before the native side is notified.
								mCurrentOperation = Operation.NONE;
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								return;
							}
						}
					});
				}
			});
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Price, title and description are sent as Base64 of their UTF-16LE bytes, so any script
	 * passes through the JSON as ASCII; for example "A" becomes bytes 41 00 before encoding. The
	 * SKU and type are sent as plain strings.
	 */
	private void skuToJSON(SkuDetails sku, JSONObject info) throws JSONException, UnsupportedEncodingException
	{
		info.put("sku", sku.getSku());
		info.put("type", sku.getType());
		info.put("price", Base64.encode(sku.getPrice().getBytes("UTF-16LE")));
		info.put("title", Base64.encode(sku.getTitle().getBytes("UTF-16LE")));
		info.put("description", Base64.encode(sku.getDescription().getBytes("UTF-16LE")));
	}
	
	private void purchaseToJSON(Purchase purchase, JSONObject info) throws JSONException
	{
		info.put("sku", purchase.getSku());
		info.put("order_id", purchase.getOrderId());
		info.put("purchase_time", purchase.getPurchaseTime());
		info.put("purchase_state", purchase.getPurchaseState());
	}
	
	// Result string layout: [[result],[sku details...],[purchases...]]
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// Acts only while REQUEST_INVENTORY is pending. With one SKU and no purchases it builds
		// "[[{result}],[{sku},],[]]": each element is followed by a comma. With a null inventory
		// it builds "[[{result}],[],[]]".
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if (mCurrentOperation == Operation.REQUEST_INVENTORY)
			{
				String resultString = "[[";

				JSONObject jsonResult = new JSONObject();
				
				try
				{
					jsonResult.put("result_code", result.getResponse());
					jsonResult.put("result_message", result.getMessage());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				resultString += jsonResult.toString();
				resultString += "]";

				if (inv != null)
				{
					// Kept so that consume(String) can later find purchases by SKU without a new
					// query.
					mCurrentInventory = inv;
					
					Iterator<Map.Entry<String, SkuDetails>> skuDetailsIterator = inv.getSkuMap().entrySet().iterator();
					Iterator<Map.Entry<String, Purchase>> itemPurchaseIterator = inv.getPurchaseMap().entrySet().iterator();
					
					resultString += ",[";
					while (skuDetailsIterator.hasNext())
					{
						JSONObject info = new JSONObject();
						Map.Entry<String, SkuDetails> pairs = skuDetailsIterator.next();
						try
						{
							// If encoding fails, the partly filled object is still appended below.
							skuToJSON(pairs.getValue(), info);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						resultString += info.toString() + ",";
					}
					
					resultString += "],[";
					
					while (itemPurchaseIterator.hasNext())
					{
						JSONObject info = new JSONObject();
						Map.Entry<String, Purchase> pairs = itemPurchaseIterator.next();
						try
						{
							purchaseToJSON(pairs.getValue(), info);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						resultString += info.toString() + ",";
					}
					
					resultString += "]]";
				}
				else
				{
					resultString += ",[],[]]";
				}
				
				final String strParam = resultString;
				((MainActivity)mActivity).executeInGLThread(new Runnable()
				{
					@Override
					public void run() 
					{
						onGotInventory(strParam);
					}
				}, false);
				
				mCurrentOperation = Operation.NONE;
			}			
		}
	};
	
	/**
	 * The item IDs go to IabHelper as an additional SKU list. True means the query was queued; the
	 * result arrives through mGotInventoryListener.
	 */
	boolean requestInventory(final String[] items)
	{
		boolean result;
		if (mCurrentOperation != Operation.NONE)
		{
			result = false;
		}
		else
		{
			mCurrentOperation = Operation.REQUEST_INVENTORY;
			
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					// Copied into an ArrayList so IabHelper gets a resizable list, not the
					// fixed-size Arrays.asList view.
					List<String> additionalSkuList = new ArrayList<String>(Arrays.asList(items));
					mBilling.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
				}
			});
			
			result = true;
		}
		
		return result;
	}
	
	IabHelper.OnConsumeFinishedListener mConsumeListener = new IabHelper.OnConsumeFinishedListener()
	{
		// Acts only while CONSUME is pending. The purchase object stays "{}" unless the response
		// code is 0 and a purchase is given, so the native side gets "[{result},{}]" on failure.
		public void onIabConsumeFinished(Purchase purchase,	IabResult result)
		{
			if (mCurrentOperation == Operation.CONSUME)
			{
				JSONObject resultInfo = new JSONObject();
				JSONObject purchaseInfo = new JSONObject();
				
				try
				{
					resultInfo.put("result_code", result.getResponse());
					resultInfo.put("result_message", result.getMessage());
						
					if (purchase != null && result.getResponse() == 0)
					{
						purchaseToJSON(purchase, purchaseInfo);
					}
					
					final String strParam = "[" + resultInfo.toString() + "," + purchaseInfo.toString() + "]";
					((MainActivity)mActivity).executeInGLThread(new Runnable()
					{
						@Override
						public void run() 
						{
							onConsumeFinished(strParam);
						}
					}, false);
					
					mCurrentOperation = Operation.NONE;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Resolves the SKU against the cached inventory. It fails without queuing anything if setup
	 * has not succeeded, no inventory is cached, or the inventory has no purchase for this id.
	 */
	boolean consume(final String id)
	{
		boolean result;
		if (mCurrentOperation != Operation.NONE)
		{
			result = false;
		}
		else
		{
			// The operation is claimed before the checks, so each early exit below must put it
			// back to NONE or every later request would be refused.
			mCurrentOperation = Operation.CONSUME;
			
			if (!mInitCompleted)
			{
				Log.e(LOG_TAG, "Trying to consume item while init not completed");
				mCurrentOperation = Operation.NONE;
				result = false;
			}
			else if (mCurrentInventory == null)
			{
				Log.e(LOG_TAG, "Inventory not obtained");
				mCurrentOperation = Operation.NONE;
				result = false;
			}
			else
			{
				final Purchase purchase = mCurrentInventory.getPurchase(id);
				
				if (purchase != null)
				{
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							mBilling.consumeAsync(purchase, mConsumeListener);
						}
					});
					
					result = true;
				}
				else
				{
					mCurrentOperation = Operation.NONE;
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Consumes the given purchase directly and skips the inventory lookup, so only setup success
	 * is checked.
	 */
	boolean consume(final Purchase purchase)
	{
		boolean result;
		if (mCurrentOperation != Operation.NONE)
		{
			result = false;
		}
		else
		{
			mCurrentOperation = Operation.CONSUME;
			
			if (!mInitCompleted)
			{
				Log.e(LOG_TAG, "Trying to consume item while init not completed");
				mCurrentOperation = Operation.NONE;
				result = false;
			}
			else
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						mBilling.consumeAsync(purchase, mConsumeListener);
					}
				});
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Starts the purchase flow for one SKU. True means the flow was launched on the UI thread; the
	 * outcome comes through mPurchaseListener.
	 */
	boolean purchase(final String id)
	{
		boolean result;
		if (mCurrentOperation != Operation.NONE)
		{
			result = false;
		}
		else
		{
			mCurrentOperation = Operation.PURCHASE;
			
			if (!mInitCompleted)
			{
				Log.e(LOG_TAG, "Trying to purchase item while init not completed");
				mCurrentOperation = Operation.NONE;
				result = false;
			}
			else
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						// Every purchase uses this same fixed request code.
						final int requestCode = 10001;
						mBilling.launchPurchaseFlow(mActivity, id, requestCode, mPurchaseListener);
					}
				});
				
				result = true;				
			}
		}
		
		return result;
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info)
		{
			// Acts only while PURCHASE is pending. A response code of 0 with a purchase present
			// fills the purchase object; otherwise the native side gets "[{result},{}]".
			if (mCurrentOperation == Operation.PURCHASE)
			{
				JSONObject resultInfo = new JSONObject();
				JSONObject purchaseInfo = new JSONObject();
				
				try
				{
					resultInfo.put("result_code", result.getResponse());
					resultInfo.put("result_message", result.getMessage());
					
					if (result.getResponse() == 0 && info != null)
					{
						purchaseToJSON(info, purchaseInfo);
						
						if (mCurrentInventory == null)
						{
							mCurrentInventory = new Inventory();	
						}
						
						// The new purchase is stored under its SKU, creating an empty inventory if
						// none was fetched, so consume(String) can find it right away.
						mCurrentInventory.mPurchaseMap.put(info.getSku(), info);
					}
				
					final String strParam = "[" + resultInfo.toString() + "," + purchaseInfo.toString() + "]";
					((MainActivity)mActivity).executeInGLThread(new Runnable()
					{
						@Override
						public void run() 
						{
							onPurchaseFinished(strParam);
						}
					}, false);
				
					mCurrentOperation = Operation.NONE;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Implemented in native code. Each one is invoked on the GL thread through executeInGLThread
	 * with the JSON string built by the matching listener.
	 */
	native void onPurchaseFinished(String jsonData);
	native void onConsumeFinished(String jsonData);
	native void onSetupCompleted(String jsonData);
	native void onGotInventory(String jsonData);
}
