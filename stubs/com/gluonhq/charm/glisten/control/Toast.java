// Stand-in for Gluon Glisten's Toast (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * A short message shown for a few seconds at the bottom of the application window.
 * A new toast replaces the one still showing.
 */
public class Toast {

    /** The label of the toast showing now, and its timer. */
    private static Label current;
    private static PauseTransition timer;

    private final String message;

    public Toast(final String message) {
        this.message = message;
    }

    public void show() {
        final StackPane host = Dialog.host();
        if (host == null) {
            return;
        }
        if (current != null) {
            timer.stop();
            if (current.getParent() instanceof Pane) {
                ((Pane) current.getParent()).getChildren().remove(current);
            }
        }
        final Label label = new Label(message);
        label.getStyleClass().add("toast");
        label.setStyle("-fx-background-color: rgba(50, 50, 50, 0.9); -fx-text-fill: white;"
                + " -fx-padding: 10 20 10 20; -fx-background-radius: 16;");
        label.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        label.setMouseTransparent(true);
        StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
        StackPane.setMargin(label, new Insets(0, 0, 40, 0));
        host.getChildren().add(label);
        current = label;
        timer = new PauseTransition(Duration.seconds(3));
        timer.setOnFinished(e -> {
            host.getChildren().remove(label);
            current = null;
        });
        timer.play();
    }
}
