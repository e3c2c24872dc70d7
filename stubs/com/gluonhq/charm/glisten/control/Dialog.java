// Stand-in for Gluon Glisten's Dialog (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * A modal box over the application window: title, content and a row of buttons.
 * showAndWait() blocks (in a nested event loop) until hide().
 */
public class Dialog<T> {

    private final BorderPane box = new BorderPane();
    private final StackPane overlay = new StackPane(box);
    private final ObservableList<Button> buttons = FXCollections.observableArrayList();
    private Node title;
    private T result;
    private EventHandler<LifecycleEvent> onShown;
    private EventHandler<LifecycleEvent> onHidden;
    private boolean showing;
    private boolean waiting;
    /** Own window, only when no application window is there. */
    private Stage stage;

    public Dialog() {
        this(false);
    }

    /** A fullscreen dialog fills the whole window. */
    public Dialog(final boolean fullscreen) {
        final HBox buttonBar = new HBox(8);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(12, 0, 0, 0));
        Bindings.bindContent(buttonBar.getChildren(), buttons);
        box.setBottom(buttonBar);
        box.setPadding(new Insets(16));
        box.setStyle("-fx-background-color: white;");
        if (!fullscreen) {
            box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        }
        overlay.getStyleClass().add("dialog");
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
    }

    public void setTitle(final Node title) {
        this.title = title;
        box.setTop(title);
        if (title != null) {
            BorderPane.setMargin(title, new Insets(0, 0, 12, 0));
        }
    }

    public Node getTitle() {
        return title;
    }

    public void setTitleText(final String text) {
        setTitle(new Label(text));
    }

    public void setContent(final Node content) {
        box.setCenter(content);
    }

    public ObservableList<Button> getButtons() {
        return buttons;
    }

    public void setResult(final T result) {
        this.result = result;
    }

    public void setOnShown(final EventHandler<LifecycleEvent> handler) {
        onShown = handler;
    }

    public void setOnHidden(final EventHandler<LifecycleEvent> handler) {
        onHidden = handler;
    }

    /** Shows the dialog and waits until hide(); returns the result set by then. */
    public Optional<T> showAndWait() {
        final StackPane host = host();
        if (host != null) {
            host.getChildren().add(overlay);
        } else {
            stage = new Stage();
            stage.setScene(new Scene(overlay, 640, 480));
            stage.setOnCloseRequest(e -> hide());
            stage.show();
        }
        showing = true;
        if (onShown != null) {
            onShown.handle(new LifecycleEvent(this, LifecycleEvent.SHOWN));
        }
        if (showing) {
            waiting = true;
            Platform.enterNestedEventLoop(this);
        }
        return Optional.ofNullable(result);
    }

    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        if (stage != null) {
            stage.hide();
            stage.getScene().setRoot(new Region());
            stage = null;
        } else if (overlay.getParent() instanceof StackPane) {
            ((StackPane) overlay.getParent()).getChildren().remove(overlay);
        }
        if (onHidden != null) {
            onHidden.handle(new LifecycleEvent(this, LifecycleEvent.HIDDEN));
        }
        if (waiting) {
            waiting = false;
            Platform.exitNestedEventLoop(this, null);
        }
    }

    /** The application window's top pane, where dialogs and toasts are laid over the view. */
    static StackPane host() {
        final MobileApplication app = MobileApplication.getInstance();
        final Scene scene = app == null ? null : app.getAppBar().getScene();
        return scene != null && scene.getRoot() instanceof StackPane ? (StackPane) scene.getRoot() : null;
    }
}
