// Stand-in for Gluon Charm Down's LifecycleServiceFactory (Charm Down plugins are not served by the registry): Services.get(LifecycleService.class) looks this class up.
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Finds the LifecycleService of the running platform (on desktop: desktop.DesktopLifecycleService).
 */
public class LifecycleServiceFactory extends DefaultServiceFactory<LifecycleService> {

    public LifecycleServiceFactory() {
        super(LifecycleService.class);
    }
}
