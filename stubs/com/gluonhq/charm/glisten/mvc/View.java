// Stand-in for Gluon Glisten's View (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.mvc;

import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.BorderPane;

/**
 * One screen of the application. MobileApplication turns showing on when it switches to it;
 * then its show transition plays.
 */
public class View extends BorderPane {

    private final BooleanProperty showing = new SimpleBooleanProperty(this, "showing");
    private Function<View, Transition> showTransitionFactory;

    public View() {
        showing.addListener((obs, wasShowing, isShowing) -> {
            if (isShowing && showTransitionFactory != null) {
                showTransitionFactory.apply(this).play();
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
}
