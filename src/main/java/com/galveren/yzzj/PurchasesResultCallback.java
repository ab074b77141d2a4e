package com.galveren.yzzj;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResultCallback {
    void onBillingSetupFinished(List<Purchase> skuDetailsList);

    void onError(String error);
}
