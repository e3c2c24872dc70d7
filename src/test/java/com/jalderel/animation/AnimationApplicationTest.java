/*
 * Checks the first screen after start-up: the window title from the resource bundle, the sign-in
 * view as the current view, and the drawer's item texts in their order.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import i18n.BundleLoader;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class AnimationApplicationTest extends AppTestBase {

    @Test
    void startsOnTheSignInViewWithTheDrawer() throws Exception {
        ResourceBundle resources = BundleLoader.getBundle();
        assertEquals(resources.getString("drawer.head.title"), stage.getTitle());
        assertSame(app().retrieveView(AnimationApplication.LOGIN_VIEW).get(), app().getView());
        // The filter skips labels with the "icon" style class, so query returns each item's text
        // label; the reading runs on the JavaFX thread through fx.
        List<String> items = fx(() -> app().getDrawer().getItems().stream()
                .map(item -> from(item).lookup(".label").match(label -> !label.getStyleClass().contains("icon"))
                        .<Label>query().getText())
                .collect(Collectors.toList()));
        assertEquals(List.of("Home", "New file", "Open file", "Save file", "Export", "User info", "Quit"), items);
        // Index 6 is the seventh item, "Quit"; assertEquals on the class asks for exactly
        // NavigationDrawer.Item, not a subclass of it.
        assertEquals(NavigationDrawer.Item.class, app().getDrawer().getItems().get(6).getClass());
    }
}
