package com.zalvirex.cathotel;

import android.app.Application;
import android.util.Log;

import com.sdk.core.LoginSession;

/**
 * Initializes the SDK at process start, before any activity; UnityKotBridge later calls
 * initActivity.
 */
public class CatHotelApplication extends Application {
    private static final String TAG = "CatHotelApplication";

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "SDK在Application中初始化开始");
        LoginSession.getInstance().printDebug(true);
        LoginSession.getInstance().init(this);
        Log.i(TAG, "SDK在Application中初始化完成");
    }
}
