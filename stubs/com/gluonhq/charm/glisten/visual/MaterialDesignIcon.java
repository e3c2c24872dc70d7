// Stand-in for Gluon Glisten's MaterialDesignIcon (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * The icons the project uses, each drawn as a symbol of the default font (no icon font here).
 */
public enum MaterialDesignIcon {
    HOME("\u2302"),
    ADD("+"),
    FOLDER_OPEN("\u25A4"),
    SAVE("\u2193"),
    IMPORT_EXPORT("\u21C5"),
    VERIFIED_USER("\u2713"),
    EXIT_TO_APP("\u2197"),
    MENU("\u2630"),
    VIDEO_LIBRARY("\u25A3"),
    KEYBOARD_ARROW_LEFT("\u25C0"),
    KEYBOARD_ARROW_RIGHT("\u25B6"),
    KEYBOARD_ARROW_UP("\u25B2"),
    KEYBOARD_ARROW_DOWN("\u25BC"),
    SEARCH("\u26B2"),
    ACCOUNT_CIRCLE("\u25C9"),
    MORE_VERT("\u22EE"),
    ARROW_BACK("\u2190"),
    GROUP_WORK("\u229A"),
    VISIBILITY("\u25CE"),
    VISIBILITY_OFF("\u2298"),
    FLIP_TO_BACK("\u25EB"),
    FORMAT_PAINT("\u270E"),
    RESTORE("\u21BA");

    private final String symbol;

    MaterialDesignIcon(final String symbol) {
        this.symbol = symbol;
    }

    /** A new node showing the icon. */
    public Node graphic() {
        final Label label = new Label(symbol);
        label.getStyleClass().add("icon");
        label.setStyle("-fx-font-family: 'DejaVu Sans'; -fx-font-size: 18px;");
        return label;
    }

    /** A new button showing the icon, running handler when pressed. */
    public Button button(final EventHandler<ActionEvent> handler) {
        final Button button = new Button();
        button.setGraphic(graphic());
        button.setOnAction(handler);
        return button;
    }
}
