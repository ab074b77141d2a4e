/*
 * Callback that receives SKU detail lists, possibly null, or an error string from product queries.
 */
package com.galveren.yzzj;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface ProductsResultCallback {
    void onBillingSetupFinished(List<SkuDetails> skuDetailsList);

    void onError(String error);
}
