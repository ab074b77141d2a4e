/*
 * Exercises the activity's bridge to the game: which optional features it reports, how a message
 * is packed as JSON and handed on to UnityPlayer, and how SharedPreferencesUtils stores, removes
 * and wipes string entries in the "gp_date" preferences file. Each test relaunches the activity
 * through AppStartTest.launch, and delivered messages are read back from the log through
 * StoreTest.sent.
 */
package com.galveren.yzzj;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Feature flags, messages to the game, the purchase record store. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    @Test
    public void featureFlags() throws Exception {
        SplashPermissionActivity game = (SplashPermissionActivity) AppStartTest.launch().get();
        // In order: account center, logout, gift code and exit are expected unsupported; only
        // fullscreen is supported.
        assertEquals(Arrays.asList(false, false, false, false, true), Arrays.asList(game.isSupportAccountCenter(),
                game.isSupportLogout(), game.isSupportGiftCode(), game.isSupportExit(), game.isSupportFullscreen()));
    }

    @Test
    public void messagesReachTheGameAsJson() throws Exception {
        // The arguments are the method, the param, then key/value pairs; the result must hold
        // exactly these four keys, so nothing extra is added.
        String json = SplashPermissionActivity.getJsonMessage("OnIAP", "Success", "productId", "gem1", "cpOrderId", "cp7");
        JSONObject message = new JSONObject(json);
        assertEquals(4, message.length());
        assertEquals("OnIAP", message.getString("method"));
        assertEquals("Success", message.getString("param"));
        assertEquals("gem1", message.getString("productId"));
        assertEquals("cp7", message.getString("cpOrderId"));

        // With the stub UnityPlayer the message lands in the log, where StoreTest.sent reduces it
        // to "method param".
        SplashPermissionActivity.SendMessageToUnity(json);
        assertEquals(Arrays.asList("OnIAP Success"), StoreTest.sent());
    }

    @Test
    public void purchaseRecordsAreKeptRemovedAndCleared() throws Exception {
        SplashPermissionActivity game = (SplashPermissionActivity) AppStartTest.launch().get();
        SharedPreferencesUtils.setParam(game, "play_json", "{\"orderId\":\"GPA.1\"}");
        SharedPreferencesUtils.setParam(game, "other", "2");
        assertEquals("{\"orderId\":\"GPA.1\"}", SharedPreferencesUtils.getParam(game, "play_json", ""));
        // Reading the raw preferences file shows that setParam writes into "gp_date" and stores
        // the value as a string.
        assertEquals("2", game.getSharedPreferences("gp_date", Context.MODE_PRIVATE).getString("other", null));

        // clearAll with a key removes only that entry; "other" must survive.
        SharedPreferencesUtils.clearAll(game, "play_json");
        assertEquals("none", SharedPreferencesUtils.getParam(game, "play_json", "none"));
        assertEquals("2", SharedPreferencesUtils.getParam(game, "other", "none"));

        // clear empties the whole file, so getParam falls back to the default it was given.
        SharedPreferencesUtils.clear(game);
        assertEquals("none", SharedPreferencesUtils.getParam(game, "other", "none"));
    }
}
