/*
 * Callback for the result of consuming a purchase: success, or an error message.
 */
package com.galveren.yzzj;

public interface ConsumptionCallback {
    void onSucceed();

    void onError(String info);
}
