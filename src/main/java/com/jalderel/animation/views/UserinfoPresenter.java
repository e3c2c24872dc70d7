/*
 * Shows the signed-in user's name and animation count. Each time the view shows, the app bar gets
 * a drawer menu icon and the title, and reloadData asks AnimationApi.userinfo again. A null
 * response or FAIL shows a toast; NOTLOGIN sends the user to sign-in with a toast; only SUCCESS
 * fills the labels from the data map. signOut calls logout and returns to sign-in whatever the
 * answer.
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

import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class UserinfoPresenter extends GluonPresenter<AnimationApplication> {

    ResourceBundle resources = BundleLoader.getBundle();

    @FXML
    private View userinfoView;

    @FXML
    private Label username;

    @FXML
    private Label animations;

    @FXML
    private Button signOutButton;

    public void initialize() {
        signOutButton.setText(resources.getString("userinfo.signout"));

        userinfoView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("userinfo.title"));
                // Fetched on every show, not once in initialize, so each visit reflects the
                // server's current answer.
                reloadData();
            }
        });
    }

    private void reloadData() {
        // Blanked first, so a failed or refused reload leaves the labels empty rather than showing
        // earlier values.
        username.setText("");
        animations.setText("");
        AnimationApi.getInstance().userinfo(response -> {
            if (null == response) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.FAIL) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }
            Map<String, Object> data = response.getData();
            // String.valueOf turns a missing key into the text null instead of throwing. The count
            // is joined to the localized suffix with a space; for example, a count of 3 gives 3, a
            // space, then the userinfo.animations text.
            username.setText(String.valueOf(data.get("username")));
            animations.setText(data.get("animations") + " " + resources.getString("userinfo.animations"));
        });
    }

    @FXML
    private void signOut() {
        AnimationApi.getInstance().logout(response -> {
            if (null == response) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
            }
            MobileApplication.getInstance().switchView(AnimationApplication.LOGIN_VIEW);
        });
    }
}
