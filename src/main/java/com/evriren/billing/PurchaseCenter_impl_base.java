/*
 * Defines the contract a billing backend must meet for PurchaseCenter. It covers lifecycle calls,
 * store requests that each take a callback address and return a boolean, and a listener through
 * which results are reported.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface PurchaseCenter_impl_base {
	public enum PurchaseState {PURCHASED, CANCELED, RESTORED};
	
	public interface CompleteListener {
		public void onRequestProductInfoFinish(
				String[] productIDs, String[] localizedNames, String[] formattedPrices, 
				int requestProductInfoCallbackAddress);

		/**
		 * PurchaseCenter reads purchaseStates index by index and passes the other arrays to
		 * AMTRoot alongside it.
		 */
		public void onPurchaseFinish(
				String[] purchaseData,
				PurchaseState[] purchaseStates, 
				String[] itemIDs, 
				byte[][] dataSignatures, 
				int callbackAddress);

		public void onPurchaseConsumed(
				String inAppPurchaseData,
				boolean success, String itemID,
				int requestProductInfoCallbackAddress);
	}

	public void destroy();
	public void start(AMTActivity activity);
	public void stop();
	public void resume();
	public void pause();
	/**
	 * PurchaseCenter registers itself here from its constructor.
	 */
	public void setCompleteListener(CompleteListener listener);

	public boolean requestProductInfo(String[] productIDs, int callbackAddress);
	public boolean startPurchase(String product_id, String item_id, int purchaseCallbackAddress);
	public boolean consumePurchase(String inAppPurchaseData, String itemName, int consumePurchaseCallbackAddress);
	public boolean restorePurchases(int restorePurchasesCallbackAddress);
	public boolean startSubscribe(String product_id, String item_id, int subscribeCallbackAddress);
	public boolean collectForgotten(int collectForgottenCallbackAddress);

	public boolean isBusy();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
