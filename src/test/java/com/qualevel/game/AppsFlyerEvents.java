package com.qualevel.game;

import android.content.Context;

import com.appsflyer.AppsFlyerLibCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records what the app hands to AppsFlyer (a test observes it here; AppsFlyer itself sends nothing
 * from this machine). Use with @Config(shadows = AppsFlyerEvents.class, instrumentedPackages = "com.appsflyer").
 */
@Implements(value = AppsFlyerLibCore.class, isInAndroidSdk = false)
public class AppsFlyerEvents {
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    public void startTracking(Context context, String key) {
        calls.add("startTracking " + key);
    }

    @Implementation
    public void setAndroidIdData(String androidId) {
        calls.add("androidId " + androidId);
    }

    @Implementation
    public void setCustomerUserId(String userId) {
        calls.add("customerUserId " + userId);
    }

    @Implementation
    public void trackEvent(Context context, String name, Map<String, Object> values) {
        calls.add(values == null ? name : name + " " + values);
    }
}
