/*
 * Immutable pair of a session id and a timestamp; the String constructor parses the timestamp with
 * Long.parseLong, so a non-numeric or null string throws NumberFormatException.
 */
package com.calretro.sdk.internal.analytics;

public class Crash {

    private String mSessionId;
    private long mTimestamp;

    public Crash(String sessionId, long timestamp) {
        this.mSessionId = sessionId;
        this.mTimestamp = timestamp;
    }

    public Crash(String sessionId, String timestamp) {
        this(sessionId, Long.parseLong(timestamp));
    }

    public String getSessionId() {
        return this.mSessionId;
    }

    public long getTimestamp() {
        return this.mTimestamp;
    }
}
