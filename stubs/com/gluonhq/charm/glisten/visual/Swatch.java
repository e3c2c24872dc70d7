// Stand-in for Gluon Glisten's Swatch (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.visual;

import javafx.scene.Scene;

/**
 * The application's colour theme.
 */
public enum Swatch {
    BLUE("#2196f3");

    private final String color;

    Swatch(final String color) {
        this.color = color;
    }

    /** Gives the scene's controls this colour as accent. */
    public void assignTo(final Scene scene) {
        scene.getRoot().setStyle("-fx-accent: " + color + "; -fx-focus-color: " + color + ";");
    }
}
