/*
 * Bridges a Unity game to Google Play billing: Unity calls public methods on the running activity,
 * which hand work to GPIAPUtils, and each asynchronous result returns to Unity as a JSON string
 * built by getJsonMessage and sent by SendMessageToUnity. The usual order is getIAPProducts to
 * open the billing connection and fetch product details, then pay or googleplaySubs to buy, then
 * updateOrderSucceed with the returned token. Purchases come back in the OnIAP message with the
 * Base64-encoded purchase JSON. The static instance shares the activity with billing callbacks.
 */
package com.galveren.yzzj;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.platinmods.PMLauncher;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashPermissionActivity extends UnityPlayerActivity {
    public static final String TAG     = "YZZR";
    public static final String PERMISSION_NAMES = "PermissionNames";
    public static final String EXTRA_MSG_ID = "id";
    public static final String EXTRA_MSG_URI = "uri";

    /**
     * Set in onCreate, so getInstance returns null until the activity has been created.
     */
    private static SplashPermissionActivity instance;

    public static SplashPermissionActivity getInstance() {
        return instance;
    }

    private static final int PERMISSIONS_REQUEST_CODE = 15887;   // 权限请求码
    private static final String firstRequestTAG = "firstRequested";
    private String[] permissionNames = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE // 读写存储
    };
    private String gameActivityName = "com.unity3d.player.UnityPlayerActivity";
    private boolean isWaitForSettings = false;
    private boolean isRetry = false;
    private int currentScore = 0;
    private String currentNickName = "";
    private int currentLevel = 0;
    private int scene_id = -1;
    private int scene_lev = -1;
    private boolean isSDKInited = false;

    @Override
    public void onCreate(Bundle bundle) {
        // PMLauncher.init runs before super.onCreate, so it runs before the Unity player starts.
        PMLauncher.init(this);
        super.onCreate(bundle);
        instance = this;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent makes later getIntent calls return it instead of the launch
        // intent.
        this.setIntent(intent);
    }

    // 获取JSON字符串的消息
    public static String getJsonMessage(String method, String param, String... extends_params) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", method);
            obj.put("param", param);
            for (int i = 0; i < extends_params.length; i += 2) {
                obj.put(extends_params[i], extends_params[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return obj.toString();
    }

    // 发消息给Unity
    public static void SendMessageToUnity(String jsonMessage) {
        // Every message to Unity goes to the one GameObject named "(u8sdk_callback)" and its
        // OnMessage method, so Unity must tell messages apart by the "method" field.
        UnityPlayer.UnitySendMessage("(u8sdk_callback)", "OnMessage", jsonMessage);
    }

    private String getStringFromArray(int[] arr, String separator) {
        StringBuilder sb = new StringBuilder();

        for (int item : arr) {
            // The separator goes only between items, so an empty array gives "" and [1,2] with ","
            // gives "1,2".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }

        return sb.toString();
    }

    private String getStringFromArray(Object[] arr, String separator) {
        StringBuilder sb = new StringBuilder();

        for (Object item : arr) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            // Each item must be non-null because toString is called on it directly.
            sb.append(item.toString());
        }

        return sb.toString();
    }

    private String encodeInfo(String info) {
        // NO_WRAP keeps the Base64 on one line so it can sit inside a JSON value.
        return Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private Map<String, Object> jsonStringToMap(String jsonStr) {
        Map<String, Object> map = new HashMap<>();

        // A null string, an empty string or bad JSON gives an empty map, never null. Values keep
        // their org.json types, so nested objects stay JSONObject.
        if (jsonStr != null && jsonStr.length() > 0) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                Iterator<String> it = obj.keys();
                String key = "";

                while (it.hasNext()) {
                    key = it.next();
                    Object value = obj.get(key);

                    map.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    private String purchaseToJson(Purchase p) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("packageName", p.getPackageName());
            obj.put("purchaseToken", p.getPurchaseToken());
            obj.put("signature", p.getSignature());
            obj.put("purchaseTime", p.getPurchaseTime());
            obj.put("purchaseState", p.getPurchaseState());
            obj.put("developerPayload", p.getDeveloperPayload());
            obj.put("orderId", p.getOrderId());
            obj.put("originalJson", p.getOriginalJson());
            // Product IDs are joined with commas into one string field.
            obj.put("products", String.join(",", p.getProducts()));
            obj.put("quantity", p.getQuantity());
            obj.put("isAutoRenewing", p.isAutoRenewing());
            obj.put("isAcknowledged", p.isAcknowledged());
        } catch (JSONException e) {
            // On a failed put the fields added so far are still returned.
            e.printStackTrace();
        }

        return obj.toString();
    }

    public boolean isSupportAccountCenter() {
        return false;
    }

    public boolean isSupportLogout() {
        return false;
    }

    public boolean isSupportGiftCode() {
        return false;
    }

    public boolean isSupportExit() {
        return false;
    }

    public boolean isSupportFullscreen() {
        return true;
    }

    public void getProductsList(String[] pids) {
        // 获取商品信息
        GPIAPUtils.queryProductsAsync(pids, BillingClient.SkuType.INAPP, new ProductsResultCallback() {
            @Override
            public void onBillingSetupFinished(List<SkuDetails> skuDetails) {
                String temp = getSkuDetailsJson(skuDetails);

                Log.e("YZZR", "get sku details:");
                SendMessageToUnity(getJsonMessage("OnProductsSucceed", temp));
            }

            @Override
            public void onError(String info) {
                Log.e("YZZR", info);
                SendMessageToUnity(getJsonMessage("OnProducstFailed", info));
            }
        });
    }

    public void getSubscribeList(String[] sids) {
        // 获取商品信息
        GPIAPUtils.queryProductsAsync(sids, BillingClient.SkuType.SUBS, new ProductsResultCallback() {
            @Override
            public void onBillingSetupFinished(List<SkuDetails> skuDetails) {
                String temp = getSkuDetailsJson(skuDetails);

                Log.e("YZZR", "get sku details:");
                SendMessageToUnity(getJsonMessage("OnSubscribeSucceed", temp));
            }

            @Override
            public void onError(String info) {
                Log.e("YZZR", info);
                SendMessageToUnity(getJsonMessage("OnSubscribeFailed", info));
            }
        });
    }

    /**
     * Builds one JSON object keyed by SKU. A duplicate SKU overwrites the earlier entry, and an
     * empty list gives "{}".
     */
    public static String getSkuDetailsJson(List<SkuDetails> skuDetails) {
        JSONObject obj = new JSONObject();

        try {
            for (SkuDetails details : skuDetails) {
                JSONObject temp = new JSONObject();
                // 价格(string)
                String price_string = details.getPrice();
                // 价格(double)
                double price_double = details.getPriceAmountMicros() * 0.0001d;
                /* 当前用户的币种(string) */
                String currency = details.getPriceCurrencyCode();
                String sku = details.getSku();
                String title = details.getTitle();
                String desc = details.getDescription();
                String type = details.getType();

                // Inserting temp before filling it works because obj keeps a reference to temp, so
                // the later puts still appear in the output.
                obj.put(sku, temp);
                temp.put("price", price_string);
                // amount is micros times 0.0001, so 1,990,000 micros gives 199.0.
                temp.put("amount", price_double);
                temp.put("currency", currency);
                temp.put("title", title);
                temp.put("desc", desc);
                temp.put("type", type);
            }

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public void getPurchasesList() {
        GPIAPUtils.queryPurchasesList(new PurchasesResultCallback() {
            @Override
            public void onBillingSetupFinished(List<Purchase> purchases) {
                // Only unacknowledged purchases are reported to Unity, each as an OnIAP success
                // that uses its first SKU as the product ID. Errors are ignored, so Unity gets no
                // message then.
                for (Purchase purchase : purchases) {
                    if (!purchase.isAcknowledged()) {
                        consumption(purchase.getPurchaseToken(),
                                purchase.getOrderId(),
                                purchase.getAccountIdentifiers().getObfuscatedProfileId(),
                                purchaseToJson(purchase),
                                purchase.getSkus().get(0));
                    }
                }
            }

            @Override
            public void onError(String info) {
            }
        });
    }

    /**
     * Does not consume anything with Google Play; it only reports the purchase to Unity. The
     * purchase token goes under "extension", and the argument named extension becomes the Base64
     * "info" field.
     */
    public void consumption(String purchaseToken, String orderId, String cp, String extension,
                            String productId) {
        SendMessageToUnity(getJsonMessage("OnIAP", "Success",
                "productId", productId,
                "orderId", orderId,
                "extension", purchaseToken,
                "cpOrderId", cp,
                "info", encodeInfo(extension)));
    }

    public void googleplayBuy(String productId, String price, String roleId, String cp) {
        googleplayInapp(productId, price, roleId, cp);
    }

    public void googleplayInapp(String productId,
                                String price,
                                String roleId, String cp) {
        GPIAPUtils.googlePlay(this, productId, BillingClient.SkuType.INAPP, new GPCallback() {
            @Override
            public void onSucceed(Purchase info) {
                Log.e("YZZR", "onSucceed:" + info.getOriginalJson());
                consumption(info.getPurchaseToken(), info.getOrderId(), info.getAccountIdentifiers().getObfuscatedProfileId(),
                        purchaseToJson(info), productId);
            }

            @Override
            public void onError(int code, String info) {
                Log.e("YZZR", "onError:" + productId + ":" + code + ":" + info);
                // The error message carries only the product ID and the caller's cp; the code and
                // text from billing go only to the log.
                SendMessageToUnity(getJsonMessage("OnIAP", "Error",
                        "productId", productId,
                        "cpOrderId", cp));
            }
        }, roleId, cp);
    }

    /**
     * Unity gets only Success or Error, with no purchase data.
     */
    public void googleplaySubs(String productId, String roleId, String cp) {
        GPIAPUtils.googlePlay(this, productId, BillingClient.SkuType.SUBS, new GPCallback() {
            @Override
            public void onSucceed(Purchase info) {
                SendMessageToUnity(getJsonMessage("OnSubs", "Success"));
            }

            @Override
            public void onError(int code, String info) {
                SendMessageToUnity(getJsonMessage("OnSubs", "Error"));
            }
        }, roleId, cp);
    }

    public void getSubState() {
        GPIAPUtils.queryPurchasesAsync(new PurchasesResultCallback() {
            @Override
            public void onBillingSetupFinished(List<Purchase> purchases) {
                //判断订阅是否有效
                int flag = 0;

                // Any one auto-renewing purchase sets flag. A null or empty list is reported as
                // NoSubs, and a billing failure as Error.
                if (purchases != null) {
                    for (Purchase p : purchases) {
                        if (p.isAutoRenewing())
                            flag = 1;
                    }
                }

                if (flag != 0)
                    SendMessageToUnity(getJsonMessage("OnCheckSubs", "Success"));
                else
                    SendMessageToUnity(getJsonMessage("OnCheckSubs", "NoSubs"));
            }

            @Override
            public void onError(String info) {
                Log.e("YZZR", "OnCheckSubs Error");
                SendMessageToUnity(getJsonMessage("OnCheckSubs", "Error"));
            }
        });
    }

    /**
     * Passes the token to GPIAPUtils.consumption. Both outcomes are only logged, so Unity gets no
     * message either way.
     */
    public void updateOrderSucceed(String purchaseToken, String orderId, String cp, String productId) {
        GPIAPUtils.consumption(purchaseToken, new ConsumptionCallback() {
            @Override
            public void onSucceed() {
                Log.e("YZZR", "updateOrder.onSucceed:" + orderId + ":" + purchaseToken + " :" + productId);
            }

            @Override
            public void onError(String info) {
                Log.e("YZZR", "updateOrder.onError:" + orderId + ":" + purchaseToken + " :" + productId + ":"
                        + info);
            }
        });
    }

    public void playVerify(Purchase purchase) {
        // Both callbacks are empty, so the outcome of acknowledging is not reported anywhere.
        GPIAPUtils.handleacknowledgePurchase(purchase, new GPCallback() {
            @Override
            public void onSucceed(Purchase purchase) {
                // 确认成功
            }

            @Override
            public void onError(int code, String info) {
                // 确认失败
            }
        });
    }

    /**
     * Must run before product queries, because the queries are started only from inside the
     * connection callback. A null array skips that query.
     */
    public void getIAPProducts(final String[] pids, final String[] sids) {
        GPIAPUtils.startConnection(this, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 连接成功

                if (pids != null) {
                    // Goes through getInstance rather than this, so it depends on the static
                    // instance having been set in onCreate.
                    SplashPermissionActivity.getInstance().getProductsList(pids);
                }

                if (sids != null) {
                    SplashPermissionActivity.getInstance().getSubscribeList(sids);
                }

                Log.e("YZZR", billingResult.toString());
                // Sent whenever setup finishes, whatever the response code; the result text is
                // passed on for Unity to inspect.
                SendMessageToUnity(getJsonMessage("OnIAPConnectionSucceed", billingResult.toString()));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 连接断开
                SendMessageToUnity(getJsonMessage("OnIAPConnectionFailed", "Error"));
            }
        });
    }

    /**
     * Expects JSON holding GPKey, price, orderID and roleId. Each of the four must be present,
     * since toString is called on each value. For example
     * {"GPKey":"gem1","price":"0.99","orderID":"A1","roleId":"7"} buys gem1 with cp A1.
     */
    public void pay(String param) {
        Map<String, Object> data = jsonStringToMap(param);

        // jsonStringToMap never returns null, so input that fails to parse still reaches the key
        // reads as an empty map.
        if (data != null) {
            String productId = data.get("GPKey").toString();
            String price = data.get("price").toString();
            String cp = data.get("orderID").toString();
            String roleId = data.get("roleId").toString();

            googleplayBuy(productId, price, roleId, cp);
        }
    }

}
