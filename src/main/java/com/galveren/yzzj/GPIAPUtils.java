/*
 * Wraps the Play Billing client for in-app purchases and subscriptions behind static methods that
 * share one lazily built BillingClient. googlePlay stores the caller's GPCallback and product type
 * and connects. queryShop then looks up the single SKU and launches the purchase screen. The
 * result arrives in the PurchasesUpdatedListener set in getBillingClient, which acknowledges each
 * purchase and saves its JSON to SharedPreferences. The query methods each start a connection
 * first and hand their lists to ProductsResultCallback or PurchasesResultCallback, and consumption
 * spends a purchase token; most methods reach the client through
 * SplashPermissionActivity.getInstance(), so that activity must exist before they are called.
 */
package com.galveren.yzzj;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GPIAPUtils {
    /**
     * Shared by every method; built once by getBillingClient and kept even after onDeta ends its
     * connection.
     */
    public static BillingClient billingClient;
    /**
     * Receives the purchase listener's results; each googlePlay call replaces it, so only the
     * latest caller hears about any purchase update.
     */
    public static GPCallback gPCallback;
    /**
     * Product type given to googlePlay, read later by queryShop when it builds the SKU query.
     */
    public static String type = "";
    private static final int SHOPP = 0;
    /**
     * Error code passed to GPCallback.onError when a purchase update fails or the SKU is not
     * found.
     */
    private static final int ORDERERROR = 1;
    /**
     * SharedPreferences key under which the listener writes the original JSON of the most recent
     * purchase.
     */
    public static String SpKey = "play_json";

    /**
     * 消耗商品（添加缓存）
     *
     * @param purchaseToken token值
     * @param callback      callback
     */
    public static void consumption(String purchaseToken, ConsumptionCallback callback) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // OK calls onSucceed with no purchase; any other result passes only the debug message, not
        // the response code.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    callback.onSucceed();
                } else {
                    // Handle error responses.
                    callback.onError(billingResult.getDebugMessage());
                }
            }
        };

        // Uses the shared client; the activity matters only if no client has been built yet.
        getBillingClient(SplashPermissionActivity.getInstance()).consumeAsync(consumeParams, listener);
    }

    /**
     * 获取BillingClient
     *
     * @param context
     * @return
     */
    public static BillingClient getBillingClient(final Activity context) {
        // Later calls ignore their context and return the first client, so the listener below
        // keeps the activity captured on the first call.
        if (null != billingClient) {
            return billingClient;
        }
        billingClient = BillingClient.newBuilder(context)
                /*
                购买结果以非阻塞调用的方式传递到 PurchasesUpdatedListener
                 */
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult,
                                                   List<Purchase> purchases) {
                        // An OK result with a null list also falls into the error branch.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                // Returning here ends the whole loop, so no later purchase in the
                                // list is acknowledged or stored either.
                                if (gPCallback == null) {
                                    return;
                                }
                                // getPlayVerify always yields true, so every purchase reaching
                                // this point is acknowledged.
                                if (getPlayVerify()) {
                                    //发放订单（谷歌验证）
                                    handleacknowledgePurchase(purchase, gPCallback);
                                    // Saved once the acknowledge request is sent, not when it
                                    // succeeds; with several purchases each write replaces the
                                    // previous one under SpKey.
                                    SharedPreferencesUtils.setParam(context, SpKey, purchase.getOriginalJson());
                                }

                            }
                        } else {
                            if (gPCallback == null) {
                                return;
                            }
                            // The prefix is joined directly to the debug message and sent with
                            // code ORDERERROR (1).
                            gPCallback.onError(ORDERERROR, "订单未成功" + billingResult.getDebugMessage());
                            //购买商品失败
                        }
                    }
                }).enablePendingPurchases().build();
        return billingClient;
    }

    /**
     * google支付订单验证
     *
     * @return
     */
    private static boolean getPlayVerify() {
        // Reads the play_verify meta-data flag only for logging; both the success path and the
        // NameNotFoundException path return true.
        try {
            ApplicationInfo appInfo = SplashPermissionActivity.getInstance().getPackageManager()
                    .getApplicationInfo(SplashPermissionActivity.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            Log.d("YZZR", "google 验证状态 " + appInfo.metaData.getBoolean("play_verify"));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * 购买商品
     *
     * @param activity
     * @param shopid          商品id
     * @param playType        INAPP 商品类型 内购 subs 订阅
     * @param googleInfaces   回调
     * @param developPayload  游戏服务器 用户id或订单信息
     * @param obfuscatedAccId 游戏服务器 用户id
     */
    public static void googlePlay(Activity activity, String shopid, String playType, GPCallback googleInfaces
            , String developPayload, String obfuscatedAccId) {


        // Stored before connecting because the listener and queryShop read these statics, not the
        // arguments.
        gPCallback = googleInfaces;
        type = playType;
        getBillingClient(activity).startConnection(new BillingClientStateListener() {
            /**
             * Called to notify that connection to billing service was lost.
             */
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is reported with the fixed code 17; no reconnect is attempted
                // here.
                gPCallback.onError(17, "onBillingServiceDisconnected");
            }

            /**
             * Called to notify that setup is complete.
             *
             * @param billingResult The billing code. Note that this response only indicates whether the
             *                      setup was successful, not whether the client is authorized to connect to billing
             *                      service.
             */
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("YZZR", "googlePlay:onBillingSetupFinished => " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only a successful setup moves on to the SKU lookup; any other code goes to
                    // the callback unchanged.
                    queryShop(shopid, gPCallback, activity, developPayload, obfuscatedAccId);
                } else {
                    gPCallback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }

        });
    }

    /**
     * Consumes, rather than acknowledges, a purchased item that is not yet acknowledged and
     * reports the item on success; pending or already acknowledged purchases produce no callback.
     */
    private static void handlePurchase(Purchase item) {
        Log.d("YZZR", "handlePurchase:" + item.getOriginalJson());
        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!item.isAcknowledged()) {
                //未发货
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(item.getPurchaseToken())
                        .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Handle the success of the consume operation.
                            gPCallback.onSucceed(item);
                        } else {
                            // Handle error responses.
                            gPCallback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                };

                getBillingClient(SplashPermissionActivity.getInstance()).consumeAsync(consumeParams, listener);
            }
        }
    }

    /**
     * 发放订单
     *
     * @param item
     */
    public static void handleacknowledgePurchase(Purchase item, GPCallback gPCallback) {
        Log.d("YZZR", "handleacknowledgePurchase:" + item.getOriginalJson());
        // Purchases in any other state, such as pending, get no callback at all.
        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A purchase acknowledged earlier goes to onError with code 18 and the text "Order
            // verified" instead of onSucceed.
            if (!item.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(item.getPurchaseToken())
                                .build();
                // The callback used is the parameter, which shadows the static gPCallback field.
                getBillingClient(SplashPermissionActivity.getInstance())
                        .acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    gPCallback.onSucceed(item);
                                } else {
                                    gPCallback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                                }
                            }
                        });
            } else {
                //已经确认过的订单
                gPCallback.onError(18, "Order verified");
            }
        }
    }

    /**
     * 开始连接
     */
    public static void startConnection(final Activity activity, final BillingClientStateListener billingClientStateListener) {
        // A null listener is replaced by one that ignores both events, so callers may connect
        // without handling the outcome.
        getBillingClient(activity).startConnection(null != billingClientStateListener ? billingClientStateListener : new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

            }

            @Override
            public void onBillingServiceDisconnected() {

            }


        });
    }

    /**
     * 用于异步获取商品详情列表
     */
    public static void queryProductsAsync(final String[] pids, final String productType, final ProductsResultCallback productsResultCallback) {
        // Every call starts a fresh connection on the shared client and queries only after setup
        // reports OK.
        getBillingClient(SplashPermissionActivity.getInstance()).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //pid表示商品id的数组，type表示商品类型，有SkuType.INAPP(内购)和SkuType.SUBS(订阅)
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(pids)).setType(productType).build();
                    // For example, pids {"a","b"} with SkuType.INAPP asks for both SKUs in one
                    // request.
                    getBillingClient(SplashPermissionActivity.getInstance()).querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // The list is forwarded as received, even when null, and the response
                            // code of this query is not looked at.
                            if (list == null) {
                                Log.e("YZZR", productType + " is null");
                            } else{
                                Log.e("YZZR", "" + list.size());
                            }
                            //商品详情集合的回调
                            productsResultCallback.onBillingSetupFinished(list);
                        }
                    });
                } else {
                    Log.e("YZZR", "" + billingResult.getResponseCode());
                    Log.e("YZZR", "" + billingResult.getDebugMessage());
                    // Setup failures are reported as the numeric response code turned into a
                    // string, so code 3 becomes "3".
                    productsResultCallback.onError(billingResult.getResponseCode() + "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After reporting the loss it reconnects with a no-op listener, so the interrupted
                // query is not retried.
                productsResultCallback.onError("onBillingServiceDisconnected");
                // 重新连接
                startConnection(SplashPermissionActivity.getInstance(), null);
            }
        });
    }

    /**
     * 订阅商品查询
     */
    public static void queryPurchasesAsync(final PurchasesResultCallback callback) {
        getBillingClient(SplashPermissionActivity.getInstance()).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Asks only for subscription purchases; queryPurchasesList is the in-app
                    // counterpart.
                    getBillingClient(SplashPermissionActivity.getInstance()).queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.SkuType.SUBS)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                     List<Purchase> list) {
                                    // As with product queries, the list reaches the callback
                                    // whatever the response code and may be null.
                                    if (list == null) {
                                        Log.e("YZZR", "subs null");
                                    } else{
                                        Log.e("YZZR", "" + list.size());
                                    }
                                    //订单集合的回调
                                    callback.onBillingSetupFinished(list);

                                }
                            });
                } else {
                    Log.e("YZZR", "" + billingResult.getResponseCode());
                    Log.e("YZZR", "" + billingResult.getDebugMessage());
                    callback.onError(billingResult.getResponseCode() + "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onError("onBillingServiceDisconnected");
                //开始连接
                startConnection(SplashPermissionActivity.getInstance(), null);
            }
        });
    }

    /**
     * 内购商品查询（此方法注意只能用来消耗商品）
     */
    public static void queryPurchasesList(final PurchasesResultCallback callback) {
        getBillingClient(SplashPermissionActivity.getInstance()).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getBillingClient(SplashPermissionActivity.getInstance()).queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.SkuType.INAPP)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                                     List<Purchase> list) {
                                    if (list == null) {
                                        Log.e("YZZR", "inapp null");
                                    } else {
                                        Log.e("YZZR", "" + list.size());
                                    }
                                    // Unlike the subscription query, this one checks the response
                                    // code and sends failures to onError.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        //订单集合的回调
                                        callback.onBillingSetupFinished(list);
                                    } else {
                                        Log.e("YZZR", "" + billingResult.getResponseCode());
                                        Log.e("YZZR", "" + billingResult.getDebugMessage());
                                        callback.onError(billingResult.getResponseCode() + "");
                                    }
                                }
                            });
                } else {
                    // A setup failure is reported here without the logging the other query methods
                    // do.
                    callback.onError(billingResult.getResponseCode() + "");
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onError("onBillingServiceDisconnected");
                //开始连接
                startConnection(SplashPermissionActivity.getInstance(), null);
            }

        });
    }

    private static void queryShop(final String shoppid, final GPCallback googleCallback, final Activity activity
            , final String developPayload, final String obfuscatedAccId) {
        // Asks for the one SKU shoppid, using the type saved by googlePlay; it calls billingClient
        // directly, so the client must already exist, as it does when reached from googlePlay.
        List<String> skuList = new ArrayList<>();
        skuList.add(shoppid);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (skuDetailsList == null || skuDetailsList.size() == 0) {
                            //查找该商品失败
                            googleCallback.onError(ORDERERROR, "Good not found!" + billingResult.getDebugMessage());
                        } else {
                            // Each returned detail starts its own billing flow.
                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                SkuDetails skuDetails = skuDetailsList.get(i);

                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .setObfuscatedAccountId(developPayload)
                                        .setObfuscatedProfileId(obfuscatedAccId)
                                        .build();

                                billingClient.launchBillingFlow(activity, flowParams);
                            }
                        }
                    }
                });
    }

    /**
     * 断开连接
     */
    public static void onDeta() {
        // Ends the shared connection; billingClient stays set, so getBillingClient keeps returning
        // this same instance afterwards.
        getBillingClient(SplashPermissionActivity.getInstance()).endConnection();
    }
}
