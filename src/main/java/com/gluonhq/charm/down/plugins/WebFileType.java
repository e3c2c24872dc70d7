package com.gluonhq.charm.down.plugins;

// The kind of file a WebviewService page is searched for.
public enum WebFileType {
    IMAGE, AUDIO
}
