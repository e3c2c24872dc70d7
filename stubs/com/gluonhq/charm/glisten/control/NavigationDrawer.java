// Stand-in for Gluon Glisten's NavigationDrawer (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The menu that slides over the window from the left: a header and the items below it.
 * MobileApplication places it over the whole window, hidden until open().
 */
public class NavigationDrawer extends StackPane {

    private final StackPane header = new StackPane();
    private final VBox items = new VBox();

    public NavigationDrawer() {
        // a click beside the menu closes it
        final Region scrim = new Region();
        scrim.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
        scrim.setOnMouseClicked(e -> close());
        final VBox panel = new VBox(header, items);
        panel.setStyle("-fx-background-color: white;");
        panel.setPrefWidth(280);
        panel.setMaxWidth(Region.USE_PREF_SIZE);
        StackPane.setAlignment(panel, Pos.CENTER_LEFT);
        getStyleClass().add("navigation-drawer");
        getChildren().addAll(scrim, panel);
        setVisible(false);
    }

    public void setHeader(final Header header) {
        this.header.getChildren().setAll(header);
    }

    /** The items of the menu, in order. */
    public ObservableList<Node> getItems() {
        return items.getChildren();
    }

    public void open() {
        toFront();
        setVisible(true);
    }

    public void close() {
        setVisible(false);
    }

    /**
     * The top of the menu: a graphic, a title and a subtitle.
     */
    public static class Header extends HBox {

        public Header(final String title, final String subtitle, final Node graphic) {
            super(12);
            final Label titleLabel = new Label(title);
            titleLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: white;");
            final Label subtitleLabel = new Label(subtitle);
            subtitleLabel.setStyle("-fx-text-fill: white;");
            getChildren().addAll(graphic, new VBox(titleLabel, subtitleLabel));
            setAlignment(Pos.CENTER_LEFT);
            setPadding(new Insets(16));
            setStyle("-fx-background-color: #1976d2;");
        }
    }

    /**
     * One entry of the menu. A click selects it and closes the menu, then its own
     * onMouseClicked handler runs.
     */
    public static class Item extends HBox {

        private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected");

        public Item(final String title, final Node graphic) {
            super(16, graphic, new Label(title));
            setAlignment(Pos.CENTER_LEFT);
            setPadding(new Insets(10, 16, 10, 16));
            getStyleClass().add("item");
            addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                final NavigationDrawer drawer = findDrawer();
                if (drawer != null) {
                    for (Node item : drawer.getItems()) {
                        if (item instanceof Item && item != this) {
                            ((Item) item).selected.set(false);
                        }
                    }
                    drawer.close();
                }
                selected.set(true);
            });
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }

        private NavigationDrawer findDrawer() {
            Node node = getParent();
            while (node != null && !(node instanceof NavigationDrawer)) {
                node = node.getParent();
            }
            return (NavigationDrawer) node;
        }
    }
}
