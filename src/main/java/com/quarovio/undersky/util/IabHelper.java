/*
 * Talks to the billing service through its AIDL interface. startSetup binds the service and stores
 * mService, and every later call uses that field, so setup has to finish first.
 * queryInventoryAsync and consumeAsync each make blocking remote calls on a new thread and post
 * the outcome through mUiHandler. launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult later matches that code and clears the listener. Response code 0 means
 * success throughout, and the helper reports its own failures with codes 1, 3 and 6.
 */
package com.quarovio.undersky.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks version 3 of Google Play's in-app billing service. The query and the consume run off the
 * UI thread and call their listeners on it. One purchase flow runs at a time, and its result comes
 * back through handleActivityResult under the request code that it was started with.
 */
public class IabHelper
{
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * These are codes the helper reports itself; any code the service returns goes into IabResult
	 * unchanged.
	 */
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ERROR = 6;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onIabConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * This handler is bound to the main looper, so listener calls made from the worker threads run
	 * on the UI thread, whichever thread built the helper.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set when the service connects and cleared when it disconnects. The query, purchase and
	 * consume paths call it without a null check, so they need a successful setup beforehand.
	 */
	private IInAppBillingService mService = null;
	/**
	 * Together with mPurchaseListener, this describes the flow in progress: handleActivityResult
	 * compares against this code and treats a null listener as no flow pending.
	 */
	private int mRequestCode = 0;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context, String base64PublicKey)
	{
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String message)
	{
		if (mDebugLog)
		{
			Log.d(TAG, message);
		}
	}

	/**
	 * Binds to the Play Store's billing service and reports its answer for in-app items. With no
	 * service bound, the result is a failure.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// When binding succeeds, the listener hears the result later from onServiceConnected, not
		// from inside startSetup.
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				mService = IInAppBillingService.Stub.asInterface(binder);
				if (mService == null)
				{
					listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable"));
					return;
				}
				try
				{
					// The service's answer goes to the listener as the result code, so any
					// non-zero support code reaches the caller unchanged.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					logDebug("isBillingSupported: " + response);
					listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful" : "Billing not supported"));
				}
				catch (RemoteException e)
				{
					listener.onIabSetupFinished(new IabResult(RESPONSE_ERROR, "Remote exception during setup"));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// After a disconnect, calls that use mService fail until a new setup connects
				// again.
				mService = null;
			}
		};
		// The explicit package limits the bind to the Play Store app; Android rejects implicit
		// intents for bindService from version 5.0 on.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// If bindService returns false, no connection callback will follow, so code 3 is reported
		// at once.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * The inventory holds the owned purchases and, when querySkuDetails is set, the details of the
	 * owned SKUs and of moreSkus. A failed query hands the listener no inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
		final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Created here and filled in place by queryInventory, so the posted runnable can
				// hand over the same object.
				final Inventory inventory = new Inventory();
				IabResult result;
				try
				{
					result = queryInventory(inventory, querySkuDetails, moreSkus);
				}
				catch (RemoteException e)
				{
					result = new IabResult(RESPONSE_ERROR, "Remote exception while querying inventory");
				}
				catch (JSONException e)
				{
					result = new IabResult(RESPONSE_ERROR, "Bad JSON while querying inventory");
				}
				// The inner runnable can only capture a final variable, and result is assigned in
				// several branches.
				final IabResult finalResult = result;
				mUiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// On failure the listener gets null, even if getPurchases had already
						// added entries before the later step failed.
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus)
		throws RemoteException, JSONException
	{
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != 0)
		{
			return new IabResult(response, "Error querying owned items");
		}
		// Purchases are keyed by SKU, so a later entry with the same SKU replaces an earlier one.
		for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
		{
			Purchase purchase = new Purchase(data);
			inventory.mPurchaseMap.put(purchase.getSku(), purchase);
		}
		if (querySkuDetails)
		{
			// The owned SKUs come first, then every entry of moreSkus not already in the list. For
			// example, owned {a} with moreSkus [a, b] gives [a, b].
			ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
			for (String sku : moreSkus)
			{
				if (!skus.contains(sku))
				{
					skus.add(sku);
				}
			}
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			response = details.getInt("RESPONSE_CODE");
			if (response != 0)
			{
				return new IabResult(response, "Error querying item details");
			}
			// Each details entry is parsed on its own; one malformed entry throws JSONException,
			// and the whole query becomes code 6.
			for (String data : details.getStringArrayList("DETAILS_LIST"))
			{
				SkuDetails sku = new SkuDetails(data);
				inventory.mSkuMap.put(sku.getSku(), sku);
			}
		}
		return new IabResult(0, "Inventory query successful");
	}

	/**
	 * Opens the buy screen, whose result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		try
		{
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt("RESPONSE_CODE");
			if (response != 0)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// The code and listener are stored before the screen starts, so handleActivityResult
			// can match them whenever the result comes back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException e)
		{
			// Nothing was stored yet at this point, so a later result with this code is ignored.
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Remote exception while buying " + sku), null);
		}
		catch (IntentSender.SendIntentException e)
		{
			// Clearing the listener means a later result carrying the same code is not reported a
			// second time.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Failed to open the buy screen"), null);
		}
	}

	/**
	 * Returns false for a result that is not the pending purchase's. A cancelled buy screen is a
	 * failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning false lets the caller pass an unmatched result on to its other handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		// The listener is cleared before it is called, so each flow reports once, and a listener
		// that starts a new flow keeps its new registration.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Missing data gives 6. Data without a RESPONSE_CODE extra counts as 0.
		int response = data == null ? RESPONSE_ERROR : data.getIntExtra("RESPONSE_CODE", 0);
		// The service can report 0 while the activity did not return RESULT_OK. For example,
		// RESULT_CANCELED with code 0 becomes 1, the user-cancel code.
		if (response == 0 && resultCode != Activity.RESULT_OK)
		{
			response = RESPONSE_USER_CANCELED;
		}
		if (response != 0)
		{
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return true;
		}
		try
		{
			// The purchase comes from the INAPP_PURCHASE_DATA extra; if that JSON is malformed,
			// the result is code 6 with no purchase.
			Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		}
		catch (JSONException e)
		{
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Bad purchase data"), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult result;
				try
				{
					// The purchase is consumed by its token. A non-zero answer from the service
					// passes through as the result code.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(RESPONSE_ERROR, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult finalResult = result;
				mUiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onIabConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
