// Stand-in for Gluon Charm Down's PicturesServiceFactory (Charm Down plugins are not served by the registry): Services.get(PicturesService.class) looks this class up.
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Finds the PicturesService of the running platform (on desktop: desktop.DesktopPicturesService).
 */
public class PicturesServiceFactory extends DefaultServiceFactory<PicturesService> {

    public PicturesServiceFactory() {
        super(PicturesService.class);
    }
}
