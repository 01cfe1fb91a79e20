/*
 * Immutable holder of a session id; copyOf gives a new instance with the same id, or null for
 * null.
 */
package session;

public final class Session {
    public final String sessionId;

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public static Session copyOf(Session session) {
        return session == null ? null : new Session(session.sessionId);
    }
}
