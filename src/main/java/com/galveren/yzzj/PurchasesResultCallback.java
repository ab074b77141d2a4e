/*
 * Callback that receives purchase lists, possibly null, or an error string from purchase queries.
 */
package com.galveren.yzzj;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResultCallback {
    void onBillingSetupFinished(List<Purchase> purchases);

    void onError(String error);
}
