// Stand-in for Gluon Charm Down's VideoServiceFactory (Charm Down plugins are not served by the registry): Services.get(VideoService.class) looks this class up.
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Finds the VideoService of the running platform (on desktop: desktop.DesktopVideoService).
 */
public class VideoServiceFactory extends DefaultServiceFactory<VideoService> {

    public VideoServiceFactory() {
        super(VideoService.class);
    }
}
