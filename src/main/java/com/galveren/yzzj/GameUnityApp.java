/*
 * Application subclass built on MultiDexApplication; startup runs only the superclass setup, and
 * both SDK init methods are empty.
 */
package com.galveren.yzzj;

import androidx.multidex.MultiDexApplication;

public class GameUnityApp extends MultiDexApplication {
    final String TAG = "YZZR";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void initSDK() {
    }

    void initADSDK(){
    }
}
