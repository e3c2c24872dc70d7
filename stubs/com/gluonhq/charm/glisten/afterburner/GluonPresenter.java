// Stand-in for Gluon Glisten-Afterburner's GluonPresenter (Glisten is not served by the registry), written from the project's calls.
package com.gluonhq.charm.glisten.afterburner;

import com.gluonhq.charm.glisten.application.MobileApplication;

/**
 * Base of the presenters: gives them the running application.
 */
public class GluonPresenter<T extends MobileApplication> {

    @SuppressWarnings("unchecked")
    protected T getApp() {
        return (T) MobileApplication.getInstance();
    }
}
