/*
 * Runs the sign-in screen. initialize sets localized prompts and button labels. Each time the view
 * shows, it puts a drawer menu icon and the title on the shared app bar. signIn sends the
 * credentials to AnimationApi.login, and its callback either shows a toast (for no response, or
 * any status but SUCCESS) or clears the password and switches to the gallery. register only
 * switches to the sign-up view.
 */
package com.jalderel.animation.views;

import i18n.BundleLoader;

import com.jalderel.animation.AnimationApplication;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import api.AnimationApi;

import response.ResponseStatus;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class LoginPresenter extends GluonPresenter<AnimationApplication> {

    /**
     * Loaded from i18n.messages for each presenter instance; every visible string of this screen
     * comes from it.
     */
    ResourceBundle resources = BundleLoader.getBundle();

    @FXML
    private View loginView;

    @FXML
    private TextField username;

    @FXML
    private PasswordField password;

    @FXML
    private Button signInButton;

    @FXML
    private Button registerButton;

    public void initialize() {
        username.setPromptText(resources.getString("login.username"));
        password.setPromptText(resources.getString("login.password"));
        signInButton.setText(resources.getString("login.signin"));
        registerButton.setText(resources.getString("login.register"));

        // The app bar is shared by all views, so it is set again on each show rather than once;
        // the change to not showing is ignored.
        loginView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("login.title"));
            }
        });
    }

    @FXML
    private void signIn() {
        // Only the user name is trimmed, so spaces in a password count. Empty fields are sent as
        // they are, unlike on the sign-up screen.
        AnimationApi.getInstance().login(username.getText().trim(), password.getText(), response -> {
            if (null == response) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            } else if (response.getStatus() != ResponseStatus.SUCCESS) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            }
            // Reached only on SUCCESS. On failure both fields keep their text for a retry; here
            // only the password is cleared and the name stays.
            password.clear();
            MobileApplication.getInstance().switchView(AnimationApplication.GALLERY_VIEW);
        });
    }

    @FXML
    private void register() {
        MobileApplication.getInstance().switchView(AnimationApplication.LOGON_VIEW);
    }
}
