// Stand-in for Gluon Glisten's LifecycleEvent (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Tells that a view, layer or dialog is showing, shown or hidden.
 */
public class LifecycleEvent extends Event {

    public static final EventType<LifecycleEvent> ANY = new EventType<>(Event.ANY, "LIFECYCLE");
    public static final EventType<LifecycleEvent> SHOWING = new EventType<>(ANY, "LIFECYCLE_SHOWING");
    public static final EventType<LifecycleEvent> SHOWN = new EventType<>(ANY, "LIFECYCLE_SHOWN");
    public static final EventType<LifecycleEvent> HIDDEN = new EventType<>(ANY, "LIFECYCLE_HIDDEN");

    public LifecycleEvent(final Object source, final EventType<LifecycleEvent> eventType) {
        super(source, null, eventType);
    }
}
