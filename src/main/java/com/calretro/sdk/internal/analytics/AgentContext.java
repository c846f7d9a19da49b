/*
 * Holds all mutable state that the Agent and the session-state objects share: configuration, HTTP
 * client, endpoints, system registry, GUID, session id, flags, timestamps, the last page view and
 * any recorded crash. The constructor sets the defaults: GUID and session id are empty, both
 * timestamps are -1, first start is true, opt-out and offline are false, and the last page view is
 * a placeholder. The client and endpoint bag stay null until their setters run, and the Agent
 * constructor calls both. No method synchronizes, so callers must order reads and writes
 * themselves.
 */
package com.calretro.sdk.internal.analytics;

import android.content.Context;

import com.calretro.sdk.internal.analytics.request.PageViewRequest;
import com.calretro.sdk.internal.analytics.session.SessionState;
import com.calretro.sdk.internal.client.Client;
import com.calretro.sdk.internal.client.EndpointBag;

public class AgentContext {
    private boolean mIsFirstStart;
    private boolean mIsDebug;
    private boolean mIsOffline;
    private boolean mIsOptOut;
    private boolean mFirstDayHit;
    private boolean mFirstWeekHit;
    private boolean mFirstMonthHit;
    private Client mClient;
    private Context mContext;
    private Crash mCrash;
    private EndpointBag mEndpointBag;
    private long mLastPageViewTimestamp;
    private long mSessionStartTimestamp;
    private ParameterBag mParameterBag;
    private PageViewRequest mLastPageViewEntity;
    private SessionState mSessionState;
    private SystemRegistry mSystemRegistry;
    private String mGuid;
    private String mSessionId;

    public AgentContext(Context context, ParameterBag parameterBag, SessionState sessionState) {
        this.mContext = context;
        this.mParameterBag = parameterBag;
        this.mSessionState = sessionState;
        // The registry is scoped by the raw app name from the bag, not the calculated name, so
        // phones and tablets running the same app share the same stored keys.
        this.mSystemRegistry = new SystemRegistry(parameterBag.getApp());
        this.mGuid = "";
        this.mSessionId = "";
        // Stays -1 until setStartTimestamp stores a session start.
        this.mSessionStartTimestamp = -1;
        this.mIsFirstStart = true;
        this.mIsOptOut = false;
        // Starts from the bag's debug flag, but setDebug can later change it without touching the
        // bag.
        this.mIsDebug = parameterBag.isDebug();
        this.mIsOffline = false;
        // A placeholder page view with "start" in all three fields, so getLastPageView returns an
        // object before the first real page view is recorded.
        this.mLastPageViewEntity = new PageViewRequest("start", "start", "start");
        this.mLastPageViewTimestamp = -1;
        this.mFirstDayHit = false;
        this.mFirstWeekHit = false;
        this.mFirstMonthHit = false;
        // Stays null until setCrash records one.
        this.mCrash = null;
    }

    public Client getClient() {
        return this.mClient;
    }

    public Context getContext() {
        return this.mContext;
    }

    public Crash getCrash() {
        return this.mCrash;
    }

    public EndpointBag getEndpointBag() {
        return this.mEndpointBag;
    }

    public String getGuid() {
        return this.mGuid;
    }

    public PageViewRequest getLastPageView() {
        return this.mLastPageViewEntity;
    }

    public long getLastPageViewTimestamp() {
        return this.mLastPageViewTimestamp;
    }

    public ParameterBag getParameterBag() {
        return this.mParameterBag;
    }

    public String getSessionId() {
        return this.mSessionId;
    }

    public long getSessionStartTimestamp() {
        return this.mSessionStartTimestamp;
    }

    public SessionState getSessionState() {
        return this.mSessionState;
    }

    public SystemRegistry getSystemRegistry() {
        return this.mSystemRegistry;
    }

    public boolean isDebug() {
        return this.mIsDebug;
    }

    public boolean isFirstDayHit() {
        return this.mFirstDayHit;
    }

    public boolean isFirstMonthHit() {
        return this.mFirstMonthHit;
    }

    public boolean isFirstStart() {
        return this.mIsFirstStart;
    }

    public boolean isFirstWeekHit() {
        return this.mFirstWeekHit;
    }

    public boolean isOffline() {
        return this.mIsOffline;
    }

    public boolean isOptOut() {
        return this.mIsOptOut;
    }

    public void setClient(Client client) {
        this.mClient = client;
    }

    public void setCrash(Crash crash) {
        this.mCrash = crash;
    }

    public void setDebug(boolean isDebug) {
        this.mIsDebug = isDebug;
    }

    public void setEndpointBag(EndpointBag endpointBag) {
        this.mEndpointBag = endpointBag;
    }

    public void setFirstDayHit(boolean isFirstDayHit) {
        this.mFirstDayHit = isFirstDayHit;
    }

    public void setFirstMonthHit(boolean isFirstMonthHit) {
        this.mFirstMonthHit = isFirstMonthHit;
    }

    public void setFirstStart(boolean isFirstStart) {
        this.mIsFirstStart = isFirstStart;
    }

    public void setFirstWeekHit(boolean isFirstWeekHit) {
        this.mFirstWeekHit = isFirstWeekHit;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public void setLastPageView(PageViewRequest entity) {
        this.mLastPageViewEntity = entity;
    }

    public void setLastPageViewTimestamp(long lastPageViewTimestamp) {
        this.mLastPageViewTimestamp = lastPageViewTimestamp;
    }

    public void setOffline(boolean isOffline) {
        this.mIsOffline = isOffline;
    }

    public void setOptOut(boolean isOptOut) {
        this.mIsOptOut = isOptOut;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public void setSessionState(SessionState sessionState) {
        this.mSessionState = sessionState;
    }

    /**
     * Writes the same field that getSessionStartTimestamp reads.
     */
    public void setStartTimestamp(long sessionStartTimestamp) {
        this.mSessionStartTimestamp = sessionStartTimestamp;
    }
}
