package ai.advance.event;

/** The root of the event types. */
public abstract class AbstractEvent {
}
