// Stand-in for Gluon Glisten-Afterburner's GluonView (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.afterburner;

import com.airhacks.afterburner.views.FXMLView;
import com.gluonhq.charm.glisten.mvc.View;

/**
 * An afterburner view whose fxml root is a View.
 */
public abstract class GluonView extends FXMLView {

    @Override
    public View getView() {
        return (View) super.getView();
    }
}
