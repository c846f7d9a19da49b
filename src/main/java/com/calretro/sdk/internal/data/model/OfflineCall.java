/*
 * Holds one row of the offline_call table as a mutable bean: OfflineCallDataHelper.getBunch fills
 * it through the setters, while insert and update read it through the getters.
 */
package com.calretro.sdk.internal.data.model;

public class OfflineCall {

    private String mApp;
    /**
     * Stored as attempt_count; a new object starts at 0, the same as that column's default.
     */
    private int mAttempt;
    private String mBody;
    /**
     * Left out by insert, where the database assigns it; update picks the row to change by this
     * value.
     */
    private long mId;
    private long mTimestamp;
    private int mType;
    private String mUrl;

    public OfflineCall() {

    }

    public String getApp() {
        return mApp;
    }

    public int getAttempt() {
        return mAttempt;
    }

    public String getBody() {
        return mBody;
    }

    public long getId() {
        return mId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setApp(String app) {
        this.mApp = app;
    }

    public void setAttempt(int attempt) {
        this.mAttempt = attempt;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
