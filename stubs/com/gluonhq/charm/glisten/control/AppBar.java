// Stand-in for Gluon Glisten's AppBar (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * The bar on top of the window: navigation icon, title, then the action items on the right.
 */
public class AppBar extends HBox {

    private final StackPane navIcon = new StackPane();
    private final Label title = new Label();
    private final HBox actionItems = new HBox(4);

    public AppBar() {
        super(8);
        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        actionItems.setAlignment(Pos.CENTER_RIGHT);
        title.getStyleClass().add("title");
        title.setStyle("-fx-text-fill: white; -fx-font-size: 16px;");
        getStyleClass().add("app-bar");
        setStyle("-fx-background-color: #2196f3;");
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(6, 8, 6, 8));
        setMinHeight(48);
        getChildren().addAll(navIcon, title, spacer, actionItems);
    }

    /** Sets the node on the left, or none when null. */
    public void setNavIcon(final Node icon) {
        if (icon == null) {
            navIcon.getChildren().clear();
        } else {
            navIcon.getChildren().setAll(icon);
        }
    }

    public void setTitleText(final String text) {
        title.setText(text);
    }

    /** The nodes on the right side of the bar. */
    public ObservableList<Node> getActionItems() {
        return actionItems.getChildren();
    }
}
