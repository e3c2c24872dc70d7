package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

// Services.get(WebviewService.class) looks this factory up by name.
public class WebviewServiceFactory extends DefaultServiceFactory<WebviewService> {

    public WebviewServiceFactory() {
        super(WebviewService.class);
    }
}
