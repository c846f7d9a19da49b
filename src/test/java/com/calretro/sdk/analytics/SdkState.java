package com.calretro.sdk.analytics;

import com.calretro.sdk.internal.analytics.task.FlushOfflineCallsState;
import com.calretro.sdk.internal.client.HttpClient;
import com.calretro.sdk.internal.data.DBHelper;

import java.lang.reflect.Field;

/** The SDK keeps its agents, database and client in statics that live for the JVM: each test starts without them. */
public final class SdkState {

    private SdkState() {
    }

    /**
     * Clears the agents, the database helper, the HTTP client and the flush state between tests.
     */
    public static void reset() {
        forgetAgents();
        clear(DBHelper.class);
        clear(HttpClient.class);
        clear(FlushOfflineCallsState.class);
    }

    /** As a new process would: the agents go, the database stays. */
    public static void forgetAgents() {
        clear(ShinyAnalytics.class);
        clear(ShinyMultiAnalytics.class);
    }

    /**
     * Each class must have a static field named sInstance. A missing field fails the test at once.
     */
    private static void clear(Class<?> type) {
        try {
            Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
