// Stand-in for Gluon Glisten's View (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.mvc;

import com.gluonhq.charm.glisten.control.LifecycleEvent;

import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.scene.layout.BorderPane;

/**
 * One screen of the application. MobileApplication turns showing on when it switches to it;
 * then its show transition plays and onShown runs.
 */
public class View extends BorderPane {

    private final BooleanProperty showing = new SimpleBooleanProperty(this, "showing");
    private final ObjectProperty<EventHandler<LifecycleEvent>> onShown = new SimpleObjectProperty<>(this, "onShown");
    private Function<View, Transition> showTransitionFactory;

    public View() {
        showing.addListener((obs, wasShowing, isShowing) -> {
            if (isShowing) {
                if (showTransitionFactory == null) {
                    fireShown();
                } else {
                    final Transition transition = showTransitionFactory.apply(this);
                    transition.setOnFinished(e -> fireShown());
                    transition.play();
                }
            }
        });
    }

    public BooleanProperty showingProperty() {
        return showing;
    }

    /** The transition played each time the view shows. */
    public void setShowTransitionFactory(final Function<View, Transition> factory) {
        showTransitionFactory = factory;
    }

    /** Runs once the view has shown. */
    public ObjectProperty<EventHandler<LifecycleEvent>> onShownProperty() {
        return onShown;
    }

    private void fireShown() {
        if (onShown.get() != null) {
            onShown.get().handle(new LifecycleEvent(this, LifecycleEvent.SHOWN));
        }
    }
}
