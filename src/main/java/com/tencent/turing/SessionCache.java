/*
 * Holds the session id, key and expiry time, which update sets together from a SessionResponse and
 * which every accessor reads under the same lock. createSessionRequest builds the cmd 152 request
 * whose decoded reply is meant for update.
 */
package com.tencent.turing;

/**
 * The current backend session. It needs a refresh before the first one opens and once it expires.
 */
public final class SessionCache {
    public static final int SESSION_CMD = 152;

    private String sessionId = "";
    private String key = "";
    private long expiresAt = 0;

    public TuringRequest createSessionRequest() {
        // The second argument, 10152, follows the cmd + 10000 rule that ClientRulesTest uses as
        // the seq of its replies.
        return new TuringRequest.Builder(SESSION_CMD, SESSION_CMD + 10000, 1).setBody(new LongValue())
                .setResponseTemplate(new SessionResponse()).build();
    }

    public synchronized void update(SessionResponse response) {
        sessionId = response.sessionId;
        key = response.sessionKey;
        // With expireSeconds 60 the session lasts until now + 60000 ms; with 0, the value left
        // when the field is absent, needsRefresh is true at once because it compares with >=.
        expiresAt = System.currentTimeMillis() + response.expireSeconds * 1000L;
    }

    public synchronized boolean needsRefresh() {
        // An empty id means no session has been stored yet.
        return sessionId.isEmpty() || System.currentTimeMillis() >= expiresAt;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized String getKey() {
        return key;
    }
}
