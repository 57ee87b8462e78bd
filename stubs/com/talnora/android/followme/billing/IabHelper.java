// Stand-in for the Google Play in-app billing service (used through a helper shaped like the
// IabHelper of Google's billing samples), which does not exist here. A plain stand-in for a purchase
// check: setup works, the store knows no prices, nothing is owned unless a test's own call says so
// (addPurchase), and every purchase attempt answers that billing is unavailable, i.e. unpaid.
package com.talnora.android.followme.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** Products owned on this device; only a test may add to it. */
	private static final ArrayList<String> purchases = new ArrayList<String>();

	/** For tests only: the store reports this product as bought. */
	public static synchronized void addPurchase(String sku) {
		if (!purchases.contains(sku)) {
			purchases.add(sku);
		}
	}

	/** For tests only: the store forgets every purchase. */
	public static synchronized void clearPurchases() {
		purchases.clear();
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabResult {
		private final int response;
		private final String message;

		public IabResult(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return response;
		}

		public String getMessage() {
			return message;
		}

		public boolean isSuccess() {
			return response == BILLING_RESPONSE_RESULT_OK;
		}

		public boolean isFailure() {
			return !isSuccess();
		}
	}

	public static class Purchase {
		private final String sku;

		public Purchase(String sku) {
			this.sku = sku;
		}

		public String getSku() {
			return sku;
		}
	}

	public static class SkuDetails {
		private final String sku;
		private final String price;

		public SkuDetails(String sku, String price) {
			this.sku = sku;
			this.price = price;
		}

		public String getSku() {
			return sku;
		}

		public String getPrice() {
			return price;
		}
	}

	public static class Inventory {
		private final HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
		private final HashMap<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

		public boolean hasPurchase(String sku) {
			return purchaseMap.containsKey(sku);
		}

		public Purchase getPurchase(String sku) {
			return purchaseMap.get(sku);
		}

		/** null when the store gave no details (always, here: there is no store). */
		public SkuDetails getSkuDetails(String sku) {
			return skuMap.get(sku);
		}

		public List<String> getAllOwnedSkus() {
			return new ArrayList<String>(purchaseMap.keySet());
		}
	}

	private boolean disposed;

	public IabHelper(Context ctx) {
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/** The owned products among moreSkus; no prices, since there is no store to ask. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : purchases) {
				// Here moreSkus filters the owned products; in the sample helper it only names
				// products whose details are queried, and all owned products come back.
				if (moreSkus == null || moreSkus.contains(sku)) {
					inventory.purchaseMap.put(sku, new Purchase(sku));
				}
			}
		}
		// The listener runs at once on the caller's thread; the sample helper queries in the
		// background and answers on the UI thread.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** Nothing can be bought here: the answer is always "billing unavailable", without a purchase. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		checkNotDisposed();
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
	}

	/** No purchase screen is ever started, so no result is ever this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}
}
