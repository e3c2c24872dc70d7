// Stand-in for Gluon Charm Down's DesktopLifecycleService (Charm Down plugins are not served by the registry), written from the project's calls.
package com.gluonhq.charm.down.plugins.desktop;

import com.gluonhq.charm.down.plugins.LifecycleService;

import javafx.application.Platform;

/**
 * Ends the desktop program.
 */
public class DesktopLifecycleService implements LifecycleService {

    @Override
    public void shutdown() {
        Platform.exit();
        System.exit(0);
    }
}
