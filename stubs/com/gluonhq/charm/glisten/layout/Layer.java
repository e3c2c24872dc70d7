// Stand-in for Gluon Glisten's Layer (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.layout;

import javafx.scene.layout.StackPane;

/**
 * A pane laid over the whole application window, hidden until show().
 * MobileApplication.showLayer puts it in the window.
 */
public class Layer extends StackPane {

    public Layer() {
        setVisible(false);
    }

    public void show() {
        toFront();
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}
