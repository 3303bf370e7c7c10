/*
 * Holds a session id and its token together, both fixed at construction and only readable
 * afterwards.
 */
package com.valrorio.appviewer.user;

public class MeridianUserSession {

    private final String sessionId;
    private final String token;

    public MeridianUserSession(String sessionId, String token) {
        this.sessionId = sessionId;
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }
}
