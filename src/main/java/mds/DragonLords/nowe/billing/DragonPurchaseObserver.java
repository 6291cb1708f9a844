/*
 * Reacts to billing callbacks on behalf of the Main activity. A PURCHASED state change runs
 * Main.processNewPurchase on a newly started thread. A purchase request that does not return
 * RESULT_OK releases the UI through Main.unblockUi. The remaining callbacks only log.
 */
package mds.DragonLords.nowe.billing;

import android.os.Handler;
import android.util.Log;

import mds.DragonLords.nowe.Main;

/**
 * {@link PurchaseObserver} that hands new purchases to {@link Main}.
 */
public class DragonPurchaseObserver extends PurchaseObserver {
	
	Main main;
	
	public DragonPurchaseObserver(Main activity, Handler handler) {
		super(activity, handler);
		this.main=activity;
	}

	/**
	 * This is called when we receive a response code for a
	 * previous {@link BillingService#checkBillingSupported()} request.
	 *
	 * @param supported true if in-app billing is supported.
	 */
	@Override
	public void onBillingSupported(boolean supported) {
		Log.i("@@@","onbillingSupported");
		
	}
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload) {
		Log.i("@@@","onPurchaseStateChange");
		// Every other purchase state is logged and then ignored; for PURCHASED, the work runs on
		// its own thread, not on the thread that delivered the callback.
		if (purchaseState==Consts.PurchaseState.PURCHASED)
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					main.processNewPurchase();
				}
			}).start();
	}
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		Log.i("@@@","onRequestPurchaseResponse");
		// Only a response other than RESULT_OK calls unblockUi; with RESULT_OK this method leaves
		// the UI untouched.
		if (responseCode!=Consts.ResponseCode.RESULT_OK)main.unblockUi();
		
	}
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		Log.i("@@@","onRestoreTransactionResponse");
	}

}
