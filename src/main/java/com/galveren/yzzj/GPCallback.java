/*
 * Callback for a finished Play purchase, or an error code and message.
 */
package com.galveren.yzzj;

import com.android.billingclient.api.Purchase;

public interface GPCallback {
    void onSucceed(Purchase purchase);

    void onError(int code, String info);
}
