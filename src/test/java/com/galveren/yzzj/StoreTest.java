/*
 * Drives the activity's store methods the way the game calls them and checks which messages reach
 * the game. A Mockito BillingClient installed in GPIAPUtils.billingClient answers every request at
 * once with OK and with results drawn from the skus and purchases lists. Purchase updates instead
 * arrive as real Play Store broadcasts, caught by a real client's receiver. Messages are read back
 * from the stub UnityPlayer's log lines. GPIAPUtils keeps its client, callback and type in static
 * fields, so setUp resets them before each test.
 */
package com.galveren.yzzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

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
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The game's store calls, as the game's scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * One OK result shared by every mocked listener call.
     */
    private static final BillingResult OK =
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    /**
     * The game's pay argument. GPKey picks the SKU. roleId and orderID are expected back in the
     * billing flow params, and orderID also returns as cpOrderId in the game's messages.
     */
    private static final String PAY = "{\"GPKey\":\"gem1\",\"price\":\"1.99\",\"orderID\":\"cp7\",\"roleId\":\"role9\"}";

    private SplashPermissionActivity game;
    private BillingClient store;
    private final List<SkuDetails> skus = new ArrayList<>();
    private final Map<String, List<Purchase>> purchases = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Without this reset, a client, callback or type left by an earlier test would carry over,
        // because these fields are static.
        GPIAPUtils.billingClient = null;
        GPIAPUtils.gPCallback = null;
        GPIAPUtils.type = "";
        game = (SplashPermissionActivity) AppStartTest.launch().get();
        // Drops the log lines written during launch, so messages() sees only what the test itself
        // causes.
        ShadowLog.clear();
    }

    /** What reached the game, one "method param" line each. */
    static List<String> sent() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject message : messages()) {
            out.add(message.getString("method") + " " + message.getString("param"));
        }
        return out;
    }

    /**
     * Parses every line the stub UnityPlayer logged, in order, as the JSON message sent to the
     * game.
     */
    static List<JSONObject> messages() throws Exception {
        // The stub logs "gameObject.method: message", so this prefix asserts that every message
        // goes to object "(u8sdk_callback)" and method "OnMessage"; any other target fails the
        // assertTrue below.
        String prefix = "(u8sdk_callback).OnMessage: ";
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            assertTrue(item.msg.startsWith(prefix));
            out.add(new JSONObject(item.msg.substring(prefix.length())));
        }
        return out;
    }

    private static Purchase purchase(String token, String product, boolean acknowledged, boolean renewing)
            throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.galveren.yzzj")
                .put("productId", product).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", acknowledged).put("autoRenewing", renewing)
                .put("obfuscatedAccountId", "role9").put("obfuscatedProfileId", "cp7").toString(), "sig");
    }

    /**
     * price_amount_micros 1990000 is expected to reach the game as amount 199, that is 1990000 /
     * 10000.
     */
    private static SkuDetails sku(String id, String type) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", id).put("type", type).put("price", "$1.99")
                .put("price_amount_micros", 1990000).put("price_currency_code", "USD")
                .put("title", id + " title").put("description", id + " desc").toString());
    }

    /** The test's own store: it knows `skus` and `purchases`, and answers OK to everything. */
    private void useTestStore() throws Exception {
        // Each answer calls its listener synchronously on the calling thread, so a game method's
        // whole store round trip finishes before it returns.
        store = mock(BillingClient.class);
        doAnswer(call -> {
            call.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(OK);
            return null;
        }).when(store).startConnection(any());
        doAnswer(call -> {
            SkuDetailsParams params = call.getArgument(0);
            // Filters by both id and type, as a real query would. For ["gem1","gem2"] with type
            // inapp, only gem1 comes back, because gem2 is never added.
            call.<SkuDetailsResponseListener>getArgument(1).onSkuDetailsResponse(OK, skus.stream()
                    .filter(s -> params.getSkusList().contains(s.getSku()) && s.getType().equals(params.getSkuType()))
                    .collect(Collectors.toList()));
            return null;
        }).when(store).querySkuDetailsAsync(any(), any());
        doAnswer(call -> {
            // The type string read from the params selects the purchase list; a type with no entry
            // yields an empty list.
            String type = call.<QueryPurchasesParams>getArgument(0).zza();
            call.<PurchasesResponseListener>getArgument(1)
                    .onQueryPurchasesResponse(OK, purchases.getOrDefault(type, new ArrayList<>()));
            return null;
        }).when(store).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        doAnswer(call -> {
            call.<AcknowledgePurchaseResponseListener>getArgument(1).onAcknowledgePurchaseResponse(OK);
            return null;
        }).when(store).acknowledgePurchase(any(), any());
        doAnswer(call -> {
            // Consumption answers OK with the same token it was asked to consume.
            call.<ConsumeResponseListener>getArgument(1)
                    .onConsumeResponse(OK, call.<ConsumeParams>getArgument(0).getPurchaseToken());
            return null;
        }).when(store).consumeAsync(any(), any());
        // The flow "launches" without any UI; a purchase result only arrives when storeDelivers
        // broadcasts one.
        when(store.launchBillingFlow(any(), any())).thenReturn(OK);
        // Replaces whatever client GPIAPUtils holds. A real client created earlier still receives
        // the broadcast updates, while all requests now reach this mock.
        GPIAPUtils.billingClient = store;
    }

    /** The Play Store's broadcast of a purchase update, taken by the real library's receiver. */
    private void storeDelivers(int code, Purchase... bought) {
        // The library's receiver reads the response code plus two parallel lists, where the
        // purchase JSON at index i belongs with the signature at index i.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Purchase p : bought) {
            data.add(p.getOriginalJson());
            signatures.add(p.getSignature());
        }
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .setPackage(game.getPackageName()).putExtra("RESPONSE_CODE", code)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", data)
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", signatures));
        // The broadcast is delivered on the main looper; idling it runs the receiver and
        // everything it triggers before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutPlayStoreTheGameIsToldUnpaid() throws Exception {
        // Robolectric has no Play Store, so the real client's setup fails, and every request is
        // expected to report failure.
        game.getIAPProducts(new String[] {"gem1", "gem2"}, new String[] {"vip"});
        game.pay(PAY);
        game.googleplaySubs("vip", "role9", "cp8");
        game.getSubState();
        // Lets any callbacks posted to the main looper run before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sent = sent();
        // contains is used because the relative order of these two failures is not fixed.
        assertTrue(sent.toString(), sent.contains("OnProducstFailed 3"));
        assertTrue(sent.toString(), sent.contains("OnSubscribeFailed 3"));
        // Whatever the first two are, the third message must start with OnIAPConnectionSucceed.
        // After it come one Error each for pay, subscribe and the subscription check, in the order
        // they were called.
        assertTrue(sent.get(2), sent.get(2).startsWith("OnIAPConnectionSucceed"));
        assertEquals(Arrays.asList("OnIAP Error", "OnSubs Error", "OnCheckSubs Error"), sent.subList(3, 6));
        // Even the failed pay carries the product and the game's order from PAY.
        assertEquals("gem1", messages().get(3).getString("productId"));
        assertEquals("cp7", messages().get(3).getString("cpOrderId"));
    }

    @Test
    public void productsAreSentKeyedBySku() throws Exception {
        useTestStore();
        // gem2 is requested but never known, so it must be missing from the reply rather than fail
        // it.
        skus.add(sku("gem1", "inapp"));
        skus.add(sku("vip", "subs"));
        game.getIAPProducts(new String[] {"gem1", "gem2"}, new String[] {"vip"});

        List<JSONObject> messages = messages();
        assertEquals("OnProductsSucceed", messages.get(0).getString("method"));
        JSONObject gem = new JSONObject(messages.get(0).getString("param"));
        // Products are sent as one object keyed by SKU, with price text, amount in hundredths (199
        // from 1990000 micros), currency, title, description and type.
        assertEquals("{\"gem1\":{\"price\":\"$1.99\",\"amount\":199,\"currency\":\"USD\",\"title\":\"gem1 title\","
                + "\"desc\":\"gem1 desc\",\"type\":\"inapp\"}}", gem.toString());
        assertEquals("OnSubscribeSucceed", messages.get(1).getString("method"));
        assertEquals("subs", new JSONObject(messages.get(1).getString("param")).getJSONObject("vip").getString("type"));
        // Messages arrive in order: in-app products, then subscriptions, then the connection
        // notice.
        assertEquals("OnIAPConnectionSucceed", messages.get(2).getString("method"));
    }

    @Test
    public void buyLaunchesTheFlowAndReportsTheStoresAnswer() throws Exception {
        // The order matters: startConnection sets GPIAPUtils.billingClient to a real client
        // (connectionStartsAndEnds reads it back). Calling it after useTestStore would replace the
        // mock.
        GPIAPUtils.startConnection(game, null); // the real client listens for the store's purchase updates
        useTestStore();

        // With no SKUs known, pay must log "Good not found!" under YZZR, report Error and never
        // open the flow.
        game.pay(PAY);
        assertEquals(Arrays.asList("OnIAP Error"), sent());
        assertTrue(ShadowLog.getLogsForTag("YZZR").stream().anyMatch(l -> l.msg.contains("Good not found!")));
        verify(store, never()).launchBillingFlow(any(), any());

        ShadowLog.clear();
        skus.add(sku("gem1", "inapp"));
        game.pay(PAY);
        ArgumentCaptor<BillingFlowParams> flow = ArgumentCaptor.forClass(BillingFlowParams.class);
        // The flow must be launched on the game activity, with exactly the gem1 SKU and the role
        // and order ids taken from PAY.
        verify(store).launchBillingFlow(eq(game), flow.capture());
        assertEquals("gem1", ((SkuDetails) flow.getValue().zze().get(0)).getSku());
        assertEquals("role9", flow.getValue().zzb());
        assertEquals("cp7", flow.getValue().zzc());

        Purchase bought = purchase("tok1", "gem1", false, false);
        // An unacknowledged delivery is acknowledged by its token and reported as OnIAP Success.
        storeDelivers(BillingClient.BillingResponseCode.OK, bought);
        ArgumentCaptor<AcknowledgePurchaseParams> ack = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
        verify(store).acknowledgePurchase(ack.capture(), any());
        assertEquals("tok1", ack.getValue().getPurchaseToken());
        JSONObject success = messages().get(0);
        assertEquals("OnIAP Success", sent().get(0));
        assertEquals("gem1", success.getString("productId"));
        assertEquals("GPA.tok1", success.getString("orderId"));
        // extension carries the purchase token, and info is Base64 (NO_WRAP) of a JSON that holds
        // the token and the product.
        assertEquals("tok1", success.getString("extension"));
        assertEquals("cp7", success.getString("cpOrderId"));
        JSONObject info = new JSONObject(new String(Base64.decode(success.getString("info"), Base64.NO_WRAP),
                StandardCharsets.UTF_8));
        assertEquals("tok1", info.getString("purchaseToken"));
        assertEquals("gem1", info.getString("products"));
        // The raw purchase JSON is saved under GPIAPUtils.SpKey.
        assertEquals(bought.getOriginalJson(), SharedPreferencesUtils.getParam(game, GPIAPUtils.SpKey, null));

        ShadowLog.clear();
        // A cancel with no purchases, and then an already-acknowledged delivery, must each give
        // one OnIAP Error. The second is also logged with the code and the text "Order verified".
        storeDelivers(BillingClient.BillingResponseCode.USER_CANCELED);
        storeDelivers(BillingClient.BillingResponseCode.OK, purchase("tok2", "gem1", true, false));
        assertEquals(Arrays.asList("OnIAP Error", "OnIAP Error"), sent());
        assertTrue(ShadowLog.getLogsForTag("YZZR").stream().anyMatch(l -> l.msg.equals("onError:gem1:18:Order verified")));
    }

    @Test
    public void restoreSendsEachUnacknowledgedPurchase() throws Exception {
        useTestStore();
        // Only tok1 is unacknowledged, so restore must send exactly one Success, for gem1. No pay
        // call comes first, so the purchase data is the only place cp7 appears in this test.
        purchases.put("inapp", Arrays.asList(purchase("tok1", "gem1", false, false),
                purchase("tok2", "gem2", true, false)));
        game.getPurchasesList();

        assertEquals(Arrays.asList("OnIAP Success"), sent());
        assertEquals("gem1", messages().get(0).getString("productId"));
        assertEquals("tok1", messages().get(0).getString("extension"));
        assertEquals("cp7", messages().get(0).getString("cpOrderId"));
    }

    @Test
    public void subscriptionsAreBoughtAndChecked() throws Exception {
        GPIAPUtils.startConnection(game, null);
        useTestStore();
        skus.add(sku("vip", "subs"));
        game.googleplaySubs("vip", "role9", "cp8");
        // Delivering the new subscription gives OnSubs Success. The checks then run against an
        // empty list (NoSubs), an acknowledged renewing tok3 (Success) and an acknowledged but
        // non-renewing tok4 (NoSubs). This shows that auto-renewal decides the state.
        storeDelivers(BillingClient.BillingResponseCode.OK, purchase("tok3", "vip", false, true));
        game.getSubState();
        purchases.put("subs", Arrays.asList(purchase("tok3", "vip", true, true)));
        game.getSubState();
        purchases.put("subs", Arrays.asList(purchase("tok4", "vip", true, false)));
        game.getSubState();

        assertEquals(Arrays.asList("OnSubs Success", "OnCheckSubs NoSubs", "OnCheckSubs Success", "OnCheckSubs NoSubs"),
                sent());
        verify(store).launchBillingFlow(eq(game), any());
    }

    @Test
    public void deliveredOrdersAreConsumedAndPurchasesAcknowledged() throws Exception {
        useTestStore();
        // Arguments are token, order id, game order and product. The test expects consumption by
        // the token and a log line starting "updateOrder.onSucceed".
        game.updateOrderSucceed("tok1", "GPA.tok1", "cp7", "gem1");
        ArgumentCaptor<ConsumeParams> consumed = ArgumentCaptor.forClass(ConsumeParams.class);
        verify(store).consumeAsync(consumed.capture(), any());
        assertEquals("tok1", consumed.getValue().getPurchaseToken());
        assertTrue(ShadowLog.getLogsForTag("YZZR").stream().anyMatch(l -> l.msg.startsWith("updateOrder.onSucceed")));

        // An already-acknowledged purchase must not be acknowledged again; only the unacknowledged
        // tok3 below is.
        game.playVerify(purchase("tok2", "gem1", true, false));
        verify(store, never()).acknowledgePurchase(any(), any());
        game.playVerify(purchase("tok3", "gem1", false, false));
        ArgumentCaptor<AcknowledgePurchaseParams> ack = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
        verify(store).acknowledgePurchase(ack.capture(), any());
        assertEquals("tok3", ack.getValue().getPurchaseToken());
    }

    @Test
    public void connectionStartsAndEnds() {
        List<Integer> codes = new ArrayList<>();
        GPIAPUtils.startConnection(game, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                codes.add(result.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // With no Play Store service, setup finishes with BILLING_UNAVAILABLE before
        // startConnection returns, so no looper idling is needed.
        assertEquals(Arrays.asList(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), codes);
        GPIAPUtils.onDeta();
        // onDeta must end the connection, leaving the client CLOSED.
        assertEquals(BillingClient.ConnectionState.CLOSED, GPIAPUtils.billingClient.getConnectionState());
    }
}
