// Stand-in for Gluon Glisten's SidePopupView (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * A layer holding its content against one side of the window. When modal, the rest of the
 * window is dimmed and a click there hides the layer.
 */
public class SidePopupView extends Layer {

    private EventHandler<LifecycleEvent> onShowing;

    public SidePopupView(final Node content, final Side side, final boolean modal) {
        final Region scrim = new Region();
        if (modal) {
            scrim.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
            scrim.setOnMouseClicked(e -> hide());
        }
        final StackPane panel = new StackPane(content);
        if (side.isVertical()) {
            panel.setMaxWidth(Region.USE_PREF_SIZE);
        } else {
            panel.setMaxHeight(Region.USE_PREF_SIZE);
        }
        switch (side) {
            case LEFT:
                StackPane.setAlignment(panel, Pos.CENTER_LEFT);
                break;
            case RIGHT:
                StackPane.setAlignment(panel, Pos.CENTER_RIGHT);
                break;
            case TOP:
                StackPane.setAlignment(panel, Pos.TOP_CENTER);
                break;
            default:
                StackPane.setAlignment(panel, Pos.BOTTOM_CENTER);
                break;
        }
        getStyleClass().add("side-popup-view");
        getChildren().addAll(scrim, panel);
    }

    /** Runs before the layer shows. */
    public void setOnShowing(final EventHandler<LifecycleEvent> handler) {
        onShowing = handler;
    }

    @Override
    public void show() {
        if (onShowing != null) {
            onShowing.handle(new LifecycleEvent(this, LifecycleEvent.SHOWING));
        }
        super.show();
    }
}
