/*
 * FileStore uses a constant's lowercased name as its folder and endpoint as its upload path.
 */
package events;

/** A kind of cached event, with the server path that its files are uploaded to. */
public enum EventType {
    MIXED_EVENT("/events");

    public final String endpoint;

    EventType(String endpoint) {
        this.endpoint = endpoint;
    }
}
