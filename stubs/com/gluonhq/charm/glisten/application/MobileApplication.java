// Stand-in for Gluon Glisten's MobileApplication (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * A one-window application of named views: the current view is the centre of the window with
 * the app bar on top; the drawer, layers, dialogs and toasts are laid over it.
 */
public class MobileApplication extends Application {

    private static MobileApplication instance;

    private final Map<String, Supplier<View>> viewFactories = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, Supplier<Layer>> layerFactories = new HashMap<>();
    private final Map<String, Layer> layers = new HashMap<>();
    private final AppBar appBar = new AppBar();
    private final NavigationDrawer drawer = new NavigationDrawer();
    private final BorderPane root = new BorderPane();
    private final StackPane glassPane = new StackPane(root, drawer);
    private View view;

    public MobileApplication() {
        instance = this;
    }

    /** The running application. */
    public static MobileApplication getInstance() {
        return instance;
    }

    /** Builds the window, then shows the "home" view. */
    @Override
    public void start(final Stage stage) {
        root.setTop(appBar);
        final Scene scene = new Scene(glassPane, 1024, 768);
        stage.setScene(scene);
        postInit(scene);
        switchView("home");
        stage.show();
    }

    /** Called once the scene is set on the stage, before the first view shows. */
    public void postInit(final Scene scene) {
    }

    public void addViewFactory(final String name, final Supplier<View> factory) {
        viewFactories.put(name, factory);
    }

    /** The view of that name, built through its factory the first time. */
    public Optional<View> retrieveView(final String name) {
        View found = views.get(name);
        if (found == null && viewFactories.containsKey(name)) {
            found = viewFactories.get(name).get();
            views.put(name, found);
        }
        return Optional.ofNullable(found);
    }

    /** Shows the view of that name; empty when it already shows (or is unknown). */
    public Optional<View> switchView(final String name) {
        final Optional<View> next = retrieveView(name);
        if (next.isEmpty() || next.get() == view) {
            return Optional.empty();
        }
        final View previous = view;
        view = next.get();
        if (previous != null) {
            previous.showingProperty().set(false);
        }
        appBar.setNavIcon(null);
        appBar.setTitleText("");
        appBar.getActionItems().clear();
        root.setCenter(view);
        view.showingProperty().set(true);
        return next;
    }

    /** The view showing now. */
    public View getView() {
        return view;
    }

    public NavigationDrawer getDrawer() {
        return drawer;
    }

    public AppBar getAppBar() {
        return appBar;
    }

    public void addLayerFactory(final String name, final Supplier<Layer> factory) {
        layerFactories.put(name, factory);
    }

    /** Shows the layer of that name, built through its factory the first time. */
    public void showLayer(final String name) {
        Layer layer = layers.get(name);
        if (layer == null && layerFactories.containsKey(name)) {
            layer = layerFactories.get(name).get();
            layers.put(name, layer);
            glassPane.getChildren().add(layer);
        }
        if (layer != null) {
            layer.show();
        }
    }

    public void hideLayer(final String name) {
        final Layer layer = layers.get(name);
        if (layer != null) {
            layer.hide();
        }
    }
}
