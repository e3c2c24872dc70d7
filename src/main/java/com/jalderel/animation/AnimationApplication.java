/*
 * Starts the Glisten mobile app. init loads a font, registers a factory for each of five named
 * views and builds the navigation drawer. postInit runs once the scene exists: it applies the
 * theme, stylesheet, window icon and localized title, and binds Ctrl+Z, Ctrl+Y, Ctrl+C and Ctrl+V
 * to the editor objects held in static fields of PrimaryPresenter. Static helpers resolve the
 * folder that DrawerManager reads and writes animation files in, and the platform's private
 * storage folder.
 */
package com.jalderel.animation;

import i18n.BundleLoader;
import com.jalderel.animation.views.GalleryView;
import com.jalderel.animation.views.LoginView;
import com.jalderel.animation.views.LogonView;
import com.jalderel.animation.views.PrimaryPresenter;
import com.jalderel.animation.views.PrimaryView;
import com.jalderel.animation.views.UserinfoView;
import com.jalderel.ttf.Font;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.StorageService;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.visual.Swatch;

import java.io.File;
import java.util.ResourceBundle;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

public class AnimationApplication extends MobileApplication {
    /**
     * Resolved once, when the class loads. If the storage service or its public storage is
     * unavailable, the RuntimeException is thrown during class initialization, so the application
     * class itself fails to load.
     */
    private static final File ROOT_DIR = Services.get(StorageService.class)
            .flatMap(s -> s.getPublicStorage(""))
            .orElseThrow(() -> new RuntimeException("Error retrieving private storage"));

    public static final String GALLERY_VIEW = "gallery";
    public static final String CREATE_VIEW = "create";
    /**
     * Glisten shows the view named "home" first, so the login view is the one seen at start.
     */
    public static final String LOGIN_VIEW = "home";
    public static final String LOGON_VIEW = "logon";
    public static final String USERINFO_VIEW = "userinfo";

    @Override
    public void init() {
        // Called before the view factories below are registered, and so before any view is built.
        Font font = new Font();
        font.loadWRYH();

        // Each factory runs only when its view is first needed, not here.
        addViewFactory(LOGIN_VIEW, () -> new LoginView().getView());
        addViewFactory(GALLERY_VIEW, () -> new GalleryView().getView());
        addViewFactory(CREATE_VIEW, () -> new PrimaryView().getView());
        addViewFactory(LOGON_VIEW, () -> new LogonView().getView());
        addViewFactory(USERINFO_VIEW, () -> new UserinfoView().getView());

        DrawerManager.buildDrawer(this);
    }

    @Override
    public void postInit(Scene scene) {
        Swatch.BLUE.assignTo(scene);

        // The stylesheet is looked up beside this class in its package, while the icon path starts
        // with a slash and so resolves from the classpath root.
        scene.getStylesheets().add(AnimationApplication.class.getResource("style.css").toExternalForm());
        ((Stage) scene.getWindow()).getIcons().add(new Image(AnimationApplication.class.getResourceAsStream("/icon.png")));
        ResourceBundle resources = BundleLoader.getBundle();
        ((Stage) scene.getWindow()).setTitle(resources.getString("drawer.head.title"));
        final KeyCodeCombination undo = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
        // Each shortcut does nothing while its static PrimaryPresenter field is null, so a
        // keystroke before that field is set is ignored.
        scene.getAccelerators().put(undo, (Runnable) () -> {
            if (PrimaryPresenter.SLIDE_CONTAINER != null) {
                PrimaryPresenter.SLIDE_CONTAINER.undo();
            }
        });
        final KeyCodeCombination redo = new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN);
        scene.getAccelerators().put(redo, (Runnable) () -> {
            if (PrimaryPresenter.SLIDE_CONTAINER != null) {
                PrimaryPresenter.SLIDE_CONTAINER.redo();
            }
        });

        final KeyCodeCombination copy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
        scene.getAccelerators().put(copy, (Runnable) () -> {
            if (PrimaryPresenter.PRIMARY_PRESENTER != null) {
                PrimaryPresenter.PRIMARY_PRESENTER.copy();
            }
        });

        final KeyCodeCombination paste = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
        scene.getAccelerators().put(paste, (Runnable) () -> {
            if (PrimaryPresenter.PRIMARY_PRESENTER != null) {
                PrimaryPresenter.PRIMARY_PRESENTER.paste();
            }
        });
    }

    public static File getRootDir() {
        // Creates the micropaint subfolder on any call that finds it missing, so a folder removed
        // later is recreated on the next call.
        File root = new File(ROOT_DIR.getAbsolutePath(), "micropaint");
        if (!root.exists()) {
            root.mkdir();
        }
        return root;
    }

    public static File getPrivateDir() {
        // Unlike ROOT_DIR, this is looked up on each call, and the RuntimeException is thrown here
        // when private storage is unavailable.
        return Services.get(StorageService.class)
                .flatMap(s -> s.getPrivateStorage())
                .orElseThrow(() -> new RuntimeException("Error retrieving private storage"));
    }
}
