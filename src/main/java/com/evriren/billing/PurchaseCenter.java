/*
 * Wraps a store billing implementation supplied by the activity and routes game requests and
 * results between the two. The constructor takes the implementation from the activity and
 * registers this object as its completion listener. Lifecycle calls, requests and activity results
 * are forwarded to that implementation. Results come back through the listener methods and are
 * re-posted onto the game thread before reaching the static AMTRoot hooks. If the activity
 * supplies no implementation, every forwarded call does nothing and each request returns false.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.PurchaseCenter_impl_base.CompleteListener;
import com.evriren.billing.PurchaseCenter_impl_base.PurchaseState;

public class PurchaseCenter implements CompleteListener {
	protected static final String TAG = "amt_Bil";
	protected static final String RESTORE_KEY = "purchasesRestored";

	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Stays null for the object's whole life when the activity has no billing implementation,
	 * which is why every method below checks it first.
	 */
	private PurchaseCenter_impl_base mPurchaseObserver = null;

	public PurchaseCenter(AMTActivity activity) {
		mPurchaseObserver = activity.getPurchaseObserverImpl();
		if (mPurchaseObserver != null) {
			// Registration happens here, so results can only be delivered to a PurchaseCenter that
			// has been fully constructed.
			mPurchaseObserver.setCompleteListener(this);
		}
	}

	public void destroy() {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.destroy();
		}
	}

	public void start(AMTActivity activity) {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.start(activity);
		}
	}

	public void stop() {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.stop();
		}
	}

	public void resume() {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.resume();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Uses the current activity as the dialog's context, so it must be called while an activity
	 * exists.
	 */
	public static Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				AMTActivity.get());
		dialog.setTitle(titleId);
		dialog.setIcon(android.R.drawable.stat_sys_warning);
		dialog.setMessage(messageId);
		// The dialog is not cancelable, and the OK button has no listener, so pressing OK (which
		// dismisses it by default) is the only way to close it.
		dialog.setCancelable(false);
		dialog.setPositiveButton(android.R.string.ok, null);
		return dialog.create();
	}

	/**
	 * Returns false without doing anything when there is no implementation; otherwise the
	 * implementation's result is returned and the callback address is passed to it unchanged.
	 */
	public boolean requestProductInfo(String[] productIDs,
			int finishCallbackAddress) {
		return (mPurchaseObserver != null) ? mPurchaseObserver
				.requestProductInfo(productIDs, finishCallbackAddress) : false;
	}

	public boolean startPurchase(String product_id, String item_id,
			int finishCallbackAddress) {
		return (mPurchaseObserver != null) ? mPurchaseObserver.startPurchase(
				product_id, item_id, finishCallbackAddress) : false;
	}

	public boolean consumePurchase(String inAppPurchaseData, String itemName,
			int finishCallbackAddress) {
		return (mPurchaseObserver != null) ? mPurchaseObserver
				.consumePurchase(inAppPurchaseData, itemName,
						finishCallbackAddress) : false;
	}

	public boolean restorePurchases(int finishCallbackAddress) {
		return (mPurchaseObserver != null) ? mPurchaseObserver
				.restorePurchases(finishCallbackAddress) : false;
	}

	public boolean startSubscribe(String product_id, String item_id,
			int finishCallbackAddress) {
		return (mPurchaseObserver != null) ? mPurchaseObserver.startSubscribe(
				product_id, item_id, finishCallbackAddress) : false;
	}
	
	public boolean collectForgotten(int collectForgottenCallbackAddress) {
		return (mPurchaseObserver != null) ? mPurchaseObserver
				.collectForgotten(collectForgottenCallbackAddress) : false;
	}

	@Override
	public void onRequestProductInfoFinish(final String[] productIDs,
			final String[] names, final String[] prices,
			final int finishCallbackAddress) {

		// As in the other two callbacks, a result that arrives with no activity is dropped.
		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			// Hands the result off to the game thread, so the AMTRoot hook never runs on the
			// thread that delivered the result.
			activity.runInGameThread(new Runnable() {
				@Override
				public void run() {
					AMTRoot.onPurchaseRequestProductInfoFinish(productIDs, names,
							prices, finishCallbackAddress);
				}
			});
		}
	}

	@Override
	public void onPurchaseFinish(final String[] purchaseData,
			final PurchaseState[] purchaseStates, final String[] itemIDs, final byte[][] dataSignatures,
			final int callbackAddress) {
		
		// map states to native codes: 0 = canceled, 1 = purchased, 2 = restored
		final int[] intPurchaseStates = new int[purchaseStates.length];
		// Any state other than PURCHASED or RESTORED, including CANCELED or a null entry, keeps
		// the default 0; for example, [PURCHASED, CANCELED, RESTORED] becomes [1, 0, 2].
		for (int i = 0; i < purchaseStates.length; ++i) {
			int value = 0;
			if (purchaseStates[i] == PurchaseState.PURCHASED) {
				value = 1;
			} else if (purchaseStates[i] == PurchaseState.RESTORED) {
				value = 2;
			} 
			intPurchaseStates[i] = value;
		}

		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			// The converted array is built before the hand-off; the runnable captures that array
			// and the caller's other arrays by reference.
			activity.runInGameThread(new Runnable() {
				@Override
				public void run() {
					AMTRoot.onPurchaseFinish(purchaseData, intPurchaseStates,
							itemIDs, dataSignatures, callbackAddress);
				}
			});
		}
	}

	@Override
	public void onPurchaseConsumed(final String inAppPurchaseData,
			final boolean success, final String itemID,
			final int callbackAddress) {
		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			activity.runInGameThread(new Runnable() {
				@Override
				public void run() {
					AMTRoot.onPurchaseConsumed(inAppPurchaseData, success,
							itemID, callbackAddress);
				}
			});

		}
	}
}
