// Stand-in for Gluon Glisten's Alert (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.control;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

/**
 * A message dialog with an OK button; showAndWait() answers ButtonType.OK once it is pressed.
 */
public class Alert extends Dialog<ButtonType> {

    public Alert(final AlertType alertType, final String contentText) {
        final String name = alertType.name();
        setTitleText(name.charAt(0) + name.substring(1).toLowerCase());
        setContent(new Label(contentText));
        final Button ok = new Button("OK");
        ok.setDefaultButton(true);
        ok.setOnAction(e -> {
            setResult(ButtonType.OK);
            hide();
        });
        getButtons().add(ok);
    }
}
