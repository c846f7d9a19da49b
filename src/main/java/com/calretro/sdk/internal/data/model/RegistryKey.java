/*
 * Holds one row of the system table, a value per app and key; RegistryKeyDataHelper fills it on
 * reads and reads it on upsert.
 */
package com.calretro.sdk.internal.data.model;

public class RegistryKey {

    private String mApp;
    /**
     * Not written by upsert; the unique app and key pair decides which row gets replaced.
     */
    private long mId;
    private String mKey;
    private String mValue;

    public RegistryKey() {

    }

    public String getApp() {
        return mApp;
    }

    public long getId() {
        return mId;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public void setApp(String app) {
        this.mApp = app;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public void setValue(String value) {
        this.mValue = value;
    }
}
