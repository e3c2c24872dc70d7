/*
 * Runs the sign-up screen. Each show puts a back arrow to sign-in and the title on the app bar and
 * clears the message label. submit rejects an empty trimmed name or an empty password with an
 * inline message, else calls AnimationApi.register. A null response or any status but SUCCESS
 * shows a toast. Success clears both fields, returns to sign-in and toasts the success.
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
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class LogonPresenter extends GluonPresenter<AnimationApplication> {

    ResourceBundle resources = BundleLoader.getBundle();

    @FXML
    private View logonView;

    @FXML
    private TextField username;

    @FXML
    private PasswordField password;

    @FXML
    private Button submitButton;

    @FXML
    private Label message;

    public void initialize() {
        username.setPromptText(resources.getString("login.username"));
        password.setPromptText(resources.getString("login.password"));
        submitButton.setText(resources.getString("logon.submit"));

        logonView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e ->
                        MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW)));
                appBar.setTitleText(resources.getString("logon.title"));
                // Clears an empty-field warning left from an earlier visit.
                message.setText("");
            }
        });
    }

    @FXML
    private void submit() {
        final String user = username.getText().trim();
        // The name is checked after trimming, so a name of only spaces counts as empty. The
        // password is checked as typed, so a password of spaces passes.
        if (user.isEmpty() || password.getText().isEmpty()) {
            message.setText(resources.getString("logon.empty"));
            return;
        }
        // Clears an earlier warning once the input is accepted.
        message.setText("");
        AnimationApi.getInstance().register(user, password.getText(), response -> {
            if (null == response) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            } else if (response.getStatus() != ResponseStatus.SUCCESS) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            }
            // Fields are cleared only on success, so a failed sign-up keeps what was typed.
            username.clear();
            password.clear();
            MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
            Toast toast = new Toast(resources.getString("logon.success"));
            toast.show();
        });
    }
}
