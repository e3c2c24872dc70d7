// Stand-in for Gluon Charm Down's StorageServiceFactory (Charm Down plugins are not served by the registry): Services.get(StorageService.class) looks this class up.
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Finds the StorageService of the running platform (on desktop: desktop.DesktopStorageService).
 */
public class StorageServiceFactory extends DefaultServiceFactory<StorageService> {

    public StorageServiceFactory() {
        super(StorageService.class);
    }
}
