package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

// Services.get(MP4Service.class) looks this factory up by name.
public class MP4ServiceFactory extends DefaultServiceFactory<MP4Service> {

    public MP4ServiceFactory() {
        super(MP4Service.class);
    }
}
