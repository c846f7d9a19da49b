/*
 * Stores string values per key for one app name through RegistryKeyDataHelper. get looks up the
 * record for the pair of app and key and returns its value, or null when no record exists. set
 * builds a record with the app, key and value and passes it to upsert. The constants name the keys
 * in use, and the Agent reads GUID and OPT_OUT.
 */
package com.calretro.sdk.internal.analytics;

import com.calretro.sdk.internal.data.helper.RegistryKeyDataHelper;
import com.calretro.sdk.internal.data.model.RegistryKey;

public class SystemRegistry {

    public static final String LAST_DAY_HIT = "LAST_DAY_HIT";
    public static final String LAST_WEEK_HIT = "LAST_WEEK_HIT";
    public static final String LAST_MONTH_HIT = "LAST_MONTH_HIT";
    public static final String LAST_YEAR_HIT = "LAST_YEAR_HIT";
    /**
     * Guid associated to the application
     */
    public static final String GUID = "GUID";
    public static final String OPT_OUT = "OPT-OUT";
    public static final String CRASH = "CRASH";
    public static final String CRASH_TS = "CRASHTS";
    private String mApp;

    public SystemRegistry(String app) {
        this.mApp = app;
    }

    public String get(String key) {
        RegistryKey registryKeyEntity = RegistryKeyDataHelper.getByKey(mApp, key);

        return (registryKeyEntity == null) ? null : registryKeyEntity.getValue();
    }

    public void set(String key, String value) {
        RegistryKey registryKeyEntity = new RegistryKey();

        registryKeyEntity.setApp(mApp);
        registryKeyEntity.setKey(key);
        registryKeyEntity.setValue(value);

        RegistryKeyDataHelper.upsert(registryKeyEntity);
    }
}
