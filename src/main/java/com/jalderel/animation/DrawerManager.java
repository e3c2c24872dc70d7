/*
 * Fills the application's navigation drawer with a localized header and items for home, new, open,
 * save, export and user info, plus a quit item on desktop only. Each item's click handler switches
 * views or drives the editor through the static PrimaryPresenter.SLIDE_CONTAINER. Open, save and
 * export show modal Glisten dialogs whose buttons check the chosen or typed name and build a File
 * under AnimationApplication.getRootDir(). Save and export report success with a toast.
 */
package com.jalderel.animation;

import i18n.BundleLoader;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.LifecycleService;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

public class DrawerManager {

    /**
     * Defines the drawer in the application.
     *
     * @param app the application whose drawer is built.
     */
    public static void buildDrawer(final MobileApplication app) {
        // The bundle is read once and captured by every handler below, so its strings are fixed
        // when the drawer is built.
        ResourceBundle resources = BundleLoader.getBundle();
        final NavigationDrawer drawer = app.getDrawer();
        final NavigationDrawer.Header header = new NavigationDrawer.Header(resources.getString("drawer.head.title"),
                resources.getString("drawer.head.subtitle"),
                new Avatar(21, new Image(DrawerManager.class.getResourceAsStream("/pen-512.png"))));
        drawer.setHeader(header);

        final NavigationDrawer.Item homeItem = new NavigationDrawer.Item(resources.getString("drawer.homeItem.title"),
                MaterialDesignIcon.HOME.graphic());
        homeItem.setOnMouseClicked(event -> MobileApplication.getInstance().switchView(AnimationApplication.GALLERY_VIEW));
        final NavigationDrawer.Item newFileItem = new NavigationDrawer.Item(resources.getString("drawer.newFileItem.titile"),
                MaterialDesignIcon.ADD.graphic());
        // The view switch comes before newAnimation, so the editor is reset while the create view
        // is shown.
        newFileItem.setOnMouseClicked((MouseEvent event) -> {
            MobileApplication.getInstance().switchView(AnimationApplication.CREATE_VIEW);
            PrimaryPresenter.SLIDE_CONTAINER.newAnimation();
        });

        final NavigationDrawer.Item openFileItem = new NavigationDrawer.Item(resources.getString("drawer.openFileItem.title"),
                MaterialDesignIcon.FOLDER_OPEN.graphic());
        openFileItem.setOnMouseClicked((t) -> {
            MobileApplication.getInstance().switchView(AnimationApplication.CREATE_VIEW);
            ArrayList<String> dialogData = new ArrayList<>();
            // Only names ending in .ffxml are offered, and they are shown without the extension.
            // For example, walk.ffxml appears as walk and notes.txt is skipped.
            String[] pathnames = AnimationApplication.getRootDir().list();
            assert pathnames != null;
            for (String name : pathnames) {
                if (name.endsWith(".ffxml")) {
                    dialogData.add(name.replace(".ffxml", ""));
                }
            }
            // The list is built once per click, so files saved after the dialog opens do not
            // appear until it is reopened.
            final ListView fileListView = new ListView(FXCollections.observableList(dialogData));
            final Dialog dialog = new Dialog();
            Label message = new Label(resources.getString("dialog.open.headerText"));
            message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
            dialog.setTitle(message);
            dialog.setContent(fileListView);
            Button okButton = new Button(resources.getString("dialog.open.okbutton"));
            okButton.setOnAction((ActionEvent event) -> {
                ObservableList<Integer> selectedIndices = fileListView.getSelectionModel().getSelectedIndices();
                // With nothing selected, the header text becomes an error message and the dialog
                // is not hidden.
                if (selectedIndices.size() == 0) {
                    message.setText(resources.getString("dialog.open.invalidFileName"));
                    return;
                }

                ObservableList model = fileListView.getItems();
                // Each selected row is turned back into a file name by re-appending .ffxml,
                // reversing the stripping above, so the row walk opens walk.ffxml in the root
                // directory.
                for (Object idx : selectedIndices) {
                    File selected = new File(AnimationApplication.getRootDir(), model.get((int) idx).toString() + ".ffxml");
                    PrimaryPresenter.SLIDE_CONTAINER.loadAnimation(selected);
                }
                dialog.hide();
            });
            // The cancel label reuses the save dialog's bundle key.
            Button cancelButton = new Button(resources.getString("dialog.save.cancelbutton"));
            cancelButton.setOnAction((ActionEvent event) -> {
                dialog.hide();
            });
            dialog.getButtons().addAll(okButton, cancelButton);
            // Blocks until one of the buttons hides the dialog.
            dialog.showAndWait();
        });

        final NavigationDrawer.Item saveFileItem = new NavigationDrawer.Item(resources.getString("drawer.saveFileItem.title"),
                MaterialDesignIcon.SAVE.graphic());
        saveFileItem.setOnMouseClicked((MouseEvent t) -> {
            // Save acts only while the create view is showing. CREATE_VIEW is registered in
            // AnimationApplication.init, so retrieveView holds a view here.
            if (MobileApplication.getInstance().getView() != MobileApplication.getInstance().retrieveView(AnimationApplication.CREATE_VIEW).get()) {
                return;
            }

            String fileName = PrimaryPresenter.SLIDE_CONTAINER.getFileName();
            // With no stored name, or a blank one, the user is asked for one. Otherwise the stored
            // name is reused without a dialog.
            if (fileName == null || fileName.trim().equals("")) {
                final TextField fileNameField = new TextField();
                final Dialog<Boolean> dialog = new Dialog();
                Label message = new Label(resources.getString("dialog.save.headerText"));
                message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
                dialog.setTitle(message);
                dialog.setContent(fileNameField);
                Button okButton = new Button(resources.getString("dialog.save.okbutton"));
                okButton.setOnAction((ActionEvent event) -> {
                    // A blank entry sets an error header and a false result, and does not hide the
                    // dialog.
                    if (fileNameField.getText().trim().equals("")) {
                        message.setText(resources.getString("dialog.save.invalidFileName"));
                        dialog.setResult(false);
                        return;
                    }

                    // The trimmed text serves both as the animation name and, with .ffxml
                    // appended, as the file name, so " walk " saves as walk in walk.ffxml.
                    File selected = new File(AnimationApplication.getRootDir(), fileNameField.getText().trim() + ".ffxml");
                    boolean rs = PrimaryPresenter.SLIDE_CONTAINER.saveAnimation(fileNameField.getText().trim(), selected);
                    dialog.setResult(rs);
                    dialog.hide();

                });
                Button cancelButton = new Button(resources.getString("dialog.save.cancelbutton"));
                cancelButton.setOnAction((ActionEvent event) -> {
                    dialog.setResult(false);
                    dialog.hide();
                });
                dialog.getButtons().addAll(okButton, cancelButton);
                // Focus is requested once the dialog is shown, so typing goes straight into the
                // field.
                dialog.setOnShown((LifecycleEvent t1) -> {
                    fileNameField.requestFocus();
                });

                Optional<Boolean> rs = dialog.showAndWait();
                // The toast appears only when OK saved successfully. Cancel and failed saves set
                // false, and an empty Optional is treated the same way.
                if (rs.isPresent() && rs.get()) {
                    Toast toast = new Toast(resources.getString("dialog.save.result") + AnimationApplication.getRootDir().getAbsolutePath());
                    toast.show();
                }
                // Returns so the stored-name branch below does not also save.
                return;
            }

            // The stored name is used as the file name unchanged, while the name passed to
            // saveAnimation drops one trailing .ffxml. So walk.ffxml gives the name walk and the
            // file walk.ffxml, while walk gives walk for both.
            File selected = new File(AnimationApplication.getRootDir(), fileName);
            boolean rs = PrimaryPresenter.SLIDE_CONTAINER.saveAnimation(fileName.replaceFirst("\\.ffxml$", ""), selected);
            if (rs) {
                Toast toast = new Toast(resources.getString("dialog.save.result") + AnimationApplication.getRootDir().getAbsolutePath());
                toast.show();
            }

        });

        final NavigationDrawer.Item exportItem = new NavigationDrawer.Item(resources.getString("drawer.exportItem.title"),
                MaterialDesignIcon.IMPORT_EXPORT.graphic());
        exportItem.setOnMouseClicked((MouseEvent t) -> {
            // As with save, export is ignored unless the create view is showing.
            if (MobileApplication.getInstance().getView() != MobileApplication.getInstance().retrieveView(AnimationApplication.CREATE_VIEW).get()) {
                return;
            }

            final TextField fileName = new TextField();
            final Dialog<Boolean> dialog = new Dialog();
            Label message = new Label(resources.getString("dialog.export.headerText"));
            message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
            dialog.setTitle(message);
            dialog.setContent(fileName);
            Button okButton = new Button(resources.getString("dialog.export.okbutton"));
            okButton.setOnAction((ActionEvent event) -> {
                if (fileName.getText().trim().equals("")) {
                    message.setText(resources.getString("dialog.export.invalidFileName"));
                    dialog.setResult(false);
                    return;
                }
                // Export writes name.mp4 in the root directory, using the typed name rather than
                // the current animation's file name.
                File selected = new File(AnimationApplication.getRootDir(), fileName.getText().trim() + ".mp4");
                boolean rs = PrimaryPresenter.SLIDE_CONTAINER.exportVideo(selected);
                dialog.setResult(rs);
                dialog.hide();

            });
            Button cancelButton = new Button(resources.getString("dialog.export.cancelbutton"));
            cancelButton.setOnAction((ActionEvent event) -> {
                dialog.setResult(false);
                dialog.hide();
            });
            dialog.getButtons().addAll(okButton, cancelButton);
            dialog.setOnShown((LifecycleEvent t1) -> {
                fileName.requestFocus();
            });

            Optional<Boolean> rs = dialog.showAndWait();
            // The toast shows the export result text followed by the folder path, not the file
            // name.
            if (rs.isPresent() && rs.get()) {
                Toast toast = new Toast(resources.getString("dialog.export.result") + AnimationApplication.getRootDir().getAbsolutePath());
                toast.show();
            }
        });

        final NavigationDrawer.Item userinfoItem = new NavigationDrawer.Item(resources.getString("userinfo.title"),
                MaterialDesignIcon.VERIFIED_USER.graphic());
        userinfoItem.setOnMouseClicked((MouseEvent event) -> {
            MobileApplication.getInstance().switchView(AnimationApplication.USERINFO_VIEW);
        });

        // Items appear in this order, and the desktop-only quit item is appended after them.
        drawer.getItems().addAll(homeItem, newFileItem, openFileItem, saveFileItem, exportItem, userinfoItem);

        if (Platform.isDesktop()) {
            final NavigationDrawer.Item quitItem = new NavigationDrawer.Item(resources.getString("drawer.quitItem.title"),
                    MaterialDesignIcon.EXIT_TO_APP.graphic());
            // Quit reacts to the item becoming selected rather than to a click, and calls shutdown
            // only when a LifecycleService is available.
            quitItem.selectedProperty().addListener((obs, ov, nv) -> {
                if (nv) {
                    Services.get(LifecycleService.class).ifPresent(LifecycleService::shutdown);
                }
            });
            drawer.getItems().add(quitItem);
        }
    }
}
